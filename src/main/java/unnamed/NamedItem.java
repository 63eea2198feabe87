package unnamed;

/**
 * An entry of the roster with a name and a label laid out for the list.
 */
public class NamedItem {
    public String          name;
    /** messages received and not read yet */
    int                    unread;
    private AppController  label;

    public AppController getLabel() {
        return label;
    }

    public void createLabel() {
        label = new AppController();
    }
}
