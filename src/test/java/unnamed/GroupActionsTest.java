package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import org.junit.Test;

public class GroupActionsTest {
    private static final int DOWN = 6, FIRE = 8, LEFT = MainScreen.SOFT_LEFT, RIGHT = MainScreen.SOFT_RIGHT;

    private ScreenManager manager;
    private GroupEditForm form;

    private void openGroups() throws Exception {
        manager = Phone.start();
        manager.showMenu(2);
        form = (GroupEditForm) manager.getCurrent();
    }

    /**
     * Opens the actions of the group's menu and moves to the entry: 7 share status, 8 music,
     * 9 session, 10 file, 11 message.
     */
    private void action(GroupItem group, int command) throws Exception {
        form.selectedIndex = ((Vector) Phone.field(form, "listItems")).indexOf(group);
        Phone.key(0, FIRE);
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        for (int i = 7; i < command; i++) {
            Phone.key(0, DOWN);
        }
    }

    private MenuCommand shownMenu() throws Exception {
        return (MenuCommand) form.getPopup();
    }

    private int served(String count) throws Exception {
        return ((Integer) Phone.field(AppController.getServer(), count)).intValue();
    }

    @Test
    public void sharingWithAGroupOrAllContactsReachesTheServerAndTheTracker() throws Exception {
        openGroups();
        GroupItem friends = AppController.findGroup("Friends");
        action(friends, 7);
        assertEquals("[366]", shownMenu().items[0].label);
        Phone.key(0, FIRE);
        assertEquals(1, served("shares"));
        assertNotNull(manager.getShareTracker().findShare("Friends"));
        action(friends, 8);
        assertEquals("[321]", shownMenu().items[0].label);
        Phone.key(0, FIRE);
        assertEquals(2, served("shares"));

        // the options' share popup shares with All Contacts
        Phone.key(LEFT, 0);
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        assertEquals("[366]", shownMenu().items[0].label);
        Phone.key(0, FIRE);
        assertEquals(3, served("shares"));
        assertNotNull(manager.getShareTracker().findShare(AppController.getAllContactsGroup().name));
    }

    @Test
    public void sessionStartsWithTheChosenOnlineMembers() throws Exception {
        openGroups();
        action(AppController.findGroup("Friends"), 9);
        Phone.key(0, FIRE);
        assertTrue(manager.getCurrent() instanceof ContactSelector);
        // bob, frank and gina are online; dan is not
        assertEquals(3, SelectionList.checked.length);
        Phone.key(0, FIRE);
        Phone.key(LEFT, 0);
        assertEquals(1, served("sessions"));
        assertEquals("[532]", manager.getCurrent().title);
        Vector lines = (Vector) Phone.field(manager.getCurrent(), "lines");
        assertEquals(1, lines.size());
        assertEquals("Bob", lines.elementAt(0));

        Phone.key(RIGHT, 0);
        action(AppController.getAllContactsGroup(), 9);
        Phone.key(0, FIRE);
        assertEquals("[17]", manager.getDialogText());
        assertEquals(1, served("sessions"));
    }

    @Test
    public void fileGoesToTheMembers() throws Exception {
        openGroups();
        action(AppController.findGroup("Work"), 10);
        Phone.key(0, FIRE);
        assertEquals(1, served("sessions"));
        assertEquals("[359]", manager.getCurrent().title);
        assertEquals(4, ((Vector) Phone.field(manager.getCurrent(), "lines")).size());

        Phone.key(RIGHT, 0);
        action(AppController.getAllContactsGroup(), 10);
        Phone.key(0, FIRE);
        assertEquals("[18]", manager.getDialogText());
        assertEquals(1, served("sessions"));
    }

    @Test
    public void messageOpensAChatWithTheMembers() throws Exception {
        openGroups();
        action(AppController.findGroup("Family"), 11);
        Phone.key(0, FIRE);
        assertEquals("[360]", manager.getCurrent().title);
        Vector open = manager.getConversations().getOpenChats();
        GroupItem chat = (GroupItem) open.lastElement();
        assertEquals("Eve, Frank, Ines", chat.name);
        assertEquals(AppController.findGroup("Family").getMembers(), chat.getMembers());

        Phone.key(RIGHT, 0);
        action(AppController.getAllContactsGroup(), 11);
        Phone.key(0, FIRE);
        assertEquals(AppController.getAllContactsGroup().name, manager.getCurrent().title);
        assertEquals("[19]", manager.getDialogText());
    }

    @Test
    public void capabilitiesFollowTheMembersPresenceAndServices() throws Exception {
        openGroups();
        GroupItem group = new GroupItem("x");
        group.addMember(AppController.findContact("dan@icq.example"));
        group.updateCapabilities();
        assertFalse(group.canConverse() || group.canChat() || group.isOnline());
        // offline, but notifiable: messages can reach him
        group.addMember(AppController.findContact("hugo@skype.example"));
        group.updateCapabilities();
        assertFalse(group.canConverse());
        assertTrue(group.canChat());
        group.addMember(AppController.findContact("bob@yahoo.example"));
        group.updateCapabilities();
        assertTrue(group.canConverse() && group.isOnline());

        // the network group has no one online: its actions stay off, and it cannot be edited
        form.selectedIndex = ((Vector) Phone.field(form, "listItems")).indexOf(AppController.findGroup("icq"));
        Phone.key(0, FIRE);
        assertFalse(shownMenu().items[2].enabled);
        assertFalse(shownMenu().items[3].enabled);
        // a disabled entry does nothing: the group's menu stays
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        assertEquals(4, shownMenu().items.length);
    }
}
