/*
 * A form list row that holds an icon and a text. The constructor works out the row's height, and
 * paintRow draws the row at a y that the caller gives: a highlight when selected, the icon, the
 * text cut to fit, and a divider along the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of a form's list: an icon and a text.
 */
public class ListEntry extends ScrollView {
    private Image  icon;
    private String text;

    public ListEntry(int left, int top, int width, int height, int paddingTop, int paddingBottom, BaseForm form,
            Display display, Image icon, Object action, Object data, String text) {
        super(left, top, width, height, paddingTop, paddingBottom, form);
        this.icon = icon;
        this.text = text;
        int iconHeight = icon == null ? 0 : icon.getHeight();
        // The row height overrides the height passed to super; for example, a 16-pixel font, no
        // icon and paddings of 2 and 2 give 16 + 2 + 2 + 4 = 24.
        this.height = Math.max(form.defaultFont.getHeight(), iconHeight) + paddingTop + paddingBottom + 4;
    }

    int getHeight() {
        return height;
    }

    void paintRow(GraphicsContext g, int y, boolean selected) {
        if (selected) {
            UiUtil.drawSelectedBackground(g, left, y, screenWidth - BaseForm.getScrollbarWidth(), height);
        }
        int x = left + 4;
        if (icon != null) {
            g.drawImage(icon, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
            // The text starts after the icon plus a 4-pixel gap.
            x += icon.getWidth() + 4;
        }
        g.setColor(selected ? 0x00ffffff : 0);
        g.setFont(form.defaultFont);
        // The text is cut to the width left before an 8-pixel right margin and centred vertically;
        // a 24-pixel row with a 16-pixel font puts it at y + 4.
        g.drawString(RosterList.truncateText(form.defaultFont, screenWidth - x - 8, text), x,
                y + (height - form.defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x00cecece);
        // The divider sits on the row's last pixel line, so the next row starts just below it.
        g.drawLine(left, y + height - 1, screenWidth, y + height - 1);
    }
}
