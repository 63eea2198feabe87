/*
 * Base class for the program's screens: a subclass fills the item list in onEnter, and refreshList
 * clears items, menus and softkey labels, calls onEnter again, then clamps the selection and
 * repaints through endUpdate. Keys go first to a dialog the ScreenManager shows, then to the top
 * open menu, then to the softkeys, then to a RosterList when it is the first item, and otherwise
 * move through the rows themselves. Painting draws that list or the stacked rows, then the
 * scrollbar, the title and softkey bars, the top menu, and last the dialog, so each later layer
 * covers the earlier ones. Menus form a stack in openMenus; choosing an enabled entry empties the
 * whole stack before onMenuItem runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the program: a title bar, the content, softkey labels at the bottom, and the menus
 * and dialogs over them. The left softkey opens the options menu, or without one calls
 * onSaveGroups; the right softkey calls onBack; Fire on a list row calls onItemMenu.
 */
public abstract class BaseForm {
    /**
     * Used for both the title bar and the softkey bar, so the viewport is the screen height minus
     * 40; a 320 pixel screen leaves 280.
     */
    private static final int BAR_HEIGHT = 20;

    public ScreenManager    navigator;
    public int              pendingCommand = -1;
    protected Display       display;
    protected Font          defaultFont    = UiUtil.defaultFont;
    protected String        title;
    protected int           listStyle;
    protected boolean       iconsReady;
    protected int           focusIndex;
    /**
     * Index into items when the form shows plain rows; endUpdate pulls it back inside the list
     * after a rebuild.
     */
    protected int           selectedIndex;

    private Vector          items          = new Vector();
    /**
     * Options menu opened by the left softkey; while it is null the left softkey calls
     * onSaveGroups instead.
     */
    private MenuCommand     menu;
    private String          leftLabel;
    private String          rightLabel;
    /** the menus shown, the last one on top */
    private Vector          openMenus      = new Vector();
    /**
     * Highlighted entry of the top menu; set back to 0 whenever a menu is pushed or popped, so a
     * parent menu shown again starts at its first entry.
     */
    private int             menuIndex;
    /**
     * Set by refreshList and reported by isScrollResetPending until clearScrollReset is called.
     */
    private boolean         scrollReset;
    /**
     * Pixel offset of the plain rows, recomputed while painting so the selected row stays visible.
     */
    private int             rowScroll;
    /**
     * Where the last press landed; pointerReleased compares it with the release to tell a tap from
     * a drag.
     */
    private int             pressY;

    protected BaseForm() {
        // Forms are built after the ScreenManager singleton has a display, since each takes it
        // here.
        navigator = ScreenManager.getInstance();
        display = navigator.getDisplay();
    }

    /**
     * Builds the content for the form's current mode.
     */
    public abstract void onEnter();

    public void updateCommands() {
    }

    public void onItemMenu() {
    }

    public void onMenuItem(MenuCommand command) {
    }

    public void onBack() {
    }

    public void onSaveGroups() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addItem(ScrollView item) {
        items.addElement(item);
    }

    /**
     * Sets the options menu of the left softkey.
     */
    public void setMenu(MenuCommand[] commands) {
        // A null array clears the options menu, which sends the left softkey back to onSaveGroups.
        menu = commands == null ? null : MenuCommand.createMenu(commands, null, null, null);
    }

    /**
     * Shows a menu made by MenuCommand.createMenu at once.
     */
    public void setMenu(MenuCommand menu) {
        openMenus.addElement(menu);
        menuIndex = 0;
    }

    /**
     * Shows the submenu of a menu entry.
     */
    public void showMenu(MenuCommand[] commands, MenuCommand parent, Object unused) {
        // The parent entry's label becomes the bold heading that paintMenu draws above the submenu
        // entries.
        setMenu(MenuCommand.createMenu(commands, null, null, parent.label));
    }

