/*
 * Drives the groups screen through simulated key presses and checks each group action: sharing
 * status or music, starting a session, sending a file and opening a chat. Each test starts the
 * phone with optional extra roster records and opens menu 2 as the groups form. It then selects a
 * group row by setting the form's selection index directly and walks the row's popup with Down and
 * Fire. Results are read from the server lines the phone records, from dialog text and from the
 * current screen and its title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import org.junit.Test;

public class GroupActionsTest {
    /**
     * Softkeys go in Phone.key's first argument and game actions in its second; 6 and 8 are the
     * MIDP Canvas values for down and fire.
     */
    private static final int DOWN = 6, FIRE = 8, LEFT = MainScreen.SOFT_LEFT, RIGHT = MainScreen.SOFT_RIGHT;

    private ScreenManager manager;
    private GroupEditForm form;

    private void openGroups(String records) throws Exception {
        manager = Phone.start(records);
        manager.showMenu(2);
        form = (GroupEditForm) manager.getCurrent();
    }

    /**
     * Opens the actions of the group's menu and moves to the entry: 7 share status, 8 music,
     * 9 session, 10 file, 11 message.
     */
    private void action(GroupItem group, int command) throws Exception {
        // Setting the index into the form's private list picks the row without scrolling; Fire
        // opens the row menu, and Down then Fire enters its actions, whose first entry is 7.
        form.selectedIndex = ((Vector) Phone.field(form, "listItems")).indexOf(group);
        Phone.key(0, FIRE);
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        // Counting from 7, command 9 presses Down twice and command 11 four times.
        for (int i = 7; i < command; i++) {
            Phone.key(0, DOWN);
        }
    }

    private MenuCommand shownMenu() throws Exception {
        return (MenuCommand) form.getPopup();
    }

    private static final String FRIENDS = "bob@yahoo.example, dan@icq.example, frank@aim.example, gina@fb.example";

    private static String sent() {
        return Phone.console.toString();
    }

    @Test
    public void sharingWithAGroupOrAllContactsReachesTheServerAndTheTracker() throws Exception {
        openGroups("");
        GroupItem friends = AppController.findGroup("Friends");
        action(friends, 7);
        // The share entry opens a further popup; Fire on its first item sends share 1, type 1/0,
        // with the status message to the four Friends members.
        assertEquals("[366]", shownMenu().items[0].label);
        Phone.key(0, FIRE);
        assertTrue(Phone.served("share 1 of type 1/0 \"Working from home today\" to " + FRIENDS));
        action(friends, 8);
        assertEquals("[321]", shownMenu().items[0].label);
        Phone.key(0, FIRE);
        // Music is type 2/1, and the share number counts up to 2 within the test.
        assertTrue(Phone.served("share 2 of type 2/1 \"Working from home today\" to " + FRIENDS));

        // the options' share popup shares with All Contacts
        Phone.key(LEFT, 0);
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        assertEquals("[366]", shownMenu().items[0].label);
        Phone.key(0, FIRE);
        // Only a prefix of the All Contacts recipients is matched, since the list runs past eve.
        assertTrue(sent().indexOf("server: share 3 of type 1/0 \"Working from home today\" to bob@yahoo.example, "
                + "carla@gtalk.example, dan@icq.example, eve@live.example,") != -1);
        // The second pass only checks the popup's music label and sends nothing.
        Phone.key(LEFT, 0);
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        assertEquals("[321]", shownMenu().items[0].label);
    }

    @Test
    public void sessionStartsWithTheChosenOnlineMembers() throws Exception {
        openGroups("");
        action(AppController.findGroup("Friends"), 9);
        Phone.key(0, FIRE);
        // A group session first opens a contact chooser; Fire marks the first listed contact and
        // the left softkey confirms, so the session goes to bob alone.
        assertTrue(manager.getCurrent() instanceof ContactSelector);
        Phone.key(0, FIRE);
        Phone.key(LEFT, 0);
        assertTrue(Phone.served("session 1 of type 0 as a group with bob@yahoo.example"));

        // Right closes the screen; for All Contacts the session is refused with a dialog and no
        // second session reaches the server.
        Phone.key(RIGHT, 0);
        action(AppController.getAllContactsGroup(), 9);
        Phone.key(0, FIRE);
        assertEquals("[17]", manager.getDialogText());
        assertFalse(sent().contains("session 2"));
    }

    @Test
    public void fileGoesToTheMembers() throws Exception {
        openGroups("");
        action(AppController.findGroup("Work"), 10);
        Phone.key(0, FIRE);
        // A file goes straight to all four Work members with type 30, without a chooser.
        assertTrue(Phone.served("session 1 of type 30 with bob@yahoo.example, carla@gtalk.example, hugo@skype.example, "
                + "mia@live.example"));

        Phone.key(RIGHT, 0);
        action(AppController.getAllContactsGroup(), 10);
        Phone.key(0, FIRE);
        assertEquals("[18]", manager.getDialogText());
        assertFalse(sent().contains("session 2"));
    }

    @Test
    public void messageOpensAChatWithTheMembers() throws Exception {
        openGroups("");
        action(AppController.findGroup("Family"), 11);
        Phone.key(0, FIRE);
        // The newest open chat is a group named from its members' names joined by commas, holding
        // Family's member list.
        assertEquals("[360]", manager.getCurrent().title);
        Vector open = manager.getConversations().getOpenChats();
        GroupItem chat = (GroupItem) open.lastElement();
        assertEquals("Eve, Frank, Ines", chat.name);
        assertEquals(AppController.findGroup("Family").getMembers(), chat.getMembers());

        Phone.key(RIGHT, 0);
        action(AppController.getAllContactsGroup(), 11);
        Phone.key(0, FIRE);
        // For All Contacts the chat screen still opens, titled with the group's name, alongside
        // the dialog.
        assertEquals(AppController.getAllContactsGroup().name, manager.getCurrent().title);
        assertEquals("[19]", manager.getDialogText());
    }

    @Test
    public void actionsNeedAnOnlineMemberOutsideNetworkGroupsAndDefaultGroupsCannotBeEdited() throws Exception {
        // a network group with someone online, and a group with no one online
        openGroups("contact|zed@icq.example|Zed|icq|331200|icq|1||icq|\n"
                + "contact|zoe@aim.example|Zoe|aim|alicem|aim|5||Quiet|\n");
        // Expected per group: Friends has both the actions and edit entries enabled, icq neither,
        // Quiet only edit, and the unfiled group only actions.
        String[] groups = { "Friends", "icq", "Quiet", "[257]" };
        boolean[] actions = { true, false, false, true };
        boolean[] edit = { true, false, true, false };
        for (int i = 0; i < groups.length; i++) {
            form.selectedIndex = ((Vector) Phone.field(form, "listItems")).indexOf(AppController.findGroup(groups[i]));
            Phone.key(0, FIRE);
            // The group name is the assertion message, so a failure names the row.
            assertEquals(groups[i], actions[i], shownMenu().items[2].enabled);
            assertEquals(groups[i], edit[i], shownMenu().items[3].enabled);
            // Right closes the popup before the next row is selected.
            Phone.key(RIGHT, 0);
        }
    }
}
