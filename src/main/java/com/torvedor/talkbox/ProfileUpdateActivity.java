/*
 * Lets the signed-in user set a display name and, in edit mode, pick a new avatar, then sends both
 * to the server. onCreate reads two flags from the intent: isEdit enables picking an image and
 * relabels the confirm button, and isAccountSetup blocks back and leaves cancel hidden. A picked
 * image is decoded, turned to match its stored rotation, scaled so its shorter side fills a 120dp
 * square, cropped to the centre and compressed into imageBytes. submitProfile hands the name and
 * imageBytes to ProfileUploadTask, which calls the API off the main thread, saves the refreshed
 * user record on success and reports the outcome in a dialog.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import unnamed.ApiResponse;
import unnamed.BitmapUtils;
import unnamed.ChatApi;
import unnamed.Contact;
import unnamed.DeviceInfo;
import unnamed.HexUtils;
import unnamed.AppPreferences;
import unnamed.TalkBoxSession;
import unnamed.UserList;

public class ProfileUpdateActivity extends TalkBoxActivity {
	public static final String KEY_IS_EDIT = "IS_EDIT_KEY";
	public static final String KEY_IS_ACCOUNT_INFO_SETUP = "IS_ACCOUNT_INFO_SETUP";
	public static final int MAX_ITEMS = 10;
	
	/**
	 * Request code that onActivityResult matches to recognise the picker's reply.
	 */
	private static final int REQUEST_PICK_IMAGE = 3;
	
	private TalkBoxSession userSession;
	private TextView headerText;
	private ProfileImageView profileImageView;
	private EditText displayNameInput;

	private TextView confirmButton;
	private RelativeLayout cancelButton;
	
	private String imageEncoded;
	private Bitmap croppedBitmap;
	/**
	 * Stays null until an image is picked, so a submit without a new picture passes null as the
	 * image.
	 */
	private byte[] imageBytes;
	
	private boolean isEdit = false;
	private boolean isAccountSetup = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		userSession = getApp().getCurrentSession();		
		// Without a session the activity closes before any layout is set, so no view or listener
		// below is created.
		if(userSession == null){
			finish();
			return;
		}
		setContentView(R.layout.walkie_act_update_profile);
		
		Bundle bundle = getIntent().getExtras();
		// getBoolean returns false for an absent key, so both modes default to off.
		isEdit = bundle.getBoolean(KEY_IS_EDIT);
		isAccountSetup = bundle.getBoolean(KEY_IS_ACCOUNT_INFO_SETUP);
		
		headerText = (TextView) findViewById(R.id.header_textview); 
		if(isAccountSetup){
			headerText.setText(R.string.Update_Account_Info);
		}
		
		profileImageView = (ProfileImageView) findViewById(R.id.edit_profile_profilepic);
		profileImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside edit mode, tapping the avatar does nothing.
				if(isEdit){
					launchImagePicker();
				}
			}
		});
		
		displayNameInput = (EditText) findViewById(R.id.edit_profile_display_name);
        displayNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submits on the IME Done action, or on a key-down whose action id is 0
				// (IME_NULL), as sent when Enter is pressed on a hardware keyboard.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event!=null && event.getAction()==KeyEvent.ACTION_DOWN && actionId==0) ) {
					hideKeyboard(displayNameInput);
					submitProfile();
					return true;
				}
				return false;
			}
		});
        
        // Prefills the name field and avatar from the locally stored user record, if there is one.
        Contact contact = app.getCurrentSession().getDataStore().getUserRecord();
        if(contact != null){
        	displayNameInput.setText(contact.getContactName());
        	
    		getApp().getAvatarCache().displayImage(contact.getItemId(), contact.getNumber() , profileImageView);
        }
        

        confirmButton = (TextView) findViewById(R.id.confirmbutton);
        if(isEdit){
			confirmButton.setText(R.string.Save);
		}
        confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitProfile();
			}
		});
        
        cancelButton = (RelativeLayout) findViewById(R.id.update_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        // Cancel is made visible only outside account setup, so setup can only end through a
        // successful submit.
        if(!isAccountSetup){
        	cancelButton.setVisibility(View.VISIBLE);
        }
	}

	@Override 
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		// Back is swallowed during account setup for the same reason.
		if(!isAccountSetup){
			super.onBackPressed();
		}
	}
	
	private void submitProfile() {
		if (checkNetwork(true) ) {
			// TextUtils.isEmpty checks length only, so a name of spaces passes this check.
			boolean valid = !TextUtils.isEmpty(displayNameInput.getText().toString());
	
			if (valid) {
				// The session id is passed as the task's name argument, which
				// ChatApi.updateProfile and getUsers receive.
				ProfileUploadTask task = new ProfileUploadTask(
						getApp().getCurrentSession().getSessionId(), displayNameInput
								.getText().toString(), imageBytes, null);
				task.execute();
			} else {
				new AlertDialog.Builder(ProfileUpdateActivity.this)
				.setTitle("")
				.setMessage(R.string.Alert_32)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			}
		}
	}

	private void launchImagePicker() {
		Intent photoReferenceIntent = new Intent(Intent.ACTION_PICK);
		photoReferenceIntent.setType("image/*");
		startActivityForResult(photoReferenceIntent, REQUEST_PICK_IMAGE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (REQUEST_PICK_IMAGE): {
				if (resultCode == RESULT_OK) {
					Uri imagePath = data.getData();
					try {
						int localWidth = DeviceInfo.toPixels(120.0F);
						int localHeight = DeviceInfo.toPixels(120.0F);
						// The larger side of the target square bounds the sampled decode, keeping
						// the decoded bitmap near display size.
						int maxSize = Math.max(localWidth, localHeight);
						
						Bitmap temp = BitmapUtils.decodeSampledUri(imagePath, maxSize);
						if (temp != null) {
							int originalWidth = temp.getWidth();
							int originalHeight = temp.getHeight();
							
							int sourceDegree = BitmapUtils.getRotation(this, imagePath);
							Matrix preRotateMatrix = null;
							int sourceWidth = originalWidth;
							int sourceHeight = originalHeight;
							// A non-zero rotation is applied about the image centre; mapRect then
							// gives the rotated bounds, so for 90 or 270 degrees a 200x100 image
							// yields 100x200.
							if (sourceDegree != 0) {
								int centerX = temp.getWidth() / 2;
								int centerY = temp.getHeight() / 2;

								Matrix matrix = new Matrix();

								matrix.preTranslate(-centerX, -centerY);
								matrix.postRotate(sourceDegree);
								matrix.postTranslate(centerX, centerY);

								RectF rotateBound = new RectF(0, 0, temp.getWidth(), temp.getHeight());
								matrix.mapRect(rotateBound);

								// Same rotation, but the centre is moved to the middle of the
								// rotated bounds so the turned image starts at the origin.
								preRotateMatrix = new Matrix();
								preRotateMatrix.preTranslate(-centerX, -centerY);
								preRotateMatrix.postRotate(sourceDegree);
								preRotateMatrix.postTranslate((int)rotateBound.width()/2, (int)rotateBound.height()/2);

								sourceWidth = (int)rotateBound.width();
								sourceHeight = (int)rotateBound.height();
							}
							
							int targetWidth = localWidth;
							int targetHeight = localHeight;
	
							// Scales so the shorter side equals the square side; if toPixels gave
							// 240 and the source were 300x600, targetHeight = 240*600/300 = 480
							// and targetWidth stays 240.
							if (sourceHeight > sourceWidth) {
								targetHeight = localWidth * sourceHeight / sourceWidth;
							} else if (sourceHeight < sourceWidth) {
								targetWidth = localHeight * sourceWidth / sourceHeight;
							}
							
							Matrix scaleMatrix = preRotateMatrix;
							if (scaleMatrix == null) {
								scaleMatrix = new Matrix();
							}
							// postScale is applied after the rotation, so the scale factors refer
							// to the already-rotated width and height.
							scaleMatrix.postScale(
									targetWidth / (float) sourceWidth, targetHeight / (float) sourceHeight);
							
							
							Bitmap result = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), scaleMatrix, true);
							// createBitmap may return its input unchanged, so the source is
							// recycled only when a new bitmap was made.
							if (result != temp) {
								temp.recycle();
							}
									
							int cropWidth = DeviceInfo.toPixels(120.0F);
							int cropHeight = DeviceInfo.toPixels(120.0F);
							// Centre crop: for the 240x480 example the offsets are (0, 120),
							// giving a 240x240 square.
							croppedBitmap = Bitmap.createBitmap(result, (targetWidth - cropWidth) / 2, (targetHeight - cropHeight) / 2, cropWidth, cropHeight);
							if (croppedBitmap != result) {
								result.recycle();
							}
									
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							// JPEG at quality 100; imageBytes is what submitProfile uploads,
							// imageEncoded holds the same bytes as hex.
							croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
							byte[] bytes = outputStream.toByteArray();
							
							imageEncoded = HexUtils.toHexString(bytes, false);
							imageBytes = bytes;
									
							showPreview();
						}
							
					} catch (Exception e) {
						// Failures are only printed; no dialog is shown and the user can pick
						// again.
						e.printStackTrace();
					}
				}
			}
			default: {
				break;
			}
		}
	}
	
	private void showPreview() {
		profileImageView.setImageBitmap(croppedBitmap);
	}
	
	class ProfileUploadTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null; 
					
		private String name;
		private String displayName;
		private byte[] imageData; 
		private HashMap<String, String> extraParams;
		
		/**
		 * The progress dialog is built here on the UI thread and cannot be cancelled, so the
		 * screen stays blocked until onUploadResult dismisses it.
		 */
		public ProfileUploadTask(String name, String displayName, byte[] imageData,
				HashMap<String, String> extraParams) {

			progressDialog = new ProgressDialog(ProfileUpdateActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			
			this.name = name;
			this.displayName = displayName;
			this.imageData = imageData;
			this.extraParams = extraParams;

		}

		@Override
		protected void onPreExecute() {
			if(progressDialog != null) {
				progressDialog.show();
			}
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			return uploadProfile(params);
		}
		
		/**
		 * Runs on the background thread; only after a successful update does it fetch the user
		 * list and store the entry keyed by the session's network id as the user record.
		 */
		protected ApiResponse uploadProfile(String... params) {
			ApiResponse response = ChatApi.updateProfile(name,
					displayName, imageData, extraParams);
			if (response != null && response.isSuccess()) {
				UserList userList = ChatApi.getUsers(userSession.getNetworkId(), name, userSession.getNetworkInfo().getAdminPermissions().getPendingMemberIds(), userSession.getNetworkInfo().getAdminPermissions().getMemberIds());
				if(userList != null && userList.isSuccess()){
					userSession.getDataStore().saveUserRecord((Contact) userList.getUsers().get(Integer.valueOf(userSession.getNetworkId())));
				}
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			onUploadResult(result);
		}
			
		protected void onUploadResult(ApiResponse response) {
			// Skips all dialog work once the activity is finishing, since showing a dialog then
			// would fail.
			if(!isFinishing()) {
				if(progressDialog != null && (progressDialog.isShowing())) {
					progressDialog.dismiss();
				}
				
				// Read after the background save, so on success it already reflects the refreshed
				// record.
				Contact contact = getApp().getCurrentSession().getDataStore().getUserRecord();
				if(response != null && response.isSuccess()){
					new AlertDialog.Builder(ProfileUpdateActivity.this)
					.setMessage(R.string.Update_Info_Success)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// RESULT_OK is returned only after the user acknowledges the success
							// message.
							setResult(RESULT_OK);
							finish();
						}
					})
					.show();
				} else {
					// On failure the server avatar is reloaded to replace the unsaved local
					// preview when a current contact exists.
					if(contact != null){
						getApp().getAvatarCache().displayImage(AppPreferences.getTbId(), contact.getNumber(), profileImageView);
					}

					String msg = null;
					if(response != null ){
						// Maps the server's message code to text; an empty result falls back to
						// the generic save-error string.
						msg = getApp().getErrorMessage(response.getMsgCode());
					}
					
					new AlertDialog.Builder(ProfileUpdateActivity.this)
					.setMessage(TextUtils.isEmpty(msg)?getString(R.string.Profile_Edit_Error_Save_Profile):msg)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
					
				}
			}
		}
	}
	
}
