package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Stand-in for the messaging server, which is not part of this project. It holds one account,
 * read from a text file, and answers the program's managers in the same process: the sign-in,
 * the roster, chatrooms, waiting messages and avatars come from the file; group updates are
 * written back to it; joins, shares and sessions are answered from what was sent and printed on
 * the console. The file's format is in the README.
 */
public class MessagingServer {
    private File   file;
    /** the file's lines; a record is a line of fields split at '|', its kind first */
    private Vector lines = new Vector();
    private int    shares;
    private int    sessions;

    public MessagingServer(String path) throws IOException {
        file = new File(path);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                lines.addElement(line);
            }
        } finally {
            in.close();
        }
    }

    /**
     * @return the user's fields: address, display name, presence, status message
     */
    public String[] signIn() {
        String[] user = (String[]) getRecords("user").elementAt(0);
        log("signed in " + user[0]);
        return user;
    }

    /**
     * @return the fields, after the kind, of every record of that kind
     */
    public Vector getRecords(String kind) {
        Vector records = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = fields(i);
            if (fields.length > 1 && fields[0].equals(kind)) {
                String[] record = new String[fields.length - 1];
                System.arraycopy(fields, 1, record, 0, record.length);
                records.addElement(record);
            }
        }
        return records;
    }

    /**
     * Stores the contacts' nicknames and groups in the account file.
     * @return the groups stored for each contact, null for none
     */
    public synchronized String[][] updateGroups(String[] usernames, String[] nicknames, String[][] groups)
            throws IOException {
        String[][] stored = new String[usernames.length][];
        for (int i = 0; i < usernames.length; i++) {
            int index = find("contact", usernames[i]);
            String[] fields = fields(index);
            fields[2] = nicknames[i];
            StringBuffer names = new StringBuffer();
            for (int j = 0; groups[i] != null && j < groups[i].length; j++) {
                names.append(j == 0 ? "" : ",").append(groups[i][j]);
            }
            fields[8] = names.toString();
            lines.setElementAt(join(fields), index);
            stored[i] = fields[8].length() == 0 ? null : fields[8].split(",");
            log("groups of " + usernames[i] + ": " + fields[8]);
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (int i = 0; i < lines.size(); i++) {
                out.write(lines.elementAt(i) + "\n");
            }
        } finally {
            out.close();
        }
        return stored;
    }

    /**
     * @return true when the account has the room
     */
    public boolean join(String address) {
        boolean known = find("room", address) != -1;
        log((known ? "joined " : "no room ") + address);
        return known;
    }

    /**
     * Takes a share of the user's status (type 1) or music (type 2).
     * @return the share's number
     */
    public synchronized int share(int type, int contentType, String text, String[] recipients) {
        shares++;
        log("share " + shares + " of type " + type + "/" + contentType + " \"" + text + "\" to " + list(recipients));
        return shares;
    }

    /**
     * Takes a session: type 0 a talk with the participants, as a group or one by one, type 30 a
     * file sent to them.
     * @return the session's number
     */
    public synchronized int startSession(int type, boolean group, String[] participants) {
        sessions++;
        log("session " + sessions + " of type " + type + (group ? " as a group" : "") + " with " + list(participants));
        return sessions;
    }

    /**
     * @return the bytes of the avatar the account names for that address, or null
     */
    public byte[] getAvatar(String jid) throws IOException {
        int index = find("avatar", jid);
        if (index == -1) {
            return null;
        }
        InputStream in = new FileInputStream(new File(file.getParentFile(), fields(index)[2]));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private int find(String kind, String key) {
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = fields(i);
            if (fields.length > 1 && fields[0].equals(kind) && fields[1].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private String[] fields(int index) {
        String line = (String) lines.elementAt(index);
        if (line.startsWith("#")) {
            return new String[0];
        }
        return line.split("\\|", -1);
    }

    private static String join(String[] fields) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            line.append(i == 0 ? "" : "|").append(fields[i]);
        }
        return line.toString();
    }

    private static String list(String[] names) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            s.append(i == 0 ? "" : ", ").append(names[i]);
        }
        return s.toString();
    }

    private static void log(String message) {
        System.out.println("server: " + message);
    }
}
