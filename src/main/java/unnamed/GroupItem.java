package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * A group of contacts.
 */
public class GroupItem extends NamedItem {
    public boolean selected;
    private Vector  members = new Vector();
    /** 0 sorts the members by name, 1 puts the online ones first */
    private int     sortMode;
    private boolean converse;
    private boolean chat;

    public GroupItem(String name) {
        this.name = name;
    }

    /**
     * All Contacts comes first, then the groups by name.
     */
    public int compareTo(GroupItem other) {
        if (isAllContacts() != other.isAllContacts()) {
            return isAllContacts() ? -1 : 1;
        }
        return name.toLowerCase().compareTo(other.name.toLowerCase());
    }

    /**
     * @param viewMode how the roster shows the group; the members keep their order whatever it is
     */
    public void setDisplayOptions(int sortMode, int viewMode) {
        this.sortMode = sortMode;
    }

    public Vector getMembers() {
        return members;
    }

    public RosterItem[] getMemberArray() {
        RosterItem[] array = new RosterItem[members.size()];
        members.copyInto(array);
        return array;
    }

    /**
     * Inserts the contact in the group's sort order.
     */
    public void addMember(RosterItem item) {
        int i = 0;
        while (i < members.size() && compareMembers((RosterItem) members.elementAt(i), item) <= 0) {
            i++;
        }
        members.insertElementAt(item, i);
    }

    private int compareMembers(RosterItem a, RosterItem b) {
        if (sortMode == 1 && isOnline(a) != isOnline(b)) {
            return isOnline(a) ? -1 : 1;
        }
        return a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase());
    }

    public void removeMember(RosterItem item) {
        members.removeElement(item);
    }

    public int getMemberCount() {
        return members.size();
    }

    public int getTotalCount() {
        return members.size();
    }

    public int getOnlineCount() {
        int count = 0;
        for (int i = 0; i < members.size(); i++) {
            if (isOnline((RosterItem) members.elementAt(i))) {
                count++;
            }
        }
        return count;
    }

    private static boolean isOnline(RosterItem item) {
        return item.getPresence() >= 1 && item.getPresence() <= 4;
    }

    public boolean isOnline() {
        return getOnlineCount() > 0;
    }

    public boolean isAllContacts() {
        return this == AppController.getAllContactsGroup();
    }

    /**
     * @return true for a group of one network's contacts, named by its protocol id
     */
    public boolean isProtocolGroup() {
        return ResourceManager.isProtocol(name);
    }

    public boolean isAlwaysShown() {
        return isAllContacts();
    }

    public boolean hasDefaultName() {
        return isAllContacts() || isProtocolGroup() || name.equals(AppController.getString((short) 257));
    }

    public boolean hasUnread() {
        return unread > 0;
    }

    /**
     * Works out what the members allow: sharing needs an online member, messages a member that
     * is online or can be notified.
     */
    public void updateCapabilities() {
        converse = false;
        chat = false;
        for (int i = 0; i < members.size(); i++) {
            RosterItem item = (RosterItem) members.elementAt(i);
            converse |= isOnline(item);
            chat |= isOnline(item) || item.hasService(ServiceTypes.NOTIFIABLE_SERVICE);
        }
    }

    public boolean canConverse() {
        return converse;
    }

    public boolean canChat() {
        return chat;
    }
}
