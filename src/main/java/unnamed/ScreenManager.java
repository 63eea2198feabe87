package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Shows the program's screens, dialogs and inputs on the phone's display, and holds the parts
 * that the screens share.
 */
public class ScreenManager implements CommandListener {
    /** icons in the title bar */
    public static boolean        iconsEnabled;
    public static boolean        iconsVisible;
    private static ScreenManager instance;

    /** true once the roster is loaded */
    public boolean               loaded;
    public boolean               fileTransferEnabled = true;

    private Display              display;
    private MainScreen           canvas;
    private AvatarManager        avatarManager;
    private ConversationManager  conversations       = new ConversationManager();
    private ShareTracker         shareTracker        = new ShareTracker();
    private InfoForm             chatScreen;
    private RosterForm           rosterForm;
    private GroupEditForm        groupForm;
    private BaseForm             current;
    private RosterItem[]         selectedContacts;
    private RosterItem[]         chatContacts;
    private long                 lastActivity;

    private String               dialogText;
    private int                  dialogType;
    private SoftkeyListener      dialogListener;

    TextBox                      textBox;
    private Command              okCommand;
    private SoftkeyListener      textListener;

    public ScreenManager(Display display) {
        instance = this;
        this.display = display;
        canvas = new MainScreen();
        avatarManager = new AvatarManager();
        display.setCurrent(canvas);
    }

    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * Shows the roster of the loaded account.
     */
    void start() {
        chatScreen = new InfoForm();
        rosterForm = new RosterForm();
        showRoster();
    }

    Display getDisplay() {
        return display;
    }

    public int getWidth() {
        return canvas.getWidth();
    }

    public int getHeight() {
        return canvas.getHeight();
    }

    public static MainScreen getCanvas() {
        return instance.canvas;
    }

    public static AvatarManager getAvatarManager() {
        return instance.avatarManager;
    }

    BaseForm getCurrent() {
        return current;
    }

    RosterForm getRosterForm() {
        return rosterForm;
    }

    /**
     * Makes the form the current screen and builds its content.
     */
    void show(BaseForm form) {
        if (RowCache.takeTransition() == 1) {
            canvas.slideIn();
        }
        current = form;
        form.refreshList();
        display.setCurrent(canvas);
        MainScreen.refreshView();
    }

    /**
     * Shows the roster, its labels laid out anew: the group under its header may have changed.
     */
    public void showRoster() {
        rosterForm.getList().rebuild(true);
        show(rosterForm);
    }

    /**
     * Shows the group form: mode 1 edits the group's members, mode 2 lists the groups.
     */
    public void showGroupEditor(int mode, GroupItem group) {
        groupForm.setMode(mode);
        groupForm.setSelectedItem(group);
        show(groupForm);
    }

    /**
     * @param menu 2 for the groups screen
     */
    public void showMenu(int menu) {
        if (groupForm == null) {
            groupForm = new GroupEditForm(2);
        }
        showGroupEditor(2, null);
    }

    /**
     * @param screen 20 for the pending requests
     */
    public void showScreen(int screen, Object data) {
        Vector requests = (Vector) data;
        Vector names = new Vector();
        for (int i = 0; i < requests.size(); i++) {
            names.addElement(((RosterItem) requests.elementAt(i)).getDisplayName());
        }
        new InfoForm().show(AppController.getText((short) 666, String.valueOf(requests.size())), names);
    }

    /**
     * Shows a dialog over the current screen. Type 7 asks to confirm: its left softkey reaches the
     * listener's onLeftCommand, its right one onRightCommand. Any other type has one button, the
     * right softkey.
     */
    public void showDialog(int type, Object icon, String text, SoftkeyListener listener) {
        dialogType = type;
        dialogText = text;
        dialogListener = listener;
        MainScreen.refreshView();
    }

    public void showDialog(int type, Object icon, Object image, String text, BaseForm form) {
        showDialog(type, icon, text, null);
    }

    String getDialogText() {
        return dialogText;
    }

    String getDialogLeftLabel() {
        return dialogType == 7 ? AppController.getString((short) 903) : null;
    }

    String getDialogRightLabel() {
        return AppController.getString((short) 902);
    }

