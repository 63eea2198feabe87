/*
 * Exercises the groups screen end to end: listing, adding, editing members, renaming, removing and
 * showing groups. Each test starts the phone and opens the groups form. It then acts through key
 * presses, through text set into the manager's text box and confirmed, and through direct flips of
 * the check list's shared marks. Checks read the form's private list of groups, painted text,
 * dialog texts, recorded server lines of the form "groups of jid: list" and the controller's
 * groups and contacts. The unfiled group [257] is among them and appears only while it has
 * members.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class GroupsTest {
    private static final int DOWN = 6, FIRE = 8, LEFT = MainScreen.SOFT_LEFT, RIGHT = MainScreen.SOFT_RIGHT;

    private ScreenManager manager;
    private GroupEditForm form;

    /**
     * Starts the program and opens the groups screen from the roster's group header.
     */
    private void openGroups() throws Exception {
        manager = Phone.start();
        // Painting first lays out the roster rows, so three Downs land on the group header.
        Phone.paint();
        for (int i = 0; i < 3; i++) {
            Phone.key(0, DOWN);
        }
        Phone.key(0, FIRE);
        form = (GroupEditForm) manager.getCurrent();
    }

    private Vector listed() throws Exception {
        return (Vector) Phone.field(form, "listItems");
    }

    private String[] names() throws Exception {
        Vector groups = listed();
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((GroupItem) groups.elementAt(i)).name;
        }
        return names;
    }

    /**
     * Opens the menu of the group's row: show, actions, edit.
     */
    private void groupMenu(String name) throws Exception {
        // Setting the index picks the row without moving through the list; Fire then opens its
        // menu.
        form.selectedIndex = listed().indexOf(AppController.findGroup(name));
        Phone.key(0, FIRE);
    }

    /**
     * Chooses entry 12, 13 or 14 of a group's edit menu.
     */
    private void edit(String name, int command) throws Exception {
        groupMenu(name);
        // Two Downs pass show and actions to reach edit; Fire opens the edit submenu, where 13
        // adds one Down and 14 two, and the last Fire picks the entry.
        Phone.key(0, DOWN);
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        for (int i = 12; i < command; i++) {
            Phone.key(0, DOWN);
        }
        Phone.key(0, FIRE);
    }

    private void input(String text) throws Exception {
        manager.textBox.setString(text);
        // Sends the manager's private OK command for the text box, as if the user confirmed the
        // entry.
        manager.commandAction((Command) Phone.field(manager, "okCommand"), manager.textBox);
    }

    private void toggle(String jid) {
        Vector contacts = AppController.getRosterItems(false);
        // The marks line up with the controller's roster items list, so the contact's index there
        // picks its mark; ^= true flips it.
        SelectionList.checked[contacts.indexOf(AppController.findContact(jid))] ^= true;
    }

    private static Vector unfiled() {
        // Looked up by name each time, because the group leaves and rejoins the group list as
        // contacts lose or gain groups.
        return AppController.findGroup("[257]").getMembers();
    }

    @Test
    public void groupsScreenListsSortedCountedGroupsAndARosterChangeRefreshesIt() throws Exception {
        openGroups();
        // The form lists [900] first, then the unfiled group, then the others by name, even though
        // the controller keeps the unfiled group last.
        assertArrayEquals(new String[] { "[900]", "[257]", "Family", "Friends", "icq", "Work" }, names());
        RecordingGraphics g = RecordingGraphics.paint();
        // Each label shows two counts after the name, such as 3/4 for Friends.
        assertTrue(g.find("[900] (8/12)") != null);
        assertTrue(g.find("Friends (3/4)") != null);
        // a protocol group shows its network's name
        assertTrue(g.find("[703] (0/1)") != null);
        assertEquals("[192]", form.title);

        // the unfiled contacts get a group: the list is built again without the emptied group
        AppController.getRosterManager().updateGroups(new String[] { "kim@gtalk.example", "leo@twitter.example" },
                new String[] { "Kim", "Leo" }, new String[][] { { "Friends" }, { "Friends" } });
        // kim and leo were the only unfiled contacts, so filing both under Friends empties [257].
        assertArrayEquals(new String[] { "[900]", "Family", "Friends", "icq", "Work" }, names());
        // and back, last, once a contact has none
        AppController.getRosterManager().updateGroups(new String[] { "kim@gtalk.example" }, new String[] { "Kim" },
                new String[][] { null });
        assertArrayEquals(new String[] { "[900]", "[257]", "Family", "Friends", "icq", "Work" }, names());
        // In the controller's list the unfiled group comes back last, while the form still shows
        // it second.
        assertSame(AppController.findGroup("[257]"), AppController.getGroups().lastElement());

        // Left opens the options popup and Right closes it; a second Right leaves the groups form
        // for the roster.
        Phone.key(LEFT, 0);
        assertTrue(form.getPopup() != null);
        Phone.key(RIGHT, 0);
        assertNull(form.getPopup());
        Phone.key(RIGHT, 0);
        assertSame(manager.getRosterForm(), manager.getCurrent());
    }

    @Test
    public void groupsScreenOpensAgainOnAnAccountWithoutContacts() throws Exception {
        // Starts from a user record alone, with an empty temporary file as the second source.
        manager = Phone.start("user|me@home.example|Me|0|\n", File.createTempFile("empty", ".txt"));
        Phone.paint();
        // the group header; Back, then the groups screen once more, with the empty unfiled group pruned
        Phone.key(0, DOWN);
        Phone.key(0, FIRE);
        Phone.key(RIGHT, 0);
        Phone.key(0, FIRE);
        form = (GroupEditForm) manager.getCurrent();
        // Only [900] remains, with neither an unfiled group nor any other group.
        assertArrayEquals(new String[] { "[900]" }, names());
    }

    @Test
    public void addGroupChecksTheNameThenStoresTheChosenMembers() throws Exception {
        openGroups();
        GroupItem unfiled = AppController.findGroup("[257]");
        // Each rejected name with the dialog it raises: a blank name gives [610], [257] and [705]
        // both give [262], and Family, an existing group, gives [261].
        String[] rejected = { " ", "[257]", "[705]", "Family" };
        String[] dialogs = { "[610]", "[262]", "[262]", "[261]" };
        for (int i = 0; i < rejected.length; i++) {
            // Left opens options, Fire picks add group, the name is entered, and Right dismisses
            // the dialog.
            Phone.key(LEFT, 0);
            Phone.key(0, FIRE);
            input(rejected[i]);
            assertEquals(dialogs[i], manager.getDialogText());
            Phone.key(RIGHT, 0);
        }
        Phone.key(LEFT, 0);
        Phone.key(0, FIRE);
        // The surrounding spaces are trimmed, so the group and the chooser title use "Book club".
        input(" Book club ");
        // the member chooser, nothing checked; the new group stands before the unfiled group
        assertEquals("[534] Book club", form.title);
        Vector groups = AppController.getGroups();
        // The new group is inserted just before the unfiled group, which stays last.
        assertSame(AppController.findGroup("Book club"), groups.elementAt(groups.size() - 2));
        assertSame(unfiled, groups.lastElement());
        Phone.key(LEFT, 0);
        // Confirming with no contact checked shows dialog [202]; Right dismisses it and the marks
        // are set next.
        assertEquals("[202]", manager.getDialogText());
        Phone.key(RIGHT, 0);
        // dan keeps Friends and gains Book club, while kim and leo, unfiled until now, get Book
        // club only.
        toggle("dan@icq.example");
        toggle("kim@gtalk.example");
        toggle("leo@twitter.example");
        Phone.key(LEFT, 0);
        assertEquals("[615]", manager.getDialogText());
        Phone.key(RIGHT, 0);
        assertTrue(Phone.served("groups of dan@icq.example: Friends,Book club"));
        assertTrue(Phone.served("groups of leo@twitter.example: Book club"));
        assertArrayEquals(new String[] { "Book club" }, AppController.findContact("leo@twitter.example").groups);
        assertTrue(listed().contains(AppController.findGroup("Book club")));
        // the unfiled group lost its members to it and is pruned
        assertFalse(groups.contains(unfiled));

        // a new group left with no members is dropped
        Phone.key(LEFT, 0);
        Phone.key(0, FIRE);
        input("Nobody");
        Phone.key(RIGHT, 0);
        assertNull(AppController.findGroup("Nobody"));
        assertEquals(6, names().length);
    }

    @Test
    public void editingMembersAddsAndRemovesTheGroupOnTheContacts() throws Exception {
        openGroups();
        edit("Work", 12);
        boolean[] checked = SelectionList.checked;
        Vector contacts = AppController.getRosterItems(false);
        // The member editor starts with exactly the contacts already in Work checked, in roster
        // item order.
        for (int i = 0; i < checked.length; i++) {
            RosterItem item = (RosterItem) contacts.elementAt(i);
            assertEquals(AppController.findGroup("Work").getMembers().contains(item), checked[i]);
        }
        // bob and carla leave Work and kim joins; each changed contact's new group list goes to
        // the server, carla's empty.
        toggle("bob@yahoo.example");
        toggle("carla@gtalk.example");
        toggle("kim@gtalk.example");
        Phone.key(LEFT, 0);
        assertEquals("[616]", manager.getDialogText());
        assertTrue(Phone.served("groups of bob@yahoo.example: Friends"));
        assertTrue(Phone.served("groups of carla@gtalk.example: "));
        assertTrue(Phone.served("groups of kim@gtalk.example: Work"));
        RosterItem carla = AppController.findContact("carla@gtalk.example");
        Vector members = AppController.findGroup("Work").getMembers();
        assertFalse(members.contains(AppController.findContact("bob@yahoo.example")));
        assertFalse(members.contains(carla));
        assertTrue(members.contains(AppController.findContact("kim@gtalk.example")));
        // carla has no group left: she is unfiled, and kim no longer
        assertTrue(unfiled().contains(carla));
        assertFalse(unfiled().contains(AppController.findContact("kim@gtalk.example")));
    }

    @Test
    public void renameCarriesTheNewNameToTheMembers() throws Exception {
        openGroups();
        // The rename input starts filled with the current name.
        edit("Work", 13);
        assertEquals("Work", manager.textBox.getString());
        input("Singers");
        assertEquals("[613]", manager.getDialogText());
        assertTrue(Phone.served("groups of bob@yahoo.example: Friends,Singers"));
        assertTrue(Phone.served("groups of carla@gtalk.example: Singers"));
        // bob's list keeps its order with the new name in the old one's place, and the old name no
        // longer finds a group.
        assertArrayEquals(new String[] { "Friends", "Singers" }, AppController.findContact("bob@yahoo.example").groups);
        assertNull(AppController.findGroup("Work"));
    }

    @Test
    public void removeAfterConfirmingTakesTheGroupOffItsMembersAndShowsAllContacts() throws Exception {
        openGroups();
        // the group is the one the roster shows
        groupMenu("Work");
        // Fire on show makes Work the roster's group; menu 2 then returns to the groups screen.
        Phone.key(0, FIRE);
        manager.showMenu(2);
        edit("Work", 14);
        // Removing asks for confirmation with a dialog naming the group.
        assertEquals("[258] Work", manager.getDialogText());
        // the left softkey keeps the group
        Phone.key(LEFT, 0);
        assertTrue(AppController.findGroup("Work") != null);
        edit("Work", 14);
        // Right confirms the removal.
        Phone.key(RIGHT, 0);
        assertEquals("[612]", manager.getDialogText());
        assertNull(AppController.findGroup("Work"));
        assertTrue(Phone.served("groups of bob@yahoo.example: Friends"));
        // carla had no other group
        assertTrue(Phone.served("groups of carla@gtalk.example: "));
        RosterItem carla = AppController.findContact("carla@gtalk.example");
        // With no group left, carla's groups become null rather than an empty array, and she joins
        // the unfiled group.
        assertNull(carla.groups);
        assertTrue(unfiled().contains(carla));
        // Removing the shown group switches the roster back to All Contacts.
        assertSame(AppController.getAllContactsGroup(), AppController.getBuddiesGroup());
    }

    @Test
    public void showingAGroupPutsItUnderTheRostersHeader() throws Exception {
        openGroups();
        groupMenu("Work");
        // Show switches to the roster form with Work as its group.
        Phone.key(0, FIRE);
        assertSame(manager.getRosterForm(), manager.getCurrent());
        GroupItem work = AppController.findGroup("Work");
        assertSame(work, AppController.getBuddiesGroup());
        Vector items = Phone.items(Phone.paint());
        assertTrue(items.contains(work));
        assertFalse(items.contains(AppController.getAllContactsGroup()));
        // The painted rows hold Work in place of All Contacts, and its members fill every row from
        // two past Work's row to the end, in the group's order.
        assertEquals(work.getMembers(), new Vector(items.subList(items.indexOf(work) + 2, items.size())));
        assertEquals("Work (3/4)", work.getLabel().text);

        // renamed while another group is shown, it comes back under its new name
        manager.showMenu(2);
        // Showing [900] first means Work is not the roster's group when it is renamed.
        groupMenu("[900]");
        Phone.key(0, FIRE);
        manager.showMenu(2);
        edit("Work", 13);
        input("Singers");
        // Right dismisses the rename dialog before Singers is shown.
        Phone.key(RIGHT, 0);
        groupMenu("Singers");
        Phone.key(0, FIRE);
        // The same GroupItem object, renamed, carries the new name and counts in its label.
        assertEquals("Singers (3/4)", work.getLabel().text);
    }
}
