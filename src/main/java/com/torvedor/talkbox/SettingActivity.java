/*
 * Runs the settings screen: it shows the own contact's name and avatar from the current session
 * and sends each tapped row to another screen. In onCreate an observer is added to the own contact
 * and onDestroy removes it, so the header refreshes when that contact changes. A profile edit that
 * returns RESULT_OK also refreshes it. Confirmation dialogs are built by a DialogFragment keyed by
 * an int id. Confirming "inactive" disables the session network and moves to the inactive screen,
 * while confirming "unlink" runs a background request and, on success, unlinks the session and
 * redirects to SMS login. A separate background task posts to an update URL, parses the JSON reply
 * and opens the software update screen.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResponse;
import unnamed.ChatApi;
import unnamed.Contact;
import unnamed.ContactObserver;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.AppPreferences;
import unnamed.TalkBoxSession;

public class SettingActivity extends TalkBoxActivity {
	/**
	 * Dialog ids are stored in the fragment's arguments under "id", and both onCreateDialog and
	 * its positive button switch on them.
	 */
	private static final int UNLINK_DIALOG = 0;
	private static final int INACTIVE_DIALOG = 1;
	
	private ProfileImageView avatarView;
	private TextView usernameView;
	private TalkBoxSession session;

	RelativeLayout profileUpdateButton;
	private RelativeLayout backButton;
	private RelativeLayout settingButton;
	private RelativeLayout activeToggleButton;
	private RelativeLayout userGuideButton;
	private RelativeLayout termsButton;
	private RelativeLayout aboutButton;
	private TextView statusText2;

	/**
	 * Bulk contact changes are ignored; only a change to a single contact can refresh the header.
	 */
	private ContactObserver accountListener = new ContactObserver() {

		@Override
		public void onContactsChanged() {

		}

		@Override
		public void onContactChanged(Contact contact) {
			// The own contact is matched by item id, so updates to any other contact leave the
			// header as it is.
			if (contact.getItemId() == session.getContactManager().getOwnContact().getItemId()) {
				refreshProfile();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.walkie_act_setting);
		
		session = getApp().getCurrentSession();
		// With no current session, no views are bound and no click listeners are set, so every row
		// on the screen does nothing.
		if(session != null){
			Contact mle = session.getContactManager().getOwnContact();
			// The listener is added only when the own contact exists.
			if (mle != null) {
				mle.addListener(accountListener);
				avatarView = (ProfileImageView)findViewById(R.id.walkie_setting_avatar);
				usernameView = (TextView) findViewById(R.id.walkie_setting_username);
				usernameView.setText(mle.getContactName());
				// Here the avatar is keyed by AppPreferences.getTbId(), while refreshProfile keys
				// it by the contact's item id.
				getApp().getAvatarCache().displayImage(Integer.valueOf(AppPreferences.getTbId()), mle.getNumber(), avatarView);
			}

			// The buttons are wired whether or not the own contact exists; only the avatar and
			// name need it.
			profileUpdateButton = (RelativeLayout) findViewById(R.id.walkie_setting_profile_update_btn);
			profileUpdateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openProfileUpdate();
				}
			});
			backButton = (RelativeLayout) findViewById(R.id.walkie_setting_back_btn);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			settingButton = (RelativeLayout) findViewById(R.id.walkie_setting_setting_btn);
			settingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent section = new Intent(Intent.ACTION_VIEW);
					section.setClass(SettingActivity.this, ControlSettingActivity.class);
					// setFlags replaces any flags already on the intent, leaving only
					// NO_ANIMATION.
					section.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(section);
				}
			});
			activeToggleButton = (RelativeLayout)findViewById(R.id.walkie_setting_active_inactive_button);
			activeToggleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tap does nothing unless inactive mode is enabled in AppPreferences.
					if (AppPreferences.isInactiveEnabled()) {
						showConfirmDialog(INACTIVE_DIALOG);
					}
				}
			});
			userGuideButton = (RelativeLayout)findViewById(R.id.walkie_setting_user_guide_button);
			userGuideButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intentUser = new Intent(Intent.ACTION_VIEW);
					intentUser.setClass(SettingActivity.this, WebViewActivity.class);
					intentUser.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intentUser.putExtra(WebViewActivity.TITLE_EXTRA, SettingActivity.this.getString(R.string.User_Guide));
					// Only the language code "zh" selects the Chinese guide; every other code gets
					// the English page.
					if (AppUtils.getLanguageCode().equals("zh")){			
						intentUser.putExtra(WebViewActivity.URL_EXTRA, "file:///android_asset/html/userguide_chi.html");
					} else {
						intentUser.putExtra(WebViewActivity.URL_EXTRA, "file:///android_asset/html/userguide_eng.html");
					}
					startActivity(intentUser);
					
				}
			});
			termsButton = (RelativeLayout)findViewById(R.id.walkie_setting_terms_btn);
			termsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent section = new Intent(Intent.ACTION_VIEW);
					section.setClass(SettingActivity.this, TermAndConditionActivity.class);
					section.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(section);
					
				}
			});
			
			aboutButton = (RelativeLayout)findViewById(R.id.walkie_setting_about_btn);
			aboutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent section = new Intent(Intent.ACTION_VIEW);
					section.setClass(SettingActivity.this, AboutActivity.class);
					section.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(section);
					
				}
			});
		}		
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The listener is removed only when a session and its own contact exist.
    	Contact own = session != null ? session.getContactManager().getOwnContact() : null;
    	if (own != null) {
    		own.removeListener(accountListener);
    	}
    }
	
	
	/**
	 * Each key press is logged and then passed to the superclass, so back handling is unchanged.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		Logger.log("Talkbox", "Setting onkey down:: " + keyCode + "keyEvent :: " + keyEvent.toString());
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	private void checkForUpdate() {
		// The URL is wrapped in a one-element array because downloadText reads only params[0].
		new UpdateCheckTask().execute(new String[] { "https://updates.example/app/softwareUpdate_android.html" });

	}
	
	/**
	 * The progress dialog is shown in onPreExecute and dismissed in handleUpdateInfo on the main
	 * thread after the download ends.
	 */
	class UpdateCheckTask extends AsyncTask {
		private ProgressDialog progressDialog;

		public UpdateCheckTask() {
			progressDialog = new ProgressDialog(SettingActivity.this);
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it while the request is pending.
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		protected Object doInBackground(Object... params) {

			// The cast works because execute receives a String[], which becomes the varargs array
			// itself.
			return downloadText(((String[]) params));

		}

		protected void onPostExecute(Object result) {
			// result is null after any download failure, and handleUpdateInfo shows the error
			// toast for null or empty text.
			handleUpdateInfo((String) result);
		}

		protected void handleUpdateInfo(String result) {
			try {
				// No dialog or toast is shown once the activity is finishing.
				if (!SettingActivity.this.isFinishing()) {

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (!isCancelled()) {
						if(!TextUtils.isEmpty(result)){
							// The reply must hold an object named by the Android_app_update_name
							// string, with "version", "description" and "update-url" keys; a
							// missing key throws JSONException and shows the same toast.
							JSONObject jsonObject = new JSONObject(result);
							String version = jsonObject.getJSONObject(getString(R.string.Android_app_update_name)).getString("version");
							String releaseNote = jsonObject.getJSONObject(getString(R.string.Android_app_update_name)).getString("description");
							String updateUrl = jsonObject.getJSONObject(getString(R.string.Android_app_update_name)).getString("update-url");
							openSoftwareUpdate(version, releaseNote, updateUrl);
						} else {
							Toast.makeText(SettingActivity.this, "Problem occurs. Please try again later.", Toast.LENGTH_LONG).show();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(SettingActivity.this, "Problem occurs. Please try again later.", Toast.LENGTH_LONG).show();
			}
		}

		protected String downloadText(String... params) {
			String result = null;
			try {
	
				DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
				HttpPost post = new HttpPost(params[0]);
	
				post.setHeader("Content-type", "application/json");
	
				HttpResponse response = client.execute(post);
	
				InputStream inputStream = response.getEntity().getContent();
	
				// readLine strips line terminators and each line gets "\n" back, so a body
				// "a\r\nb" becomes "a\nb\n".
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	
				StringBuilder sb = new StringBuilder();
	
				String line = null;
	
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				return sb.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is reached only when an exception was caught, so the method returns null.
			return result;
		}
	}
	
	@SuppressWarnings("unused")
	private void openSoftwareUpdate(String version, String releaseNote, String updateUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, SoftwareUpdateActivity.class);
		intent.putExtra("EXTRA_INTENT_VERSION", version);
		intent.putExtra("EXTRA_INTENT_RELEASE_NOTE", releaseNote);
		intent.putExtra("EXTRA_INTENT_UPDATE_URL", updateUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	@SuppressWarnings("unused")
	private void unlinkAccount() {
		// An empty array is passed because requestUnlink ignores its parameters.
		new UnlinkTask().execute(new String[0]);
	}

    class ConfirmDialogFragment extends DialogFragment {
        /**
         * The id travels in the arguments bundle and is read back in onCreateDialog.
         */
        public ConfirmDialogFragment(int id) {
            Bundle args = new Bundle();
            args.putInt("id", id);
            this.setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // -1 is a sentinel: for an id matching neither case, messageId stays -1 and no dialog
            // is returned.
            int messageId = -1;
            int positiveBtnId = -1;
            final int dialogId = getArguments().getInt("id");

            switch (dialogId) {
            case UNLINK_DIALOG:
                messageId = R.string.Unlink_02;
                positiveBtnId = R.string.Unlink_05;
                break;
            // The default branch is empty, so these values are kept even without a break.
            case INACTIVE_DIALOG:
                messageId = R.string.Alert_Confirm_Inactive;
                positiveBtnId = R.string.Offline_Button;
            default:
            }
            
            if (messageId == -1)
                return null;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(messageId)
            .setPositiveButton(positiveBtnId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (dialogId) {
					case UNLINK_DIALOG:
						unlinkAccount();
						break;
					case INACTIVE_DIALOG:
						// The session network is disabled before the screen changes to the
						// inactive screen.
						getApp().getCurrentSession().disableNetwork();
						goInactive();
						break;

					default:
						break;
					}
				}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
            return builder.create();
        }
    }

	private void showConfirmDialog(int id) {
		DialogFragment newFragment = new ConfirmDialogFragment(id);
		// Each call creates a new fragment shown under the tag "dialog".
		newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
	private void goInactive() {
		Intent section = new Intent(Intent.ACTION_VIEW);
		section.setClass(SettingActivity.this, SessionInactiveActivity.class);
		section.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		section.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// This screen is finished so it is not left in the back stack behind the inactive screen.
		finish();
		startActivity(section);

	}
	
	private void openProfileUpdate() {
		Intent section = new Intent(Intent.ACTION_VIEW);
		section.setClass(this, ProfileUpdateActivity.class);
		section.putExtra("IS_EDIT_KEY", true);
		section.putExtra("IS_ACCOUNT_INFO_SETUP", false);
		section.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// request code 10: profile edit
		this.startActivityForResult(section, 10);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		switch (reqCode) {
		case 10:
			if (resCode == RESULT_OK) {
				refreshProfile();
			}
			break;

		default:
			break;
		}
	}
	
	private void refreshProfile() {
		// The own contact is assumed to exist; this runs from the observer and after a successful
		// profile edit.
		Contact mle = this.session.getContactManager().getOwnContact();
		String number = mle.getNumber();
		getApp().getAvatarCache().displayImage(Integer.valueOf(mle.getItemId()), number, avatarView);
		usernameView.setText(mle.getContactName());
	}
	
	class UnlinkTask extends AsyncTask {
		private ProgressDialog progressDialog;
		public UnlinkTask() {
			progressDialog = new ProgressDialog(SettingActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		protected Object doInBackground(Object... params) {

			return requestUnlink(((String[]) params));

		}

		protected void onPostExecute(Object result) {
			handleUnlinkResult((ApiResponse)result);
		}

		/**
		 * On success the session is unlinked before redirecting; on failure the message comes from
		 * the error code, or Alert_10 when that message is empty.
		 */
		protected void handleUnlinkResult(ApiResponse apiResponse) {

			if (!SettingActivity.this.isFinishing()) {

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (!isCancelled()) {

					if (apiResponse.isSuccess()) {
						getApp().unlinkSession();
						redirectToSmsLogin();
					} else {
						String errorMsg = null;

						if (apiResponse != null) {
							errorMsg = getApp().getErrorMessage(apiResponse.getErrorCode(), new Object[0]);
						}
						new AlertDialog.Builder(SettingActivity.this).setMessage(
								TextUtils.isEmpty(errorMsg) ? getString(R.string.Alert_10) : errorMsg).setPositiveButton(R.string.Confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

									}
								}).show();
					}
				}
			}
		}

		protected ApiResponse requestUnlink(String... params) {
			// This runs on the background thread and sends the stored country code and phone key
			// to ChatApi.checkProvision.
			return ChatApi.checkProvision(AppPreferences.getCountryCode(), AppPreferences.getPhoneKey());
		}
	}

}
