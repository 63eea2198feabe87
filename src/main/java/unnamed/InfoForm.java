package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * A plain screen that lists what it is handed: a chat's messages, or a title and lines. Back
 * returns to the screen it was shown from.
 */
public class InfoForm extends BaseForm {
    /** the chat shown, null for plain lines */
    private Object   target;
    private Vector   lines = new Vector();
    private BaseForm previous;

    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * Shows the target's chat, which opens and is read.
     */
    public void show() {
        navigator.getConversations().open(target);
        String name = target instanceof RosterItem ? ((RosterItem) target).getDisplayName() : ((NamedItem) target).name;
        show(name, navigator.getConversations().getMessages(target));
    }

    public void show(String title, Vector lines) {
        this.title = title;
        this.lines = lines;
        if (navigator.getCurrent() != this) {
            previous = navigator.getCurrent();
        }
        navigator.show(this);
    }

    public void onEnter() {
        for (int i = 0; i < lines.size(); i++) {
            addItem(new ListEntry(0, 20, 1, 0, 2, 2, this, display, null, null, null, (String) lines.elementAt(i)));
        }
        setRightLabel(AppController.getString((short) 6));
    }

    public void onBack() {
        navigator.show(previous);
    }
}
