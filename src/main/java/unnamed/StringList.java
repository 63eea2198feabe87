/*
 * Collects strings in insertion order; toArray copies them into the caller's array, which must
 * hold at least size() elements.
 */
package unnamed;

import java.util.Vector;

/**
 * A growing list of strings.
 */
public class StringList {
    private Vector strings = new Vector();

    public void add(String s) {
        strings.addElement(s);
    }

    public int size() {
        return strings.size();
    }

    public Object[] toArray(String[] target) {
        strings.copyInto(target);
        return target;
    }
}
