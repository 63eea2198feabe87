/*
 * Builds a checklist of the shared group's members that can open while online, with any contacts
 * the screen manager already holds as selected checked. Either softkey returns to the screen that
 * was current before show.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * Lets the user choose among the online members of the group shared with; the left softkey hands
 * the choice to the listener as command 3, a group session.
 */
public class ContactSelector extends BaseForm {
    private ListItemListener listener;
    private BaseForm         previous;
    private Vector           candidates = new Vector();
    private GroupChooser     chooser;

    public ContactSelector(ListItemListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The share target must be a GroupItem, or this cast fails.
        Vector members = ((GroupItem) navigator.getShareHandler().getTarget()).getMembers();
        for (int i = 0; i < members.size(); i++) {
            RosterItem item = (RosterItem) members.elementAt(i);
            // Only accepted contacts whose presence is 1 to 4 are offered.
            if (item.canOpen(true)) {
                candidates.addElement(item);
            }
        }
        // Stored before this form is shown, so both softkeys can return to it.
        previous = navigator.getCurrent();
        navigator.show(this);
    }

    public void onEnter() {
        title = AppController.getString((short) 532);
        chooser = new GroupChooser(defaultFont, listStyle, 4, this, 1, display);
        addItem(chooser);
        String[] names = new String[candidates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((RosterItem) candidates.elementAt(i)).getDisplayName();
        }
        chooser.setItems(names);
        RosterItem[] preselected = navigator.getSelectedContacts();
        for (int i = 0; preselected != null && i < preselected.length; i++) {
            // Preselected contacts that are not offered, because they are offline or pending, stay
            // unchecked.
            if (candidates.indexOf(preselected[i]) != -1) {
                chooser.setSelected(candidates.indexOf(preselected[i]), true);
            }
        }
        setLeftLabel(AppController.getString((short) 532));
        setRightLabel(AppController.getString((short) 6));
    }

    /**
     * Hands the contacts checked to the listener.
     */
    public void onSaveGroups() {
        Vector chosen = new Vector();
        boolean[] selection = chooser.getSelection();
        // Selection indexes match candidates, since onEnter built the names in the same order.
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                chosen.addElement(candidates.elementAt(i));
            }
        }
        // The previous screen is restored before the listener is called, so any screen the
        // listener shows replaces it.
        navigator.show(previous);
        listener.onSelectionDone(3, chosen);
    }

    public void onBack() {
        navigator.show(previous);
    }
}
