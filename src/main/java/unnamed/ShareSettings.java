package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * The user's settings, and the handler that shares the status or music with a group.
 */
public class ShareSettings {
    /** 1 shares the status, 2 the music */
    private static int shareType;

    /** how groups sort and show their members */
    public int         groupSortMode;
    public int         groupViewMode;
    public boolean     avatars = true;

    /** the group shared with */
    private Object     target;
    private int        contentType;

    public static void setShareType(int type) {
        shareType = type;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }

    public void reset() {
        contentType = 0;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    /**
     * Sends the share to the target group's members; the share tracker then holds it under the
     * group's name.
     */
    public void start() {
        GroupItem group = (GroupItem) target;
        RosterItem[] members = group.getMemberArray();
        String[] to = new String[members.length];
        for (int i = 0; i < to.length; i++) {
            to[i] = members[i].userName;
        }
        int id = AppController.getServer().share(shareType, contentType,
                AppController.getLocalContact().getStatusMessage(), to);
        ScreenManager.getInstance().getShareTracker().add(group.name, new Integer(id));
    }
}
