/*
 * Lets the user change the push-to-talk settings, each saved straight to AppPreferences as it
 * changes. The roaming switch and the popup and screen-on boxes are first set from their stored
 * values and only then given one shared listener, so filling them in writes nothing back. The
 * talk-style row opens a picker dialog whose choice is stored and then shown again in the row's
 * title, and the audio row opens the base class's audio dialog.
 */
package com.torvedor.talkbox;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torvedor.talkbox.dialog.TalkStyleSettingDialogFragment;
import com.pccw.ptt.R;

import unnamed.AppPreferences;

/**
 * Settings of the PTT controls: data roaming, talk style, audio output, popup and screen-on notifications.
 */
public class ControlSettingActivity extends TalkBoxActivity {
    private TextView talkStyleTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkie_act_control_setting);

        findViewById(R.id.walkie_control_setting_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button acts like the system back key, so it ends the screen the same
                // way.
                onBackPressed();
            }
        });

        // One listener stores each box's preference: roaming, popup and screen-on.
        CompoundButton.OnCheckedChangeListener storeChecked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The buttons are told apart by view id; any id other than roaming or popup is
                // taken as the screen-on box, so a new box given this listener would be stored as
                // screen-on.
                if (buttonView.getId() == R.id.settings_roaming_switch) {
                    AppPreferences.setRoamingEnabled(isChecked);
                } else if (buttonView.getId() == R.id.popup_notification_checkbox) {
                    AppPreferences.setPopupNotificationEnabled(isChecked);
                } else {
                    AppPreferences.setAutoScreenOnEnabled(isChecked);
                }
            }
        };
        // The switch is checked before the listener is attached, so loading the stored value does
        // not write it back.
        CompoundButton roamingSwitch = (CompoundButton) findViewById(R.id.settings_roaming_switch);
        roamingSwitch.setChecked(AppPreferences.isRoamingEnabled());
        roamingSwitch.setOnCheckedChangeListener(storeChecked);

        talkStyleTitle = (TextView) findViewById(R.id.walkie_control_setting_talk_style_btn_title);
        showTalkStyle();
        findViewById(R.id.walkie_control_setting_talk_style_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkStyleSettingDialogFragment dialog = new TalkStyleSettingDialogFragment();
                dialog.setListener(new TalkStyleSettingDialogFragment.OnTalkStyleSelectedListener() {
                    @Override
                    public void onStyleSelected(AppPreferences.TalkStyle style) {
                        // The choice is stored first, so that showTalkStyle reads the new value
                        // when it refreshes the title.
                        AppPreferences.setTalkStyle(style);
                        showTalkStyle();
                    }
                });
                // The dialog is shown through the support fragment manager under the tag
                // "talk_style".
                dialog.show(getSupportFragmentManager(), "talk_style");
            }
        });

        findViewById(R.id.audioSettingTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvanceSetting();
            }
        });

        // Like the roaming switch, it is set from its stored value before it gets the shared
        // listener.
        CompoundButton popupCheckbox = (CompoundButton) findViewById(R.id.popup_notification_checkbox);
        popupCheckbox.setChecked(AppPreferences.isPopupNotificationEnabled());
        popupCheckbox.setOnCheckedChangeListener(storeChecked);

        CompoundButton screenOnCheckbox = (CompoundButton) findViewById(R.id.auto_screen_on_checkbox);
        screenOnCheckbox.setChecked(AppPreferences.isAutoScreenOnEnabled());
        screenOnCheckbox.setOnCheckedChangeListener(storeChecked);
    }

    /**
     * The label is picked by the TalkStyle enum's ordinal, so R.array.array_talk_style must list
     * its strings in the enum's order; ordinal 1 shows the array's second entry.
     */
    private void showTalkStyle() {
        talkStyleTitle.setText(getResources().getStringArray(R.array.array_talk_style)[AppPreferences.getTalkStyle().ordinal()]);
    }
}
