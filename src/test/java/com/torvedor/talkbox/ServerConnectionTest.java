/*
 * Logs in as alice and checks that the session's TCP link reaches STATE_CONNECTED, that the server
 * lists 1001 online, and that the session id equals the server's token for 1001.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.logIn;
import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BaseConnection;
import unnamed.TalkBoxSession;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    @Test
    public void loggedInSessionCompletesTheTcpHandshakeWithTheServer() throws Exception {
        LoginActivity login = logIn("alice").get();
        assertTrue(login.isFinishing());
        TalkBoxSession session = login.getApp().getCurrentSession();

        // the login hands the session its request, which starts the TCP link
        assertTrue(waitFor(() -> session.getTcpConnection().getState() == BaseConnection.STATE_CONNECTED, 10000));
        assertTrue(waitFor(() -> TestApp.server.online().contains(1001), 10000));
        assertEquals(TestApp.server.token(1001), session.getSessionId());
        // The session is closed here, since this class has no @After to do it.
        session.close();
    }
}
