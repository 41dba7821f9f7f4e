/*
 * Blocks the app behind a reactivate screen and decides how to resume once the user taps the
 * button. Back presses are swallowed, so leaving goes through reactivate, which first checks the
 * roaming rules silently and shows the matching dialog only if they fail. When the check passes
 * and a session exists, its network is enabled and WalkieActivity is opened; without a session the
 * app is marked active and sent to SMS login. Sending the user to roaming settings sets
 * roamingSettingVisited, after which reactivation asks for a roaming-usage confirmation first.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.pccw.ptt.R;

import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.AppPreferences;

public class SessionInactiveActivity extends TalkBoxActivity
{   
  private Button reactivateButton;
  
  /**
   * Set when the user is sent to ControlSettingActivity from the roaming dialog and not cleared in
   * this activity; while true, reactivate shows a confirmation dialog before proceeding.
   */
  boolean roamingSettingVisited = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);    

    setContentView(R.layout.walkie_act_inactive_screen_block);   
    
    reactivateButton = (Button) this.findViewById(R.id.walkie_screenblock_reactivate_button);
    reactivateButton.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          reactivate();
        }
      });
    
    // Checks roaming on entry, so a blocking dialog appears at once and not only after the first
    // tap.
    checkRoaming(true);
  }
  
  @Override
  public void onBackPressed()
  {
     // Does not call super, so Back does not close this screen; the user leaves through
     // reactivate.
     Logger.debug("Talkbox", "Back is pressed");
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  private void launchWalkie()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClass(this, WalkieActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Finishing before starting WalkieActivity removes this screen from the back stack, so Back
    // from WalkieActivity does not return here.
    this.finish();
    this.startActivity(intent);
  }
  
  private void openRoamingSettings()
  {
    roamingSettingVisited = true;
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClass(this, ControlSettingActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    this.startActivity(intent);
  }
  
  private void reactivate()
  {
    // Passing false checks without any dialog; on failure the else branch repeats the check with
    // the dialog shown.
    if(checkRoaming(false))
    {
      // With a session, its network is re-enabled and the walkie screen opened; without one, the
      // app-active flag is set and the user goes through SMS login.
      if (getApp().getCurrentSession() != null) 
      {          
        if (roamingSettingVisited)
        {
          String message = this.getString(R.string.Alert_Confirm_Roaming_Usage);
          new Builder(SessionInactiveActivity.this).setMessage(message).setCancelable(false).setPositiveButton(R.string.OK,
                  new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      dialog.dismiss();
                      getApp().getCurrentSession().enableNetwork();
                      launchWalkie();
                    }
                  }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            }).show();
        }
        else
        {
          getApp().getCurrentSession().enableNetwork();
          launchWalkie();
        }
      }  
      else
      {
        if (roamingSettingVisited)
        {
          String message = this.getString(R.string.Alert_Confirm_Roaming_Usage);
          new Builder(SessionInactiveActivity.this).setMessage(message).setCancelable(false).setPositiveButton(R.string.OK,
                  new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      dialog.dismiss();
                      // Sets the active flag only if it is not already set, then leaves for SMS
                      // login.
                      if (!AppPreferences.isAppActive())
                      {
                        AppPreferences.setAppActive(true);
                      }
                      redirectToSmsLogin();
                    }
                  }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            }).show();
        }
        else
        {
          if (!AppPreferences.isAppActive())
          {
            AppPreferences.setAppActive(true);
          }
          redirectToSmsLogin();
        }
      }
    }
    else
    {
      checkRoaming(true);
    }
  }
  
  private boolean checkRoaming(boolean showUi)
  {
    boolean canProceed = true;
    // Only applies off Wi-Fi while the mobile network is roaming; otherwise the result is true.
    // For example, roaming on mobile data with device data roaming on but the app's roaming
    // preference off gives false and offers the settings dialog. With device data roaming off it
    // gives false and asks the user to enable it on the device.
    if (!DeviceInfo.isWifiConnected() && DeviceInfo.isNetworkRoaming())
    {
      if (DeviceInfo.isDataRoaming())
      {
        if (!AppPreferences.isRoamingEnabled())
        {
          canProceed = false;
          if (showUi)
          {
            showProceedRoamingDialog();
          }
        }
      }
      else
      {
        canProceed = false;
        if (showUi)
        {
          showEnableRoamingDialog();
        }
      }
    }
    return canProceed;
  }
  
  private void showEnableRoamingDialog()
  {
    String message = this.getString(R.string.Alert_Enable_Device_Roaming_Setting);
    new Builder(SessionInactiveActivity.this).setMessage(message).setCancelable(false).setPositiveButton(R.string.OK,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            }).show();
  }
  
  private void showProceedRoamingDialog()
  {
    String message = this.getString(R.string.Alert_Proceed_With_Roaming_Usage);
    // The Setting button opens the app's roaming settings and marks them visited, so the next
    // reactivation asks for confirmation; Cancel leaves the screen blocked.
    new Builder(SessionInactiveActivity.this).setMessage(message).setCancelable(false).setPositiveButton(R.string.Setting,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                openRoamingSettings();
              }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      }).show();
  }
}
