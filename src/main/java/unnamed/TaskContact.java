package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The user of the account.
 */
public class TaskContact {
    /** 0 online, 2 away, 4 busy, 5 invisible */
    public int     presence;
    private String userName;
    private String displayName;
    private String statusMessage;

    public TaskContact(String userName, String displayName, int presence, String statusMessage) {
        this.userName = userName;
        this.displayName = displayName;
        this.presence = presence;
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the user's avatar once the avatar manager has loaded it, else null
     */
    public Image getAvatar() {
        return ScreenManager.getAvatarManager().getAvatar(userName);
    }
}
