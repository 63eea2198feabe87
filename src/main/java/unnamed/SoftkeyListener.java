package unnamed;

/**
 * Takes the softkeys of a dialog and the text of an input.
 */
public interface SoftkeyListener {
    void onLeftCommand(int commandId);

    void onRightCommand(int commandId);

    /**
     * @param text the text entered, null when the input was cancelled
     */
    void onTextEntered(String text);
}
