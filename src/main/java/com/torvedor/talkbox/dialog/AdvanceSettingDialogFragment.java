/*
 * Runs a full-width dimmed dialog for choosing the streaming audio output (speaker, headset,
 * Bluetooth or mute) and the single or multi channel setting, both kept in AppPreferences. A menu
 * button shows the current output; tapping it reveals a pager of choices and dims the channel
 * button. Selecting a page writes the preferences, switches the live audio route if a voice
 * session is playing, refreshes the button and collapses the pager 150 ms later, telling the
 * listener. An output-type listener registered in onCreate and removed in onDestroy rebuilds the
 * page list whenever the device's routes change, because headset and Bluetooth pages appear only
 * while present.
 */
package com.torvedor.talkbox.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvedor.talkbox.view.PagerContainer;
import com.pccw.ptt.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AudioConfig;
import unnamed.Logger;
import unnamed.OutputTypeListener;
import unnamed.AppPreferences;

public class AdvanceSettingDialogFragment extends DialogFragment {
    private RelativeLayout rootView;

    private LinearLayout audioOutMenuButton;
    private ImageView audioOutMenuIcon;
    private TextView audioOutMenuText;


    private PagerContainer pagerContainer;
    private ViewPager viewPager;
    private AudioOutPagerAdapter pagerAdapter;

    private LinearLayout channelButton;
    private ImageView channelIcon;
    private TextView channelText;

    /**
     * Optional callback; cleared in onDestroy and checked for null before each call.
     */
    private DialogListener listener;

    /**
     * Built on the thread that creates the fragment and used only to delay the pager's collapse.
     */
    private Handler handler = new Handler();

