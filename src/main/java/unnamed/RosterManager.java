/*
 * Sends contact group changes to the server. On success, it writes each contact's returned groups
 * onto the local contact, refiles the contact, recomputes every group's capabilities and notifies
 * listeners of a groups change (type 2). If the IOException path is taken, it shows dialog type 3
 * with the error and changes nothing locally.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.IOException;

import server.MessagingServer;

/**
 * Stores roster changes on the server.
 */
public class RosterManager implements RosterSource {
    private MessagingServer server;

    RosterManager(MessagingServer server) {
        this.server = server;
    }

    /**
     * Stores the contacts' groups on the server; each contact then has the groups stored.
     */
    public void updateGroups(String[] usernames, String[] nicknames, String[][] nodeGroups) {
        String[][] stored;
        try {
            stored = server.updateGroups(usernames, nicknames, nodeGroups);
        } catch (IOException e) {
            ScreenManager.getInstance().showDialog(3, null, e.toString(), null);
            return;
        }
        // stored is read by the same index as usernames, so the server's answer must list one
        // entry per username, in the same order.
        for (int i = 0; i < usernames.length; i++) {
            RosterItem item = AppController.findContact(usernames[i]);
            item.groups = stored[i];
            AppController.fileContact(item);
        }
        for (int i = 0; i < AppController.getGroups().size(); i++) {
            ((GroupItem) AppController.getGroups().elementAt(i)).updateCapabilities();
        }
        AppController.notifyListeners(null, this, 2);
    }
}
