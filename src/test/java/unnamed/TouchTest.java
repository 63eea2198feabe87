package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class TouchTest {
    private static RosterList list;

    private static int rowY(Object item) throws Exception {
        Vector rows = (Vector) Phone.field(list, "rowLayouts");
        RowCache row = (RowCache) rows.elementAt(Phone.items(list).indexOf(item));
        return (row.getTop() + row.getBottom()) / 2;
    }

    private static void tap(int y) {
        ScreenManager.getCanvas().pointerPressed(100, y);
        ScreenManager.getCanvas().pointerReleased(100, y);
        Phone.paint();
    }

    private static void drag(int from, int to) {
        MainScreen canvas = ScreenManager.getCanvas();
        canvas.pointerPressed(100, from);
        for (int y = from; y != to; y += from < to ? 10 : -10) {
            canvas.pointerDragged(100, y);
            Phone.paint();
        }
        canvas.pointerReleased(100, to);
    }

    private static void select(Object item) throws Exception {
        while (list.selectedIndex != Phone.items(list).indexOf(item)) {
            Phone.key(0, 6);
        }
    }

    @Test
    public void tapSelectsAndATapOnTheSelectedRowOpensIt() throws Exception {
        ScreenManager manager = Phone.start();
        list = Phone.paint();
        RosterItem bob = AppController.findContact("bob@yahoo.example");
        // bob's open chat, then bob among the contacts
        tap(rowY(bob));
        assertEquals(2, list.selectedIndex);
        assertSame(manager.getRosterForm(), manager.getCurrent());
        tap(rowY(bob));
        assertEquals("Bob", manager.getCurrent().title);
        manager.showRoster();
        Phone.paint();
        RosterItem frank = AppController.findContact("frank@aim.example");
        select(frank);
        Phone.key(0, 1);
        tap(rowY(frank));
        assertSame(frank, Phone.items(list).elementAt(list.selectedIndex));
        tap(rowY(frank));
        assertEquals("Frank", manager.getCurrent().title);
        assertTrue(manager.getConversations().getOpenChats().contains(frank));
    }

    @Test
    public void dragScrollsWithinTheEdgesAndAFastReleaseFlings() throws Exception {
        Phone.start();
        list = Phone.paint();
        // at the top the list does not move down
        drag(100, 250);
        Phone.paint();
        assertEquals(0, list.scrollOffset);
        drag(280, 100);
        int dragged = list.scrollOffset;
        assertTrue(dragged > 0);
        // the selection is hidden while dragging
        assertEquals(-1, list.selectedIndex);
        Field scroller = RosterList.class.getDeclaredField("scroller");
        scroller.setAccessible(true);
        assertTrue(((RowCache) scroller.get(null)).isMoving());
        Thread.sleep(300);
        Phone.paint();
        assertTrue(list.scrollOffset > dragged);
        // far down, the list stops at its end
        drag(280, 40);
        drag(280, 40);
        drag(280, 40);
        Thread.sleep(1500);
        Phone.paint();
        assertEquals(list.maxScrollY + 20, list.scrollOffset);
        // Fire brings back the selection the drag hid
        Phone.key(0, 8);
        assertEquals("Alice Moreau", ScreenManager.getInstance().getCurrent().title);
    }

    @Test
    public void heldPressOpensTheContactsChat() throws Exception {
        Phone.start();
        list = Phone.paint();
        RosterItem carla = AppController.findContact("carla@gtalk.example");
        select(AppController.findContact("dan@icq.example"));
        ScreenManager.getCanvas().pointerPressed(100, rowY(carla));
        Thread.sleep(1200);
        assertEquals("Carla", ScreenManager.getInstance().getCurrent().title);
        assertTrue(ScreenManager.getInstance().getConversations().getOpenChats().contains(carla));
    }

    @Test
    public void selectedContactsStatusScrollsAndItsAvatarLoads() throws Exception {
        Phone.start();
        list = Phone.paint();
        RosterItem carla = AppController.findContact("carla@gtalk.example");
        assertEquals(null, ScreenManager.getAvatarManager().getAvatar(carla.getJid()));
        select(carla);
        Thread.sleep(300);
        assertNotNull(ScreenManager.getAvatarManager().getAvatar(carla.getJid()));
        int offset = RosterList.advanceMarqueeOffset(0);
        Thread.sleep(1500);
        assertTrue(RosterList.advanceMarqueeOffset(0) > offset);
    }
}
