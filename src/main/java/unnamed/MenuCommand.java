package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An entry of a menu, or a menu made of entries.
 */
public class MenuCommand {
    public int            id;
    String                label;
    boolean               enabled;
    boolean               hasSubmenu;
    /** the entries, when this is a menu */
    MenuCommand[]         items;

    public MenuCommand(int id, String label, Image icon, boolean enabled, boolean hasSubmenu) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
        this.hasSubmenu = hasSubmenu;
    }

    /**
     * A separator.
     */
    public MenuCommand(boolean enabled) {
        this(-1, null, null, enabled, false);
    }

    /**
     * @return a menu of the commands under the title, for a form's setMenu
     */
    public static MenuCommand createMenu(MenuCommand[] commands, SoftkeyListener softkeys, ListItemListener items,
            String title) {
        MenuCommand menu = new MenuCommand(-1, title, null, true, true);
        menu.items = commands;
        return menu;
    }
}
