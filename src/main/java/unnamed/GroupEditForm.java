/*
 * A two-mode screen for managing contact groups. In mode 2 it lists the groups, sorted and with
 * online/total counts, and offers menus for each group; in mode 1 it shows a chooser of every
 * roster contact, with the group's current members already ticked. Menu handlers store a number in
 * pendingCommand and then open a text input, a dialog, a contact selector or the group editor. The
 * callback that follows (onTextEntered, onRightCommand, onSelectionDone or onSaveGroups) reads
 * that number to decide what to do. Membership changes rewrite each contact's groups array in
 * place, then send usernames, nicknames and group arrays to the roster manager in one batch.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The form acts as its own softkey, data, roster and list-item listener. Menus built here pass
 * `this` back as the handler, so onMenuItem, onTextEntered and the other callbacks all run on the
 * same instance and share selectedItem, listItems and rosterItems.
 */
public class GroupEditForm extends BaseForm implements SoftkeyListener, DataListener, RosterListener, ListItemListener {
    /**
     * the group being edited or acted upon
     */
    private GroupItem selectedItem;
    /**
     * a chooser used to allow the user to choose contacts
     * to be added to a group
     */
    private GroupChooser chooser;
    /**
     * a flag indicating the fact that the user has
     * a contact with which he / she can edit a group
     */
    private boolean canEdit = true;
    /**
     * the groups shown in the list, in list order
     */
    private Vector listItems;
    /**
     * the mode of the form
     * 1 edits the members of a group, 2 shows the list of groups
     */
    private int mode;
    /**
     * the roster items offered by the chooser
     */
    private Vector rosterItems;

    /**
     * an icon of the all contacts group
     */
    private static Image allIcon;
    /**
     * an icon of group
     */
    private static Image groupIcon;

    public void onShow() {
    }//END: onShow


    public void onHide() {
    }//END: onHide


    /**
     * The data, event, error and update callbacks from the implemented interfaces have empty
     * bodies, so this form ignores those notifications; roster changes reach it only through
     * onRosterChanged.
     */
    public void onData(byte[] data, long time) {
    }//END: onData


    public void onEvent(int event, AppController caller) {
    }//END: onEvent


    public void showError(Exception e, boolean fatal) {
    }//END: showError


    public void onChange(ItemChange item) {
    }//END: onChange


    public void onUpdate(RosterUpdate[] rosterUpdates) {
    }//END: onUpdate


    public void onException(Exception e) {
    }//END: onException


    public void onBytes(byte[] bytes) {
    }//END: onBytes


    public void onMiddleCommand(int commandId) {
    }//END: onMiddleCommand


    public void onLeftCommand(int commandId) {
        // The left softkey of a confirmation dialog only closes the popup and leaves
        // pendingCommand as it was; nothing is changed.
        navigator.hidePopup();
    }//END: onLeftCommand


    public void onRightCommand(int commandId) {
        navigator.hidePopup();
        // pendingCommand was set by the menu handler that opened the dialog. Case 14 is the delete
        // confirmation raised from onMenuItem. Any other value simply rebuilds the list.
        switch (pendingCommand) {
            case 14: {
                // remove the group from its contacts
                Vector v = selectedItem.getMembers();
                // The three arrays run parallel, indexed by member, and are sent together to the
                // roster manager's updateGroups.
                int size = v.size();
                String usernames[] = new String[size];
                String nicknames[] = new String[size];
                String nodeGroups[][] = new String[size][];
                for (int i = 0; i < size; i++) {
                    RosterItem rosterItem = (RosterItem) v.elementAt(i);
                    usernames[i] = rosterItem.userName;
                    nicknames[i] = rosterItem.getNickname();
                    // A member with two or more groups keeps every group except this one. For
                    // example, {"Work", "Friends"} with "Friends" removed becomes {"Work"}. A
                    // member with fewer groups gets null, both locally and in the batch, because
                    // nodeGroups[i] is left unset.
                    if (rosterItem.groups.length >= 2) {
                        int idx = 0;
                        // The new array is one shorter than the old one, so the copy loop fills
                        // exactly length - 1 slots when the group name occurs once among the
                        // member's groups.
                        nodeGroups[i] = new String[rosterItem.groups.length - 1];
                        for (int j = 0; j < rosterItem.groups.length; j++) {
                            if (!rosterItem.groups[j].equals(selectedItem.name)) {
                                nodeGroups[i][idx] = rosterItem.groups[j];
                                idx++;
                            }
                        }//END: for j
                        // The contact's local groups array becomes the same array that is sent to
                        // the server, so the local roster and the request agree.
                        rosterItem.groups = nodeGroups[i];
                    } else {
                        rosterItem.groups = null;
                    }
                }//END: for i
                // The message dialog is shown before the server update and before the group leaves
                // the global list. refreshList then rebuilds the list without this group.
                navigator.showDialog(3, null, AppController.getString((short) 612), this);
                AppController.getRosterManager().updateGroups(usernames, nicknames, nodeGroups);
                // The group is removed from the shared groups vector. The active group falls back
                // to the all-contacts group so that the roster view no longer points at the
                // deleted group.
                AppController.getGroups().removeElement(selectedItem);
                AppController.setActiveGroup(AppController.getAllContactsGroup());
                refreshList();
                nodeGroups = null;
                break;
            }//END: case 14
            default:
                refreshList();
        }//END: switch
        pendingCommand = -1;
    }//END: onRightCommand

