package unnamed;

/**
 * Callbacks of AutoSpanContactEditText. checkContact returns one of its RESULT_REMOVE,
 * RESULT_SPAN or RESULT_CLEAR.
 */
public interface ContactHandler {
    /**
     * The result decides what happens to the typed name: removed, made a span, or cleared.
     */
    int checkContact(String name);

    void onInputHandled(String name);

    void onContactDeleted(String name);

    void onBackspaceAtStart();

    void onContactClicked(String name);

    void onContactRemoved(String name);
}
