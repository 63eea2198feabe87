package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone of the tests: MicroEmulator's device, and the program started on a fresh copy of the
 * sample account.
 */
class Phone {
    static File            account;
    /** what the program printed since the last start: the server stand-in's lines among it */
    static ByteArrayOutputStream console;
    private static boolean device;

    static void device() throws Exception {
        if (!device) {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common c = (Common) f.get(new Headless());
            c.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--device",
                    "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320" })), new DeviceEntry(
                    "Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            device = true;
        }
    }

    static ScreenManager start() throws Exception {
        return start("");
    }

    static ScreenManager start(String records) throws Exception {
        return start(records, new File("stubs/account.txt"));
    }

    /**
     * Starts the program as its MIDlet does, on a new copy of that account (the sample, or an
     * empty file) with these records before its own: a user record there replaces the sample's.
     */
    static ScreenManager start(String records, File sample) throws Exception {
        device();
        account = File.createTempFile("account", ".txt");
        copy(sample, account, records);
        new File(account.getParentFile(), "avatars").mkdir();
        String[] avatars = new File("stubs/avatars").list();
        for (int i = 0; i < avatars.length; i++) {
            copy(new File("stubs/avatars", avatars[i]), new File(account.getParentFile(), "avatars/" + avatars[i]), "");
        }
        System.setProperty("account", account.getPath());
        if (ScreenManager.getInstance() != null) {
            // the last start's status marquee stops, so it moves no text of this one
            RosterList list = ScreenManager.getInstance().getRosterForm().getList();
            list.cancelMarquee();
            RosterList.cancelMarqueeTimer(list);
        }
        console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        set(ScreenManager.class, "instance", null);
        set(AppController.class, "listeners", new Vector());
        new MessengerMidlet().startApp();
        return ScreenManager.getInstance();
    }

    private static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void copy(File from, File to, String head) throws Exception {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        out.write(head.getBytes("UTF-8"));
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }

    /**
     * Paints the current screen and returns the list of the roster screen.
     */
    static RosterList paint() {
        ScreenManager manager = ScreenManager.getInstance();
        manager.getCurrent().paint(new GraphicsContext(Image.createImage(manager.getWidth(), manager.getHeight())
                .getGraphics()));
        return manager.getRosterForm().getList();
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class c = owner.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
    }

    static Vector items(RosterList list) throws Exception {
        Field f = RosterList.class.getDeclaredField("items");
        f.setAccessible(true);
        return (Vector) f.get(list);
    }

    /**
     * @return true when the server stand-in printed that line since the start
     */
    static boolean served(String line) {
        return console.toString().indexOf("server: " + line + "\n") != -1;
    }

    static void key(int keyCode, int action) {
        ScreenManager.getCanvas().dispatchKey(keyCode, action);
        paint();
    }
}