    public void onTextEntered(String text) {
        // A null result, such as a cancelled input, skips all handling but still resets
        // pendingCommand and restores focus below.
        if (text != null) {
            text = text.trim();
            // A name is accepted only if it is non-empty after trimming and does not match a
            // reserved name, compared without regard to case by isValidName.
            if ((text.compareTo("") != 0) && isValidName(text)) {
                switch (pendingCommand) {
                    case 2: {
                        // Add a new group
                        // search for a group with the same name
                        if (AppController.findGroup(text) == null) {
                            // The new group gets the current sort and view settings. It goes in at
                            // index size() - 1, just before the last element of the shared groups
                            // vector.
                            GroupItem groupItem = new GroupItem(text);
                            groupItem.setDisplayOptions(AppController.getSettings().groupSortMode, AppController.getSettings().groupViewMode);
                            AppController.getGroups().insertElementAt(groupItem, AppController.getGroups().size() - 1);
                            // After a name is accepted, the editor opens in mode 1 so that members
                            // can be chosen. onSaveGroups or onBack finishes the job, and onBack
                            // drops the group if it is still empty.
                            navigator.showGroupEditor(1, groupItem);
                        } else {
                            // A group with this name already exists (as found by findGroup), so
                            // nothing is created.
                            navigator.showDialog(3, null, AppController.getString((short) 261), this);
                        }
                        break;
                    }//END: case 2

                    case 13: {
                        // rename group
                        String oldGroupName = selectedItem.name;
                        // The new name is assigned before the loop, so the loop must compare
                        // against the saved oldGroupName. Comparing against selectedItem.name
                        // would no longer match the members' arrays.
                        selectedItem.name = text;
                        Vector v = selectedItem.getMembers();
                        int size = v.size();
                        String nicknames[] = new String[size];
                        String usernames[] = new String[size];
                        String nodeGroups[][] = new String[size][];
                        for (int i = 0; i < size; i++) {
                            RosterItem item = (RosterItem) v.elementAt(i);
                            usernames[i] = item.userName;
                            nicknames[i] = item.getNickname();
                            // replace name in nodeGroups
                            for (int j = 0; j < item.groups.length; j++) {
                                // Only the first matching entry is replaced, and the contact's own
                                // groups array is changed in place. For example, {"Work", "Old"}
                                // renamed from "Old" to "New" becomes {"Work", "New"}.
                                if (item.groups[j].equals(oldGroupName)) {
                                    item.groups[j] = text;
                                    break;
                                }
                            }//END: for j
                            // The request gets a reference to each contact's full, updated groups
                            // array, not a copy.
                            nodeGroups[i] = item.groups;
                        }//END: for i
                        // Every member is sent, because every member's group list now carries the
                        // new name.
                        AppController.getRosterManager().updateGroups(usernames, nicknames, nodeGroups);
                        navigator.showDialog(3, null, AppController.getString((short) 613), this);
                        refreshList();

                        break;
                    }//END: case 13
                }//END: switch
            } else {
                // This branch runs for an empty or reserved name. The test below tells the two
                // apart: a name that passes isValidName here must have failed the non-empty check.
                switch (pendingCommand) {
                    case 2:
                    // Add a new group
                    case 13: {
                        // rename group
                        if (isValidName(text)) {
                            // empty name entered
                            navigator.showDialog(3, null, AppController.getString((short) 610), this);
                        } else {
                            // reserved name entered
                            navigator.showDialog(3, null, AppController.getString((short) 262), this);
                        }
                        break;
                    }//END: case 13
                    default:
                        break;
                }//END: switch(pendingCommand)
            }//END: else
        }//END: if(text!=null)
        // Resetting here means a later dialog button or text entry is not taken as a repeat of
        // this command.
        pendingCommand = -1;
        // Focus is restored on every path, including null input and rejected names.
        navigator.restoreFocus();
    }//END: onTextEntered

