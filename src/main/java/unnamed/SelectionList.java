/*
 * Turns the roster list into a check list. Its marks, header and mark style live in static fields,
 * so every instance shares them, and each construction resets the header and the style but not the
 * marks. setItems(String[]) wraps each title in an entry and allocates a fresh array of marks of
 * the same length before passing the entries to the roster list. Fire then flips the mark of the
 * selected row, and getSelection returns that live array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * A check list drawn by the roster list's check-list rows: a header above entries that Fire
 * checks and unchecks.
 */
public class SelectionList extends RosterList {
    /** the entries checked, by index */
    public static boolean[] checked = new boolean[0];
    public static String[]  headerLines;
    public static Font      headerFont;
    public static int       headerHeight;
    public static int       headerSpacing;
    /** 0 check boxes, 1 radio buttons */
    public static int       markStyle;

    public SelectionList(Font font, int spacing, BaseForm form) {
        super(ScreenManager.getInstance().getWidth(), form.getViewportHeight(), 0, 0, font, form);
        headerFont = UiUtil.boldFont;
        headerSpacing = spacing;
        headerLines = null;
        headerHeight = 0;
        markStyle = 0;
    }

    public void setHeader(String text, Display display) {
        // Both wrap widths are the screen width less 8 pixels; the header height is line count
        // times font height, so three lines of a 16-pixel font give 48.
        headerLines = wrapLines(text, headerFont, screenWidth - 8, screenWidth - 8, true);
        headerHeight = headerLines.length * headerFont.getHeight();
    }

    public void setItems(String[] titles) {
        Vector entries = new Vector();
        for (int i = 0; i < titles.length; i++) {
            entries.addElement(new SelectableEntry(titles[i], null));
        }
        // The marks array is replaced rather than resized, so earlier checks are lost and its
        // length always matches the new titles.
        checked = new boolean[titles.length];
        setItems(entries);
    }

    public void setSelected(int index, boolean selected) {
        checked[index] = selected;
    }

    public boolean[] getSelection() {
        return checked;
    }

    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                count++;
            }
        }
        return count;
    }

    public int getPreferredWidth() {
        return screenWidth;
    }

    public int getPreferredHeight() {
        // Stacks the header, the spacing below it and the rows' content height.
        return headerHeight + headerSpacing + contentHeight;
    }

    /**
     * Fire checks or unchecks the selected entry; other keys move as in the roster.
     */
    public boolean handleKey(int keyCode, int action) {
        // A negative index, or one past the marks array, falls through to the roster's key
        // handling instead of throwing.
        if (action == Canvas.FIRE && selectedIndex >= 0 && selectedIndex < checked.length) {
            checked[selectedIndex] = !checked[selectedIndex];
            repaint();
            return true;
        }
        return super.handleKey(keyCode, action);
    }
}
