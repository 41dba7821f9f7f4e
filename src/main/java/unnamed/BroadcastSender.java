/*
 * Holds one process-wide sender that turns status changes into Android broadcasts. Callers get it
 * through getInstance and then call sendConnectionStatus. That method wraps the status code in an
 * Intent with the connection-status action and sends it through the stored Context. The other
 * action names are only declared here.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class BroadcastSender {
    public static final String ACTION_CONNECTION_STATUS_UPDATE = "com.example.talkbox.broadcast.CONNECTION_STATUS_UPDATE";
    public static final String ACTION_VOICE_STATUS_UPDATE = "com.example.talkbox.broadcast.VOICE_STATUS_UPDATE";
    public static final String ACTION_GROUP_CHAT_STATUS_UPDATE = "com.example.talkbox.broadcast.GROUP_CHAT_STATUS_UPDATE";
    public static final String ACTION_FRIEND_REQUEST_ACCEPTED = "com.example.talkbox.broadcast.FRIEND_REQUEST_ACCEPTED";
    public static final String EXTRA_CONNECTION_STATUS = "ConnectionStatus";
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;
    private static BroadcastSender instance;
    private Context context;

    /**
     * The first call creates the instance and keeps its Context; later calls return that same
     * instance and ignore the Context they pass.
     */
    public static BroadcastSender getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastSender(context);
        }
        return instance;
    }

    private BroadcastSender(Context context) {
        this.context = context;
    }

    /**
     * The value is put under EXTRA_CONNECTION_STATUS as given; nothing checks that it is one of
     * the STATUS_ constants.
     */
    public void sendConnectionStatus(int i) {
        Intent intent = new Intent(ACTION_CONNECTION_STATUS_UPDATE);
        intent.putExtra(EXTRA_CONNECTION_STATUS, i);
        this.context.sendBroadcast(intent);
    }
}
