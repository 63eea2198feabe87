package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Told of roster changes: type 1 a contact, 2 the groups, 3 the whole roster.
 */
public interface RosterListener {
    void onRosterChanged(RosterItem item, RosterSource listener, int type);
}
