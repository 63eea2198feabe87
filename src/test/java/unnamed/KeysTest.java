/*
 * Drives the roster list with emulated key presses: each Phone.key hands a key code and a game
 * action to the canvas and repaints, and the tests read the selected index or the current screen's
 * title. One test walks the rows with Down and Fire and returns each time with the right soft key;
 * the other checks which rows Down and Up skip and how the selection wraps at the ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import org.junit.Test;

public class KeysTest {
    /**
     * These are the MIDP Canvas game action values, passed as the second argument of a key press.
     */
    private static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

    private static String screen() {
        return ScreenManager.getInstance().getCurrent().title;
    }

    private static void back() {
        Phone.key(MainScreen.SOFT_RIGHT, 0);
    }

    @Test
    public void fireOpensWhatTheSelectedRowHolds() throws Exception {
        ScreenManager manager = Phone.start();
        RosterList list = Phone.paint();
        RosterItem bob = AppController.findContact("bob@yahoo.example");
        // Row 0, the own card, opens a screen titled with the user's name.
        Phone.key(0, FIRE);
        assertEquals("Alice Moreau", screen());
        back();
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        // the open chat's conversation
        assertEquals("Bob", screen());
        back();
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        assertEquals("lobby@rooms.example", screen());
        back();
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        assertTrue(manager.getCurrent() instanceof GroupEditForm);
        back();
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        // Fire on the pending-request row opens the screen of requests.
        assertEquals("[666] 1", screen());
        back();
        Phone.key(0, DOWN);
        // Two Downs pass the first contact row and reach carla.
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        // a contact opens its chat and stands among the open chats
        assertEquals("Carla", screen());
        assertTrue(manager.getConversations().getOpenChats().contains(AppController.findContact("carla@gtalk.example")));
        back();

        // A chat with two contacts adds a group chat item whose place in the list is not fixed,
        // hence the search below.
        manager.openChat(new RosterItem[] { bob, AppController.findContact("dan@icq.example") });
        Vector items = Phone.items(list);
        int groupChat = 0;
        while (!(items.elementAt(groupChat) instanceof GroupItem)) {
            groupChat++;
        }
        list.setSelectedIndex(groupChat);
        Phone.key(0, FIRE);
        assertEquals("Bob, Dan", screen());
    }

    @Test
    public void movesSkipUnjoinedRoomsAndHeadersAndWrapAtTheEnds() throws Exception {
        Phone.start();
        RosterList list = Phone.paint();
        int last = Phone.items(list).size() - 1;
        // From row 0, Down skips the section header at 1 and the unjoined room at 4.
        int[] downs = { 2, 3, 5, 6, 7 };
        for (int i = 0; i < downs.length; i++) {
            Phone.key(0, DOWN);
            assertEquals(downs[i], list.selectedIndex);
        }
        // Up skips the same rows: 7, 6, 5, 3, then 2 and 0.
        Phone.key(0, UP);
        Phone.key(0, UP);
        Phone.key(0, UP);
        assertEquals(3, list.selectedIndex);
        Phone.key(0, UP);
        Phone.key(0, UP);
        assertEquals(0, list.selectedIndex);
        // Up at the top wraps to the last row and Down at the last row wraps to the first; Right
        // and Left jump straight to those ends.
        Phone.key(0, UP);
        assertEquals(last, list.selectedIndex);
        Phone.key(0, DOWN);
        assertEquals(0, list.selectedIndex);
        Phone.key(0, RIGHT);
        assertEquals(last, list.selectedIndex);
        Phone.key(0, LEFT);
        assertEquals(0, list.selectedIndex);
        // the number keys that map to the actions are left alone
        Phone.key(56, DOWN);
        assertEquals(0, list.selectedIndex);
    }
}
