package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Graphics on an image of the screen that record the texts drawn, with their colour and place:
 * "text@x,y#rrggbb".
 */
class RecordingGraphics extends GraphicsContext {
    Vector      texts = new Vector();
    private int color;

    RecordingGraphics() {
        super(Image.createImage(ScreenManager.getInstance().getWidth(), ScreenManager.getInstance().getHeight())
                .getGraphics());
    }

    public void setColor(int rgb) {
        color = rgb;
        super.setColor(rgb);
    }

    public void drawString(String s, int x, int y, int anchor) {
        texts.addElement(s + "@" + x + "," + y + "#" + Integer.toHexString(0x1000000 | color).substring(1));
        super.drawString(s, x, y, anchor);
    }

    /**
     * Paints the current screen and records it.
     */
    static RecordingGraphics paint() {
        RecordingGraphics g = new RecordingGraphics();
        ScreenManager.getInstance().getCurrent().paint(g);
        return g;
    }

    /**
     * @return where the first record of that text was drawn: its x, or with 1 its y
     */
    int at(String text, int coordinate) {
        String[] place = RosterList.splitString(find(text).substring(text.length() + 1, find(text).indexOf('#')), ',');
        return Integer.parseInt(place[coordinate]);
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
}