    public void showPopupMenu(MenuCommand[] commands, MenuCommand parent, Object unused) {
        showMenu(commands, parent, unused);
    }

    public void setLeftLabel(String label) {
        leftLabel = label;
    }

    public void setRightLabel(String label) {
        rightLabel = label;
    }

    /**
     * The order matters: items are emptied before onEnter adds new ones, menus and labels are
     * cleared so onEnter sets them afresh, and endUpdate runs only after the rebuild so it clamps
     * against the new row count.
     */
    public void refreshList() {
        beginUpdate();
        menu = null;
        leftLabel = null;
        rightLabel = null;
        openMenus.removeAllElements();
        scrollReset = true;
        onEnter();
        endUpdate();
    }

    public void beginUpdate() {
        items.removeAllElements();
    }

    public void endUpdate() {
        if (selectedIndex >= items.size()) {
            // With 5 rows, selectedIndex 4 and a rebuild giving 3 rows, this sets 2; an empty list
            // gives 0.
            selectedIndex = Math.max(0, items.size() - 1);
        }
        MainScreen.refreshView();
    }

    private RosterList getList() {
        // A RosterList counts only as the first item; it then handles keys, pointer and painting
        // itself and any other items are ignored.
        if (items.size() > 0 && items.elementAt(0) instanceof RosterList) {
            return (RosterList) items.elementAt(0);
        }
        return null;
    }

    protected int getContentHeight() {
        RosterList list = getList();
        if (list != null) {
            return list.contentHeight;
        }
        int height = 0;
        for (int i = 0; i < items.size(); i++) {
            // Without a RosterList first, every item must also be a ListEntry or this cast fails.
            height += ((ListEntry) items.elementAt(i)).getHeight();
        }
        return height;
    }

    protected int getContentWidth() {
        // The content narrows by the 4 pixel scrollbar only while the scrollbar is shown.
        return navigator.getWidth() - (getScrollbarState() > 0 ? getScrollbarWidth() : 0);
    }

    public int getTopBarHeight() {
        return BAR_HEIGHT;
    }

    public int getBottomBarHeight() {
        return BAR_HEIGHT;
    }

    public int getScreenHeight() {
        return navigator.getHeight();
    }

    public int getViewportHeight() {
        return getScreenHeight() - getTopBarHeight() - getBottomBarHeight();
    }

    /**
     * @return 1 when the content is taller than the viewport and shows a scrollbar, else 0
     */
    public int getScrollbarState() {
        // With a 280 pixel viewport, content 300 high gives 1 and content 280 high gives 0.
        return getContentHeight() > getViewportHeight() ? 1 : 0;
    }

    public static int getScrollbarWidth() {
        return 4;
    }

    public boolean isScrollResetPending() {
        return scrollReset;
    }

    public void clearScrollReset() {
        scrollReset = false;
    }

    /**
     * @return the dialog or menu shown over the form, or null
     */
    public Object getPopup() {
        // A dialog takes precedence over any menu, matching the order in which handleKey routes
        // keys.
        if (navigator.getDialogText() != null) {
            return navigator.getDialogText();
        }
        return openMenus.size() > 0 ? openMenus.lastElement() : null;
    }

    public void handleKey(int keyCode, int action) {
        if (navigator.getDialogText() != null) {
            navigator.dialogKey(keyCode);
        } else if (openMenus.size() > 0) {
            menuKey(keyCode, action);
        } else if (keyCode == MainScreen.SOFT_LEFT) {
            if (menu != null) {
                setMenu(menu);
            } else {
                onSaveGroups();
            }
        } else if (keyCode == MainScreen.SOFT_RIGHT) {
            onBack();
        } else if (getList() != null) {
            getList().handleKey(keyCode, action);
        } else if (items.size() > 0) {
            if (action == Canvas.UP) {
                // Moving wraps around: with 5 rows, UP from 0 gives (0 + 4) % 5 = 4 and DOWN from
                // 4 gives 0.
                selectedIndex = (selectedIndex + items.size() - 1) % items.size();
            } else if (action == Canvas.DOWN) {
                selectedIndex = (selectedIndex + 1) % items.size();
            } else if (action == Canvas.FIRE) {
                onItemMenu();
            }
        }
    }

