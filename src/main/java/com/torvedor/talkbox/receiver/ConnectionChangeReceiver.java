package com.torvedor.talkbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.Logger;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.log("TalkBox", "Connection Change Receiver onReceive!");

        if (DeviceInfo.isNetworkRoaming()) {
            // The connection-changed hook runs only when DeviceInfo.isNetworkRoaming() returns
            // true; otherwise the broadcast is just logged.
            AppUtils.talkBoxApplication.onSessionResume();
        }
    }
}
