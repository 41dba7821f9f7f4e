/*
 * Entry screen that decides where the app goes first. On creation it reads the stored account link
 * state: an unlinked account gets the landing form with username and password, while any other
 * state goes straight to WalkieActivity. Both the keyboard's Done action and the login button
 * check the fields and the network and then pass a PasswordLoginRequest to the inherited login().
 * The result comes back in onLinkFinished, which either saves the password and opens
 * WalkieActivity or shows an error dialog matched to the status code.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pccw.ptt.R;

import unnamed.TalkBoxSession;
import unnamed.Logger;
import unnamed.AppPreferences;
import unnamed.LoginConfig;
import unnamed.PasswordLoginRequest;

/**
 *  Login page of the App
 */
public class LoginActivity extends TalkBoxActivity {
    /** The theme background */
    private RelativeLayout themeBackground;
    /** The username field */
    private EditText usernameField;
    /** The password field */
    private EditText passwordField;
    /** The login button*/
    private RelativeLayout loginButton;
    /** "Empty username" dialog ID */
    private static final int DIALOG_EMPTY_USERNAME      = 0;
    /** "Empty password" dialog ID */
    private static final int DIALOG_EMPTY_PASSWORD      = 1;
    /** Reserved Dialog ID 2 */
    private static final int DIALOG_RESERVED_2          = 2;
    /** Reserved Dialog ID 3 */
    private static final int DIALOG_RESERVED_3          = 3;
    /** Indicates the dialog is not "secure text" */
    private static final int FLAG_PLAIN = 0;
    /** Indicates the dialog is "secure text" */
    private static final int FLAG_SECURE = 1;
    private RelativeLayout termView;
    /** The RelativeLayout for landing view */
    private RelativeLayout landingView;
    /** The current account status */
    private AppPreferences.AccountLinkState appStatus;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (created) {
            appStatus = AppPreferences.getLoginStatus();
            Logger.info("app status :" + appStatus.ordinal());
            // Passing 0 for both animations removes the transition, since this screen may hand off
            // to WalkieActivity at once.
            overridePendingTransition(0, 0);
            routeByStatus();
        }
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
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
    
    private void routeByStatus() {
        // Only UNLINKED shows the form; every other state is treated as already logged in.
        if (appStatus == AppPreferences.AccountLinkState.UNLINKED) {
            //unlinked user
            showLandingPage();
        } else {
            // login user
            openWalkieActivity();
        }
    }
    
    private void showLandingPage() {
        // The view is built only once, so a call after a failed login keeps what the user has
        // already typed.
        if (landingView == null) {
            buildLandingView();
            setContentView(landingView);
        }
    }
    
