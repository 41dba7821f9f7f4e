package unnamed;

public interface SessionListener {
    public abstract void onStart();

    public abstract void onStop();

    /**
     * Delivers the LoginConfig result to this listener.
     */
    public abstract void onResult(LoginConfig loginConfig);
}
