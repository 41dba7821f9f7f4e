/*
 * Drives ControlSettingActivity and checks that its dialogs write AppPreferences and show the
 * stored values in their views. Each test builds a fresh activity. openAudioDialog clicks the
 * audio-setting title, idles the main looper so the fragment transaction commits, and finds the
 * dialog under its "advance_setting" tag; the talk style dialog is found the same way under
 * "talk_style". Stored choices are read back either through AppPreferences getters or by reopening
 * the dialog.
 */
package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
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

import javax.imageio.ImageIO;

/**
 * The two dialogs of the control settings screen: the advanced audio dialog (output page pick, which
 * follows a headset being plugged in; the stored channel choice; its art) and the talk style dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlSettingDialogsTest {

    @Test
    public void audioDialogFollowsTheHeadsetAndStoresThePickedOutput() {
        ControlSettingActivity activity = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        DialogFragment dialog = openAudioDialog(activity);
        ViewPager pages = ((PagerContainer) dialog.getView().findViewById(
                R.id.walkie_dialog_advance_setting_audio_out_pager_container)).getViewPager();
        // Without a headset the output pager holds two pages; a plug broadcast with state 1 adds
        // the headset page between speaker and mute. The pager then has three pages, moves to
        // index 1 and stores TYPE_HEADESET.
        assertEquals("speaker and mute only", 2, pages.getAdapter().getCount());

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Idling lets the broadcast receiver and the adapter update run before the counts are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("speaker, headset and mute", 3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        assertEquals(AudioConfig.OutputType.TYPE_HEADESET, AppPreferences.getStreamingAudioType());

        // The menu button is clicked before paging; index 2 is mute once the headset page exists,
        // so picking it stores muted and shows the Mute label.
        dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn).performClick();
        pages.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue("mute picked", AppPreferences.isStreamingMuted());
        TextView shown = dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn_text);
        assertEquals(activity.getString(R.string.Mute), shown.getText().toString());

        // Going back to page 0 both clears mute and stores the speaker output.
        pages.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertFalse(AppPreferences.isStreamingMuted());
        assertEquals(AudioConfig.OutputType.TYPE_SPEAKER, AppPreferences.getStreamingAudioType());
    }

    @Test
    public void reopenedAudioDialogShowsAndTogglesTheStoredChannelChoice() {
        ControlSettingActivity activity = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        DialogFragment dialog = openAudioDialog(activity);
        // One click stores the single-channel choice; the dialog is then dismissed and reopened,
        // so the new instance must read the preference rather than keep old view state.
        dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_channel_btn).performClick();
        assertTrue("single channel stored", AppPreferences.isStreamingChannelPreference());
        dialog.dismiss();

        dialog = openAudioDialog(activity);
        View channel = dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_channel_btn);
        TextView shown = dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_channel_btn_text);
        assertTrue(channel.isSelected());
        assertEquals(activity.getString(R.string.Single_Channel), shown.getText().toString());
        // A second click toggles back to multi channel, updating both the preference and the
        // label.
        channel.performClick();
        assertFalse("multi channel stored", AppPreferences.isStreamingChannelPreference());
        assertEquals(activity.getString(R.string.Multi_Channel), shown.getText().toString());
    }

    @Test
    public void speakerIconShowsOnItsButton() throws Exception {
        ControlSettingActivity activity = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        View button = openAudioDialog(activity).getView().findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn);
        ImageView icon = button.findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn_icon);
        // getCreatedFromResId gives the icon's resource id, which is then opened as a raw image
        // for ImageIO.
        int iconRes = shadowOf(icon.getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.walkie_icon_speaker, iconRes);
        // The pixel at (16, 16) is compared with the default colour of the button's current
        // background state, which must be a GradientDrawable for the cast; equal colours fail the
        // test.
        int iconColour = ImageIO.read(activity.getResources().openRawResource(iconRes)).getRGB(16, 16);
        int buttonColour = ((GradientDrawable) button.getBackground().getCurrent()).getColor().getDefaultColor();
        assertNotEquals(buttonColour, iconColour);
    }

    @Test
    public void talkStyleDialogStoresThePickedStyle() {
        ControlSettingActivity activity = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        activity.findViewById(R.id.walkie_control_setting_talk_style_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("talk_style")).getDialog();
        // The checked row equals the TalkStyle ordinal, so HoldToTalk is checked by default and
        // the list order must follow the enum order.
        assertEquals(AppPreferences.TalkStyle.HoldToTalk.ordinal(), dialog.getListView().getCheckedItemPosition());

        // Clicking the TapToTalk row stores it and closes the dialog; the button title must then
        // equal array_talk_style[1], which matches only while TapToTalk has ordinal 1.
        dialog.getListView().performItemClick(null, AppPreferences.TalkStyle.TapToTalk.ordinal(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(AppPreferences.TalkStyle.TapToTalk, AppPreferences.getTalkStyle());
        assertFalse(dialog.isShowing());
        String shown = ((TextView) activity.findViewById(R.id.walkie_control_setting_talk_style_btn_title)).getText().toString();
        assertEquals(activity.getResources().getStringArray(R.array.array_talk_style)[1], shown);
    }

    private static DialogFragment openAudioDialog(ControlSettingActivity activity) {
        activity.findViewById(R.id.audioSettingTitle).performClick();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("advance_setting");
    }
}