    @Override
    public void show(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();

        // commitAllowingStateLoss lets the dialog be added even after the host saved its state, at
        // the price of the dialog being lost on restore.
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public AdvanceSettingDialogFragment() {
        super();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run in onCreate, before the dialog is built, for the style and theme to apply.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

        // Registered before onCreateView runs; it is removed in onDestroy.
        AppUtils.talkBoxApplication.addListener(audioRouteListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Window is transparent, full width, wraps content and is centred, with the content behind
        // dimmed to 0.7.
        params.dimAmount = 0.7f;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_advance_setting, null);
        rootView = (RelativeLayout) view.findViewById(R.id.root_view);
        // Touches that no child consumes reach this listener, so a tap on the bare background
        // dismisses on its first event.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });

        audioOutMenuButton = (LinearLayout) view.findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn);

        // Expands the selector: the menu button goes INVISIBLE, keeping its space, and the channel
        // button is dimmed and disabled until the selector collapses again.
        audioOutMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioOutMenuButton.setVisibility(View.INVISIBLE);
                pagerContainer.setVisibility(View.VISIBLE);
                channelButton.setAlpha(0.2f);
                channelButton.setEnabled(false);
            }
        });

        audioOutMenuIcon = (ImageView) view.findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn_icon);
        audioOutMenuText = (TextView) view.findViewById(R.id.walkie_dialog_advance_setting_audio_out_menu_btn_text);

        pagerContainer = (PagerContainer) view.findViewById(R.id.walkie_dialog_advance_setting_audio_out_pager_container);
        // Tapping a page shown beside the current one moves the pager to it, which fires
        // onPageSelected below.
        pagerContainer.setPagerContainerListener(new PagerContainer.OnPageClickListener() {

            @Override
            public void onPageClicked(int index) {
                viewPager.setCurrentItem(index);
            }
        });

        viewPager = pagerContainer.getViewPager();
        // The page list reflects the devices connected at this moment.
        pagerAdapter = new AudioOutPagerAdapter(getAudioOutItems());

        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps every page instantiated at once.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setPageMargin(0);
        viewPager.setClipChildren(false);

        viewPager.setFadingEdgeLength(0);


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                Logger.log("Paging", "Page Selected = " + position);

                // Positions index the current list, whose length depends on connected devices, so
                // a position does not stand for a fixed output type.
                final AudioOutItem item = pagerAdapter.getItems().get(position);

                // Mute sets only the mute flag and leaves the stored output type as it was, so
                // that type is shown again once another page unmutes.
                if (item.getType() == AudioOutItem.AudioOutType.Mute) {
                    AppPreferences.setStreamingMuted(true);
                } else {
                    AppPreferences.setStreamingMuted(false);

                    // Speaker is the default; the chain below overrides it for headset and
                    // Bluetooth.
                    AudioConfig.OutputType type = AudioConfig.OutputType.TYPE_SPEAKER;

                    if (item.getType() == AudioOutItem.AudioOutType.Speaker) {
                        type = AudioConfig.OutputType.TYPE_SPEAKER;
                    } else if (item.getType() == AudioOutItem.AudioOutType.Headset) {
                        type = AudioConfig.OutputType.TYPE_HEADESET;
                    } else if (item.getType() == AudioOutItem.AudioOutType.Bluetooth) {
                        type = AudioConfig.OutputType.TYPE_BLUETOOTH;
                    }

                    AppPreferences.setStreamingAudioType(type);

                    // The live route changes only while a voice session is playing; otherwise only
                    // the stored preference changes.
                    if (AppUtils.talkBoxApplication.getPlayingVoiceSession() != null) {
                        AppUtils.talkBoxApplication.switchAudioRoute();
                    }
                }

                // refreshAudioOut moves the pager only when the wanted index differs from the
                // current one, so calling it here does not select the same page again.
                refreshAudioOut();

                // After 150 ms the selector collapses, the channel button is re-enabled and the
                // listener hears onAudioPageDismissed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagerContainer.setVisibility(View.INVISIBLE);
                        audioOutMenuButton.setVisibility(View.VISIBLE);
                        channelButton.setAlpha(1.0f);
                        channelButton.setEnabled(true);
                        if (listener != null) {
                            listener.onAudioPageDismissed();
                        }
                    }
                }, 150);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {
                Logger.log("Paging", "Page Scrolled = " + position + "/" + offset + "/" + offsetPx);
                pagerContainer.onPageScrolled(position, offset, offsetPx);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.log("Paging", "Page State Changed = " + state);
            }
        });

        // Needs the menu icon, text and pager set above; it only reads stored preferences and does
        // not write them.
        refreshAudioOut();

        channelButton = (LinearLayout) view.findViewById(R.id.walkie_dialog_advance_setting_channel_btn);
        // Selected means single channel, matching refreshChannelText.
        channelButton.setSelected(AppPreferences.isStreamingChannelPreference());
        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the state, saves it, updates the label, then notifies the listener, in
                // that order, so the listener reads the new value.
                channelButton.setSelected(!channelButton.isSelected());
                AppPreferences.setStreamingChannelPreference(channelButton.isSelected());
                refreshChannelText();
                if (listener != null) {
                    listener.onChannelClicked();
                }
            }
        });

        channelIcon = (ImageView) view.findViewById(R.id.walkie_dialog_advance_setting_channel_btn_icon);
        channelText = (TextView) view.findViewById(R.id.walkie_dialog_advance_setting_channel_btn_text);
        // Called after channelText is found, since the method writes to it.
        refreshChannelText();
        return view;
    }

    /**
     * The mute flag wins over the stored type: muted with a headset type stored still shows the
     * Mute item.
     */
    private void refreshAudioOut() {
        AudioOutItem item = null;

        if (AppPreferences.isStreamingMuted()) {
            item = createAudioOutItem(AudioOutItem.AudioOutType.Mute);
        } else {
            final AudioConfig.OutputType outputType = AppPreferences.getStreamingAudioType();

            if (outputType == AudioConfig.OutputType.TYPE_SPEAKER) {
                item = createAudioOutItem(AudioOutItem.AudioOutType.Speaker);
            } else if (outputType == AudioConfig.OutputType.TYPE_HEADESET){
                item = createAudioOutItem(AudioOutItem.AudioOutType.Headset);
            } else if (outputType == AudioConfig.OutputType.TYPE_BLUETOOTH) {
                item = createAudioOutItem(AudioOutItem.AudioOutType.Bluetooth);
            }
        }

        audioOutMenuIcon.setImageResource(item.getIconRes());
        audioOutMenuText.setText(item.getTextRes());

        selectAudioOutItem(item);
    }

    /**
     * Linear search by type; a type absent from the list leaves index 0. Example: Bluetooth stored
     * but not connected gives [Speaker, Mute], so the Speaker page is chosen.
     */
    private void selectAudioOutItem(AudioOutItem item) {
        if (pagerAdapter != null) {
            ArrayList<AudioOutItem> items = pagerAdapter.getItems();
            int index = 0;
            for(int i = 0, len = items.size(); i < len; i++) {
                if(item.getType() == items.get(i).getType()) {
                    index = i;
                    break;
                }
            }

            if (viewPager.getCurrentItem() != index) {
                viewPager.setCurrentItem(index);
            }
        }
    }

    /**
     * Fresh item each call with the icon and label for its type; the two ids stay -1 only when the
     * type matches none of the four branches.
     */
    private AudioOutItem createAudioOutItem(AudioOutItem.AudioOutType type) {
        int iconRes = -1;
        int textRes = -1;
        AudioOutItem item = new AudioOutItem(type);

        if (type == AudioOutItem.AudioOutType.Speaker) {
            iconRes = R.drawable.walkie_icon_speaker;
            textRes = R.string.Speaker;
        } else if (type == AudioOutItem.AudioOutType.Headset) {
            iconRes = R.drawable.walkie_icon_headset;
            textRes = R.string.Headset;
        } else if (type == AudioOutItem.AudioOutType.Bluetooth) {
            iconRes = R.drawable.walkie_icon_bluetooth;
            textRes = R.string.Bluetooth;
        } else if (type == AudioOutItem.AudioOutType.Mute) {
            iconRes = R.drawable.walkie_icon_muted;
            textRes = R.string.Mute;
        }

        item.setIconRes(iconRes);
        item.setTextRes(textRes);

        return item;
    }

    /**
     * Speaker is always first and Mute always last, with Headset then Bluetooth between only while
     * present. Example: headset plugged, no Bluetooth gives [Speaker, Headset, Mute].
     */
    public ArrayList<AudioOutItem> getAudioOutItems() {
        ArrayList<AudioOutItem>items = new ArrayList<AudioOutItem>();
        items.add(createAudioOutItem(AudioOutItem.AudioOutType.Speaker));

        if (AppUtils.talkBoxApplication.isHeadsetPlugged()) {
            items.add(createAudioOutItem(AudioOutItem.AudioOutType.Headset));
        }

        if (AppUtils.talkBoxApplication.isBluetoothConnected()) {
            items.add(createAudioOutItem(AudioOutItem.AudioOutType.Bluetooth));
        }

        items.add(createAudioOutItem(AudioOutItem.AudioOutType.Mute));

        return items;
    }

    public void refreshChannelText() {
        // Stored true shows the single-channel label, false the multi-channel one.
        if (AppPreferences.isStreamingChannelPreference()) {
            channelText.setText(R.string.Single_Channel);
        } else {
            channelText.setText(R.string.Multi_Channel);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping the listener here keeps later callbacks from reaching the host after
        // destruction.
        if (listener != null) {
            listener = null;
        }

        if (audioRouteListener != null) {
            AppUtils.talkBoxApplication.removeListener(audioRouteListener);
        }
    }

    /**
     * On a route change the list is rebuilt, every page is recreated and the page matching the
     * stored preference is selected again.
     */
    private OutputTypeListener audioRouteListener = new OutputTypeListener() {

        @Override
        public void onOutputChanged(AudioConfig.OutputType outputType) {
            pagerAdapter.setItems(getAudioOutItems());
            pagerAdapter.notifyDataSetChanged();
            refreshAudioOut();
        }
    };

    /**
     * Pages are plain views, not fragments; instantiateItem returns the view itself, so
     * isViewFromObject compares identity.
     */
    public class AudioOutPagerAdapter extends PagerAdapter {
        private ArrayList<AudioOutItem> items;

        public AudioOutPagerAdapter(ArrayList<AudioOutItem> items) {
            this.items = items;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }


        public ArrayList<AudioOutItem> getItems() {
            return items;
        }

        public void setItems(ArrayList<AudioOutItem> items) {
            this.items = items;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the container by hand, as PagerAdapter
            // expects.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.walkie_frag_advance_setting_audio_out, null);
            final AudioOutItem item = items.get(position);

            ImageView iconView = (ImageView) view.findViewById(R.id.walkie_frag_advance_setting_audio_out_icon);
            iconView.setImageResource(item.getIconRes());
            TextView textView = (TextView) view.findViewById(R.id.walkie_frag_advance_setting_audio_out_text);
            textView.setText(item.getTextRes());

            // Tapping a page collapses the selector at once; unlike the delayed collapse after a
            // selection, it does not call onAudioPageDismissed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pagerContainer.setVisibility(View.INVISIBLE);
                    audioOutMenuButton.setVisibility(View.VISIBLE);
                    channelButton.setAlpha(1.0f);
                    channelButton.setEnabled(true);
                }
            });

            container.addView(view);

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which
            // setItems needs because the list's length and order can change.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The type is fixed at construction; createAudioOutItem sets the icon and label ids
     * afterwards.
     */
    public static class AudioOutItem {
        public enum AudioOutType {
            Speaker, Headset, Bluetooth, Mute
        }

        private AudioOutType type;
        private int iconRes;
        private int textRes;

        public AudioOutItem(AudioOutType type) {
            this.type = type;
        }

        public AudioOutType getType() {
            return type;
        }
        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public void setTextRes(int textRes) {
            this.textRes = textRes;
        }
    }

    /**
     * Host callbacks: a channel toggle, and the pager collapsing after a page was selected.
     */
    public interface DialogListener {
        public void onChannelClicked();
        public void onAudioPageDismissed();
    }
}
