package unnamed;

import java.util.TimerTask;

/**
 * Restarts the status text's scrolling from its start, at the list's next paint.
 */
public class MarqueeDelayTask extends TimerTask {
    private RosterList list;

    public MarqueeDelayTask(RosterList list, Object unused) {
        this.list = list;
    }

    public void run() {
        RosterList.cancelMarqueeTimer(list);
        list.needsRefresh = true;
        RosterList.requestRepaint(list);
    }
}
