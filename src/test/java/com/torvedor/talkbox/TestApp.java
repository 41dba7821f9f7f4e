package com.torvedor.talkbox;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.pccw.ptt.R;
import com.torvedor.talkbox.service.TBConnectService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
            // Started once per JVM and reused by every later app instance, since each test creates
            // a new application.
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
        // These steps come before super.onCreate, so anything the application does at start
        // already sees the server URL. A bindService for TBConnectService is then answered with
        // this binder.
        DeviceInfo.context = this;
        AppPreferences.setProductionHost(server.apiUrl());
        // create() runs the service's onCreate. The binder from onBind is handed to every later
        // bindService for this component.
        TBConnectService service = Robolectric.buildService(TBConnectService.class).create().get();
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, TBConnectService.class), service.onBind(new Intent()));
        super.onCreate();
    }

    /**
     * Logs the user in on the login screen (password = user name) and waits, 10 s at most, for the
     * screen to finish; the controller stays resumed. The session is then the app's current one.
     */
    public static ActivityController<LoginActivity> logIn(String user) throws InterruptedException {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(user);
        login.findViewById(R.id.login_btn).performClick();
        // The outcome of waitFor is not checked. A login that has not finished after 10 s still
        // returns the controller.
        waitFor(login::isFinishing, 10000);
        return controller;
    }

    /** Runs the main looper, 50 ms of its clock per real 50 ms, until done or millis are up; returns done. */
    public static boolean waitFor(BooleanSupplier done, int millis) throws InterruptedException {
        // millis / 50 rounds: 10000 gives 200, and under 50 gives none, leaving only the final
        // check. The sleep lets network threads run. Idling then runs main-looper work due within
        // those 50 ms.
        for (int i = 0; i < millis / 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Checked once more, so a condition met during the last round counts.
        return done.getAsBoolean();
    }
}
