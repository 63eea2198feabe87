package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * The roster screen: the user's own card, the chats and the active group's contacts.
 */
public class RosterForm extends BaseForm implements RosterListener {
    private RosterList list;

    public RosterForm() {
        list = new RosterList(navigator.getWidth(), getViewportHeight(), 0, 0, null, this);
        list.reload();
        // the first paint asks for the avatar of the selection
        list.needsRefresh = true;
        AppController.addListener(this);
    }

    RosterList getList() {
        return list;
    }

    public void onEnter() {
        addItem(list);
        list.refreshContent();
        updateCommands();
    }

    /**
     * Shows the user's name, address, presence and status message.
     */
    public void showProfile() {
        TaskContact user = AppController.getLocalContact();
        Vector lines = new Vector();
        lines.addElement(AppController.getUsername());
        switch (user.presence) {
        case 0:
            lines.addElement(AppController.getText((short) 349));
            break;
        case 2:
            lines.addElement(AppController.getText((short) 313));
            break;
        case 4:
            lines.addElement(AppController.getText((short) 329));
            break;
        default:
            lines.addElement(AppController.getText((short) 213));
            break;
        }
        lines.addElement(user.getStatusMessage());
        new InfoForm().show(user.getDisplayName(), lines);
    }

    /**
     * Selects the item in the list; the chat screen then shows it.
     */
    public void setSelection(Object item) {
        list.selectItem(item);
        navigator.getChatScreen().setTarget(item);
    }

    /**
     * The roster has no softkey commands.
     */
    public void updateCommands() {
        setLeftLabel(null);
        setRightLabel(null);
    }

    public void openChat(RosterItem contact) {
        navigator.getChatScreen().setTarget(contact);
        navigator.getChatScreen().show();
    }

    public void onRosterChanged(RosterItem item, RosterSource source, int type) {
        if (item != null) {
            list.updateItem(item);
        }
        list.rebuild(true);
    }
}
