/*
 * Covers password login through TestApp.logIn. A login links the account with tbId 1001 and opens
 * WalkieActivity. A login whose request throws must leave the session able to log in again. An app
 * restored with a last login over a day old must log in afresh and relink. Server state is read
 * through TestApp.server and polled with waitFor.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.logIn;
import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unnamed.AppPreferences;
import unnamed.LoginConfig;
import unnamed.PasswordLoginRequest;
import unnamed.TalkBoxSession;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    @Test
    public void passwordLoginLinksTheAccountAndOpensTheTalkScreen() throws Exception {
        LoginActivity activity = logIn("alice").get();

        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppPreferences.AccountLinkState.LINKED, AppPreferences.getLoginStatus());
        assertEquals(1001, AppPreferences.getTbId());
        assertNotNull(activity.getApp().getCurrentSession());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoginAttemptThatThrowsDoesNotBlockTheNextLogin() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();

        // a login whose request fails with a runtime error, as a reply without a message code does
        IllegalStateException broken = new IllegalStateException("reply without a message code");
        try {
            // The request is a lambda that throws; assertSame shows the same exception object
            // reaches the caller unwrapped.
            session.login(() -> { throw broken; }, false, false);
            fail("the request's error should reach the caller");
        } catch (IllegalStateException e) {
            assertSame(broken, e);
        }

        // A follow-up login with the right password must run and succeed, so the failed attempt
        // left nothing that blocks it.
        LoginConfig again = session.login(new PasswordLoginRequest("alice", "alice"), false, false);
        assertNotNull("second login ran", again);
        assertTrue(again.isSuccess());
    }

    @Test
    public void restoredPasswordSessionWithADayOldTokenLogsInAgain() throws Exception {
        logIn("alice");
        String token = TestApp.server.token(1001);
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, one hour past a day.
        AppPreferences.setLastLoginDate(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        // the app starts again, as a new process would, with the account linked
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        // Unbinding the connect service and rerunning onCreate restarts the app in place; a
        // changed server token for 1001 shows that a fresh login took place.
        app.unbindConnectService();
        app.onCreate();
        assertTrue("logged in again", waitFor(() -> !token.equals(TestApp.server.token(1001)), 10000));
        assertTrue("linked", waitFor(() -> TestApp.server.online().contains(1001), 10000));
    }
}
