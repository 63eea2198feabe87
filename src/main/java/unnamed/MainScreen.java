package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that paints the current form and hands it the keys and pointer events.
 */
public class MainScreen extends Canvas {
    static final int          SOFT_LEFT  = -6;
    static final int          SOFT_RIGHT = -7;

    private static MainScreen instance;
    /** how far the current form is still off to the right while it slides in */
    private int               slide;

    MainScreen() {
        instance = this;
        setFullScreenMode(true);
    }

    public static void refreshView() {
        if (instance != null) {
            instance.repaint();
        }
    }

    protected void paint(Graphics g) {
        BaseForm form = ScreenManager.getInstance().getCurrent();
        if (form != null) {
            g.translate(slide, 0);
            form.paint(new GraphicsContext(g));
            g.translate(-slide, 0);
        }
    }

    /**
     * Lets the next form come in from the right.
     */
    void slideIn() {
        slide = getWidth();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                slide = Math.max(0, slide - getWidth() / 5);
                if (slide == 0) {
                    timer.cancel();
                }
                repaint();
            }
        }, 30, 30);
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        if (keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT) {
            action = getGameAction(keyCode);
        }
        dispatchKey(keyCode, action);
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Hands a key, with its game action, to the current form.
     */
    public void dispatchKey(int keyCode, int action) {
        ScreenManager.getInstance().getCurrent().handleKey(keyCode, action);
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        ScreenManager.getInstance().getCurrent().pointerPressed(x, y);
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        ScreenManager.getInstance().getCurrent().pointerDragged(x, y);
        repaint();
    }

    protected void pointerReleased(int x, int y) {
        ScreenManager.getInstance().getCurrent().pointerReleased(x, y);
        repaint();
    }
}
