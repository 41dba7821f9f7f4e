/*
 * Shows the about screen and fills its version label with the app's version name, formatted
 * through the version-number string resource, each time the activity is created.
 */
package com.torvedor.talkbox;

import android.os.Bundle;
import android.widget.TextView;

import com.pccw.ptt.R;

import unnamed.AppUtils;

public class AboutActivity extends TalkBoxActivity {
  private TextView versionView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.walkie_act_about);

    versionView = (TextView) findViewById(R.id.walkie_about_version);
    versionView.setText(getResources().getString(R.string.Misc_App_Version_Number, AppUtils.getAppVersionName()));
  }
}
