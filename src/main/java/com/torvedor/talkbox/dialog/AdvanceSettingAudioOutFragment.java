/*
 * Shows one audio output choice as an icon and a label, with both given as resource ids.
 * newInstance stores the ids in fields and arguments, onCreate reads them back from the arguments,
 * and onCreateView inflates the page layout and applies them.
 */
package com.torvedor.talkbox.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pccw.ptt.R;

public class AdvanceSettingAudioOutFragment extends Fragment {

    private static final String ARG_ICON_RES = "icon_res";
    private static final String ARG_TEXT_RES = "text_res";

    /**
     * Drawable and string resource ids shown in the view; they stay 0 when the fragment has no
     * arguments and no newInstance values.
     */
    private int iconRes;
    private int textRes;

    private ImageView iconView;
    private TextView textView;

    public AdvanceSettingAudioOutFragment() {
        // Required empty public constructor
    }

    /**
     * The resources are also kept in arguments, so a fragment the system recreates gets both
     * back.
     */
    public static AdvanceSettingAudioOutFragment newInstance(int iconRes, int textRes) {
        AdvanceSettingAudioOutFragment fragment = new AdvanceSettingAudioOutFragment();
        fragment.iconRes = iconRes;
        fragment.textRes = textRes;
        Bundle args = new Bundle();
        args.putInt(ARG_ICON_RES, iconRes);
        args.putInt(ARG_TEXT_RES, textRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt gives 0 for a missing key, so a bundle lacking either id resets that field
        // to 0.
        if (getArguments() != null) {
            iconRes = getArguments().getInt(ARG_ICON_RES);
            textRes = getArguments().getInt(ARG_TEXT_RES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same layout is inflated for each page by AdvanceSettingDialogFragment's pager
        // adapter.
        View view = inflater.inflate(R.layout.walkie_frag_advance_setting_audio_out, container, false);
        iconView = (ImageView) view.findViewById(R.id.walkie_frag_advance_setting_audio_out_icon);
        iconView.setImageResource(iconRes);
        textView = (TextView) view.findViewById(R.id.walkie_frag_advance_setting_audio_out_text);
        textView.setText(textRes);

        return view;
    }
}
