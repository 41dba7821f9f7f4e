package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.pccw.ptt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    @Test
    public void passwordLoginLinksTheAccountAndOpensTheTalkScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("alice");
        ((EditText) activity.findViewById(R.id.password)).setText("alice");
        activity.findViewById(R.id.login_btn).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppPreferences.AccountLinkState.LINKED, AppPreferences.getLoginStatus());
        assertEquals(1001, AppPreferences.getTbId());
        assertNotNull(activity.getApp().getCurrentSession());
        assertTrue(activity.isFinishing());
    }
}
