package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import server.MessagingServer;

/**
 * The application's controller: the texts, the signed-in account and its roster, and the
 * managers that talk to the server. An instance is the label of a list entry.
 */
public class AppController {
    /** label of a chatroom row */
    public String title = "";
    public String subtitle = "";
    /** label of a section header */
    public String text = "";
    public int    count;

    /** texts of this build's own: All Contacts and the chatroom section */
    static final short  ALL_CONTACTS_TEXT = 900;
    static final short  CHATROOMS_TEXT    = 901;

    /** the default avatar */
    public static Image avatarPlaceholder;

    private static Hashtable           texts;
    private static MessagingServer     server;
    private static ShareSettings       settings = new ShareSettings();
    private static RosterManager       rosterManager;
    private static TaskContact         localContact;
    private static String              username;
    /** every contact of the account, pending requests included */
    private static Vector              roster = new Vector();
    private static Vector              groups = new Vector();
    private static GroupItem           allContacts;
    private static GroupItem           unfiled;
    private static GroupItem           activeGroup;
    private static ChatroomSection     chatrooms;
    private static Vector              listeners = new Vector();
    private static Chatroom            selectedChatroom;
    private static Chatroom            joining;

    public static String getString(short id) {
        return getString(id, null);
    }

    /**
     * @return the text of that id, its %1 replaced by the argument
     */
    public static String getString(short id, String argument) {
        if (texts == null) {
            texts = loadTexts();
        }
        String text = (String) texts.get(String.valueOf(id));
        if (argument != null) {
            text = RosterList.replaceAll(text, "%1", argument);
        }
        return text;
    }

    public static String getText(short id) {
        return getString(id, null);
    }

    public static String getText(short id, String argument) {
        return getString(id, argument);
    }

    /**
     * Reads the text table: a line "id=text" for each id.
     */
    private static Hashtable loadTexts() {
        Hashtable table = new Hashtable();
        String[] lines = RosterList.splitString(new String(readResource("/texts.txt")), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                table.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
            }
        }
        return table;
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = AppController.class.getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
            in.close();
            return data.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Signs in to the server and loads the roster, once.
     */
    public static void ensureLoaded() {
        ScreenManager manager = getScreenManager();
        if (!manager.loaded) {
            signIn();
            manager.loaded = true;
            notifyListeners(null, rosterManager, 3);
        }
    }