    public void onSaveGroups() {
        boolean save = true;
        switch (mode) {
            case 1: {
                // At least one contact must be ticked. With none, the form stays in mode 1 and
                // asks the user to pick some.
                if (chooser.getSelectedCount() > 0) {
                    // pendingCommand 12 means the editor was opened from the edit-members menu
                    // entry, not from the new-group flow, and a different message is shown for
                    // each.
                    if (pendingCommand == 12) {
                        navigator.showDialog(3, null, AppController.getString((short) 616), this);
                    } else {
                        navigator.showDialog(3, null, AppController.getString((short) 615), this);
                    }
                    Vector members = selectedItem.getMembers();
                    // Selection flags are matched to contacts by index. This works because onEnter
                    // filled the chooser from rosterItems in the same order.
                    Vector chosenMembers = new Vector(chooser.getSelectedCount());
                    boolean selection[] = chooser.getSelection();
                    // For example, selection {true, false, true} picks rosterItems 0 and 2.
                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i]) {
                            chosenMembers.addElement(rosterItems.elementAt(i));
                        }
                    }//END: for i
                    selection = null;
                    RosterItem listItem = null;
                    // Only contacts whose groups actually change are collected here, so the server
                    // update covers just those.
                    Vector updateRosterItems = new Vector(members.size());
                    // removed members leave the vector, so the index only advances for kept ones
                    for (int k = 0; k < members.size();) {
                        listItem = (RosterItem) members.elementAt(k);
                        // Current members that are no longer ticked lose this group's name from
                        // their groups array and are removed from the group. Members that are
                        // still ticked stay, and the loop moves past them.
                        if (chosenMembers.indexOf(listItem) == -1) {
                            // This uses the same drop-one-group rule as the delete confirmation:
                            // with two or more groups the others are kept; otherwise groups
                            // becomes null.
                            if (listItem.groups.length >= 2) {
                                int idx = 0;
                                String remainingGroups[] = new String[listItem.groups.length - 1];
                                for (int j = 0; j < listItem.groups.length; j++) {
                                    if (!listItem.groups[j].equals(selectedItem.name)) {
                                        remainingGroups[idx] = listItem.groups[j];
                                        idx++;
                                    }
                                }//END: for j
                                listItem.groups = remainingGroups;
                                remainingGroups = null;
                            } else {
                                listItem.groups = null;
                            }
                            selectedItem.removeMember(listItem);
                            updateRosterItems.addElement(listItem);
                        } else {
                            k++;
                        }
                    }//END: for k
                    // The add pass runs after the remove pass. Ticked contacts that are not
                    // members yet get this group's name appended and are added to the group.
                    for (int i = 0, size = chosenMembers.size(); i < size; i++) {
                        listItem = (RosterItem) chosenMembers.elementAt(i);
                        // Only newly chosen contacts are added; members now holds just the kept
                        // members, so those are skipped.
                        if (members.indexOf(listItem) == -1) {
                            String newGroups[] = null;
                            // A contact with no groups starts with a one-element array. Otherwise
                            // the old array is copied into one slot longer; for example, {"Work"}
                            // becomes {"Work", "Friends"} when the group is "Friends".
                            if (listItem.groups != null) {
                                newGroups = new String[listItem.groups.length + 1];
                                System.arraycopy(listItem.groups, 0, newGroups, 0, listItem.groups.length);
                            } else {
                                newGroups = new String[1];
                            }
                            newGroups[newGroups.length - 1] = selectedItem.name;
                            listItem.groups = newGroups;
                            selectedItem.addMember(listItem);
                            updateRosterItems.addElement(listItem);
                        }
                    }//END: for i

                    // If the selection matches the old membership exactly, nothing is sent to the
                    // server.
                    int size = updateRosterItems.size();
                    if (size > 0) {
                        String usernames[] = new String[size];
                        String nicknames[] = new String[size];
                        String nodeGroups[][] = new String[size][];
                        for (int i = 0; i < size; i++) {
                            RosterItem item = (RosterItem) updateRosterItems.elementAt(i);
                            usernames[i] = item.userName;
                            nicknames[i] = item.getNickname();
                            nodeGroups[i] = item.groups;
                        }//END: for i
                        AppController.getRosterManager().updateGroups(usernames, nicknames, nodeGroups);
                    }
                } else {
                    // save stays false, so the form stays in mode 1. pendingCommand is set to 2,
                    // so the message dialog's right key lands in onRightCommand's default branch,
                    // which rebuilds the list.
                    save = false;
                    // announce that contacts have to be chosen
                    pendingCommand = 2;
                    navigator.showDialog(3, null, AppController.getString((short) 202), this);
                }//END: else
                // A successful save switches back to the group list and rebuilds it.
                // pendingCommand is not reset on this path.
                if (save) {
                    mode = 2;
                    refreshList();
                }
                break;
            }//END: case 1
        }//END: switch(mode)
    }//END: onSaveGroups

    private void buildList() {
        // The title is fitted to the default font by RosterList.formatTitle before the entries are
        // built.
        setTitle(RosterList.formatTitle(title, defaultFont, AppController.getString((short) 192)));
        Vector allObjs = AppController.getGroups();
        // Empty groups are only collected during the loop. They are removed from the shared groups
        // vector after the loop, so that vector is not changed while it is being walked.
        Vector emptyGroups = new Vector(allObjs.size());
        listItems = new Vector(allObjs.size());
        int currCount = 0;
        if (allObjs.size() > 0) {
            NamedItem listObj = null;
            Vector allGroups = new Vector(allObjs.size());
            for (int i = 0; i < allObjs.size(); i++) {
                listObj = (NamedItem) allObjs.elementAt(i);
                // Only GroupItem entries are listed, even though the shared vector is read as
                // NamedItem.
                if (listObj instanceof GroupItem) {
                    GroupItem groupObj = (GroupItem) listObj;
                    if (allGroups.size() != 0) {
                        // binary search for the sorted insert position
                        int lpos = 0, hpos = allGroups.size() - 1;
                        int current = 0;
                        int result = 0;
                        // The binary search finds the insert position by compareTo. For example,
                        // inserting B into [A, C]: current 0 gives B > A, so lpos becomes 1;
                        // current 1 gives B < C, so hpos becomes 0; B goes in at 1, giving [A, B,
                        // C].
                        while (lpos <= hpos) {
                            current = (lpos + hpos) / 2;
                            result = groupObj.compareTo((GroupItem) allGroups.elementAt(current));
                            // A result of zero moves hpos left, so a group that compares equal to
                            // an existing one goes in before it.
                            if (result > 0) {
                                lpos = current + 1;
                            } else {
                                hpos = current - 1;
                            }//END: else
                        }//END: while lpos<=hpos
                        // This is an insertion sort. Each insert shifts the later elements, and
                        // allGroups stays sorted after every step.
                        allGroups.insertElementAt(groupObj, lpos);
                    } else {
                        allGroups.addElement(groupObj);
                    }//END: else if(allGroups.size()!=0)
                }//END: if(listObj instanceof GroupItem)
            }//END: for i
            for (int i = 0; i < allGroups.size(); i++) {
                GroupItem groupItem = (GroupItem) allGroups.elementAt(i);
                currCount = groupItem.getMemberCount();
                // The all-contacts group is listed even when it is empty. Any other group with no
                // members is left out of the list and queued for removal.
                if (!groupItem.isAllContacts()) {
                    if (currCount == 0) {
                        emptyGroups.addElement(groupItem);
                        continue;
                    }//END: if(currCount==0)
                }//END: if(!groupItem.isAllContacts())
                Image icon = null;
                String descriptionStr;
                StringBuffer buff = new StringBuffer(100);
                // Protocol groups use the icon and display name that ResourceManager gives for the
                // group's name. Other groups use the static group or all-contacts icon and their
                // own name.
                if (!groupItem.isProtocolGroup()) {
                    if (!groupItem.isAllContacts()) {
                        icon = groupIcon;
                    } else {
                        icon = allIcon;
                    }
                    buff.append(groupItem.name);
                } else {
                    icon = ResourceManager.getProtocolIcon(groupItem.name);
                    buff.append(ResourceManager.getProtocolName(groupItem.name));
                }
                // The label reads name, then online count and member count, e.g. "Friends (2/5)"
                // for five members with two online.
                buff.append(" (");
                buff.append(groupItem.getOnlineCount());
                buff.append("/");
                buff.append(currCount);
                buff.append(")");
                descriptionStr = buff.toString();
                // Every entry added to the list is matched by an addElement to listItems, so
                // selectedIndex can be used directly as an index into listItems.
                addItem(new ListEntry(0, 20, 1, 0, 2, 2, this, display, icon, null, null, descriptionStr));
                listItems.addElement(groupItem);
            }//END: for i(until the end)
        }//END: if(allObjs.size()>0)
        // update can edit
        canEdit = (AppController.getContacts().length > 0);
        // Dropping empty groups here means an empty group also disappears from the shared groups
        // vector, not just from this list.
        if (emptyGroups.size() != 0) {
            for (int i = 0; i < emptyGroups.size(); i++) {
                AppController.getGroups().removeElement(emptyGroups.elementAt(i));
            }//END: for i
        }
    }//END: buildList

    public void onEnter() {
        // Focus is cleared before the content for the current mode is built.
        focusIndex = -1;
        switch (mode) {
            case 1: {
                setTitle(RosterList.formatTitle(title, defaultFont, AppController.getString((short) 534, selectedItem.name)));
                // The chooser is created on every entry into mode 1, and getContentWidth and
                // getContentHeight use its preferred size from then on.
                chooser = new GroupChooser(defaultFont, listStyle, 4, this, 1, display);
                addItem(chooser);
                chooser.setHeader(AppController.getString((short) 259), display);
                // rosterItems is kept in a field because onSaveGroups maps the chooser's selection
                // indexes back to these same elements.
                rosterItems = AppController.getRosterItems(false);
                RosterItem item = null;
                String names[] = new String[rosterItems.size()];
                for (int i = 0; i < names.length; i++) {
                    item = (RosterItem) rosterItems.elementAt(i);
                    names[i] = item.getDisplayName();
                    // For contacts whose protocol differs from the string compared here, the
                    // account name is added in parentheses, e.g. "Ann (work)", so that same-named
                    // contacts on different accounts can be told apart.
                    if (!item.protocol.equals("nimbuzz")) {
                        names[i] = item.getDisplayName() + " (" + item.accountName + ")";
                    }
                }
                chooser.setItems(names);
                names = null;
                // Current members are ticked by their index in rosterItems. A member missing from
                // rosterItems (indexOf returns -1) is not shown and stays unticked.
                Vector members = selectedItem.getMembers();
                int count = members.size();
                int idx = -1;
                for (int i = 0; i < count; i++) {
                    item = (RosterItem) members.elementAt(i);
                    idx = rosterItems.indexOf(item);
                    if (idx != -1) {
                        chooser.setSelected(idx, true);
                    }
                }//END: for i
                break;
            }//END: case 1
            case 2: {
                buildList();
                break;
            }//END: case 2
        }
        // Softkey labels and menus are set after the content, because in mode 2 they depend on the
        // canEdit value that buildList just computed.
        updateCommands();
    }//END: onEnter

    public void onItemMenu() {
        switch (mode) {
            case 2: {
                // selectedIndex indexes listItems directly; buildList keeps the two aligned.
                NamedItem theObject = (NamedItem) listItems.elementAt(selectedIndex);
                if (theObject instanceof GroupItem) {
                    MenuCommand accessMenu[] =
                            new MenuCommand[4];
                    GroupItem groupItem = (GroupItem) theObject;
                    int commandIdx = 0;
                    navigator.getShareHandler().setTarget(theObject);
                    navigator.getShareHandler().reset();
                    // unfiled is true for the group whose name equals string 257, the same name
                    // isValidName rejects as a reserved group name.
                    boolean unfiled = theObject.name.equals(AppController.getString((short) 257));
                    String groupName = ResourceManager.getProtocolName(theObject.name);
                    String softkey = AppController.getString((short) 332, groupName);
                    // Entry 4 (the share and messaging submenu) is enabled only for non-protocol
                    // groups with at least one contact online.
                    boolean hasOnline = !groupItem.isProtocolGroup() && groupItem.getOnlineCount() > 0;
                    // Entry 5 (editing) is disabled for the unfiled group and for protocol groups,
                    // so those can't be renamed, edited or deleted.
                    boolean edit = !unfiled && !groupItem.isProtocolGroup();
                    // Entry 1 opens the group in the roster; its label is built from the group's
                    // display name.
                    accessMenu[commandIdx++] = new MenuCommand(1, softkey, null, true, false);
                    accessMenu[commandIdx++] = new MenuCommand(false);
                    accessMenu[commandIdx++] = new MenuCommand(4, AppController.getString((short) 585), null, hasOnline, true);
                    accessMenu[commandIdx++] = new MenuCommand(5, AppController.getString((short) 343), null, edit, true);
                    // The menu created from these four entries is headed with the group's display
                    // name and reports back through onMenuItem.
                    setMenu(MenuCommand.createMenu(accessMenu, this, this, groupName));
                }//END: if(theObject instanceof GroupItem)
                break;
            }//END: case 2
        }//END: switch(mode)
    }//END: onItemMenu

    public void updateCommands() {
        switch (mode) {
            case 1: {
                setLeftLabel(AppController.getString((short) 42));
                setRightLabel(AppController.getString((short) 8));
                break;
            }//END: case 1
            case 2: {
                // Without contacts, mode 2 shows no options menu and no left label, only the right
                // label.
                if (canEdit) {
                    int commandIdx = 0;
                    MenuCommand moreMenu[] =
                            new MenuCommand[3];
                    // Inside this branch canEdit is already true, so the enable flags reduce to
                    // true for entry 2 and to converse || chat for entry 3.
                    moreMenu[commandIdx++] = new MenuCommand(2, AppController.getString((short) 310), null, canEdit, false);
                    moreMenu[commandIdx++] = new MenuCommand(false);
                    // Capabilities come from the all-contacts group, because entry 3 shares with
                    // every contact.
                    boolean converse = AppController.getAllContactsGroup().canConverse();
                    boolean chat = AppController.getAllContactsGroup().canChat();
                    moreMenu[commandIdx++] =
                            new MenuCommand(3, AppController.getString((short) 13), null, canEdit && (converse || chat), true);
                    setMenu(moreMenu);
                    setLeftLabel(AppController.getString((short) 38));
                }//END: if(canEdit)
                setRightLabel(AppController.getString((short) 6));
                break;
            }//END: case 2
        }//END: switch(mode)
    }//END: updateCommands

    public void onMenuItem(MenuCommand command) {
        // Before every command, selectedItem is set to the list entry under selectedIndex, so the
        // handlers below act on the highlighted group.
        if (listItems.elementAt(selectedIndex) instanceof GroupItem) {
            selectedItem = (GroupItem) listItems.elementAt(selectedIndex);
        }//END:"if"
        switch (command.id) {
            case 7: {
                // share Status
                ShareSettings.setShareType(1);
                navigator.getShareHandler().start();
                break;
            }//END: case 7
            case 8: {
                // share Music
                ShareSettings.setShareType(2);
                navigator.getShareHandler().setContentType(1);
                navigator.getShareHandler().start();
                break;
            }//END: case 8
            // pendingCommand 9 sends the contact picker's result to onSelectionDone. For the
            // all-contacts group, an info screen is shown instead of the picker.
            case 9: {
                pendingCommand = 9;
                navigator.setSelectedContacts(null);
                if (!selectedItem.isAllContacts()) {
                    new ContactSelector(this).show();
                } else {
                    navigator.showInfo(17, 1);
                }//END: else
                break;
            }//END: case 9
            case 10: {
                // Send File
                if (selectedItem.isAllContacts()) {
                    navigator.showInfo(18, 1);
                } else {
                    RosterItem items[] = selectedItem.getMemberArray();
                    navigator.startSession(30, null, false, items, 1);
                }//END: else
                break;
            }//END: case 10
            case 11: {
                // Sending message
                    if (!selectedItem.isAllContacts()) {
                        RosterItem items[] = selectedItem.getMemberArray();
                        navigator.setChatContacts(items);
                        if (navigator.showChatForm(false)) {
                            navigator.openChat(items);
                        }//END: if(navigator.showChatForm(false))
                    } else {
                        if (navigator.showChatForm(true)) {
                            navigator.showInfo(19, 1);
                        }//END: if(navigator.showChatForm(true))
                    }//END: else
                break;
            }//END: case 11
            case 1: {
                // The group is marked selected and made active before the roster is shown, then
                // the main screen refreshes so it reflects the group.
                selectedItem.selected = true;
                AppController.setActiveGroup(selectedItem);
                navigator.showRoster();
                MainScreen.refreshView();
                break;
            }//END: case 1
            case 2: {
                pendingCommand = 2;
                // This prompts for a new group name of at most 25 characters with predictive input
                // turned off; onTextEntered handles the result under pendingCommand 2.
                navigator.showTextInput(null, this, AppController.getString((short) 535), null, 25, TextField.NON_PREDICTIVE, false, null, null, false);
                break;
            }//END: case 2
            case 3: {
                // share
                GroupItem groupItem = AppController.getAllContactsGroup();
                // If there is no all-contacts group, the share popup is not shown at all.
                if (groupItem != null) {
                    navigator.getShareHandler().setTarget(groupItem);
                    navigator.getShareHandler().reset();
                    groupItem.updateCapabilities();
                    boolean converse = groupItem.canConverse();
                    boolean chat = groupItem.canChat();
                    ShareTracker tracker = navigator.getShareTracker();
                    boolean isShared = false;
                    String statusName = AppController.getString((short) 366);
                    // If a share already exists for this group, the status entry gets a different
                    // label. If there is no tracker, the default label is kept.
                    if (tracker != null) {
                        isShared = tracker.findShare(groupItem.name) != null;
                        if (isShared) {
                            statusName = AppController.getString((short) 321);
                        }//END: if (isShared)
                    }//END: if(tracker != null)
                    int idx = 0;
                    MenuCommand commands[] = new MenuCommand[2];
                    // Each share entry is enabled only when contacts exist and the group supports
                    // that kind of exchange.
                    commands[idx++] = new MenuCommand(7, statusName, null, canEdit && converse, false);
                    commands[idx++] =
                            new MenuCommand(8, AppController.getString((short) 357), null, canEdit && chat, false);
                    showPopupMenu(commands, command, null);
                    commands = null;
                }//END: if(groupItem!=null)
                break;
            }//END: case 3
            case 4: {
                selectedItem.updateCapabilities();
                // share
                boolean converse = selectedItem.canConverse();
                int idx = 0;
                int commandIdx = 0;
                // idx counts the entries after the first two: one for the always-present entry 9,
                // plus one each for file sending and messaging. With both enabled the array holds
                // 2 + 3 = 5 entries, which commandIdx fills exactly.
                idx++;
                boolean chat = selectedItem.canChat();
                boolean canMessage = false, canSendFile = false, isOnline;
                // The optional entries count toward idx before the array is allocated, so the
                // array has no unused slots.
                if (navigator.fileTransferEnabled) {
                    canSendFile = true;
                    idx++;
                }//END: if(navigator.fileTransferEnabled)
                if (navigator.isMessagingAvailable()) {
                    canMessage = true;
                    idx++;
                }//END: if(navigator.isMessagingAvailable())
                isOnline = selectedItem.isOnline();
                ShareTracker tracker =
                        navigator.getShareTracker();
                boolean isShared = false;
                String statusName = AppController.getString((short) 366);
                if (tracker != null) {
                    isShared = tracker.findShare(selectedItem.name) != null;
                    if (isShared) {
                        statusName = AppController.getString((short) 321);
                    }//END: if (isShared)
                }//END: if(tracker != null)
                MenuCommand commands[] = new MenuCommand[2 + idx];
                commands[commandIdx++] = new MenuCommand(7, statusName, null, converse, false);
                commands[commandIdx++] = new MenuCommand(8, AppController.getString((short) 357), null, chat, false);
                // Entry 9 (picking contacts for a session) and file sending are enabled only while
                // the group is online.
                commands[commandIdx++] = new MenuCommand(9, AppController.getString((short) 532), null, isOnline, false);
                if (canSendFile) {
                    commands[commandIdx++] = new MenuCommand(10, AppController.getString((short) 359), null, isOnline, false);
                }//END: if (canSendFile)
                if (canMessage) {
                    commands[commandIdx++] = new MenuCommand(11, AppController.getString((short) 360), null, selectedItem.canChat(), false);
                }//END: if (canMessage)

                // showMenu, not showPopupMenu as in case 3, presents this list of commands.
                showMenu(commands, command, null);
                commands = null;
                break;
            }//END: case 4
            case 5: {
                int commandIdx = 0;
                MenuCommand editingMenu[] =
                        new MenuCommand[3];
                // Entry 12 needs contacts; entries 13 (rename) and 14 (delete) are always enabled.
                editingMenu[commandIdx++] = new MenuCommand(12, AppController.getString((short) 21), null, canEdit, false);
                editingMenu[commandIdx++] = new MenuCommand(13, AppController.getString((short) 536), null, true, false);
                editingMenu[commandIdx++] = new MenuCommand(14, AppController.getString((short) 15), null, true, false);
                showMenu(editingMenu, command, null);
                break;
            }//END: case 5
            case 12: {
                pendingCommand = 12;
                // The editor opens in mode 1 with pendingCommand 12, so onSaveGroups shows its
                // edit message rather than the new-group message.
                navigator.showGroupEditor(1, selectedItem);
                break;
            }//END: case 12
            case 13: {
                pendingCommand = 13;
                // The rename prompt is prefilled with the current name. onTextEntered checks the
                // new name under pendingCommand 13.
                navigator.showTextInput(null, this, AppController.getString((short) 536), selectedItem.name, 25, TextField.NON_PREDICTIVE, false, null, null, false);
                break;
            }// end: case 13
            case 14: {
                // The delete confirmation dialog that follows uses this form as its listener, and
                // its right key runs the removal in onRightCommand under pendingCommand 14.
                pendingCommand = 14;
                // ask for group to be removed from contacts
                navigator.showDialog(7, null, AppController.getString((short) 258, selectedItem.name), this);
                break;
            }//END: case 14
        }//END: switch(command.id)
    }//END: onMenuItem

    public void onBack() {
        switch (mode) {
            case 1: {
                // Leaving the editor with no members discards the group. This covers a group that
                // was just created but never given any contacts.
                if (selectedItem.getMemberCount() == 0) {
                    AppController.getGroups().removeElement(selectedItem);
                }//END: if(selectedItem.getMemberCount()==0)
                // Back from the editor returns to the group list, which rebuilds and drops any
                // remaining empty groups.
                mode = 2;
                refreshList();
                break;
            }//END: case 1
            case 2: {
                // Back from the list leaves this form for the roster view.
                navigator.showRoster();
                break;
            }//END: case 2
        }//END: switch(mode)
    }//END: onBack


    private void loadIcons() {
        // iconsReady is set even in mode 1, where no icons are loaded.
        iconsReady = true;
        switch (mode) {
            case 2: {
                // The icons are static, so every instance shares them, and each form built in mode
                // 2 reloads them.
                allIcon = ResourceManager.getImage("all");
                groupIcon = ResourceManager.getImage("groupchat");
                break;
            }//END: case 2
        }//END: switch(mode)
    }//END: loadIcons

    public boolean isCommandEnabled(int commandId, int context) {
        // All four ListItemListener queries answer false for every value and index.
        return false;
    }//END: isCommandEnabled


    public boolean isSelectable(int value, int index) {
        return false;
    }//END: isSelectable


    public boolean isEditable(int value, int index) {
        return false;
    }//END: isEditable


    public boolean isHorizontal(int value, int index) {
        return false;
    }//END: isHorizontal


    public void onRosterChanged(RosterItem item, RosterSource listener, int type) {
        // Roster changes are handled only while the group list is shown. Change types 2 and 3
        // rebuild it, so counts and empty groups stay current; other types are ignored.
        switch (mode) {
            case 2: {
                switch (type) {
                    case 2:
                    case 3: {
                        // Update list
                        refresh();
                        break;
                    }//END: case 2,3
                }//END: switch(type)
                break;
            }//END: case 2
        }//END: switch(mode)
    }//END: onRosterChanged

    /**
     * Method is called when the users did the selection of contacts
     * @param rosterItems - the selected roster item objects.
     */
    public void onSelectionDone(int commandID, Vector rosterItems) {
        // After contacts are picked under pendingCommand 9, a session starts with the picked
        // roster items and the group's members. commandID 3 marks it as a group session.
        navigator.hidePopup();
        switch (pendingCommand) {
            case 9: {
                boolean group =
                        commandID == 3;
                RosterItem items[] = selectedItem.getMemberArray();
                navigator.startSession(0, rosterItems, group, items, 1);
                break;
            }//END: case 9
        }//END: switch
    }//END: onSelectionDone

    protected int getContentHeight() {
        switch (mode) {
            case 1: {
                // The chooser exists only after onEnter has run in mode 1; before that, the base
                // size is used.
                return chooser == null ? super.getContentHeight() : chooser.getPreferredHeight();
            }//END: case 1
            default: {
                return super.getContentHeight();
            }//END: default

        }//END: switch
    }//END: getContentHeight


    protected int getContentWidth() {
        switch (mode) {
            case 1: {
                return chooser != null ? chooser.getPreferredWidth() : super.getContentWidth();
            }//END: case 1
            default: {
                return super.getContentWidth();
            }//END: default
        }//END: switch(mode)
    }//END: getContentWidth

    /**
     * Method is called when the changes are done at the roster dataset
     */
    public synchronized void refresh() {
        // buildList runs between beginUpdate and endUpdate, and the method is synchronized, so two
        // roster notifications can't rebuild the list at the same time.
        super.beginUpdate();
        buildList();
        super.endUpdate();
    }//END: refresh
    

    // <editor-fold defaultstate="collapsed" desc="Constructors...">
    /**
     * Creates a new instance of GroupEditForm
     * @param mode - mode of the form
     * @param groupItem
     */
    public GroupEditForm(int mode, GroupItem groupItem) {
        // The form registers with AppController for notifications and loads its icons as soon as
        // it is created.
        this.mode = mode;
        selectedItem = groupItem;
        AppController.addListener(this);
        loadIcons();
    }//END: Constructor - GroupEditForm(int, GroupItem)

    /**
     * Creates a new instance of GroupEditForm
     * @param mode - mode of the form
     */
    public GroupEditForm(int mode) {
        // No group is stored here. setSelectedItem must be called before mode 1 or any per-group
        // command, because those read selectedItem.
        this.mode = mode;
        AppController.addListener(this);
        loadIcons();
    }//END: Constructor - GroupEditForm(int)
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="setMode...">
    /**
     * Set the mode of the form.
     */
    public void setMode(int mode) {
        // Only the field changes; the screen shows the new mode after the next onEnter or list
        // refresh.
        this.mode = mode;
    }//END: setMode
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="setSelectedItem...">
    /**
     * set the Group item to be edited by this class
     * @param groupItem
     * group item to be edited by this class
     */
    public void setSelectedItem(GroupItem groupItem) {
        selectedItem = groupItem;
    }//END: setSelectedItem
    // </editor-fold>

    private boolean isValidName(String str) {
        // Lower-casing makes the check ignore case, so "ICQ" and "icq" are treated the same.
        str = str.toLowerCase();
        // The name is rejected if it equals, ignoring case, the group name from string 257 or the
        // display name ResourceManager gives for any protocol key listed here. Any other name
        // returns true.
        return ((!(str.equals(AppController.getString((short) 257).toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("aim").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("buzzaa").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("voipnim").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("google").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("gtalk").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("icq").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("live").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("nimbuzz").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("yahoo").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("skype").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("hyves").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("gadugadu").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("myspace").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("fb").toLowerCase()))) &&
                (!(str.equals(ResourceManager.getProtocolName("twitter").toLowerCase()))));
    }//END: isValidName


}//END: class GroupEditForm
