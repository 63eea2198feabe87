package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, images and backgrounds of the screens.
 */
public class UiUtil {
    public static Font       defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font       boldFont    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static Hashtable images      = new Hashtable();

    /**
     * @param id 1 for the title font, any other for the default font
     */
    public static Font getFont(int id) {
        return id == 1 ? boldFont : defaultFont;
    }

    public static int getTitleFontId() {
        return 1;
    }

    /**
     * @return the distance from a line's top to its baseline
     */
    public static int getTextOffset(Font font) {
        return font.getBaselinePosition();
    }

    public static Image loadImage(String name) {
        return loadImageResource(name);
    }

    /**
     * Loads an image of the program, once. Art that is missing is a blank image.
     */
    public static Image loadImageResource(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/img/" + name + ".png");
            } catch (IOException e) {
                image = Image.createImage(16, 16);
            }
            images.put(name, image);
        }
        return image;
    }

    public static Image getServiceIcon(String service) {
        return ResourceManager.getProtocolIcon(service);
    }

    public static Image getOfflineServiceIcon(String service) {
        return RosterList.desaturate(getServiceIcon(service));
    }

    /**
     * @return the display name of a default group's name
     */
    public static String localizeName(String name) {
        return ResourceManager.getProtocolName(name);
    }

    /**
     * Fills the area with a gradient from the first colour to the second, top to bottom or, when
     * horizontal, left to right.
     */
    public static void drawGradient(GraphicsContext g, int x, int y, int width, int height, int from, int to,
            boolean horizontal) {
        int steps = horizontal ? width : height;
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = from >> shift & 0xff;
                int b = to >> shift & 0xff;
                color |= (a + (b - a) * i / Math.max(1, steps - 1)) << shift;
            }
            g.setColor(color);
            if (horizontal) {
                g.drawLine(x + i, y, x + i, y + height - 1);
            } else {
                g.drawLine(x, y + i, x + width - 1, y + i);
            }
        }
    }

    public static void drawHeaderBackground(GraphicsContext g, int x, int y, int width, int height) {
        drawGradient(g, x, y, width, height, 0x003a6ea5, 0x00204a78, false);
    }

    public static void drawItemBackground(GraphicsContext g, int x, int y, int width, int height) {
        drawGradient(g, x, y, width, height, 0x008a9bb0, 0x00687a90, false);
    }

    public static void drawSelectedBackground(GraphicsContext g, int x, int y, int width, int height) {
        drawGradient(g, x, y, width, height, 0x005b9bd9, 0x002f6fb0, false);
    }
}
