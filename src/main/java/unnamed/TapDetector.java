package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells a press held on a view: when it lasts, the row under it is selected and the press ends in
 * onDeselect.
 */
public class TapDetector {
    private static final int HOLD_MILLIS = 800;

    private TouchTarget target;
    private Timer       timer;

    public TapDetector(TouchTarget target) {
        this.target = target;
    }

    public synchronized void start(final int x, final int y) {
        cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (TapDetector.this) {
                    timer = null;
                }
                target.selectAt(x, y);
                target.onDeselect(x, y);
                MainScreen.refreshView();
            }
        }, HOLD_MILLIS);
    }

    public synchronized boolean isPending() {
        return timer != null;
    }

    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
