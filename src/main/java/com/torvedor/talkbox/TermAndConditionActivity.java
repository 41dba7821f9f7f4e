/*
 * Shows the terms of service. Accepting stores the acceptance in AppPreferences and returns
 * RESULT_OK. Refusing only finishes, so the caller gets the default RESULT_CANCELED.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pccw.ptt.R;

import unnamed.AppPreferences;

/**
 * Shows the terms of service; accepting records it and returns RESULT_OK, refusing returns
 * RESULT_CANCELED.
 */
public class TermAndConditionActivity extends TalkBoxActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkie_act_terms_and_condition);

        findViewById(R.id.terms_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The acceptance is stored before the result is set and the screen closes.
                AppPreferences.setTosAccepted(true);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.terms_refuse_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the caller sees RESULT_CANCELED.
                finish();
            }
        });
    }
}
