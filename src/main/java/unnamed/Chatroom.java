/*
 * A chatroom is known by its address, which also serves as its inherited name; joined and locked
 * are set when it is built.
 */
package unnamed;

/**
 * A chatroom of the account.
 */
public class Chatroom extends NamedItem {
    public String  address;
    public boolean joined;
    public boolean locked;

    public Chatroom(String address, boolean joined, boolean locked) {
        this.name = address;
        this.address = address;
        this.joined = joined;
        this.locked = locked;
    }

    public boolean hasUnread() {
        return unread > 0;
    }
}
