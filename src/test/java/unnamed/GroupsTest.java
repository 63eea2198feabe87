package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.BufferedReader;
import java.io.FileReader;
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
        form.selectedIndex = listed().indexOf(AppController.findGroup(name));
        Phone.key(0, FIRE);
    }

    /**
     * Chooses entry 12, 13 or 14 of a group's edit menu.
     */
    private void edit(String name, int command) throws Exception {
        groupMenu(name);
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
        manager.commandAction((Command) Phone.field(manager, "okCommand"), manager.textBox);
    }

    private void toggle(String jid) {
        Vector contacts = AppController.getRosterItems(false);
        SelectionList.checked[contacts.indexOf(AppController.findContact(jid))] ^= true;
    }

    private static String stored(String jid) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(Phone.account));
        String line;
        while ((line = in.readLine()) != null && !line.startsWith("contact|" + jid + "|")) {
        }
        in.close();
        return line.split("\\|", -1)[8];
    }

    @Test
    public void groupsScreenListsSortedCountedGroupsAndPrunesEmptyOnes() throws Exception {
        openGroups();
        assertArrayEquals(new String[] { "[900]", "[257]", "Family", "Friends", "icq", "Work" }, names());
        RecordingGraphics g = new RecordingGraphics();
        form.paint(g);
        assertTrue(g.find("[900] (8/12)") != null);
        assertTrue(g.find("Friends (3/4)") != null);
        // a protocol group shows its network's name
        assertTrue(g.find("[703] (0/1)") != null);
        assertEquals("[192]", form.title);

        // a roster change refreshes the list, which drops groups left empty
        GroupItem empty = new GroupItem("Empty");
        AppController.getGroups().insertElementAt(empty, 1);
        AppController.notifyListeners(null, AppController.getRosterManager(), 2);
        assertFalse(AppController.getGroups().contains(empty));
        assertEquals(6, names().length);

        Phone.key(LEFT, 0);
        assertTrue(form.getPopup() != null);
        Phone.key(RIGHT, 0);
        assertNull(form.getPopup());
        Phone.key(RIGHT, 0);
        assertSame(manager.getRosterForm(), manager.getCurrent());
    }

    @Test
    public void addGroupChecksTheNameThenStoresTheChosenMembers() throws Exception {
        openGroups();
        String[] rejected = { " ", "[257]", "[705]", "Family" };
        String[] dialogs = { "[610]", "[262]", "[262]", "[261]" };
        for (int i = 0; i < rejected.length; i++) {
            Phone.key(LEFT, 0);
            Phone.key(0, FIRE);
            input(rejected[i]);
            assertEquals(dialogs[i], manager.getDialogText());
            Phone.key(RIGHT, 0);
        }
        Phone.key(LEFT, 0);
        Phone.key(0, FIRE);
        input(" Book club ");
        // the member chooser, nothing checked
        assertEquals("[534] Book club", form.title);
        Phone.key(LEFT, 0);
        assertEquals("[202]", manager.getDialogText());
        Phone.key(RIGHT, 0);
        toggle("dan@icq.example");
        toggle("leo@twitter.example");
        Phone.key(LEFT, 0);
        assertEquals("[615]", manager.getDialogText());
        Phone.key(RIGHT, 0);
        assertEquals("Friends,Book club", stored("dan@icq.example"));
        assertEquals("Book club", stored("leo@twitter.example"));
        assertArrayEquals(new String[] { "Book club" }, AppController.findContact("leo@twitter.example").groups);
        assertTrue(listed().contains(AppController.findGroup("Book club")));
        // the new group stands before the unfiled group, which stays last
        Vector groups = AppController.getGroups();
        assertEquals("[257]", ((GroupItem) groups.lastElement()).name);

        // a new group left with no members is dropped
        Phone.key(LEFT, 0);
        Phone.key(0, FIRE);
        input("Nobody");
        Phone.key(RIGHT, 0);
        assertNull(AppController.findGroup("Nobody"));
        assertEquals(7, names().length);
    }

    @Test
    public void editingMembersAddsAndRemovesTheGroupOnTheContacts() throws Exception {
        openGroups();
        edit("Friends", 12);
        boolean[] checked = SelectionList.checked;
        Vector contacts = AppController.getRosterItems(false);
        for (int i = 0; i < checked.length; i++) {
            RosterItem item = (RosterItem) contacts.elementAt(i);
            assertEquals(AppController.findGroup("Friends").getMembers().contains(item), checked[i]);
        }
        toggle("bob@yahoo.example");
        toggle("carla@gtalk.example");
        Phone.key(LEFT, 0);
        assertEquals("[616]", manager.getDialogText());
        assertEquals("Work", stored("bob@yahoo.example"));
        assertEquals("Work,Friends", stored("carla@gtalk.example"));
        assertEquals("Friends,Family", stored("frank@aim.example"));
        Vector members = AppController.findGroup("Friends").getMembers();
        assertFalse(members.contains(AppController.findContact("bob@yahoo.example")));
        assertTrue(members.contains(AppController.findContact("carla@gtalk.example")));
    }

    @Test
    public void renameCarriesTheNewNameToTheMembers() throws Exception {
        openGroups();
        edit("Friends", 13);
        assertEquals("Friends", manager.textBox.getString());
        input("Pals");
        assertEquals("[613]", manager.getDialogText());
        assertEquals("Pals,Work", stored("bob@yahoo.example"));
        assertEquals("Pals,Family", stored("frank@aim.example"));
        assertArrayEquals(new String[] { "Pals", "Work" }, AppController.findContact("bob@yahoo.example").groups);
        assertNull(AppController.findGroup("Friends"));
    }

    @Test
    public void removeAfterConfirmingTakesTheGroupOffItsMembersAndShowsAllContacts() throws Exception {
        openGroups();
        groupMenu("Friends");
        Phone.key(0, FIRE);
        assertSame(AppController.findGroup("Friends"), AppController.getBuddiesGroup());
        manager.showMenu(2);
        form.selectedIndex = listed().indexOf(AppController.findGroup("Friends"));
        edit("Friends", 14);
        assertEquals("[258] Friends", manager.getDialogText());
        // the left softkey keeps the group
        Phone.key(LEFT, 0);
        assertTrue(AppController.findGroup("Friends") != null);
        edit("Friends", 14);
        Phone.key(RIGHT, 0);
        assertEquals("[612]", manager.getDialogText());
        assertNull(AppController.findGroup("Friends"));
        assertEquals("Work", stored("bob@yahoo.example"));
        // dan had no other group
        assertEquals("", stored("dan@icq.example"));
        assertNull(AppController.findContact("dan@icq.example").groups);
        assertSame(AppController.getAllContactsGroup(), AppController.getBuddiesGroup());
    }

    @Test
    public void showingAGroupPutsItUnderTheRostersHeader() throws Exception {
        openGroups();
        groupMenu("Work");
        Phone.key(0, FIRE);
        assertSame(manager.getRosterForm(), manager.getCurrent());
        GroupItem work = AppController.findGroup("Work");
        assertSame(work, AppController.getBuddiesGroup());
        Vector items = Phone.items(Phone.paint());
        assertTrue(items.contains(work));
        assertFalse(items.contains(AppController.getAllContactsGroup()));
        assertEquals(work.getMembers(), new Vector(items.subList(items.indexOf(work) + 2, items.size())));
        assertEquals("Work (3/4)", work.getLabel().text);
    }
}
