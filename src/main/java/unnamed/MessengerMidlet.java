package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program: signs in to the server with the account it holds and shows the roster.
 */
public class MessengerMidlet extends MIDlet {
    protected void startApp() {
        if (ScreenManager.getInstance() == null) {
            ScreenManager manager = new ScreenManager(Display.getDisplay(this));
            AppController.avatarPlaceholder = UiUtil.loadImage("avatar");
            AppController.ensureLoaded();
            manager.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
