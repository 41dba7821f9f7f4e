/*
 * Runs a timed SMS check of the number passed in the starting intent and reports the outcome to
 * the caller as an activity result. Sending goes through the shared SmsVerificationService, and a
 * 60-second CountDownTimer counts the time left on screen. Cancel, the timer ending, a failed send
 * and the expected code arriving each end the screen through finishWith. Only the first of these
 * sets the result. onDestroy stops the timer and unregisters the service's receivers.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.torvedor.talkbox.service.SmsVerificationService;
import com.pccw.ptt.R;

import unnamed.ServiceManager;

/**
 * Self verification: sends the verification code by SMS to the phone's own number. The SMS with the
 * code arriving back on this phone returns RESULT_OK with ZIPCODE, PHONE_NUMBER and
 * SMS_VERIFICATION_CODE; a failed send or the time running out returns RESULT_VERIFY_FAIL.
 */
public class SmsVerificationActivity extends TalkBoxActivity {
    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a failed check
     * from the user cancelling.
     */
    public static final int RESULT_VERIFY_FAIL = 2;

    /**
     * How long the check waits for the code, in milliseconds; 60000 gives 60 seconds on the
     * counter.
     */
    private static final long TIMEOUT_MS = 60000;

    private SmsVerificationService smsService;
    private CountDownTimer countDown;
    /**
     * Set by the first finishWith call; later calls from the timer or the SMS callbacks are then
     * ignored.
     */
    private boolean done;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_verification);

        final String countryCode = getIntent().getStringExtra("ZIPCODE");
        final String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
        final String code = getIntent().getStringExtra("SMS_VERIFICATION_CODE");

        ((TextView) findViewById(R.id.textSmsVerificationVerifyMessage))
                .setText(getString(R.string.SMS_Verification_Verify_Message, "+" + countryCode + " " + phoneNumber));
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(Activity.RESULT_CANCELED, null);
            }
        });

        final TextView countDownText = (TextView) findViewById(R.id.textSmsVerificationCountDown);
        // Ticks every 1000 ms. When the time runs out, onFinish reports a failure unless a result
        // is already set.
        countDown = new CountDownTimer(TIMEOUT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division gives whole seconds; 59500 ms left shows 59.
                countDownText.setText(getString(R.string.Seconds_f, (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                finishWith(RESULT_VERIFY_FAIL, null);
            }
        }.start();

        smsService = ServiceManager.getInstance2().getSmsVerificationService();
        // The receivers are registered before the send, so the reply cannot arrive before anything
        // listens; onDestroy undoes this.
        smsService.registerReceivers();
        // The number is sent with no space between its parts, while the message above shows one;
        // country code "44" and number "7000000" give "+447000000".
        smsService.sendCode("+" + countryCode + phoneNumber, code, new SmsVerificationService.SmsCallback() {
            @Override
            public void onSent(String number) {
            }

            @Override
            public void onReceived(String receivedCode) {
                // Any other incoming code is ignored, so the screen keeps waiting until the timer
                // runs out.
                if (!code.equals(receivedCode)) return;
                Intent result = new Intent();
                result.putExtra("ZIPCODE", countryCode);
                result.putExtra("PHONE_NUMBER", phoneNumber);
                result.putExtra("SMS_VERIFICATION_CODE", code);
                finishWith(Activity.RESULT_OK, result);
            }

            @Override
            public void onFailure(String number, int errorCode) {
                finishWith(RESULT_VERIFY_FAIL, null);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from running for a screen that is already gone.
        countDown.cancel();
        smsService.unregisterReceivers();
    }

    /**
     * Sets the result and finishes only once, even if a callback and the timer both fire.
     */
    private void finishWith(int resultCode, Intent data) {
        if (done) return;
        done = true;
        setResult(resultCode, data);
        finish();
    }
}
