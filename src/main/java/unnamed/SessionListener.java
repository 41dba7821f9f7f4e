/*
 * Receives connection lifecycle notifications and the resulting LoginConfig from a session.
 */
package unnamed;

public interface SessionListener {
    public abstract void onConnecting();

    public abstract void onDisconnecting();

    public abstract void onResult(LoginConfig loginConfig);
}
