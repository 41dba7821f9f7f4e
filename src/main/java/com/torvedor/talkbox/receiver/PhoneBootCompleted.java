/*
 * Handles its broadcast by writing a start and an end trace line, with nothing else done between
 * them.
 */
package com.torvedor.talkbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger;

public class PhoneBootCompleted extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.trace("phoneBootCompleted - onReceive");

        Logger.trace("phoneBootCompleted - onReceive END");
    }
}
