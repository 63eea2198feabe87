/*
 * Pairs a row's title with its text lines; the check list builds every entry with null lines.
 */
package unnamed;

/**
 * A row of a check list.
 */
public class SelectableEntry {
    private String   title;
    private String[] lines;

    public SelectableEntry(String title, String[] lines) {
        this.title = title;
        this.lines = lines;
    }

    public String getTitle() {
        return title;
    }

    public String[] getLines() {
        return lines;
    }
}
