/*
 * Shows a single-choice list of talk styles from an array resource, with the stored style checked
 * by its enum ordinal. A tap maps the row index back to the enum constant of the same position,
 * passes it to the listener if one is set and dismisses the dialog. The choice is handed to the
 * listener only; nothing here writes it to AppPreferences.
 */
package com.torvedor.talkbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pccw.ptt.R;

import unnamed.AppPreferences;

public class TalkStyleSettingDialogFragment extends DialogFragment {

    private OnTalkStyleSelectedListener listener;

    /**
     * Kept in a field only, so a dialog the system recreates has no listener until one is set
     * again.
     */
    public void setListener(OnTalkStyleSelectedListener l) {
        this.listener = l;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(this, tag);
        // Allows showing after the host saved its state, at the risk of the dialog not being
        // restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AppPreferences.TalkStyle mode = AppPreferences.getTalkStyle();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Dialog_Setting_Talk_Style_Title)
                .setSingleChoiceItems(R.array.array_talk_style, mode.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener the tap only closes the dialog.
                        if (listener != null) {
                            listener.onStyleSelected(AppPreferences.TalkStyle.values()[which]);
                        }

                        dismiss();
                    }
                });
        return builder.create();
    }

    public interface OnTalkStyleSelectedListener {
        public void onStyleSelected(AppPreferences.TalkStyle style);
    }
}