    private void buildLandingView() {
        // The layout is inflated with no parent because it becomes the whole content view.
        landingView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.landing, null);
        themeBackground = (RelativeLayout)landingView.findViewById(R.id.theme_background);
        loginButton = (RelativeLayout)landingView.findViewById(R.id.login_btn);
        usernameField = (EditText)landingView.findViewById(R.id.username);
        passwordField = (EditText)landingView.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the IME Done action as well as a hardware Enter, which arrives as
                // IME_NULL with a key-down event. Other actions are not consumed.
                if ( actionId == EditorInfo.IME_ACTION_DONE || ( event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == EditorInfo.IME_NULL ) ) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    // Unlike the button handler, this path does not trim the username and does not
                    // disable the login button before sending.
                    if (username.length() == 0) {
                        showDialog(DIALOG_EMPTY_USERNAME);
                    }
                    else if (password.length() == 0) {
                        showDialog(DIALOG_EMPTY_PASSWORD);
                    }
                    else {
                        if (checkNetwork( true )) {
                            AppPreferences.setCurrentLoginMethod("normal_channel");
                            PasswordLoginRequest request = new PasswordLoginRequest(username, password);
                            login(request);
                        }
                        // The keyboard is hidden even when the network check fails, so the error
                        // shown by checkNetwork is not covered by it.
                        hideKeyboard(passwordField);
                    }
                    // Returning true consumes the event, so the IME does not carry out its own
                    // default action as well.
                    handled = true;
                }
                return handled;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                // A username made only of spaces counts as empty here; the password is checked
                // without trimming.
                if (username.trim().length() == 0) {
                    showDialog(DIALOG_EMPTY_USERNAME);
                }
                else if (password.length() == 0) {
                    showDialog(DIALOG_EMPTY_PASSWORD);
                } else {
                    if (checkNetwork(true)) {
                        // try to login
                        loginButton.setEnabled(false);
                        AppPreferences.setCurrentLoginMethod("normal_channel");
                        PasswordLoginRequest request = new PasswordLoginRequest(username, password);
                        login(request);
                    }
                    hideKeyboard(passwordField);
                }
            }
        });
        AppPreferences.load();
    }
    
    private void linkifyUrls(TextView body) {
        // Each URLSpan is replaced by a SafeUrlSpan over the same range and with the same URL, so
        // the links still open but show no underline. This cast requires the text to be stored as
        // a Spannable.
        Spannable spannable = (Spannable) body.getText();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            span = new SafeUrlSpan(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
        body.setText(spannable);
    }
    
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog = super.onCreateDialog( id );
        if ( dialog == null ) {
            // -1 marks an id with no message, and such ids produce no dialog.
            int messageId = -1;
            switch ( id ) {
                case DIALOG_EMPTY_USERNAME:
                    messageId = R.string.Alert_34;
                    break;
                case DIALOG_EMPTY_PASSWORD:
                    messageId = R.string.Alert_46;
                    break;
                default:
                    break;
            }
            if ( messageId == -1 ) {
                dialog = null;
            }
            else {
                dialog = new AlertDialog
                .Builder( this )
                .setMessage( messageId ) 
                .setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
            }
        }
        return dialog;
    }
    
    private void openWalkieActivity() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass( this, WalkieActivity.class );
        // Must clean up all the activity after login
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }
    
    private void cleanupAfterLogin() {
    }
    
    private void cleanupOnExit() {
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    // Clear the cookies so that history will not be in the browser
    private void clearCookies() {
        // The cookie sync manager instance is created before the cookie manager is used.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
    }
    
    @Override
    protected void onLinkFinished(LoginConfig config, TalkBoxSession manager) {
        super.onLinkFinished(config, manager);
        // Turns the button back on after it was disabled when the request was sent, whatever the
        // outcome.
        loginButton.setEnabled(true);
        if (config != null && config.isSuccess()) {
            // The password is stored only after a successful login and is read from the field as
            // it is at that moment.
            AppPreferences.setEncryptedPassword(passwordField.getText().toString());
            openWalkieActivity();
        } else {
            // show login view
            if (appStatus == AppPreferences.AccountLinkState.UNLINKED) {
                // Makes sure an unlinked user can see the form again; if the form already exists,
                // nothing is rebuilt.
                showLandingPage();
            }
            // No dialog is shown once the activity is finishing.
            if (! isFinishing()) {
                // A failed result with status 200 gets a second button that opens a password reset
                // page in the browser.
                if (config != null && config.getStatusCode() == 200) {
                    String statusMessage = getApp().getErrorMessage(config.getStatusCode());
                    new AlertDialog
                            .Builder(this)
                            .setMessage(TextUtils.isEmpty(statusMessage) ? getString(R.string.Alert_10) : statusMessage)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    usernameField.requestFocus();
                                }
                            }).setNegativeButton(R.string.Login_04, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.app.example/settings/resetPassword"));
                                    startActivity(intent);
                                }
                            }).show();
                } else {
                    // Status 104 is the only case where closing the dialog also clears the WebView
                    // cookies. For example, with a null config, showWebView is false and the
                    // message falls back to Alert_10.
                    boolean showWebView = config != null && config.getStatusCode() == 104;
                    String statusMessage = config != null ? getApp().getErrorMessage(config.getStatusCode()) : null;
                    new AlertDialog
                    .Builder(this)
                    .setMessage((config == null || TextUtils.isEmpty(statusMessage)) ? getString(R.string.Alert_10) : statusMessage)
                    .setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            usernameField.requestFocus();
                            if (showWebView) {
                                clearCookies();
                            }
                        }
                    })
                    .show();
                }
            }
        }
    }
    
    class SafeUrlSpan extends URLSpan {
        
        public SafeUrlSpan( String url ) {
            super( url );
        }
        
        @Override
        public void updateDrawState( TextPaint tp ) {
            // Remove underline
            super.updateDrawState( tp );
            tp.setUnderlineText( false );
        }
        
    }
}
