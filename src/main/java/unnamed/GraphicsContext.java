/*
 * Wraps the MIDP Graphics of one paint call and forwards each drawing call unchanged to it.
 * MainScreen builds a new one for every paint, around a Graphics already shifted by the slide
 * offset, and hands it to the current form, so forms and rows such as ListEntry draw in slid
 * coordinates without knowing about the slide.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The graphics that forms and lists draw with.
 */
public class GraphicsContext {
    /**
     * Per MIDP, this Graphics is only valid during the paint call that created this wrapper, so it
     * must not be kept for later drawing.
     */
    private Graphics g;

    public GraphicsContext(Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public Font getFont() {
        return g.getFont();
    }

    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Replaces the current clip rather than narrowing it, and is measured from the translated
     * origin, so the clip moves with the slide.
     */
    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }
}
