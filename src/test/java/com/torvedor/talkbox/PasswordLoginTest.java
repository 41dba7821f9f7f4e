package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import unnamed.AppPreferences;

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
}
