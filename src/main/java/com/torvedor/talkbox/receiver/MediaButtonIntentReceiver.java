/*
 * Relays each media-button key event it receives: the KeyEvent extra is taken out, its action is
 * logged, and the same event is re-sent as a broadcast under MEDIA_BUTTON_ACTION through
 * DeviceInfo.context, so listeners for that action get it.
 */
package com.torvedor.talkbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import unnamed.DeviceInfo;
import unnamed.Logger;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    public static final String MEDIA_BUTTON_ACTION = "com.torvedor.talkbox.broadcast.ACTION_MEDIA_BUTTON";

	@Override
	public void onReceive(Context context, Intent intent) {
        KeyEvent e = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        Logger.log("Talkbox", "didReceive media button intent event! " + e.getAction());

        Intent mediaButton = new Intent(MEDIA_BUTTON_ACTION);
        mediaButton.putExtra(Intent.EXTRA_KEY_EVENT, e);
        DeviceInfo.context.sendBroadcast(mediaButton);
    }
}
