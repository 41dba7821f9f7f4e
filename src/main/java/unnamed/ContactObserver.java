package unnamed;

public interface ContactObserver {
    /**
     * The order and the thread of these callbacks are decided by whoever invokes them.
     */
    void onStart();
    void onResult(Contact contact);
}
