/*
 * Checks the roster screen right after a start on the sample account: first the order and kind of
 * its list items, then, through RecordingGraphics, which texts are painted and in which colour. A
 * second test restarts with a user record put before the sample's and looks at what the own card
 * shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import org.junit.Test;

public class RosterScreenTest {
    @Test
    public void startShowsTheRosterOfCardChatsGroupRequestsAndContacts() throws Exception {
        ScreenManager manager = Phone.start();
        // The roster form is the first screen shown.
        assertSame(manager.getRosterForm(), manager.getCurrent());
        RosterList list = Phone.paint();
        Vector items = Phone.items(list);
        // own card, chatroom section, the open chat, the two rooms, the group header, the
        // pending row, the contacts
        assertTrue(items.elementAt(0) instanceof String);
        ChatroomSection section = (ChatroomSection) items.elementAt(1);
        // one joined room and one chat with an unread message
        assertEquals("[901] (2)", section.getLabel().text);
        RosterItem bob = (RosterItem) items.elementAt(2);
        assertEquals("See you at six?", bob.getCache().lastMessage);
        assertTrue(((Chatroom) items.elementAt(3)).joined);
        assertFalse(((Chatroom) items.elementAt(4)).joined);
        assertEquals("[900] (8/12)", ((GroupItem) items.elementAt(5)).getLabel().text);
        assertEquals(1, ((ActionItem) items.elementAt(6)).getType());
        // From index 7 on, the list holds exactly the all-contacts group's members in their order.
        assertEquals(AppController.getAllContactsGroup().getMembers(), new Vector(items.subList(7, items.size())));

        RecordingGraphics g = RecordingGraphics.paint();
        assertTrue(g.find("Alice Moreau") != null);
        assertTrue(g.find("Working from home today") != null);
        // The section label is drawn in white.
        assertTrue(g.find("[901] (2)").endsWith("#ffffff"));
        assertTrue(g.find("See you at six?") != null);
        assertTrue(g.find("lobby@rooms.example") != null);
        // the unjoined room takes no row
        assertEquals(null, g.find("books@rooms.example"));
        assertTrue(g.find("[900] (8/12)") != null);
        assertTrue(g.find("[666] 1") != null);

        // an offline contact that cannot be notified is grey; one that can keeps its colour
        while (list.selectedIndex != items.indexOf(AppController.findContact("dan@icq.example"))) {
            Phone.key(0, 6);
        }
        g = RecordingGraphics.paint();
        assertTrue(g.find("Dan").endsWith("#a8a8a8"));
        while (list.selectedIndex != items.indexOf(AppController.findContact("hugo@skype.example"))) {
            Phone.key(0, 6);
        }
        g = RecordingGraphics.paint();
        assertTrue(g.find("Hugo").endsWith("#000000"));
    }

    @Test
    public void ownCardShowsPresenceTextWithoutStatusOrWhenInvisible() throws Exception {
        // The prepended user record takes the place of the sample's; one start gives a status
        // text, the other none, and each paints its own label on the card.
        Phone.start("user|alice@home.example|Alice Moreau|5|Working from home today\n");
        assertTrue(RecordingGraphics.paint().find("[213]") != null);
        Phone.start("user|alice@home.example|Alice Moreau|2|\n");
        assertTrue(RecordingGraphics.paint().find("[313]") != null);
    }
}
