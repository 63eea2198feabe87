package unnamed;

/**
 * A roster row that starts an action; type 1 is the pending requests row.
 */
public class ActionItem {
    private short type;

    public ActionItem(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }
}