    /**
     * Starts the server on the account file that the system property "account" names and loads
     * the account: the user, the contacts and their groups, the chatrooms and waiting messages.
     */
    private static void signIn() {
        try {
            server = new MessagingServer(System.getProperty("account", "stubs/account.txt"));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        rosterManager = new RosterManager(server);
        String[] user = server.signIn();
        username = user[0];
        localContact = new TaskContact(user[0], user[1], Integer.parseInt(user[2]), user[3]);

        roster.removeAllElements();
        Vector records = server.getRecords("contact");
        for (int i = 0; i < records.size(); i++) {
            String[] c = (String[]) records.elementAt(i);
            roster.addElement(new RosterItem(c[0], c[1], c[2], c[3], c[4], Integer.parseInt(c[5]), c[6],
                    RosterList.splitString(c[8], ','), c[7].length() == 0 ? null : RosterList.splitString(c[7], ','),
                    0));
        }
        records = server.getRecords("request");
        for (int i = 0; i < records.size(); i++) {
            String[] c = (String[]) records.elementAt(i);
            roster.addElement(new RosterItem(c[0], c[1], c[2], c[3], c[4], 0, "", new String[0], null, 2));
        }

        groups.removeAllElements();
        allContacts = createGroup(getString(ALL_CONTACTS_TEXT));
        groups.addElement(allContacts);
        unfiled = createGroup(getString((short) 257));
        Vector contacts = getRosterItems(false);
        for (int i = 0; i < contacts.size(); i++) {
            RosterItem item = (RosterItem) contacts.elementAt(i);
            allContacts.addMember(item);
            for (int j = 0; item.groups != null && j < item.groups.length; j++) {
                GroupItem group = findGroup(item.groups[j]);
                if (group == null) {
                    group = createGroup(item.groups[j]);
                    groups.addElement(group);
                }
                group.addMember(item);
            }
            if (item.groups == null) {
                unfiled.addMember(item);
            }
        }
        // the unfiled group stays last: new groups are inserted before it
        groups.addElement(unfiled);
        for (int i = 0; i < groups.size(); i++) {
            ((GroupItem) groups.elementAt(i)).updateCapabilities();
        }
        setActiveGroup(allContacts);

        chatrooms = new ChatroomSection(getString(CHATROOMS_TEXT));
        records = server.getRecords("room");
        for (int i = 0; i < records.size(); i++) {
            String[] r = (String[]) records.elementAt(i);
            chatrooms.addChatroom(new Chatroom(r[0], r[1].equals("1"), r[2].equals("1")));
        }
        records = server.getRecords("message");
        for (int i = 0; i < records.size(); i++) {
            String[] m = (String[]) records.elementAt(i);
            Object from = findContact(m[0]);
            if (from == null) {
                from = chatrooms.findChatroom(m[0]);
            }
            getScreenManager().getConversations().receive(from, m[1]);
        }
    }

    private static GroupItem createGroup(String name) {
        GroupItem group = new GroupItem(name);
        group.setDisplayOptions(settings.groupSortMode, settings.groupViewMode);
        return group;
    }

    static MessagingServer getServer() {
        return server;
    }

    static RosterItem findContact(String jid) {
        for (int i = 0; i < roster.size(); i++) {
            RosterItem item = (RosterItem) roster.elementAt(i);
            if (item.userName.equals(jid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return All Contacts, the groups, and last the unfiled group
     */
    public static Vector getGroups() {
        return groups;
    }

    public static GroupItem findGroup(String name) {
        for (int i = 0; i < groups.size(); i++) {
            GroupItem group = (GroupItem) groups.elementAt(i);
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Keeps the unfiled group in step with the contact's groups: a contact with none is in it, one
     * with groups is not. Listed again last when the groups screen had pruned it.
     */
    static void fileContact(RosterItem item) {
        unfiled.removeMember(item);
        if (item.groups == null) {
            unfiled.addMember(item);
            if (!groups.contains(unfiled)) {
                groups.addElement(unfiled);
            }
        }
    }

    public static GroupItem getAllContactsGroup() {
        return allContacts;
    }

    public static void setActiveGroup(GroupItem group) {
        if (activeGroup != null) {
            activeGroup.selected = false;
        }
        activeGroup = group;
        group.selected = true;
    }

    /**
     * @return the group the roster shows under its header
     */
    public static GroupItem getBuddiesGroup() {
        return activeGroup;
    }

    /**
     * @return the chatroom section, then the groups
     */
    public static Vector getSections() {
        Vector sections = new Vector();
        sections.addElement(chatrooms);
        for (int i = 0; i < groups.size(); i++) {
            sections.addElement(groups.elementAt(i));
        }
        return sections;
    }

    /**
     * @param pending true for the pending requests, false for the other contacts
     */
    public static Vector getRosterItems(boolean pending) {
        return RosterList.filterRoster(roster, pending, null, true);
    }

    public static RosterItem[] getContacts() {
        Vector contacts = getRosterItems(false);
        RosterItem[] array = new RosterItem[contacts.size()];
        contacts.copyInto(array);
        return array;
    }

    public static Vector getPendingRequests() {
        return getRosterItems(true);
    }

    public static TaskContact getLocalContact() {
        return localContact;
    }

    public static String getUsername() {
        return username;
    }

    public static ShareSettings getSettings() {
        return settings;
    }

    public static boolean isAvatarsEnabled() {
        return settings.avatars;
    }

    public static void addListener(RosterListener listener) {
        listeners.addElement(listener);
    }

    static void notifyListeners(RosterItem item, RosterSource source, int type) {
        for (int i = 0; i < listeners.size(); i++) {
            ((RosterListener) listeners.elementAt(i)).onRosterChanged(item, source, type);
        }
    }

    public static RosterManager getRosterManager() {
        return rosterManager;
    }

    public static ConversationManager getChatroomManager() {
        return getScreenManager().getConversations();
    }

    public static void selectChatroom(Chatroom room) {
        selectedChatroom = room;
    }

    /**
     * Marks the selected chatroom as the one the user joins; its conversation opens once joined.
     */
    public static void startJoin() {
        joining = selectedChatroom;
    }

    static boolean endJoin(Chatroom room) {
        boolean started = room == joining;
        if (started) {
            joining = null;
        }
        return started;
    }

    static ChatroomSection getChatroomSection() {
        return chatrooms;
    }

    public static ScreenManager getScreenManager() {
        return ScreenManager.getInstance();
    }
}
