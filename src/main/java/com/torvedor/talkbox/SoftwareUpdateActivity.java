/*
 * Shows the update version and release note passed in the starting intent. On request, it
 * downloads and installs the update from the intent's URL. The download runs through
 * DeviceInfo.downloadAndInstallApk on a new thread, so the UI thread does not wait for it.
 */
package com.torvedor.talkbox;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pccw.ptt.R;

import unnamed.DeviceInfo;

/**
 * Shows an available update (version and release note) and downloads and installs it on request.
 */
public class SoftwareUpdateActivity extends TalkBoxActivity {
    /**
     * Intent extra keys that the starting code must fill: version text, release note text and the
     * download URL.
     */
    public static final String EXTRA_INTENT_VERSION = "EXTRA_INTENT_VERSION";
    public static final String EXTRA_INTENT_RELEASE_NOTE = "EXTRA_INTENT_RELEASE_NOTE";
    public static final String EXTRA_INTENT_UPDATE_URL = "EXTRA_INTENT_UPDATE_URL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkie_act_software_update);

        // Read once in onCreate and captured by the click handler; if the extra is absent, null is
        // passed to the download.
        final String url = getIntent().getStringExtra(EXTRA_INTENT_UPDATE_URL);
        findViewById(R.id.walkie_update_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.walkie_update_app_version)).setText(getIntent().getStringExtra(EXTRA_INTENT_VERSION));
        ((TextView) findViewById(R.id.walkie_update_release_note)).setText(getIntent().getStringExtra(EXTRA_INTENT_RELEASE_NOTE));

        final View downloadButton = findViewById(R.id.walkie_update_download_btn);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the thread starts, so further taps cannot start a second
                // download while one is running.
                downloadButton.setEnabled(false);
                // The download blocks, so it runs on a worker thread; the looper lets it toast a failure.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A thread may prepare its Looper only once; each click starts a fresh
                        // thread, so this holds.
                        Looper.prepare();
                        DeviceInfo.downloadAndInstallApk(url, SoftwareUpdateActivity.this);
                    }
                }).start();
            }
        });
    }
}
