/*
 * Checks how login errors from the server reach the user. A wrong password and an unprovisioned
 * phone each end in an alert with the app's message, leave the login button enabled and start no
 * other screen. The last test covers the mapping underneath: TalkBoxApplication.getErrorMessage
 * for message codes, and ApiResponse.parse for the JSON error object.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pccw.ptt.R;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ApiResponse;
import unnamed.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorRepliesTest {

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysUnlinked() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("alice");
        ((EditText) activity.findViewById(R.id.password)).setText("not-her-password");
        // The alert is polled for up to 10 s, as the login reply arrives asynchronously from the
        // test's view.
        activity.findViewById(R.id.login_btn).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert shows E200 with Login_04 on the negative button, and the account must stay
        // UNLINKED with no current session.
        assertEquals(activity.getString(R.string.E200), Shadows.shadowOf(alert).getMessage());
        assertEquals(activity.getString(R.string.Login_04), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(activity.findViewById(R.id.login_btn).isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals(AppPreferences.AccountLinkState.UNLINKED, AppPreferences.getLoginStatus());
        assertNull(activity.getApp().getCurrentSession());
    }

    @Test
    public void phoneNotProvisionedIsToldItIsNotSubscribed() throws Exception {
        // The terms are marked accepted before the SMS login screen is built.
        AppPreferences.setTosAccepted(true);
        SmsLoginActivity activity = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sms_login_phone_edittext)).setText("90000000");
        activity.findViewById(R.id.sms_login_login_btn).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));

        assertEquals(activity.getString(R.string.Alert_Not_Subscribe_To_Provision),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(activity.findViewById(R.id.sms_login_login_btn).isEnabled());
        // No next activity shows that the flow stopped at the alert.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void errorCodesMapToTheAppsMessages() throws Exception {
        TalkBoxApplication app = (TalkBoxApplication) org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.E120), app.getErrorMessage(120));
        assertEquals(app.getString(R.string.E200), app.getErrorMessage(200));
        // A code with no string, such as 2, and a null code both give null.
        assertNull(app.getErrorMessage(2));
        assertNull(app.getErrorMessage(null));

        // a known msgCode gives the built-in text, an unknown one keeps the server's message
        ApiResponse known = ApiResponse.parse(new JSONObject(
                "{\"error\":{\"code\":\"2\",\"msgCode\":\"200\",\"message\":\"bad login\"},\"timestamp\":\"5\"}"));
        assertFalse(known.isSuccess());
        assertEquals(2, known.getErrorCode().intValue());
        assertEquals(200, known.getMsgCode().intValue());
        assertEquals("The username or password you've entered is not correct.", known.getMessage());
        // With the unknown msgCode 999, the server's message is kept but trimmed.
        ApiResponse unknown = ApiResponse.parse(new JSONObject("{\"error\":{\"code\":\"1\",\"msgCode\":\"999\",\"message\":\" bad token \"}}"));
        assertEquals("bad token", unknown.getMessage());
        assertEquals(1, unknown.getErrorCode().intValue());
        // An object with data and no error parses as success.
        assertTrue(ApiResponse.parse(new JSONObject("{\"data\":{}}")).isSuccess());
    }
}
