package unnamed;

import java.util.Vector;

/**
 * Takes the contacts chosen in a contact selector.
 */
public interface ListItemListener {
    void onSelectionDone(int commandID, Vector rosterItems);
}