    void dialogKey(int keyCode) {
        SoftkeyListener listener = dialogListener;
        if (keyCode == MainScreen.SOFT_RIGHT || keyCode == MainScreen.SOFT_LEFT && dialogType == 7) {
            hidePopup();
            if (listener != null && keyCode == MainScreen.SOFT_RIGHT) {
                listener.onRightCommand(0);
            } else if (listener != null) {
                listener.onLeftCommand(0);
            }
        }
    }

    public void hidePopup() {
        dialogText = null;
        dialogListener = null;
        MainScreen.refreshView();
    }

    /**
     * Shows a text as a dialog of that type.
     */
    public void showInfo(int id, int type) {
        showDialog(type, null, AppController.getString((short) id), null);
    }

    /**
     * Asks for a text in a text box: OK hands the text to the listener's onTextEntered, Cancel
     * hands null.
     */
    public void showTextInput(Object owner, SoftkeyListener listener, String title, String text, int maxSize,
            int constraints, boolean password, Object a, Object b, boolean c) {
        textListener = listener;
        textBox = new TextBox(title, text, maxSize, constraints);
        okCommand = new Command(AppController.getString((short) 902), Command.OK, 1);
        textBox.addCommand(okCommand);
        textBox.addCommand(new Command(AppController.getString((short) 903), Command.CANCEL, 1));
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        textListener.onTextEntered(command == okCommand ? textBox.getString() : null);
    }

    public void restoreFocus() {
        display.setCurrent(canvas);
        MainScreen.refreshView();
    }

    public ShareSettings getShareHandler() {
        return AppController.getSettings();
    }

    public ShareTracker getShareTracker() {
        return shareTracker;
    }

    /**
     * @param contacts the contacts the contact selector starts with checked, null for none
     */
    public void setSelectedContacts(RosterItem[] contacts) {
        selectedContacts = contacts;
    }

    RosterItem[] getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Starts a session on the server and shows its participants: the chosen contacts, else the
     * members.
     * @param type 0 a talk, 30 a file sent
     */
    public void startSession(int type, Vector chosen, boolean group, RosterItem[] members, int count) {
        Vector participants = new Vector();
        if (chosen != null) {
            for (int i = 0; i < chosen.size(); i++) {
                participants.addElement(chosen.elementAt(i));
            }
        } else {
            for (int i = 0; i < members.length; i++) {
                participants.addElement(members[i]);
            }
        }
        String[] jids = new String[participants.size()];
        Vector names = new Vector();
        for (int i = 0; i < jids.length; i++) {
            RosterItem item = (RosterItem) participants.elementAt(i);
            jids[i] = item.userName;
            names.addElement(item.getDisplayName());
        }
        AppController.getServer().startSession(type, group, jids);
        new InfoForm().show(AppController.getString((short) (type == 30 ? 359 : 532)), names);
    }

    public void setChatContacts(RosterItem[] contacts) {
        chatContacts = contacts;
    }

    /**
     * Shows the chat form for the chat contacts or, with allContacts, for All Contacts.
     */
    public boolean showChatForm(boolean allContacts) {
        Vector names = new Vector();
        for (int i = 0; !allContacts && i < chatContacts.length; i++) {
            names.addElement(chatContacts[i].getDisplayName());
        }
        new InfoForm().show(allContacts ? AppController.getAllContactsGroup().name : AppController.getString(
                (short) 360), names);
        return true;
    }

    /**
     * Opens a chat with the contacts; the roster lists it among the open chats.
     */
    public void openChat(RosterItem[] contacts) {
        StringBuffer name = new StringBuffer();
        GroupItem chat = new GroupItem("");
        for (int i = 0; i < contacts.length; i++) {
            name.append(i == 0 ? "" : ", ").append(contacts[i].getDisplayName());
            chat.addMember(contacts[i]);
        }
        chat.name = name.toString();
        conversations.open(chat);
    }

    public boolean isMessagingAvailable() {
        return loaded;
    }

    public InfoForm getChatScreen() {
        return chatScreen;
    }

    public void openConversation(Object chat) {
        chatScreen.setTarget(chat);
        chatScreen.show();
    }

    public ConversationManager getConversations() {
        return conversations;
    }

    public void resetIdleTimer() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Drops the avatar requests not yet sent, while the list moves.
     */
    public void cancelPendingAction() {
        avatarManager.cancelRequests();
    }

    public boolean isAvatarDownloadEnabled() {
        return AppController.getSettings().avatars;
    }
}
