/*
 * Runs the phone-number sign-in screen: once the terms are accepted, an unlinked account enters a
 * number, which is checked with the server, sent a code by SMS, confirmed on a separate
 * verification screen and then used to link the account. Each network step runs in its own
 * AsyncTask whose result handler starts the next step, and on failure shows an alert and calls
 * resetInputState. The tasks share the activity's views, titleFlipper position and uiHandler. A
 * linked account whose SIM has not changed goes straight to WalkieActivity.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pccw.ptt.R;

import unnamed.ApiResponse;
import unnamed.AppUtils;
import unnamed.ChatApi;
import unnamed.ClientMode;
import unnamed.DeviceInfo;
import unnamed.LoginConfig;
import unnamed.LoginRequest;
import unnamed.Logger;
import unnamed.AppPreferences;
import unnamed.TalkBoxSession;
import unnamed.VerificationRequest;

/**
 * Login entry activity; the base class supplies initialization, network checks, the account-link
 * call and its onLinkFinished callback.
 */
public class SmsLoginActivity extends TalkBoxActivity {
    /**
     * Intent extra that, when true, makes onCreate finish at once without showing anything.
     */
    public static final String EXTRA_CLOSE_APPLICATION = "EXTRA_INTENT_IS_CLOSE_APPLICATION";

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     */
    public static final int REQUEST_TERMS = 0;
    public static final int REQUEST_SMS_VERIFY = 1;

    /**
     * Dialog id handled by onCreateDialog for an empty phone field.
     */
    public static final int DIALOG_PHONE_REQUIRED = 0;

    /**
     * Link state read once in onCreate; checkAccountState and onLinkFinished use it to decide
     * whether to show the login form.
     */
    private AppPreferences.AccountLinkState accountState;

    private RelativeLayout rootView;
    private RelativeLayout backButton;
    private ViewFlipper titleFlipper;
    private EditText phoneEditText;

    private RelativeLayout loginButton;

    /**
     * Main-thread handler for the delayed confirm dialog; onDestroy clears its queue.
     */
    private Handler uiHandler = new Handler();

    /**
     * Only set to true, by the skipSimCheck flag or refreshLoginState; updateInputEnabled disables
     * input while it is false.
     */
    private boolean simValid = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base activity clears this flag when it could not initialize
        if (!initialized) {
            return;
        }

        // Checked before any view is built so a close request costs nothing but finish().
        if (getIntent().getBooleanExtra(EXTRA_CLOSE_APPLICATION, false)) {
            finish();
            return;
        }

        accountState = AppPreferences.getLoginStatus();
        // Passing 0 for both animations shows this screen with no transition.
        overridePendingTransition(0, 0);

        // Terms come first; checkAccountState runs later from onActivityResult once REQUEST_TERMS
        // returns RESULT_OK.
        if (!AppPreferences.isTosAccepted()) {
            openTermsPage();
        } else {
            checkAccountState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the pending 1000 ms confirm Runnable so it cannot run after the activity is
        // destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * An unlinked account always gets the form. A linked one goes to WalkieActivity unless the SIM
     * is ready and a setting change is reported, in which case a notice is shown and the form is
     * built so the user links again.
     */
    private void checkAccountState() {
        if (accountState == AppPreferences.AccountLinkState.UNLINKED) {
            showLoginView();
        } else {
            if (AppUtils.isSimReady() && AppUtils.isSettingChanged()) {
                showSimChangedDialog();
                showLoginView();
            } else {
                openWalkieActivity();
            }
        }
    }

    /**
     * Finishing before startActivity removes this screen from the back stack; CLEAR_TOP also drops
     * any activities above an existing WalkieActivity.
     */
    private void openWalkieActivity() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setClass(SmsLoginActivity.this, WalkieActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        startActivity(it);
    }

    /**
     * Views are inflated once; later calls, such as from onLinkFinished after a failed link, keep
     * the current form and its state.
     */
    private void showLoginView() {
        if (rootView == null) {
            initViews();
            setContentView(rootView);
        }
    }

    private void openTermsPage() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setClass(SmsLoginActivity.this, TermAndConditionActivity.class);
        startActivityForResult(it, REQUEST_TERMS);
    }

    private void initViews() {
        // Inflated without a parent because the result becomes the whole content view in
        // showLoginView.
        rootView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.walkie_act_sms_login, null);

