package unnamed;

/**
 * A view that takes pointer events.
 */
public interface TouchTarget {
    boolean pointerPressed(int x, int y);

    boolean pointerDragged(int x, int y);

    boolean pointerReleased(int x, int y);

    boolean selectAt(int x, int y);

    /**
     * Ends a press held on the view.
     */
    void onDeselect(int x, int y);
}
