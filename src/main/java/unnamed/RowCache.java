package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A list row's state: the texts laid out for a contact, the row's bounds from the last paint,
 * or, built with a screen manager, the kinetic scroller of a list.
 */
public class RowCache {
    /** how the next screen comes in: 1 slides it in */
    private static int transition;

    public String  nameText    = "";
    public String  statusText  = "";
    public String  lastMessage = "";
    public int     flags;
    public int     textWidth;
    public int     notifyX;

    private int     x;
    private int     y;
    private int     width;
    private int     height;
    private boolean selectable = true;

    /** pixels a tick the list moves, positive downwards */
    private float   velocity;
    /** movement of the glide not yet taken by the list */
    private float   delta;
    private int     lastY;
    private int     startY;
    private Timer   glide;

    public RowCache() {
    }

    public RowCache(ScreenManager manager) {
    }

    public static void setTransition(int type) {
        transition = type;
    }

    static int takeTransition() {
        int type = transition;
        transition = 0;
        return type;
    }

    public void reset() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        selectable = true;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public int getY() {
        return y;
    }

    public int getTop() {
        return y;
    }

    public int getBottom() {
        return y + height;
    }

    /**
     * @return true when the point lies in a selectable row
     */
    public boolean contains(int px, int py) {
        return selectable && px >= x && px < x + width && py >= y && py < y + height;
    }

    public void pressAt(int py) {
        stop();
        velocity = 0;
        lastY = py;
        startY = py;
    }

    public void dragTo(int py) {
        velocity = py - lastY;
        lastY = py;
    }

    public float getVelocity() {
        return velocity;
    }

    /**
     * @return how far the pointer moved since it was pressed
     */
    public int getDistance() {
        return Math.abs(lastY - startY);
    }

    /**
     * Lets the list glide on with the last velocity, slowing down until it stops.
     */
    public synchronized void fling() {
        stop();
        glide = new Timer();
        glide.schedule(new TimerTask() {
            public void run() {
                synchronized (RowCache.this) {
                    delta += velocity;
                    velocity = velocity * 9 / 10;
                    if (Math.abs(velocity) < 1) {
                        stop();
                    }
                }
                MainScreen.refreshView();
            }
        }, 0, 30);
    }

    public boolean isMoving() {
        return glide != null;
    }

    public synchronized void stop() {
        if (glide != null) {
            glide.cancel();
            glide = null;
        }
    }

    /**
     * @return the whole pixels the glide moved since the last call
     */
    public synchronized int takeDelta() {
        int taken = (int) delta;
        delta -= taken;
        return taken;
    }
}
