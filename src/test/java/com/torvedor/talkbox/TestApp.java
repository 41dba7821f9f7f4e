package com.torvedor.talkbox;

import android.content.ComponentName;
import android.content.Intent;

import com.torvedor.talkbox.service.TBConnectService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubserver.StubServer;
import unnamed.AppPreferences;
import unnamed.DeviceInfo;

/**
 * The app as the tests run it: the stored server URL points at the stand-in server on loopback, and
 * TBConnectService is bound the way Android binds it, which Robolectric does not do by itself.
 */
public class TestApp extends TalkBoxApplication {
    public static StubServer server;
    private static TestApp previous;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = StubServer.start(0, 0, 0);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Each test starts a new app, as a new process would: the last one's session goes with it.
        if (previous != null && previous.getCurrentSession() != null) {
            previous.getCurrentSession().close();
        }
        previous = this;
        DeviceInfo.context = this;
        AppPreferences.setProductionHost(server.apiUrl());
        TBConnectService service = Robolectric.buildService(TBConnectService.class).create().get();
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, TBConnectService.class), service.onBind(new Intent()));
        super.onCreate();
    }
}
