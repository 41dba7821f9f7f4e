/*
 * Drives the settings screen and the screens it opens, with a logged-in session where a test needs
 * one. It checks the buttons' targets and a profile name change saved through
 * ProfileUpdateActivity and shown in the settings header. It also checks the About version text,
 * the user guide picked by locale, and the inactive and reactivate flow that drops and restores
 * the TCP link. closeTheSession runs after each test and closes whatever session is current.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.logIn;
import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pccw.ptt.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppPreferences;
import unnamed.ChatApi;
import unnamed.TalkBoxSession;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void closeTheSession() {
        TalkBoxSession session = ((TalkBoxApplication) RuntimeEnvironment.getApplication()).getCurrentSession();
        // Nothing to close when a test never logged in.
        if (session != null) session.close();
    }

    @Test
    public void settingsButtonsOpenTheirScreens() throws Exception {
        assertTrue(logIn("bob").get().isFinishing());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        settings.findViewById(R.id.walkie_setting_profile_update_btn).performClick();
        // Unlike the other buttons, the profile button starts its screen for a result with
        // KEY_IS_EDIT true; assertOpens reads the others from the plain started-activity queue.
        Intent profile = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ProfileUpdateActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra(ProfileUpdateActivity.KEY_IS_EDIT, false));
        assertOpens(settings, R.id.walkie_setting_setting_btn, ControlSettingActivity.class);
        assertOpens(settings, R.id.walkie_setting_user_guide_button, WebViewActivity.class);
        assertOpens(settings, R.id.walkie_setting_terms_btn, TermAndConditionActivity.class);
        assertOpens(settings, R.id.walkie_setting_about_btn, AboutActivity.class);
        settings.findViewById(R.id.walkie_setting_back_btn).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void profileUpdateSavesTheNameAndTheSettingsHeaderShowsIt() throws Exception {
        LoginActivity login = logIn("carol").get();
        assertTrue(login.isFinishing());
        TalkBoxSession session = login.getApp().getCurrentSession();
        // The nanoTime suffix makes the new name unique per run, so a value left over from an
        // earlier run cannot pass.
        String name = "Carol " + System.nanoTime();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView header = settings.findViewById(R.id.walkie_setting_username);
        assertEquals("Carol", header.getText().toString());
        settings.findViewById(R.id.walkie_setting_profile_update_btn).performClick();
        Intent edit = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        ProfileUpdateActivity profile = Robolectric.buildActivity(ProfileUpdateActivity.class, edit).setup().get();
        EditText nameField = (EditText) profile.findViewById(R.id.edit_profile_display_name);
        assertEquals("Carol", nameField.getText().toString());
        try {
            nameField.setText(name);
            profile.findViewById(R.id.confirmbutton).performClick();
            // The poll skips ProgressDialog, which is also an AlertDialog and may be the latest
            // dialog while the update is pending.
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(profile.getString(R.string.Update_Info_Success), Shadows.shadowOf(done).getMessage());
            done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            assertTrue(profile.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(profile).getResultCode());
            assertEquals(name, session.getDataStore().getUserRecord().getContactName());
            // The result is handed to the settings screen with receiveResult, after which its
            // header must show the new name.
            Shadows.shadowOf(settings).receiveResult(edit, Activity.RESULT_OK, null);
            assertEquals(name, header.getText().toString());
        } finally {
            // Restores the name "Carol" on the server, because other tests expect carol's name to
            // be exactly that.
            ChatApi.updateProfile(session.getSessionId(), "Carol", null, null);
        }
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertNotNull(version);
        // Misc_App_Version_Number is a format string filled with the package versionName.
        assertEquals(about.getString(R.string.Misc_App_Version_Number, version),
                ((TextView) about.findViewById(R.id.walkie_about_version)).getText().toString());
    }

    @Test
    public void userGuideLoadsTheGuideOfTheLanguage() throws Exception {
        assertTrue(logIn("bob").get().isFinishing());
        Locale locale = Locale.getDefault();
        try {
            // Each row holds a language, a country and the guide file suffix: en-US must load
            // userguide_eng.html and zh-HK userguide_chi.html.
            for (String[] lang : new String[][] {{"en", "US", "eng"}, {"zh", "HK", "chi"}}) {
                Locale.setDefault(new Locale(lang[0], lang[1]));
                SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
                settings.findViewById(R.id.walkie_setting_user_guide_button).performClick();
                Intent guide = Shadows.shadowOf(settings).getNextStartedActivity();

                WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, guide).setup().get();
                String url = Shadows.shadowOf(web.webView).getLastLoadedUrl();
                assertEquals("file:///android_asset/html/userguide_" + lang[2] + ".html", url);
                // Cutting off the asset URL prefix leaves the asset path, and opening it proves
                // the file exists.
                web.getAssets().open(url.substring("file:///android_asset/".length())).close();
                assertEquals(web.getString(R.string.User_Guide),
                        ((TextView) web.findViewById(R.id.walkie_webview_title)).getText().toString());
            }
        } finally {
            // Restores the default locale so later tests run under it.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void goingInactiveBlocksTheAppAndReactivatingReconnects() throws Exception {
        LoginActivity login = logIn("bob").get();
        assertTrue(login.isFinishing());
        TalkBoxSession session = login.getApp().getCurrentSession();
        assertTrue(waitFor(() -> session.getTcpConnection().isConnected(), 10000));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.walkie_setting_active_inactive_button).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog must set the app inactive, close the link, finish settings and
        // start SessionInactiveActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(AppPreferences.isAppActive());
        assertTrue(waitFor(() -> !session.getTcpConnection().isConnected(), 10000));
        assertTrue(settings.isFinishing());
        Intent inactive = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(SessionInactiveActivity.class.getName(), inactive.getComponent().getClassName());

        SessionInactiveActivity block = Robolectric.buildActivity(SessionInactiveActivity.class, inactive).setup().get();
        // Back is ignored on the block screen. Only reactivate leaves it: it sets the app active,
        // starts WalkieActivity and lets the same session reconnect.
        block.onBackPressed();
        assertFalse(block.isFinishing());
        block.findViewById(R.id.walkie_screenblock_reactivate_button).performClick();
        assertTrue(AppPreferences.isAppActive());
        assertEquals(WalkieActivity.class.getName(), Shadows.shadowOf(block).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waitFor(() -> session.getTcpConnection().isConnected(), 10000));
    }

    /**
     * Each call takes one entry from the started-activity queue, so each button must start its
     * screen before the next check runs.
     */
    private static void assertOpens(Activity from, int button, Class<?> screen) {
        from.findViewById(button).performClick();
        assertEquals(screen.getName(), Shadows.shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
