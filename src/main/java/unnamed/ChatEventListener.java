/*
 * Callback interface with one method per event, each taking only the message or value concerned.
 * Methods for outgoing messages take a StarredMessage, methods for incoming voice take a
 * ReceivedMessage, and the rest carry volume, session data or a contact. Implementers must supply
 * every method, because none has a default.
 */
package unnamed;

/**
 * Events StreamingSessionManager sends to its session listeners: outgoing (pending) messages,
 * incoming voice messages, volume, session data and identities. ChatSession's own listeners are
 * the separate ChatSession.ChatEventListener.
 */
public interface ChatEventListener {
    void onPendingAdded(StarredMessage pending);

    void onPendingAddedAt(StarredMessage pending, int index);

    void onPendingQueued(StarredMessage pending);

    void onPendingStarted(StarredMessage pending);

    void onPendingUploading(StarredMessage pending);

    void onPendingUploaded(StarredMessage pending);

    void onPendingDownloading(StarredMessage pending);

    void onPendingDownloaded(StarredMessage pending);

    void onPendingPlayed(StarredMessage pending);

    void onPendingStopped(StarredMessage pending);

    void onPendingExpired(StarredMessage pending);

    void onPendingFailed(StarredMessage pending);

    void onPendingMoved(StarredMessage pending);

    void onPendingDeleted(StarredMessage pending);

    void onPendingSent(StarredMessage pending);

    void onPendingReady(StarredMessage pending);

    void onPendingCancelled(StarredMessage pending);

    void onPendingRetried(StarredMessage pending);

    void onPendingPaused(StarredMessage pending);

    void onPendingResumed(StarredMessage pending);

    void onPendingTouched(StarredMessage pending);

    void onPendingCompleted(StarredMessage pending);

    void onVoiceAdded(ReceivedMessage message);

    /**
     * Same as onVoiceAdded, plus the UDP packet that came with the message.
     */
    void onVoiceAddedWithExtra(ReceivedMessage message, UdpPacket packet);

    void onVoiceRemoved(ReceivedMessage message);

    void onVoiceUpdated(ReceivedMessage message);

    void onVoiceStarted(ReceivedMessage message);

    void onVoiceStopped(ReceivedMessage message);

    void onVoicePlayed(ReceivedMessage message);

    void onVoicePaused(ReceivedMessage message);

    void onVoiceResumed(ReceivedMessage message);

    /**
     * Reports the seen and failed flags together in one call.
     */
    void onVoiceFlagsChanged(ReceivedMessage message, boolean seen, boolean failed);

    /**
     * Volume is passed as a float.
     */
    void onVolumeChanged(float volume);

    /**
     * Carries the session data as a DataMessage.
     */
    void onSessionChanged(DataMessage params);

    void onIdentityChanged(Contact contact);

    void onIdentityRemoved(Contact contact);
}
