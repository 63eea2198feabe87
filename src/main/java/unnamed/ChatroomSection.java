package unnamed;

import java.util.Vector;

/**
 * The roster section of open chats and chatrooms.
 */
public class ChatroomSection extends NamedItem {
    public boolean expanded = true;
    private Vector chatrooms = new Vector();

    public ChatroomSection(String name) {
        this.name = name;
    }

    /**
     * @return the joined rooms
     */
    public int getCount() {
        int count = 0;
        for (int i = 0; i < chatrooms.size(); i++) {
            if (((Chatroom) chatrooms.elementAt(i)).joined) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the rooms, none while the section is collapsed
     */
    public Vector getChatrooms() {
        return expanded ? chatrooms : new Vector();
    }

    void addChatroom(Chatroom room) {
        chatrooms.addElement(room);
    }

    Chatroom findChatroom(String address) {
        for (int i = 0; i < chatrooms.size(); i++) {
            Chatroom room = (Chatroom) chatrooms.elementAt(i);
            if (room.address.equals(address)) {
                return room;
            }
        }
        return null;
    }
}
