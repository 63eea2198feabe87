package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics on an image of the screen that record the texts drawn, with their colour and place:
 * "text@x,y#rrggbb".
 */
class RecordingGraphics extends Graphics {
    Vector           texts = new Vector();
    private Graphics g;

    RecordingGraphics() {
        ScreenManager manager = ScreenManager.getInstance();
        g = Image.createImage(manager.getWidth(), manager.getHeight()).getGraphics();
    }

    public void drawString(String s, int x, int y, int anchor) {
        texts.addElement(s + "@" + x + "," + y + "#" + Integer.toHexString(0x1000000 | g.getColor()).substring(1));
    }

    /**
     * @return the first record of that text, or null
     */
    String find(String text) {
        for (int i = 0; i < texts.size(); i++) {
            String record = (String) texts.elementAt(i);
            if (record.startsWith(text + "@")) {
                return record;
            }
        }
        return null;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public int getColor() {
        return g.getColor();
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public Font getFont() {
        return g.getFont();
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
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
}
