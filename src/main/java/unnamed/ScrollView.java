/*
 * Holds the geometry that a scrolling view in a form works from: its position, size, top and
 * bottom padding, scroll offset, content height and the screen width. The constructor stores the
 * bounds it is given, then reads the screen width through the shared screen manager. Repainting is
 * handed to MainScreen.refreshView.
 */
package unnamed;

/**
 * A view inside a form: its bounds, padding and scroll state.
 */
public class ScrollView {
    protected int           width;
    protected int           fullWidth;
    protected int           height;
    protected int           left;
    protected int           top;
    protected int           paddingTop;
    protected int           paddingBottom;
    protected int           scrollOffset;
    protected int           contentHeight;
    protected int           screenWidth;
    protected int           lastPointerY;
    protected BaseForm      form;
    protected ScreenManager manager;

    public ScrollView(int left, int top, int width, int height, int paddingTop, int paddingBottom, BaseForm form) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.form = form;
        this.manager = ScreenManager.getInstance();
        // The manager must be assigned first, because updateLayout reads the screen width from it.
        updateLayout();
    }

    public void repaint() {
        MainScreen.refreshView();
    }

    /**
     * Takes the screen's width.
     */
    public void updateLayout() {
        screenWidth = manager.getWidth();
    }
}
