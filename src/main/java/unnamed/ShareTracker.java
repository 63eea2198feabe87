package unnamed;

import java.util.Hashtable;

/**
 * The shares the server took, by the name of the group shared with.
 */
public class ShareTracker {
    private Hashtable shares = new Hashtable();

    void add(String name, Object share) {
        shares.put(name, share);
    }

    public Object findShare(String name) {
        return shares.get(name);
    }
}
