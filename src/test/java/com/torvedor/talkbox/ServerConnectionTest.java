package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pccw.ptt.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.BaseConnection;
import unnamed.TalkBoxSession;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    @Test
    public void loggedInSessionCompletesTheTcpHandshakeWithTheServer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("alice");
        login.findViewById(R.id.login_btn).performClick();
        await(login::isFinishing);
        TalkBoxSession session = login.getApp().getCurrentSession();

        // the login hands the session its request, which starts the TCP link
        await(() -> session.getTcpConnection().getState() == BaseConnection.STATE_CONNECTED);
        await(() -> TestApp.server.online().contains(1001));
        assertEquals(TestApp.server.token(1001), session.getSessionId());
        session.close();
    }

    /** Runs the main looper, 100 ms of its clock per real 100 ms, until done (10 s at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
