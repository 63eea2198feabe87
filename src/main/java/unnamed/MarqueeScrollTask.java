package unnamed;

import java.util.TimerTask;

/**
 * Moves the selected contact's status text one step to the left.
 */
public class MarqueeScrollTask extends TimerTask {
    private RosterList list;

    public MarqueeScrollTask(RosterList list, Object unused) {
        this.list = list;
    }

    public void run() {
        RosterList.advanceMarqueeOffset(1);
        RosterList.requestRepaint(list);
    }
}
