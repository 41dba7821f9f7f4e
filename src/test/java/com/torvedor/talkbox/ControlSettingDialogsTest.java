package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.pccw.ptt.R;
import com.torvedor.talkbox.view.PagerContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppPreferences;
import unnamed.AudioConfig;

/**
 * The two dialogs of the control settings screen: the advanced audio dialog (output page pick, which
 * follows a headset being plugged in) and the talk style dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlSettingDialogsTest {

    @Test
    public void audioDialogFollowsTheHeadsetAndStoresThePickedOutput() {
        ControlSettingActivity activity = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        activity.findViewById(R.id.audioSettingTitle).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("advance_setting");
        ViewPager pages = ((PagerContainer) dialog.getView().findViewById(
                R.id.walkie_dialog_advance_setting_audio_out_pager_container)).getViewPager();
        assertEquals("speaker and mute only", 2, pages.getAdapter().getCount());

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertEquals("speaker, headset and mute", 3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        assertEquals(AudioConfig.OutputType.TYPE_HEADESET, AppPreferences.getStreamingAudioType());

        dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn).performClick();
        pages.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue("mute picked", AppPreferences.isStreamingMuted());
        TextView shown = dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn_text);
        assertEquals(activity.getString(R.string.Mute), shown.getText().toString());

        pages.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertFalse(AppPreferences.isStreamingMuted());
        assertEquals(AudioConfig.OutputType.TYPE_SPEAKER, AppPreferences.getStreamingAudioType());
    }

    @Test
    public void talkStyleDialogStoresThePickedStyle() {
        ControlSettingActivity activity = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        activity.findViewById(R.id.walkie_control_setting_talk_style_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("talk_style")).getDialog();
        assertEquals(AppPreferences.TalkStyle.HoldToTalk.ordinal(), dialog.getListView().getCheckedItemPosition());

        dialog.getListView().performItemClick(null, AppPreferences.TalkStyle.TapToTalk.ordinal(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(AppPreferences.TalkStyle.TapToTalk, AppPreferences.getTalkStyle());
        assertFalse(dialog.isShowing());
        String shown = ((TextView) activity.findViewById(R.id.walkie_control_setting_talk_style_btn_title)).getText().toString();
        assertEquals(activity.getResources().getStringArray(R.array.array_talk_style)[1], shown);
    }
}
