/*
 * Exercises pointer input on the roster list: taps, drags that fling, held presses, and the
 * marquee that scrolls the selected contact's status. Rows are found by painting through
 * RecordingGraphics and reading where a text was drawn, so taps follow the current scroll
 * position. Several tests sleep so that timer-driven flinging, held-press detection and avatar
 * loading can run. The static list is set from Phone.paint after each fresh start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TouchTest {
    private static RosterList list;

    /**
     * @return a point inside the text where the screen draws it now
     */
    private static int rowY(String text) {
        // Four pixels below the recorded y, so the point lands inside the row rather than on its
        // top edge.
        return RecordingGraphics.paint().at(text, 1) + 4;
    }

    private static void tap(int y) {
        ScreenManager.getCanvas().pointerPressed(100, y);
        ScreenManager.getCanvas().pointerReleased(100, y);
        Phone.paint();
    }

    private static void drag(int from, int to) {
        MainScreen canvas = ScreenManager.getCanvas();
        canvas.pointerPressed(100, from);
        // Steps of 10 pixels with a repaint after each; the distance from start to end must be a
        // multiple of 10, or the loop passes the end and never stops.
        for (int y = from; y != to; y += from < to ? 10 : -10) {
            canvas.pointerDragged(100, y);
            Phone.paint();
        }
        canvas.pointerReleased(100, to);
    }

    private static void select(Object item) throws Exception {
        while (list.selectedIndex != Phone.items(list).indexOf(item)) {
            // Relies on the item being in the list; Down wraps, so it is reached from any row.
            Phone.key(0, 6);
        }
    }

    private static String screen() {
        return ScreenManager.getInstance().getCurrent().title;
    }

    @Test
    public void tapSelectsAndATapOnTheSelectedRowOpensIt() throws Exception {
        ScreenManager manager = Phone.start();
        list = Phone.paint();
        // bob's open chat, then bob among the contacts
        tap(rowY("Bob"));
        // The first tap only selects bob's open chat at index 2 and stays on the roster; a second
        // tap on the selected row opens it.
        assertEquals(2, list.selectedIndex);
        assertSame(manager.getRosterForm(), manager.getCurrent());
        tap(rowY("Bob"));
        assertEquals("Bob", screen());
        manager.showRoster();
        Phone.paint();
        RosterItem frank = AppController.findContact("frank@aim.example");
        select(frank);
        // One Up moves the selection off frank, so the next tap must select him before a further
        // tap opens the chat.
        Phone.key(0, 1);
        tap(rowY("Frank"));
        assertSame(frank, Phone.items(list).elementAt(list.selectedIndex));
        tap(rowY("Frank"));
        assertEquals("Frank", screen());
        assertTrue(manager.getConversations().getOpenChats().contains(frank));
    }

    @Test
    public void dragScrollsWithinTheEdgesAndAFastReleaseFlings() throws Exception {
        Phone.start();
        list = Phone.paint();
        // the joined room
        Phone.key(0, 6);
        Phone.key(0, 6);
        // at the top a drag down moves nothing: the selection stays
        drag(150, 300);
        Phone.paint();
        // Row 3, the joined room, is still selected.
        assertEquals(3, list.selectedIndex);
        // An upward drag of 180 pixels scrolls the content, giving a positive offset.
        drag(280, 100);
        int dragged = list.scrollOffset;
        assertTrue(dragged > 0);
        // the selection is hidden while dragging
        assertEquals(-1, list.selectedIndex);
        // After the release the list keeps moving, so the offset grows past where the drag left
        // it.
        Thread.sleep(300);
        Phone.paint();
        assertTrue(list.scrollOffset > dragged);
        // Fire brings back the selection the drag hid
        Phone.key(0, 8);
        assertEquals("lobby@rooms.example", screen());
        Phone.key(MainScreen.SOFT_RIGHT, 0);

        // far down, the list stops with its last row at the bottom
        for (int i = 0; i < 3; i++) {
            // Three drags of 240 pixels go past the end; the sleep lets the fling come to rest.
            drag(280, 40);
        }
        Thread.sleep(1500);
        RecordingGraphics g = RecordingGraphics.paint();
        int end = list.scrollOffset;
        // The list area ends above the bottom bar.
        int bottom = ScreenManager.getInstance().getHeight() - list.form.getBottomBarHeight();
        // the last line, mia's status, less than a line above it
        int last = g.at("Coffee break", 1);
        // The last line sits above that bottom by less than the gap between mia's name and her
        // status.
        assertTrue(last < bottom && bottom - last < last - g.at("Mia", 1));
        drag(280, 40);
        Thread.sleep(1500);
        Phone.paint();
        // A further drag and wait leave the offset unchanged.
        assertEquals(end, list.scrollOffset);
    }

    @Test
    public void heldPressOpensTheContactsChat() throws Exception {
        Phone.start();
        list = Phone.paint();
        RosterItem carla = AppController.findContact("carla@gtalk.example");
        // Selecting dan makes sure carla is not the selected row before the press.
        select(AppController.findContact("dan@icq.example"));
        ScreenManager.getCanvas().pointerPressed(100, rowY("Carla"));
        // The press is never released; holding it 1.2 seconds opens the chat.
        Thread.sleep(1200);
        assertEquals("Carla", screen());
        assertTrue(ScreenManager.getInstance().getConversations().getOpenChats().contains(carla));
    }

    @Test
    public void selectedContactsStatusScrollsAndItsAvatarLoads() throws Exception {
        Phone.start();
        list = Phone.paint();
        RosterItem carla = AppController.findContact("carla@gtalk.example");
        assertEquals(null, ScreenManager.getAvatarManager().getAvatar(carla.getJid()));
        select(carla);
        String status = carla.getStatusMessage();
        RecordingGraphics g = RecordingGraphics.paint();
        // At first the status starts at the same x as the name; after the wait it has scrolled
        // left and the avatar has loaded.
        assertEquals(g.at("Carla", 0), g.at(status, 0));
        Thread.sleep(1500);
        assertNotNull(ScreenManager.getAvatarManager().getAvatar(carla.getJid()));
        g = RecordingGraphics.paint();
        assertTrue(g.at(status, 0) < g.at("Carla", 0));
        // at its end the status waits before it scrolls again; a paint in that wait replaces the
        // waiting timer and stops the one it replaces
        RosterList.setMarqueeOffset(((Font) Phone.field(list, "font")).stringWidth(status) - 20);
        Phone.paint();
        Timer waiting = (Timer) Phone.field(list, "marqueeTimer");
        Phone.paint();
        assertNotSame(waiting, Phone.field(list, "marqueeTimer"));
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, so
            // reaching fail() would mean the replaced timer was still running.
            waiting.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail();
        } catch (IllegalStateException e) {
            // cancelled
        }
    }
}
