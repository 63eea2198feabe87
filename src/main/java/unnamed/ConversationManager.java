package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The chats of the session: the open ones, their messages, and the chatrooms joined.
 */
public class ConversationManager implements RosterSource {
    private Vector    openChats = new Vector();
    /** the messages of each chat, oldest first */
    private Hashtable messages  = new Hashtable();

    public Vector getOpenChats() {
        return openChats;
    }

    /**
     * @return the open chats with unread messages
     */
    public Vector getPendingChats() {
        Vector pending = new Vector();
        for (int i = 0; i < openChats.size(); i++) {
            Object chat = openChats.elementAt(i);
            if (getUnread(chat) > 0) {
                pending.addElement(chat);
            }
        }
        return pending;
    }

    public String getLastMessage(Object chat) {
        Vector v = getMessages(chat);
        return v.size() == 0 ? "" : (String) v.lastElement();
    }

    public Vector getMessages(Object chat) {
        Vector v = (Vector) messages.get(chat);
        return v == null ? new Vector() : v;
    }

    /**
     * Takes a message for a chat, which opens unless it is a chatroom.
     */
    void receive(Object chat, String text) {
        Vector v = (Vector) messages.get(chat);
        if (v == null) {
            v = new Vector();
            messages.put(chat, v);
        }
        v.addElement(text);
        setUnread(chat, getUnread(chat) + 1);
        if (!(chat instanceof Chatroom) && !openChats.contains(chat)) {
            openChats.addElement(chat);
        }
    }

    /**
     * Opens a chat, unless it is a chatroom, and marks its messages read.
     */
    void open(Object chat) {
        if (!(chat instanceof Chatroom) && !openChats.contains(chat)) {
            openChats.addElement(chat);
        }
        setUnread(chat, 0);
        AppController.notifyListeners(chat instanceof RosterItem ? (RosterItem) chat : null, this, 1);
    }

    private static int getUnread(Object chat) {
        return chat instanceof RosterItem ? ((RosterItem) chat).unread : ((NamedItem) chat).unread;
    }

    private static void setUnread(Object chat, int unread) {
        if (chat instanceof RosterItem) {
            ((RosterItem) chat).unread = unread;
        } else {
            ((NamedItem) chat).unread = unread;
        }
    }

    /**
     * Joins a chatroom on the server. A join the user started opens the room's conversation.
     */
    public void join(String address) {
        Chatroom room = AppController.getChatroomSection().findChatroom(address);
        if (room != null && AppController.getServer().join(address)) {
            room.joined = true;
            AppController.notifyListeners(null, this, 3);
            if (AppController.endJoin(room)) {
                ScreenManager.getInstance().hidePopup();
                ScreenManager.getInstance().openConversation(room);
            }
        }
    }
}
