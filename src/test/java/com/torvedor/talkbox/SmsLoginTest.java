package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.pccw.ptt.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import unnamed.AppPreferences;
import unnamed.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

    @Test
    public void phoneLoginVerifiedBySmsToItselfLinksAndOpensTheTalkScreen() throws Exception {
        AppPreferences.setTosAccepted(true);
        SmsLoginActivity login = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sms_login_phone_edittext)).setText("91234568");
        login.findViewById(R.id.sms_login_login_btn).performClick();

        // checkProvision passes, then the confirm dialog comes 1 s later
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.Self_Confirm_Send_SMS, "+852 91234568"), Shadows.shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the server's code goes to the verification screen, which SMSes it to the phone itself
        assertTrue(waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivityForResult() != null, 10000));
        Intent verify = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        SmsVerificationActivity sms = Robolectric.buildActivity(SmsVerificationActivity.class, verify).setup().get();
        ShadowSmsManager.DataMessageParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("+85291234568", sent.getDestinationAddress());
        assertEquals(verify.getStringExtra("SMS_VERIFICATION_CODE"), new String(sent.getData()));
        // the radio reports the SMS as sent
        sent.getSentIntent().send(login, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(sms.isFinishing());
        Shadows.shadowOf(login).receiveResult(verify, Shadows.shadowOf(sms).getResultCode(), Shadows.shadowOf(sms).getResultIntent());

        assertTrue(waitFor(login::isFinishing, 10000));
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppPreferences.AccountLinkState.LINKED, AppPreferences.getLoginStatus());
        assertEquals(1002, AppPreferences.getTbId());
        assertNotNull(login.getApp().getCurrentSession());
        login.getApp().getCurrentSession().close();
    }

    @Test
    public void pendingTermsComeFirstAcceptingShowsTheFormRefusingCloses() {
        SmsLoginActivity refused = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        Intent terms = Shadows.shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(TermAndConditionActivity.class.getName(), terms.getComponent().getClassName());
        assertNull(refused.findViewById(R.id.sms_login_phone_edittext));
        TermAndConditionActivity page = Robolectric.buildActivity(TermAndConditionActivity.class, terms).setup().get();
        page.findViewById(R.id.terms_refuse_button).performClick();
        Shadows.shadowOf(refused).receiveResult(terms, Shadows.shadowOf(page).getResultCode(), null);
        assertTrue(refused.isFinishing());
        assertFalse(AppPreferences.isTosAccepted());

        SmsLoginActivity accepted = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        terms = Shadows.shadowOf(accepted).getNextStartedActivityForResult().intent;
        page = Robolectric.buildActivity(TermAndConditionActivity.class, terms).setup().get();
        page.findViewById(R.id.terms_accept_button).performClick();
        Shadows.shadowOf(accepted).receiveResult(terms, Shadows.shadowOf(page).getResultCode(), null);
        assertTrue(AppPreferences.isTosAccepted());
        assertFalse(accepted.isFinishing());
        assertNotNull(accepted.findViewById(R.id.sms_login_phone_edittext));
    }

    @Test
    public void startScreensShowTheFormWhenUnlinkedAndGoToTheTalkScreenWhenLinked() {
        AppPreferences.setTosAccepted(true);
        SmsLoginActivity sms = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        assertNotNull(sms.findViewById(R.id.sms_login_phone_edittext));
        assertNull(Shadows.shadowOf(sms).getNextStartedActivity());

        AppPreferences.setLoginStatus(AppPreferences.AccountLinkState.LINKED);
        AppPreferences.setPhoneAccount("852", "91234568", false, DeviceInfo.getSimSerialNumber2());
        sms = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        assertEquals(WalkieActivity.class.getName(), Shadows.shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sms.isFinishing());
        LoginActivity password = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(WalkieActivity.class.getName(), Shadows.shadowOf(password).getNextStartedActivity().getComponent().getClassName());

        // linked, but another SIM is in the phone now: warn and ask for the number again
        Shadows.shadowOf((TelephonyManager) sms.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        Shadows.shadowOf((TelephonyManager) sms.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("another-sim");
        sms = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        assertNull(Shadows.shadowOf(sms).getNextStartedActivity());
        assertEquals(sms.getString(R.string.Changed_SIM), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNotNull(sms.findViewById(R.id.sms_login_phone_edittext));
    }
}