    private void menuKey(int keyCode, int action) {
        MenuCommand shown = (MenuCommand) openMenus.lastElement();
        int count = shown.items.length;
        if (keyCode == MainScreen.SOFT_RIGHT) {
            // Only the top menu closes, so the right softkey in a submenu returns to its parent
            // menu.
            openMenus.removeElement(shown);
            menuIndex = 0;
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            do {
                // Entries with a null label are separators and are stepped over; with 4 entries,
                // UP from 0 adds 3 and lands on 3.
                menuIndex = (menuIndex + (action == Canvas.UP ? count - 1 : 1)) % count;
            } while (shown.items[menuIndex].label == null);
        } else if (action == Canvas.FIRE || keyCode == MainScreen.SOFT_LEFT) {
            MenuCommand command = shown.items[menuIndex];
            // Disabled entries and separators do nothing; the whole stack closes before the
            // handler runs, so a menu or dialog the handler opens is not closed afterwards.
            if (command.enabled && command.label != null) {
                openMenus.removeAllElements();
                onMenuItem(command);
            }
        }
    }

    public void pointerPressed(int x, int y) {
        pressY = y;
        if (getPopup() == null && getList() != null) {
            getList().pointerPressed(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        if (getPopup() == null && getList() != null) {
            getList().pointerDragged(x, y);
        }
    }

    /**
     * A release on the selected row activates it; elsewhere it selects the row, unless the
     * pointer was dragged.
     */
    public void pointerReleased(int x, int y) {
        RosterList list = getList();
        // The list's result being false means the release did not activate a row; only then does a
        // release within 10 pixels of the press, with nothing shown over the form, select the
        // touched row, so a press at 100 and release at 112 counts as a drag.
        if (list != null && !list.pointerReleased(x, y) && Math.abs(y - pressY) < 10 && getPopup() == null) {
            list.selectAt(x, y);
        }
    }

    public void paint(GraphicsContext g) {
        int width = navigator.getWidth();
        int height = getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, width, height);
        if (getList() != null) {
            getList().paint(g);
        } else {
            paintRows(g);
        }
        // The clip is restored after the content is drawn, so the bars, menu and dialog that
        // follow can draw over the whole screen whatever clip the content set.
        g.setClip(0, 0, width, height);
        if (getScrollbarState() > 0) {
            int viewport = getViewportHeight();
            int scrolled = getList() != null ? getList().scrollOffset : rowScroll;
            g.setColor(0x00999999);
            // The thumb top is 20 plus viewport times scroll over content height, and its height
            // is viewport squared over content height, at least 4; with viewport 280, content 560
            // and scroll 140 that is a thumb at 90, 140 high.
            g.fillRect(width - getScrollbarWidth(), BAR_HEIGHT + viewport * Math.min(scrolled, getContentHeight())
                    / getContentHeight(), getScrollbarWidth(), Math.max(4, viewport * viewport / getContentHeight()));
        }
        Font font = UiUtil.boldFont;
        // This baseline centres the bold font vertically in the 20 pixel title bar.
        RosterList.paintHeader(g, width, height, BAR_HEIGHT, (BAR_HEIGHT - font.getHeight()) / 2
                + font.getBaselinePosition() - 1, title, font, null, null, null);
        UiUtil.drawHeaderBackground(g, 0, height - BAR_HEIGHT, width, BAR_HEIGHT);
        g.setColor(0x00ffffff);
        g.setFont(font);
        int textY = height - BAR_HEIGHT + (BAR_HEIGHT - font.getHeight()) / 2;
        // While a dialog shows, its own softkey labels replace the form's.
        String left = navigator.getDialogText() != null ? navigator.getDialogLeftLabel() : leftLabel;
        String right = navigator.getDialogText() != null ? navigator.getDialogRightLabel() : rightLabel;
        if (left != null) {
            g.drawString(left, 4, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, width - 4, textY, Graphics.TOP | Graphics.RIGHT);
        }
        if (openMenus.size() > 0) {
            paintMenu(g, (MenuCommand) openMenus.lastElement(), width, height);
        }
        if (navigator.getDialogText() != null) {
            // The text wraps to the screen width minus 24; the box is inset 6 pixels per side and
            // padded 6 above and below, so 3 lines of a 15 pixel font make a box 57 high, centred
            // on the screen.
            String[] lines = RosterList.wrapLines(navigator.getDialogText(), defaultFont, width - 24, width - 24, true);
            int boxHeight = lines.length * defaultFont.getHeight() + 12;
            int boxY = (height - boxHeight) / 2;
            paintBox(g, 6, boxY, width - 12, boxHeight);
            g.setFont(defaultFont);
            g.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 12, boxY + 6 + i * defaultFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintRows(GraphicsContext g) {
        // The first pass only adjusts rowScroll: with a 280 pixel viewport, rows 40 high and row 7
        // selected, the row ends at 320, so rowScroll becomes 40.
        int viewport = getViewportHeight();
        int y = 0;
        for (int i = 0; i < items.size(); i++) {
            int rowHeight = ((ListEntry) items.elementAt(i)).getHeight();
            if (i == selectedIndex) {
                // keep the selected row in view
                if (y - rowScroll + rowHeight > viewport) {
                    rowScroll = y + rowHeight - viewport;
                } else if (y < rowScroll) {
                    rowScroll = y;
                }
            }
            y += rowHeight;
        }
        // The second pass draws every row from just below the title bar, shifted up by the scroll
        // found above.
        y = BAR_HEIGHT - rowScroll;
        for (int i = 0; i < items.size(); i++) {
            ListEntry entry = (ListEntry) items.elementAt(i);
            entry.paintRow(g, y, i == selectedIndex);
            y += entry.getHeight();
        }
    }

    private void paintMenu(GraphicsContext g, MenuCommand shown, int width, int height) {
        int lineHeight = defaultFont.getHeight() + 4;
        // The heading, when present, takes one extra line, and the box sits just above the softkey
        // bar: 3 entries with a heading and a 14 pixel font give 4 lines of 18, so the box starts
        // 96 pixels above the screen bottom.
        int rows = shown.items.length + (shown.label != null ? 1 : 0);
        int menuY = height - BAR_HEIGHT - rows * lineHeight - 4;
        paintBox(g, 4, menuY, width * 3 / 4, rows * lineHeight + 4);
        int y = menuY + 2;
        if (shown.label != null) {
            g.setFont(UiUtil.boldFont);
            g.setColor(0);
            g.drawString(shown.label, 8, y + 2, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        g.setFont(defaultFont);
        for (int i = 0; i < shown.items.length; i++) {
            MenuCommand command = shown.items[i];
            if (command.label == null) {
                g.setColor(0x00999999);
                g.drawLine(8, y + lineHeight / 2, width * 3 / 4, y + lineHeight / 2);
            } else {
                if (i == menuIndex) {
                    UiUtil.drawSelectedBackground(g, 6, y, width * 3 / 4 - 4, lineHeight);
                }
                // Disabled entries are grey, the highlighted one is white on the selection
                // background, and the rest are black.
                g.setColor(!command.enabled ? 0x00a8a8a8 : i == menuIndex ? 0x00ffffff : 0);
                g.drawString(command.label + (command.hasSubmenu ? " >" : ""), 10, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }

    private static void paintBox(GraphicsContext g, int x, int y, int width, int height) {
        g.setColor(0x00f4f4f4);
        g.fillRect(x, y, width, height);
        g.setColor(0x00204a78);
        g.drawRect(x, y, width, height);
    }
}
