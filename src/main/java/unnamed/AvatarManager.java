package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads avatars from the server in the background, one request at a time.
 */
public class AvatarManager implements Runnable {
    private Hashtable avatars   = new Hashtable();
    /** addresses already asked for, with or without an avatar */
    private Vector    asked     = new Vector();
    private Vector    requests  = new Vector();

    AvatarManager() {
        Thread worker = new Thread(this);
        worker.setDaemon(true);
        worker.start();
    }

    public Image getAvatar(String jid) {
        return (Image) avatars.get(RosterItem.stripResource(jid));
    }

    public synchronized void requestAvatar(String jid) {
        if (!asked.contains(jid)) {
            asked.addElement(jid);
            requests.addElement(jid);
            notify();
        }
    }

    /**
     * Drops the requests not yet sent; they may be asked for again.
     */
    public synchronized void cancelRequests() {
        for (int i = 0; i < requests.size(); i++) {
            asked.removeElement(requests.elementAt(i));
        }
        requests.removeAllElements();
    }

    public void run() {
        while (true) {
            String jid;
            synchronized (this) {
                while (requests.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                jid = (String) requests.elementAt(0);
                requests.removeElementAt(0);
            }
            try {
                byte[] data = AppController.getServer().getAvatar(jid);
                if (data != null) {
                    avatars.put(jid, Image.createImage(data, 0, data.length));
                    MainScreen.refreshView();
                }
            } catch (Exception e) {
                // the avatar stays the default one
            }
        }
    }
}
