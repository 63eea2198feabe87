package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The check list of contacts that a group form chooses members with.
 */
public class GroupChooser extends SelectionList {
    public GroupChooser(Font font, int listStyle, int spacing, BaseForm form, int choiceType, Display display) {
        super(font, spacing, form);
    }
}
