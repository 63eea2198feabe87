package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Images and the networks' icons and names.
 */
public class ResourceManager {
    /** the networks whose contacts the account may have; network i's name is text 700 + i */
    private static final String[] PROTOCOLS = { "aim", "google", "gtalk", "icq", "live", "yahoo", "skype", "hyves",
            "gadugadu", "myspace", "fb", "twitter" };

    public static Image getImage(String name) {
        return UiUtil.loadImage(name);
    }

    public static Image getProtocolIcon(String protocol) {
        return UiUtil.loadImage(protocol);
    }

    /**
     * @return the network's display name, or the name itself when it names no network
     */
    public static String getProtocolName(String protocol) {
        int index = indexOf(protocol);
        return index == -1 ? protocol : AppController.getString((short) (700 + index));
    }

    static boolean isProtocol(String name) {
        return indexOf(name) != -1;
    }

    private static int indexOf(String protocol) {
        for (int i = 0; i < PROTOCOLS.length; i++) {
            if (PROTOCOLS[i].equals(protocol)) {
                return i;
            }
        }
        return -1;
    }
}