        backButton = (RelativeLayout) rootView.findViewById(R.id.sms_login_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });

        titleFlipper = (ViewFlipper) rootView.findViewById(R.id.sms_login_title_viewflipper);
        titleFlipper.setInAnimation(this, R.anim.slide_left_in);
        titleFlipper.setOutAnimation(this, R.anim.slide_left_out);

        phoneEditText = (EditText) rootView.findViewById(R.id.sms_login_phone_edittext);
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's Done action, or on a key-down event arriving with
                // actionId 0, the value a plain Enter key produces. Returning true consumes the
                // event so Enter does not also reach the field.
                if (actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == 0))) {
                    String phone = phoneEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)) {
                        showDialog(DIALOG_PHONE_REQUIRED);
                    } else {
                        if (checkNetwork(true)) {
                            // Same flow as the login button: the fixed country code "852" and the
                            // trimmed number start PhoneCheckTask, but only if checkNetwork(true)
                            // passes.
                            checkPhoneNumber("852", phone);
                        }
                    }

                    // The keyboard is hidden whichever branch ran, including the empty-number
                    // alert.
                    hideKeyboard(phoneEditText);

                    return true;
                }

                return false;
            }
        });

        loginButton = (RelativeLayout) rootView.findViewById(R.id.sms_login_login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEditText.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    showDialog(DIALOG_PHONE_REQUIRED);
                } else {
                    if (checkNetwork(true)) {
                        checkPhoneNumber("852", phone);
                    }
                }

                hideKeyboard(phoneEditText);
            }
        });

        // Both controls start enabled; PhoneCheckTask disables them while a request is running.
        backButton.setVisibility(View.GONE);

        phoneEditText.setEnabled(true);
        loginButton.setEnabled(true);

        AppPreferences.clearAppActive();

        // With the SIM check skipped, simValid is forced true so updateInputEnabled never disables
        // the form.
        if (ClientMode.skipSimCheck) {
            simValid = true;
        }
    }

    /**
     * With no known prefix, handleUnknownSim handles the SIM case and simValid is left unchanged;
     * otherwise simValid becomes true. Either way updateInputEnabled then applies the result to
     * the controls.
     */
    private void refreshLoginState() {
        if (!AppUtils.hasKnownPrefix()) {

            handleUnknownSim();

        } else {
            simValid = true;
        }

        updateInputEnabled();
    }

    /**
     * Final step after SMS verification: the login method is recorded before startLink, whose
     * outcome arrives in onLinkFinished.
     */
    private void launchLogin(String countryCode, String phone, String passCode) {
        assert ((countryCode != null) && (phone != null) && (passCode != null));

        AppPreferences.setCurrentLoginMethod("msisdn_channel");

        LoginRequest loginRequest = new LoginRequest(countryCode, phone, false, passCode);
        startLink(loginRequest);
    }

    /**
     * Returns the title flipper to its first child and re-enables input; every failure path and
     * the confirm dialog's Cancel end here.
     */
    private void resetInputState() {
        if (titleFlipper != null) {
            titleFlipper.setDisplayedChild(0);
        }
        phoneEditText.setEnabled(true);
        loginButton.setEnabled(true);
    }

    private void updateInputEnabled() {
        if (!simValid) {
            phoneEditText.setEnabled(false);
            loginButton.setEnabled(false);
        } else {
            titleFlipper.setDisplayedChild(0);
            phoneEditText.setEnabled(true);
            loginButton.setEnabled(true);
        }
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can be executed only once.
     */
    private void checkPhoneNumber(String countryCode, String phoneNumber) {
        PhoneCheckTask phoneCheckTask = new PhoneCheckTask();
        phoneCheckTask.execute(countryCode, phoneNumber);
    }

    private void beginSmsVerification(String countryCode, String phoneNumber) {
        Logger.debug("Talkbox", "beginSMSVerification");

        SmsSendCodeTask smsSendCodeTask = new SmsSendCodeTask();
        smsSendCodeTask.execute(countryCode, phoneNumber);
    }

    /**
     * Runs after the verification screen returns RESULT_OK, with the three values read from its
     * result intent.
     */
    private void verifySmsCode(String countryCode, String phoneNumber, String verCode) {
        SmsVerifyTask smsVerifyTask = new SmsVerifyTask();
        smsVerifyTask.execute(countryCode, phoneNumber, verCode);
    }

    private void showSimChangedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SmsLoginActivity.this);

        builder.setMessage(R.string.Changed_SIM);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * On success the user goes to WalkieActivity. On failure, or when loginConfig is null, the
     * form is shown again for an unlinked account and an alert gives the mapped error message, or
     * Alert_10 when none is found.
     */
    @Override
    protected void onLinkFinished(LoginConfig loginConfig, TalkBoxSession talkboxSession) {
        super.onLinkFinished(loginConfig, talkboxSession);
        if ((loginConfig != null) && loginConfig.isSuccess()) {
            openWalkieActivity();
        } else {
            if (accountState == AppPreferences.AccountLinkState.UNLINKED) {
                showLoginView();
            }

            // Returning here avoids building an alert for an activity that is already going away.
            if (isFinishing()) {
                return;
            }

            String errorMessage = null;
            if (loginConfig != null) {
                errorMessage = getApp().getErrorMessage(loginConfig.getErrorCode());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SmsLoginActivity.this);

            builder.setMessage((TextUtils.isEmpty(errorMessage)) ? getString(R.string.Alert_10) : errorMessage);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();

            resetInputState();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class gets the first chance at each id; only ids it returns null for are
        // handled below.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null) {
            return dialog;
        }

        // -1 marks an id this class does not handle; returning null then tells the framework no
        // dialog exists for it.
        int messageId = -1;

        switch (id) {
        case DIALOG_PHONE_REQUIRED:
            messageId = R.string.Alert_Please_Enter_Phone_Number;
            break;
        }

        if (messageId == -1) {
            return null;
        }

        dialog = new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create();
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent it) {
        super.onActivityResult(requestCode, resultCode, it);

        // Cancelling the terms screen closes the sign-in screen; other result codes leave it open
        // and do nothing.
        if (requestCode == REQUEST_TERMS) {
            if (resultCode == Activity.RESULT_OK) {
                checkAccountState();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == REQUEST_SMS_VERIFY) {
            if (resultCode == Activity.RESULT_OK) {
                // The keys match the extras SmsSendCodeTask put into the request intent, so the
                // screen hands back country code, number and code.
                String countryCode = it.getStringExtra("ZIPCODE");
                String phoneNumber = it.getStringExtra("PHONE_NUMBER");
                String verCode = it.getStringExtra("SMS_VERIFICATION_CODE");

                Logger.debug("sms_ver", "CountryCode : " + countryCode);
                Logger.debug("sms_ver", "PhoneNumber : " + phoneNumber);
                Logger.debug("sms_ver", "VerCode received");

                Logger.debug("Talkbox", "success verify sms");
                verifySmsCode(countryCode, phoneNumber, verCode);
            } else {
                Logger.debug("Talkbox", "fail verify sms");
                // Any result other than RESULT_OK re-enables input; only result code 2 also shows
                // the failure alert.
                resetInputState();

                // Result code 2 from the verification screen means the verification failed
                if (resultCode == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SmsLoginActivity.this);

                    builder.setMessage(R.string.Verify_Fail);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            }
        }
    }

    /**
     * First network step: asks the server whether the number can be provisioned. Input is disabled
     * before the call, and on success a confirm dialog leads to SmsSendCodeTask.
     */
    class PhoneCheckTask extends AsyncTask<String, Void, ApiResponse> {
        private String countryCode;
        private String phoneNumber;

        public PhoneCheckTask() {
        }

        @Override
        protected void onPreExecute() {
            // Advances the title to its progress state; resetInputState returns it to child 0.
            titleFlipper.showNext();

            phoneEditText.setEnabled(false);
            loginButton.setEnabled(false);
        }

        @Override
        protected ApiResponse doInBackground(String... args) {
            // Stored in fields so the main-thread handler can build the confirm message and start
            // the next task.
            countryCode = args[0];
            phoneNumber = args[1];

            ApiResponse result = ChatApi.checkProvision(countryCode, phoneNumber);

            return result;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            handleCheckResult(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        protected void handleCheckResult(ApiResponse result) {

            // A result that arrives after the activity started finishing is dropped.
            if (isFinishing()) {
                return;
            }

            // On success the title moves on, and one second later a non-cancelable dialog shows
            // "+" + countryCode + " " + phoneNumber, e.g. "+852 12345678". OK starts sending the
            // SMS; Cancel resets the form.
            if ((result != null) && result.isSuccess()) {
                if (titleFlipper != null) {
                    titleFlipper.showNext();
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again because the activity may have started finishing during
                            // the one-second delay.
                            if (isFinishing()) {
                                return;
                            }
                            final String sendSMSMessage = getString(R.string.Self_Confirm_Send_SMS, "+" + countryCode + " " + phoneNumber);
                            AlertDialog.Builder builder = new AlertDialog.Builder(SmsLoginActivity.this);
                            builder.setMessage(sendSMSMessage).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    beginSmsVerification(countryCode, phoneNumber);
                                }
                            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    resetInputState();
                                }
                            }).show();
                        }
                    }, 1000);

                }
            } else {
                String errorMessage = null;
                // A failure carrying a non-zero error code means the number is not subscribed. A
                // null result, or a failure with code 0, leaves errorMessage null, so the
                // cannot-reach-server text is shown.
                if ((result != null) && (result.getErrorCode() != 0)) {
                    errorMessage = getString(R.string.Alert_Not_Subscribe_To_Provision);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SmsLoginActivity.this);

                builder.setMessage((TextUtils.isEmpty(errorMessage)) ? getString(R.string.Alert_Cannot_Reach_Server) : errorMessage);
                builder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetInputState();
                        dialog.dismiss();
                    }
                });

                builder.show();

                // The form is reset as soon as the alert appears; Close resets it again, which has
                // no further effect.
                resetInputState();
            }
        }
    }

    /**
     * Last network step: turns the SMS code into a signature, has the server complete
     * self-authentication, and uses the pass code it returns for launchLogin.
     */
    class SmsVerifyTask extends AsyncTask<String, Void, VerificationRequest> {
        private String countryCode;
        private String phoneNumber;
        private String verificationCode;

        public SmsVerifyTask() {
        }

        @Override
        protected void onPreExecute() {
            titleFlipper.showNext();
        }

        @Override
        protected VerificationRequest doInBackground(String... args) {
            countryCode = args[0];
            phoneNumber = args[1];
            verificationCode = args[2];

            // The signature is built from the code, country code and number; it is sent in place
            // of the raw code.
            String signature = DeviceInfo.buildSignature(verificationCode, countryCode, phoneNumber);

            VerificationRequest result = ChatApi.completeSelfAuthentication(countryCode, phoneNumber, signature);

            return result;
        }

        @Override
        protected void onPostExecute(VerificationRequest result) {
            handleVerifyResult(result);
        }

        protected void handleVerifyResult(VerificationRequest result) {
            // A cancelled task does not log in or show an alert.
            if (isCancelled()) {
                return;
            }

            // The title moves on once more before launchLogin starts the link that ends in
            // onLinkFinished.
            if ((result != null) && result.isSuccess()) {
                String passCode = result.getPassCode();
                Logger.debug("sms_ver", "Verify vercode success");
                titleFlipper.showNext();

                launchLogin(countryCode, phoneNumber, passCode);
            } else {
                // The server's error code is mapped to a message; Verify_Fail is the fallback when
                // there is no result or no mapped message.
                String errorMessage = null;
                if (result != null) {
                    errorMessage = getApp().getErrorMessage(result.getErrorCode());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SmsLoginActivity.this);

                builder.setMessage((TextUtils.isEmpty(errorMessage)) ? getString(R.string.Verify_Fail) : errorMessage);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();

                resetInputState();
            }
        }
    }

    /**
     * Middle step: asks the server to send the SMS. On success it opens SmsVerificationActivity
     * with the number and the code from the response, and its outcome comes back through
     * onActivityResult under REQUEST_SMS_VERIFY.
     */
    class SmsSendCodeTask extends AsyncTask<String, Void, VerificationRequest> {
        private String countryCode;
        private String phoneNumber;

        private SmsSendCodeTask() {
        }

        @Override
        protected void onPreExecute() {
            titleFlipper.showNext();
        }

        @Override
        protected VerificationRequest doInBackground(String... args) {
            countryCode = args[0];
            phoneNumber = args[1];
            // Passes null as the third argument and casts the response to VerificationRequest so
            // its getters can be used below.
            VerificationRequest result = (VerificationRequest) ChatApi.requestSelfAuthentication(countryCode, phoneNumber, null);

            return result;
        }

        @Override
        protected void onPostExecute(VerificationRequest result) {
            handleSendCodeResult(result);
        }

        protected void handleSendCodeResult(VerificationRequest result) {
            if ((result != null) && result.isSuccess()) {
                Logger.debug("Talkbox", "country code " + result.getCountryCode());
                Logger.debug("Talkbox", "phone " + result.getPhone());
                Logger.debug("Talkbox", "ver code received");

                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setClass(SmsLoginActivity.this, SmsVerificationActivity.class);
                // NO_ANIMATION makes the verification screen open without a transition.
                it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                it.putExtra("ZIPCODE", countryCode);
                it.putExtra("PHONE_NUMBER", phoneNumber);
                // Extras use the same three keys that onActivityResult reads back from the result
                // intent.
                it.putExtra("SMS_VERIFICATION_CODE", result.getVerCode());

                startActivityForResult(it, REQUEST_SMS_VERIFY);
            } else {
                String errorMessage = null;
                if (result != null) {
                    // A null result skips the lookup, so the alert falls back to Verify_Fail.
                    errorMessage = getApp().getErrorMessage(result.getErrorCode());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SmsLoginActivity.this);

                builder.setMessage((TextUtils.isEmpty(errorMessage)) ? getString(R.string.Verify_Fail) : errorMessage);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();

                resetInputState();
            }
        }
    }
}
