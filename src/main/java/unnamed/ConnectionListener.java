package unnamed;

/**
 * Told when the contact and group data held by the session has changed.
 */
public interface ConnectionListener {
    /**
     * Carries no details, so the listener rereads what it needs from the session.
     */
    void onChanged();
}
