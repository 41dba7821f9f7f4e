/*
 * Drives the SMS login flow under Robolectric, from the phone-number form through the confirm
 * dialog to the verification screen, which sends the server's code to the phone's own number and
 * waits for it to come back. openVerification leaves the form, the launching intent and the
 * verification controller in fields that receiveSms and the tests then use, and the @After method
 * destroys that controller between tests. The other tests cover leaving before the dialog shows, a
 * wrong code with the countdown running out, a text SMS on a non-GSM phone, the terms screen, and
 * where the start screens lead for linked and unlinked accounts.
 */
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
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.pccw.ptt.R;
import com.torvedor.talkbox.service.SmsVerificationService;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import unnamed.AppPreferences;
import unnamed.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

    /**
     * The form that openVerification builds; receiveSms broadcasts through it, so receiveSms needs
     * openVerification to have run first.
     */
    private SmsLoginActivity login;
    /**
     * The intent the form started for a result; its SMS_VERIFICATION_CODE extra is what the tests
     * compare the sent SMS with, and it is handed back in receiveResult to deliver the
     * verification screen's result.
     */
    private Intent verify;
    /**
     * Kept as a controller rather than the bare activity so destroyVerification can run its
     * destroy step; it stays null in tests that never open verification.
     */
    private ActivityController<SmsVerificationActivity> verification;

    @After
    public void destroyVerification() {
        // as Android destroys the screen, which unregisters its receivers from the app-wide SMS service
        if (verification != null) verification.destroy();
    }

    /** From the SMS login form to the verification screen, which has SMSed the server's code to this phone. */
    private SmsVerificationActivity openVerification() throws Exception {
        // With the terms already accepted the form shows its fields at once instead of starting
        // the terms screen first.
        AppPreferences.setTosAccepted(true);
        login = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sms_login_phone_edittext)).setText("91234568");
        login.findViewById(R.id.sms_login_login_btn).performClick();

        // checkProvision passes, then the confirm dialog comes 1 s later
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Only eight digits were typed, so the +852 in the expected message has to come from the
        // form itself.
        assertEquals(login.getString(R.string.Self_Confirm_Send_SMS, "+852 91234568"), Shadows.shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the server's code goes to the verification screen, which SMSes it to the phone itself
        assertTrue(waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivityForResult() != null, 10000));
        // get rather than peek takes the intent off the queue, so later checks of started
        // activities do not see it again.
        verify = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        // Built with the form's intent so the verification screen reads the code extra from it.
        verification = Robolectric.buildActivity(SmsVerificationActivity.class, verify).setup();
        return verification.get();
    }

    /** The radio hands an SMS from +85291234568 to the app: GSM 8-bit data to port 8192, or UCS-2 text. */
    private void receiveSms(boolean dataToPort8192, String userData) throws Exception {
        // With the port flag a header goes before the data: 14 hex digits, which is 7 bytes once
        // halved; a text SMS has none.
        String header = dataToPort8192 ? "06050420000000" : "";
        // Data carries the code as ASCII, text as UTF-16BE at two bytes a character: a
        // six-character code gives 6 bytes or 12.
        byte[] data = userData.getBytes(dataToPort8192 ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16BE);
        // The length byte is header bytes plus data bytes: six characters by port give 7 + 6 = 13,
        // written 0D; as text 0 + 12 = 12, written 0C.
        byte[] pdu = HexFormat.of().parseHex((dataToPort8192 ? "0044" : "0004") + "0B915892214365F800"
                + (dataToPort8192 ? "04" : "08") + "62101000000000" + String.format("%02X", header.length() / 2 + data.length)
                + header + HexFormat.of().formatHex(data));
        Intent sms = dataToPort8192 ? new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, Uri.parse("sms://localhost:8192"))
                : new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // pdus holds one PDU here, and format 3gpp tells the platform which PDU format to parse.
        sms.putExtra("pdus", new byte[][] {pdu});
        sms.putExtra("format", "3gpp");
        login.sendBroadcast(sms);
        // Idling the main looper delivers the broadcast before the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void phoneLoginVerifiedBySmsToItselfLinksAndOpensTheTalkScreen() throws Exception {
        SmsVerificationActivity sms = openVerification();
        // No phone type is set here, so the screen sends a data SMS; the shadow records the last
        // one.
        ShadowSmsManager.DataMessageParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("+85291234568", sent.getDestinationAddress());
        // The body is the code alone, without the prefix the text SMS in
        // otherThanGsmTheCodeComesBackAsATextSms carries.
        assertEquals(verify.getStringExtra("SMS_VERIFICATION_CODE"), new String(sent.getData()));
        // the radio reporting the SMS as sent proves nothing; the SMS coming back to this phone does
        sent.getSentIntent().send(login, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertFalse(sms.isFinishing());
        // The exact bytes that were sent are replayed as an incoming data SMS, which finishes the
        // screen.
        receiveSms(true, new String(sent.getData()));
        assertTrue(sms.isFinishing());
        // Robolectric does not pass results between activities by itself, so the verification
        // result goes to the form by hand with the original request intent.
        Shadows.shadowOf(login).receiveResult(verify, Shadows.shadowOf(sms).getResultCode(), Shadows.shadowOf(sms).getResultIntent());

        assertTrue(waitFor(login::isFinishing, 10000));
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppPreferences.AccountLinkState.LINKED, AppPreferences.getLoginStatus());
        assertEquals(1002, AppPreferences.getTbId());
        assertNotNull(login.getApp().getCurrentSession());
        // Closed here so the session opened by the login does not stay open past this test.
        login.getApp().getCurrentSession().close();
    }

    @Test
    public void leavingTheFormBeforeTheConfirmDialogComesShowsNoDialog() throws Exception {
        AppPreferences.setTosAccepted(true);
        // Kept as a controller so the test can drive pause, stop and destroy itself.
        ActivityController<SmsLoginActivity> form = Robolectric.buildActivity(SmsLoginActivity.class).setup();
        login = form.get();
        ((EditText) login.findViewById(R.id.sms_login_phone_edittext)).setText("91234568");
        login.findViewById(R.id.sms_login_login_btn).performClick();

        // checkProvision passes: the title flips to its third child and the confirm dialog is due 1 s later
        ViewFlipper title = login.findViewById(R.id.sms_login_title_viewflipper);
        // Waiting on the title rather than the dialog catches the second in which the dialog is
        // due but not yet shown; the null check confirms it has not appeared.
        assertTrue(waitFor(() -> title.getDisplayedChild() == 2, 10000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the user leaves the screen within that second
        login.finish();
        form.pause().stop().destroy();
        // Two seconds of looper clock pass the one-second delay, so a dialog still pending would
        // show now; none does.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anSmsWithAnotherCodeDoesNotVerifyAndTheCountdownRunningOutFails() throws Exception {
        SmsVerificationActivity sms = openVerification();
        // Right port, wrong code: the screen keeps waiting.
        receiveSms(true, "000000");
        assertFalse(sms.isFinishing());
        // Sixty seconds of looper clock let the countdown run out, which finishes the screen with
        // a failure.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(sms.isFinishing());
        Shadows.shadowOf(login).receiveResult(verify, Shadows.shadowOf(sms).getResultCode(), Shadows.shadowOf(sms).getResultIntent());
        assertEquals(login.getString(R.string.Verify_Fail), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The failed verification leaves the account unlinked.
        assertEquals(AppPreferences.AccountLinkState.UNLINKED, AppPreferences.getLoginStatus());
    }

    @Test
    public void otherThanGsmTheCodeComesBackAsATextSms() throws Exception {
        // Set before openVerification so the verification screen sees a CDMA phone when it sends.
        Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        SmsVerificationActivity sms = openVerification();
        String text = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // The text is the activation prefix followed by the code.
        assertEquals(SmsVerificationService.ACTIVATION_PREFIX + verify.getStringExtra("SMS_VERIFICATION_CODE"), text);
        // Replayed as a UCS-2 text SMS with no port header.
        receiveSms(false, text);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(sms).getResultCode());
    }

    @Test
    public void pendingTermsComeFirstAcceptingShowsTheFormRefusingCloses() {
        // Terms are not accepted here, so the form starts the terms screen for a result instead of
        // showing its fields.
        SmsLoginActivity refused = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        Intent terms = Shadows.shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(TermAndConditionActivity.class.getName(), terms.getComponent().getClassName());
        assertNull(refused.findViewById(R.id.sms_login_phone_edittext));
        TermAndConditionActivity page = Robolectric.buildActivity(TermAndConditionActivity.class, terms).setup().get();
        page.findViewById(R.id.terms_refuse_button).performClick();
        // Fed back by hand; a refusal finishes the form and leaves the terms unaccepted.
        Shadows.shadowOf(refused).receiveResult(terms, Shadows.shadowOf(page).getResultCode(), null);
        assertTrue(refused.isFinishing());
        assertFalse(AppPreferences.isTosAccepted());

        // After the refusal the terms are still unaccepted, so a new form asks again.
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
        // Unlinked, the form starts nothing.
        assertNull(Shadows.shadowOf(sms).getNextStartedActivity());

        AppPreferences.setLoginStatus(AppPreferences.AccountLinkState.LINKED);
        // The phone account is stored with the current SIM serial, so the SIM check passes until
        // the serial changes.
        AppPreferences.setPhoneAccount("852", "91234568", false, DeviceInfo.getSimSerialNumber());
        sms = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        assertEquals(WalkieActivity.class.getName(), Shadows.shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sms.isFinishing());
        // The password login screen sends a linked account to the talk screen as well.
        LoginActivity password = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(WalkieActivity.class.getName(), Shadows.shadowOf(password).getNextStartedActivity().getComponent().getClassName());

        // linked, but another SIM is in the phone now: warn and ask for the number again
        Shadows.shadowOf((TelephonyManager) sms.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        // The SIM is ready and its serial differs from the stored one.
        Shadows.shadowOf((TelephonyManager) sms.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("another-sim");
        sms = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        // With another SIM the form stays put instead of going to the talk screen.
        assertNull(Shadows.shadowOf(sms).getNextStartedActivity());
        assertEquals(sms.getString(R.string.Changed_SIM), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNotNull(sms.findViewById(R.id.sms_login_phone_edittext));
    }
}
