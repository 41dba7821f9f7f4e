/*
 * Shows one chat group, selected by an integer id passed in the launching Intent, and lets the
 * user act on it: see the logo, name, type and members (online members first), join it (with a
 * password for password groups), or, for members, open a menu to view message history or the wall,
 * edit the group, add or remove members, leave, or delete it. onCreate looks up the group in the
 * session's network monitor, wires every view and registers two listeners whose callbacks are
 * posted back through a Handler to refresh the screen. Edit mode is driven by the shared editMode
 * flag: applyEditMode snapshots the original name and type, and UpdateGroupTask compares against
 * that snapshot so only changed fields are sent. Group changes that arrive while editing are held
 * in pendingRefresh until updateGroupInfo runs. Each server call runs in its own AsyncTask that
 * shows a blocking progress dialog, calls ChatApi in the background and reports the result in an
 * alert.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import unnamed.ApiResponse;
import unnamed.BitmapUtils;
import unnamed.ChatApi;
import unnamed.ConnectionListener;
import unnamed.Contact;
import unnamed.DeviceInfo;
import unnamed.Group;
import unnamed.HexUtils;
import unnamed.Logger;
import unnamed.SyncListener;
import unnamed.TalkBoxSession;

public class ChannelDetailActivity extends TalkBoxActivity {
	
	/**
	 * Intent extra key for the group's integer id; onCreate reads it with a default of -1 and
	 * finishes the activity when it is missing or no group with that id is known.
	 */
	public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
	
	private TalkBoxSession userSession;
	/**
	 * Id of the shown group, read once in onCreate; every background task sends it to ChatApi and
	 * the menu passes it on to the message history and wall screens.
	 */
	private int groupId;
	/**
	 * Group model from the session's network monitor; its properties map ("freeToJoin",
	 * "groupPasswordEnabled", "groupCreatorID") drives the type label, lock icon and creator
	 * checks.
	 */
	private Group group;
	/**
	 * Creator's network id, parsed from the "groupCreatorID" property by updatePermissionViews; it
	 * stays -1 when the property is missing or not a number, so the current user then never counts
	 * as creator in applyEditMode or the edit menu.
	 */
	private int creatorId;
	/**
	 * True while the edit layout is shown; set by the menu's edit entry and cleared by Cancel,
	 * Back, a successful update or the admin-removed alert.
	 */
	private boolean editMode = false;
	/**
	 * Set when a group change arrives during edit mode; updateGroupInfo then reruns
	 * updatePermissionViews and populateGroupTypes and clears it, so edits in progress are not
	 * overwritten mid-edit.
	 */
	private boolean pendingRefresh = false;
	/**
	 * Currently chosen type as display text: updatePermissionViews stores one of the three labels
	 * and the spinner listener stores the chosen entry, whose open entry carries the
	 * "(Free_To_Join)" suffix; all checks use equals against the labels.
	 */
	private String groupType;
	
	/**
	 * Request code for the image picker started by pickLogoImage and matched in onActivityResult.
	 */
	private static final int REQUEST_PICK_IMAGE = 0;
	
	private MemberAdapter memberAdapter;
	private ListView memberList;
	private TextView memberListHint;
	
	private ProfileImageView logoView;
	/**
	 * JPEG bytes of the cropped logo from onActivityResult; null until an image is picked, and
	 * UpdateGroupTask sends whatever value it holds.
	 */
	private byte[] logoBytes;
	private Bitmap logoBitmap;
	/**
	 * Hex text of the same JPEG bytes, written together with logoBytes.
	 */
	private String logoEncoded;
	
	/**
	 * Name and type captured when edit mode starts; UpdateGroupTask sends the name only when it
	 * differs from this and the type settings only when the type differs or is the password type,
	 * and saveGroupChanges uses the original type to decide whether a blank password is allowed.
	 */
	private String originalGroupName;
	private String originalGroupType;
	
	private FrameLayout bottomLayout;
	private TextView joinButton;
	
	private LinearLayout editLayout;
	private TextView editDoneButton, editCancelButton, groupDescView;
	private EditText groupNameField, passwordField;
	
	private LinearLayout groupNameLayout;
	private TextView groupNameView;
	
	private LinearLayout passwordLayout;
	private Spinner groupTypeSpinner;
	private ArrayAdapter<String> groupTypeAdapter;
	
	private RelativeLayout backButton;
	private ImageView lockIcon;
	
	private TextView editButton;
	
	/**
	 * Lets the first window-focus gain scroll the main scroll view back to the top once; later
	 * focus changes leave the scroll position alone.
	 */
	private boolean scrollResetNeeded = true;
	
	/**
	 * Localized type labels loaded in onCreate; getGroupTypeLabel returns one of them and the type
	 * checks across the class compare against them.
	 */
	public String closeGroupLabel, passwordGroupLabel, openGroupLabel;
	
	/**
	 * Created with the activity on the main thread, so runnables posted by the listeners below run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Online-status callback; it only posts a member-list refresh through the handler so the list
	 * is rebuilt on the handler's thread with the new online ids.
	 */
	private SyncListener onlineStatusListener = new SyncListener() {

		@Override
		public void onOnlineStatusUpdated() {
			Logger.log("Talkbox", "Online status updated!");
			handler.post(new Runnable() {

				@Override
				public void run() {
					refreshMemberList();
				}});
		}};
	
	/**
	 * Group-change callback; members are always refreshed, but the header, permissions and type
	 * choices are refreshed only outside edit mode, while in edit mode the refresh is deferred
	 * through pendingRefresh and the user is checked for having lost the creator role.
	 */
	private ConnectionListener groupChangeListener = new ConnectionListener() {

		@Override
		public void onChanged() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					refreshMemberList();
					if (!editMode) {
						updateGroupInfo(true);
						updatePermissionViews();
						populateGroupTypes();
					} else {
						pendingRefresh = true;
						checkAdminRemoved();
					}
				}
				
			});
		}};
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
		// Without a current session there is nothing to show, so the activity closes before any
		// view is set up.
		userSession = getApp().getCurrentSession();
		
		if (userSession == null) {
			finish();
			return;
		}
		
		// A missing extra yields -1, which the next check treats like an unknown group.
		groupId = this.getIntent().getIntExtra(EXTRA_GROUP_ID, -1);
		group = userSession.getNetworkMonitor().getGroup(groupId);
		
		if (groupId == -1 || group == null) {
			finish();
			return;
		}
		
		// Labels must be loaded before getGroupTypeLabel and updatePermissionViews run below,
		// since both return or compare these strings.
		closeGroupLabel = getString(R.string.Close_Group);
		passwordGroupLabel = getString(R.string.Password_Group);
		openGroupLabel = getString(R.string.Open_Group);
		
		setContentView(R.layout.walkie_act_group_detail);
		
		backButton = (RelativeLayout) this.findViewById(R.id.group_detail_back_btn);
		// The custom back button goes through onBackPressed so that in edit mode it cancels
		// editing instead of closing the screen.
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		
		editButton = (TextView) this.findViewById(R.id.group_detail_edit_btn);
		editButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showEditMenu();
			}});
		
		logoView = (ProfileImageView) this.findViewById(R.id.group_detail_logo);
		logoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				pickLogoImage();
			}
		});
				
		// Logo taps open the picker only in edit mode; applyEditMode enables and disables this
		// view.
		logoView.setEnabled(false);
		// The group image cache is given the group id and its description and puts the result into
		// logoView.
		getApp().getGroupImageCache().displayImage(group.getId(), group.getDescription(), this.logoView);
		
		groupNameLayout = (LinearLayout) this.findViewById(R.id.group_detail_group_name_layout);
		
		groupNameView = (TextView) this.findViewById(R.id.group_detail_group_name);
		groupNameView.setText(group.getGroupName());
		
		groupDescView = (TextView) this.findViewById(R.id.group_detail_group_des);
		groupDescView.setText(getGroupTypeLabel());
		
		lockIcon = (ImageView) this.findViewById(R.id.group_detail_lock_icon);
		
		bottomLayout = (FrameLayout) this.findViewById(R.id.group_detail_bottom_layout);
		
		joinButton = (TextView) this.findViewById(R.id.group_detail_join_btn);
		// For password groups the join button opens the password dialog; for any other type it
		// joins straight away with a null password.
		joinButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// groupType is already set by updatePermissionViews at the end of onCreate, before
				// any click can arrive.
				if (groupType.equals(passwordGroupLabel)) {
					showPasswordInput();
				} else {
					joinGroup(null);
				}
			}
			
		});
		
		// The adapter starts with empty lists; refreshMemberList below fills it with members and
		// their online ids.
		memberAdapter = new MemberAdapter(ChannelDetailActivity.this, new ArrayList<Contact>(), new ArrayList<Integer>());
		memberList = (ListView) this.findViewById(R.id.group_detail_member_list);
		memberList.setAdapter(memberAdapter);
		// Transparent cache hint and selector and no divider, so rows draw with no list highlight;
		// the adapter also disables every row.
		memberList.setHeaderDividersEnabled(true);
		memberList.setAlwaysDrawnWithCacheEnabled(false);
		memberList.setCacheColorHint(0x00000000);
		memberList.setDivider(null);
		memberList.setSelector(new ColorDrawable(0x00000000));
		
		memberListHint = (TextView) this.findViewById(R.id.group_detail_member_list_hint);
		
		editDoneButton = (TextView) this.findViewById(R.id.group_detail_edit_done_btn);
		// Done passes the typed name and password with the spinner's current type to
		// saveGroupChanges, which validates before any request is sent.
		editDoneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String groupName = groupNameField.getText().toString();
				String password = passwordField.getText().toString();
				
				saveGroupChanges(groupName, groupType, password);
			}
			
		});
		
		editCancelButton = (TextView) this.findViewById(R.id.group_detail_edit_cancel_btn);
		// Cancel leaves edit mode and reloads name and logo from the group model, dropping typed
		// values and a picked logo from the display; updateGroupInfo runs first so a pending
		// refresh updates creatorId and groupType before applyEditMode uses them.
		editCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editMode = false;
				updateGroupInfo(true);
				applyEditMode();
			}
			
		});
		
		groupNameField = (EditText) this.findViewById(R.id.group_detail_group_name_field);
		groupNameField.setText(group.getGroupName());
		
		editLayout = (LinearLayout) this.findViewById(R.id.group_detail_edit_layout);
		
		// Type choices are filled by populateGroupTypes, which can change them when group or
		// config data change.
		groupTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		groupTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		groupTypeSpinner = (Spinner) this.findViewById(R.id.group_detail_group_type_spinner);
		// Each selection stores the entry text in groupType and shows or hides the password row to
		// match.
		groupTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				groupType = groupTypeAdapter.getItem(pos);
				updatePasswordLayout();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	
			}
			
		});
		groupTypeSpinner.setAdapter(groupTypeAdapter);
		
		passwordLayout = (LinearLayout) this.findViewById(R.id.group_detail_password_layout);
		
		passwordField = (EditText) this.findViewById(R.id.group_detail_password_field);

		// Must run before populateGroupTypes, which reads groupType to pick the spinner's initial
		// entry.
		updatePermissionViews();
		
		refreshMemberList();
		populateGroupTypes();
		
		// Both listeners are removed again in onDestroy.
		userSession.getOnlineStatusManager().addSyncListener(onlineStatusListener);
		userSession.getOnlineStatusManager().addConnectionListener(groupChangeListener);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The list's width is only known after layout, so its height is refitted when the window
		// gains focus.
		if (hasFocus) {
			fitListViewHeight(memberList);
			// Done only on the first focus gain so that later focus changes, such as closing a
			// dialog, keep the user's scroll position.
			if (scrollResetNeeded) {
				((ScrollView) this.findViewById(R.id.group_detail_main_scroll_view)).scrollTo(0, 0);
				scrollResetNeeded = false;
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// userSession is null when onCreate finished early for want of a session, hence the check
		// before unregistering.
		if (onlineStatusListener != null && userSession != null) {
			userSession.getOnlineStatusManager().removeSyncListener(onlineStatusListener);
		}
		
		if (groupChangeListener != null && userSession != null) {
			userSession.getOnlineStatusManager().removeConnectionListener(groupChangeListener);
		}
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode Back behaves like Cancel and keeps the screen open; otherwise it closes
		// normally.
		if (editMode) {
			editMode = false;
			updateGroupInfo(true);
			applyEditMode();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Open takes precedence over password, and only the exact text "true" counts: freeToJoin
	 * "true" with groupPasswordEnabled "true" gives the open label, a missing freeToJoin with
	 * groupPasswordEnabled "true" gives the password label, and anything else gives the closed
	 * label.
	 */
	private String getGroupTypeLabel() {
		String freeToJoin = group.getProperties().get("freeToJoin");
		boolean isOpenGroup = !TextUtils.isEmpty(freeToJoin) && freeToJoin.equals("true");
		String passwordEnabled = group.getProperties().get("groupPasswordEnabled");
		boolean hasPassword = !TextUtils.isEmpty(passwordEnabled) && passwordEnabled.equals("true");
		
		return isOpenGroup ? openGroupLabel : (hasPassword ? passwordGroupLabel : closeGroupLabel);
	}
	
	private void updatePermissionViews() {
		// Reset each time so a failed parse leaves -1 rather than the creator from an earlier
		// call.
		creatorId = -1;
		try {
			creatorId = Integer.parseInt(group.getProperties().get("groupCreatorID"));
		} catch (Exception e) {
			Logger.log("TalkBox", "GroupCreatorID parse error!");
		}
		groupType = getGroupTypeLabel();

		Logger.log("TalkBox", "CheckGroup creatorId/userId: "+ creatorId + "/" + userSession.getNetworkId() + "/" + groupType);
		// Membership is taken from the user's group id list: members get the menu button and no
		// join bar, non-members get the join bar and no menu button.
		if (userSession.getDataStore().getUserGroupIds().contains(groupId)) {
			bottomLayout.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
		}
		
		// The lock icon is shown only for password groups.
		if (groupType.equals(passwordGroupLabel)) {
			lockIcon.setVisibility(View.VISIBLE);
		} else {
			lockIcon.setVisibility(View.GONE);
		}
	}
	
	private void applyEditMode() {
		if (editMode) {
			// Snapshot taken on entering edit mode; UpdateGroupTask and saveGroupChanges compare
			// against it.
			originalGroupName = group.getGroupName();
			originalGroupType = this.groupType;

			backButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			editDoneButton.setVisibility(View.VISIBLE);
			editCancelButton.setVisibility(View.VISIBLE);
			
			logoView.setEnabled(true);
			
			groupNameLayout.setVisibility(View.GONE);
			groupNameField.setVisibility(View.VISIBLE);
			groupNameField.setText(group.getGroupName());
			
			// A group that already has a password gets a hint saying the old one may be kept,
			// matching saveGroupChanges and UpdateGroupTask, which accept and skip a blank
			// password in that case.
			if (passwordGroupLabel.equals(originalGroupType)) {
				passwordField.setHint(getString(R.string.New_Or_Old_Password_Hint));
			} else {
				passwordField.setHint(getString(R.string.New_Password_Hint));
			}
			
			editLayout.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.VISIBLE);
			
			// Leaving edit mode hides the menu button only when the user is not the creator and
			// the group is closed; in every other case it is shown.
			if (userSession.getNetworkId() != creatorId && groupType.equals(closeGroupLabel) ) {
				editButton.setVisibility(View.GONE);
			} else {
				editButton.setVisibility(View.VISIBLE);
			}
			editDoneButton.setVisibility(View.GONE);
			editCancelButton.setVisibility(View.GONE);
			
			logoView.setEnabled(false);
			
			groupNameLayout.setVisibility(View.VISIBLE);
			groupNameField.setVisibility(View.GONE);
			
			editLayout.setVisibility(View.GONE);
			
			// The name field may still hold the keyboard, so it is closed on leaving edit mode.
			hideKeyboard(groupNameField);
		}
	}
	
	/**
	 * With getLogo true the logo and name are reloaded from the group model; with false the
	 * locally picked bitmap, if any, and the typed name are shown instead. The type label is
	 * always re-read from the group properties, and any deferred refresh is applied and cleared
	 * either way.
	 */
	private void updateGroupInfo(boolean getLogo) {
		if (getLogo) {
			getApp().getGroupImageCache().displayImage(group.getId(), group.getDescription(), this.logoView);
			groupNameView.setText(group.getGroupName());
		} else {
			if (logoBitmap != null)
				logoView.setImageBitmap(logoBitmap);
			
			groupNameView.setText(groupNameField.getText().toString());
		}
		
		groupDescView.setText(getGroupTypeLabel());
		
		if (pendingRefresh) {
			updatePermissionViews();
			populateGroupTypes();
		}
		pendingRefresh = false;
	}
	
	private void updatePasswordLayout() {
		// The password field is emptied each time the password row is shown, so switching types
		// discards a typed password.
		if (groupType.equals(passwordGroupLabel)) {
			passwordField.setText("");
			passwordLayout.setVisibility(View.VISIBLE);
		} else {
			passwordLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the type choices: the closed entry only when the user has at least one contact, and
	 * the password and open entries only when the app config enables open groups. The open entry
	 * is the open label plus "(" + Free_To_Join + ")".
	 */
	private void populateGroupTypes() {
		if (groupTypeAdapter != null && groupTypeAdapter.getCount() > 0) {
			groupTypeAdapter.clear();
		}
		
		ArrayList<Contact> members = userSession.getDataStore().getSortedContacts();
		if (members != null && members.size() > 0) {
			groupTypeAdapter.add(getString(R.string.Close_Group));
		}
		if (userSession.getNetworkInfo().getAppConfig().isOpenGroupEnabled()) {
			groupTypeAdapter.add(getString(R.string.Password_Group));
			groupTypeAdapter.add(getString(R.string.Open_Group) + "(" + getString(R.string.Free_To_Join) + ")");
		}
		
		groupTypeAdapter.notifyDataSetChanged();
		
		String openEntry = getString(R.string.Open_Group) + "(" + getString(R.string.Free_To_Join) + ")";
		// groupType may hold the plain open label, which is not itself an entry, so it is mapped
		// to the suffixed open entry before lookup; a type with no entry, such as closed when the
		// user has no contacts, gives -1 and the selection is left as it was.
		int defaultSelection = groupTypeAdapter.getPosition(openGroupLabel.equals(this.groupType) ? openEntry : this.groupType);
		if (defaultSelection != -1) {
			groupTypeSpinner.setSelection(defaultSelection);
		}
		
		// Syncs the password row with groupType after the rebuild.
		updatePasswordLayout();
	}
	
	/**
	 * Uses its own local creatorId, so the field used by the menu and applyEditMode is left
	 * unchanged here.
	 */
	private void checkAdminRemoved() {
		int creatorId = -1;
		try {
			creatorId = Integer.parseInt(group.getProperties().get("groupCreatorID"));
		} catch (Exception e) {
			Logger.log("TalkBox", "GroupCreatorID parse error!");
		}
		// If the user is no longer the creator while editing, a non-cancelable alert forces the
		// screen out of edit mode; since the caller set pendingRefresh, the updateGroupInfo call
		// on OK also reruns the permission and type refresh.
		if (userSession.getNetworkId() != creatorId) {
			if (editMode) {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Alert_Group_Admin_Removed)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						editMode = false;
						applyEditMode();
						updateGroupInfo(true);
					}
					
				})
				.show();
			}
		}
	}
	
	/**
	 * Shows the logo picked in onActivityResult; the group model's logo is only reloaded through
	 * updateGroupInfo(true).
	 */
	private void updateLogoImage() {
		logoView.setImageBitmap(logoBitmap);
	}
	
	private void pickLogoImage() {
		// Any image type is accepted; the picked Uri comes back to onActivityResult under
		// REQUEST_PICK_IMAGE.
		Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        this.startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}
	
	/**
	 * Validates in order and shows one alert for the first failure: the name must not be empty; a
	 * password is required when switching to the password type from another type; a password-type
	 * password must not exceed CreateGroupActivity.MAX_PASSWORD_LENGTH; and a non-empty password
	 * must be alphanumeric. For example, an original closed group switched to password with a
	 * blank field gets the password-required alert, while an original password group kept as
	 * password with a blank field passes every check.
	 */
	private void saveGroupChanges(String groupName, String groupType, String password) {
		if (!TextUtils.isEmpty(groupName)) {
			if (passwordGroupLabel.equals(originalGroupType) || !passwordGroupLabel.equals(groupType) || !TextUtils.isEmpty(password)) {
				if (!passwordGroupLabel.equals(groupType) || password.length() <= CreateGroupActivity.MAX_PASSWORD_LENGTH) {
					if (!passwordGroupLabel.equals(groupType) || TextUtils.isEmpty(password) || DeviceInfo.isAlphanumeric(password)) {
						// Parameter order (name, type, password) is what requestUpdateGroup reads
						// back by index.
						new UpdateGroupTask().execute(new String[]{groupName, groupType, password});
					} else {
						new AlertDialog.Builder(ChannelDetailActivity.this)
						.setTitle("")
						.setMessage(R.string.Alert_Password_Should_Only_Contains_Letters_And_Digits)
						.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The invalid password is cleared so the user starts over.
								passwordField.setText("");
								dialog.dismiss();
							}
						})
						.show();
					}
				} else {
					new AlertDialog.Builder(ChannelDetailActivity.this)
					.setTitle("")
					.setMessage(getString(R.string.Alert_Password_Too_Long, CreateGroupActivity.MAX_PASSWORD_LENGTH))
					.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
				}
			} else {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Alert_Password_Required_For_Protected_Group)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
		} else {
			new AlertDialog.Builder(ChannelDetailActivity.this)
			.setMessage(R.string.Alert_32)
			.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			})
			.show();
		}
	}
	
	private void addMembers(ArrayList<Integer> newMembers) {
		// memberIds is the picker's selection list, passed by reference to the task.
		new AddMembersTask(newMembers).execute();
	}
	
	private void deleteMembers(ArrayList<Integer> removeMembers) {
		new DeleteMembersTask(removeMembers).execute();
	}
	
	private void joinGroup(String groupPassword) {
		// A null password is passed for groups that need none; JoinGroupTask hands it straight to
		// ChatApi.joinGroup.
		new JoinGroupTask().execute(groupPassword);
	}
	
	private void confirmLeaveGroup() {
		// Non-cancelable confirmation; the leave request starts only after Leave is tapped.
		new AlertDialog.Builder(ChannelDetailActivity.this)
		.setMessage(R.string.Alert_Sure_To_Leave_Group)
		.setCancelable(false)
		.setPositiveButton(R.string.Leave, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new LeaveGroupTask().execute();
			}
			
		})
		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	private void confirmDeleteGroup() {
		// The message is formatted with the group name; the delete request starts only after
		// Delete is tapped.
		new AlertDialog.Builder(ChannelDetailActivity.this)
		.setMessage(getString(R.string.Alert_Sure_To_Delete_Group, group.getGroupName()))
		.setCancelable(false)
		.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new DeleteGroupTask().execute();
			}
			
		})
		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
	
	/**
	 * Builds the shown list from the group's active ids: ids with no contact in the status manager
	 * are skipped, online contacts are sorted and placed first, and sorted offline ones follow.
	 * For example, active ids 5, 7 and 9 with only 9 online and no contact for 7 give the order
	 * [9, 5] and the online list [9], which the adapter uses to style the rows.
	 */
	private void refreshMemberList() {
		ArrayList<Contact> members = new ArrayList<Contact>();
		ArrayList<Contact> offlineMembers = new ArrayList<Contact>();
		ArrayList<Integer> onlineMembers = new ArrayList<Integer>();
		ArrayList<Integer> onlineOnly = userSession.getOnlineStatusManager().getOnlineIds();
		
		for (Integer memberId : group.getActiveIds()) {
			Contact member = userSession.getOnlineStatusManager().getContact(memberId.intValue());
			if (member != null) {
				if (onlineOnly.contains(memberId)) {
					members.add(member);
					onlineMembers.add(memberId);
				} else {
					offlineMembers.add(member);
				}
			}
		}
		// Sorting uses Contact's natural ordering; each group is sorted separately so online
		// members stay on top.
		Collections.sort(members);
		Collections.sort(offlineMembers);
		members.addAll(offlineMembers);
		
		memberAdapter.updateData(members, onlineMembers);
		memberAdapter.notifyDataSetChanged();
		
		// An empty result swaps the list for the hint text.
		if (members.size() > 0) {
			memberList.setVisibility(View.VISIBLE);
			memberListHint.setVisibility(View.GONE);
		} else {
			memberList.setVisibility(View.GONE);
			memberListHint.setVisibility(View.VISIBLE);
		}
		
		// The row count may have changed, so the list height inside the scroll view is recomputed.
		fitListViewHeight(memberList);
	}
	
	// Sizes the list to the total height of its rows so it shows fully inside the scroll view.
	public static void fitListViewHeight(ListView list) {
		// Each row is inflated fresh through getView with a null convertView, measured at most as
		// wide as the list and with unlimited height, and the heights are summed. Before the first
		// layout the list width is 0, which is why onWindowFocusChanged calls this again.
		BaseAdapter adapter = (BaseAdapter)list.getAdapter();
	    if (adapter == null) {
	        return;
	    }

	    int sumHeight = 0;
	    int listViewWidth = list.getWidth();
	    
	    final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(listViewWidth, MeasureSpec.AT_MOST);
	    
	    for (int i=0; i < adapter.getCount(); i++) {
	        View item = adapter.getView(i, null, list);
	        item.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
	        sumHeight += item.getMeasuredHeight();
	    }
	    
	    ViewGroup.LayoutParams params = list.getLayoutParams();
	    int dividerHeight = list.getDividerHeight();
	    // Dividers sit only between rows, hence count minus one: three rows of 60px with a 2px
	    // divider give 180 + 2 × 2 = 184px.
	    params.height = sumHeight + (dividerHeight * (adapter.getCount() - 1)); 
	    list.setLayoutParams(params);
	    list.requestLayout();
	    // Moves the selection to the first item after any header once the new height is set.
	    list.setSelectionAfterHeaderView();
	    
	}
	
	private void showEditMenu() {
		// The menu fragment reads creatorId and groupType from this activity when it builds its
		// view.
		FragmentManager fm = getSupportFragmentManager();
		EditMenuDialogFragment editMenuFragment = new EditMenuDialogFragment();
		editMenuFragment.show(fm, "EditMenuDialogFragment");
	}
	
	private void showPasswordInput() {
		FragmentManager fm = getSupportFragmentManager();
		PasswordInputDialogFragment editMenuFragment = new PasswordInputDialogFragment();
		editMenuFragment.show(fm, "PasswordInputDialogFragment");
	}
	
	/**
	 * Candidates are the user's contacts that are not active group members and that the status
	 * manager has a contact for, in natural sort order.
	 */
	private void showAddMemberDialog() {
		ArrayList<Contact> members = new ArrayList<Contact>();
		ArrayList<Integer> selected = group.getActiveIds();
		for (Integer id : userSession.getDataStore().getContactIds()) {
			if (!selected.contains(id)) {
				Contact contact = userSession.getOnlineStatusManager().getContact(id.intValue());
				if (contact != null) {
					members.add(contact);
				}
			}
		}
		Collections.sort(members);

		showMemberListDialog(members, getString(R.string.Add_Member));
	}
	
	/**
	 * Candidates are the active members except the user, since removing oneself is the leave
	 * action; the Integer id is unboxed for the comparison.
	 */
	private void showDeleteMemberDialog() {
		ArrayList<Contact> members = new ArrayList<Contact>();
		for (Integer id : group.getActiveIds()) {
			if (id != userSession.getNetworkId()) {
				Contact contact = userSession.getOnlineStatusManager().getContact(id.intValue());
				if (contact != null) {
					members.add(contact);
				}
			}
		}
		Collections.sort(members);
	
		showMemberListDialog(members, getString(R.string.Delete_Member));
	}
	
	/**
	 * The title also selects the dialog's mode: its done button and hint compare it against the
	 * Add_Member and Delete_Member strings.
	 */
	private void showMemberListDialog(ArrayList<Contact> members, String title) {
		FragmentManager fm = getSupportFragmentManager();
    	MemberListDialogFragment editMenuFragment = new MemberListDialogFragment(members, title);
    	editMenuFragment.show(fm, "MemberListDialogFragment");
	}

	/**
	 * Turns a picked image into a square logo 120dp wide: it decodes a down-sampled bitmap,
	 * rotates it by the image's stored rotation, scales it so the shorter side matches the target
	 * while keeping the aspect ratio, centre-crops it, then stores JPEG bytes and shows the
	 * result. Any exception is printed and leaves the previous logo in place.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch(requestCode) {
      case REQUEST_PICK_IMAGE:
          if(resultCode == RESULT_OK){
              Uri uri = data.getData();
              try {

						int wantedWidth = DeviceInfo.toPixels(120f);
						int wantedHeight = DeviceInfo.toPixels(120f);

						// The larger of the two targets is the sampling bound, so the decode is
						// not much larger than needed.
						Bitmap oldLogoBitmap = BitmapUtils.decodeSampledUri(uri, Math.max(wantedWidth, wantedHeight));
						if (oldLogoBitmap != null) {
							
							int oldWidth = oldLogoBitmap.getWidth();
							int oldHeight = oldLogoBitmap.getHeight();
							
							int rotation = BitmapUtils.getRotation(this, uri);			
							
							// Rotate around the centre and shift into the rotated bounds
							Matrix m = null;
							if (rotation != 0) {
								int cx = oldLogoBitmap.getWidth() / 2;
								int cy = oldLogoBitmap.getHeight() / 2;
								// This matrix only measures the rotated bounds; a 400×300 bitmap
								// turned 90° maps to a 300×400 rectangle.
								Matrix mm = new Matrix();
								mm.preTranslate(-cx, -cy);
								mm.postRotate(rotation);
								mm.postTranslate(cx, cy);
								RectF r = new RectF(0, 0, oldLogoBitmap.getWidth(), oldLogoBitmap.getHeight());
								mm.mapRect(r);
								oldWidth = (int) r.width();
								oldHeight = (int) r.height();
								
								// Same rotation, but translated to the centre of the rotated
								// bounds so the rotated image lands at the origin.
								m = new Matrix();
								m.preTranslate(-cx, -cy);
								m.postRotate(rotation);
								m.postTranslate(oldWidth / 2, oldHeight / 2);
							}
							
							// Only the longer side is enlarged: with a 240px target and 300×400
							// rotated bounds, wantedHeight = 240 × 400 / 300 = 320, so both scale
							// factors below are 0.8; a square image keeps both targets.
							if (oldHeight > oldWidth) {
								wantedHeight = wantedWidth * oldHeight / oldWidth;
							} else if (oldHeight < oldWidth) {
								wantedWidth = wantedHeight * oldWidth / oldHeight;
							}
							
							if (m == null) {
								m = new Matrix();
							}
							m.postScale((float) wantedWidth / oldWidth, (float) wantedHeight / oldHeight);
							Bitmap newLogoBitmap = Bitmap.createBitmap(oldLogoBitmap, 0, 0, oldLogoBitmap.getWidth(), oldLogoBitmap.getHeight(), m, true);

							// createBitmap may return its source unchanged, so the source is
							// recycled only when a new bitmap was made.
							if (newLogoBitmap != oldLogoBitmap) {
								oldLogoBitmap.recycle();
							}

							// Centre crop to the logo size
							int cropWidth = DeviceInfo.toPixels(120f);
							int cropHeight = DeviceInfo.toPixels(120f);
							// The offsets centre the crop on the longer side; for the 240×320
							// example the crop starts at x = 0, y = (320 − 240) / 2 = 40.
							logoBitmap = Bitmap.createBitmap(newLogoBitmap, (wantedWidth - cropWidth) / 2, (wantedHeight - cropHeight) / 2, cropWidth, cropHeight);

							if (logoBitmap != newLogoBitmap) {
								newLogoBitmap.recycle();
							}
							
	            	        ByteArrayOutputStream bitMapStream = new ByteArrayOutputStream();
	            	        // Quality 100 JPEG; these bytes are what UpdateGroupTask uploads when
	            	        // the user taps Done.
	            	        logoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitMapStream);
	            	        byte[] b = bitMapStream.toByteArray();
	            	        
	            	        logoEncoded = HexUtils.toHexString(b, false);
	            	        logoBytes = b;
	            	        
	            	        updateLogoImage();

						}
                      
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
          break;
      }
    }
	
	/**
	 * Parses the first string argument as a group id and calls ChatApi.getPttMessages with the
	 * session id in the background; a non-numeric id throws inside doInBackground.
	 */
	class RequestGroupStatusTask extends AsyncTask<String, Integer, ApiResponse> {
        
        @Override
		protected ApiResponse doInBackground(String... groupId) {
			return requestGroupStatus(groupId);
		}
        
        protected ApiResponse requestGroupStatus(String... groupId) {
        	String gId = groupId[0];
        	return ChatApi.getPttMessages(userSession.getSessionId(), Integer.valueOf(gId).intValue(), true, null, 0L);
        }
	}
	
	/**
	 * Inner, non-static dialog that reads and changes the activity's fields directly; every entry
	 * dismisses the dialog first and then acts.
	 */
	class EditMenuDialogFragment extends DialogFragment {
		
		public EditMenuDialogFragment() {
		}

		@Override 
    	public void onCreate(Bundle savedInstanceState) { 
    		super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog); 
    	} 
    	    	
    	@Override 
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    	                     Bundle savedInstanceState) { 
    		// Transparent window with a 0.7 dim behind, and touches outside do not close it.
    		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        	WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
        	wlmp.dimAmount = 0.7f;
        	getDialog().getWindow().setAttributes(wlmp);
        	getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        	
        	getDialog().setCanceledOnTouchOutside(false);
        	
    	    View v = inflater.inflate(R.layout.dialog_edit_menu, null);
    	    
    	    msgHistoryButton = (TextView) v.findViewById(R.id.dialog_edit_menu_msg_history_btn);
    		msgHistoryButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditMenuDialogFragment.this.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
            		intent.setClass(ChannelDetailActivity.this, MessageHistoryActivity.class);
            		intent.setFlags(
            				Intent.FLAG_ACTIVITY_CLEAR_TOP | 
            				Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		// The history screen gets the group id and a group flag; the wall screen below
            		// gets only the id.
            		intent.putExtra("EXTRA_INTENT_TBID", groupId);
            		intent.putExtra("EXTRA_INTENT_IS_GROUP", true);
            		startActivity(intent);
				}

			});
    	    
    	    msgWallButton = (TextView) v.findViewById(R.id.dialog_edit_menu_msg_wall_btn);
    	    msgWallButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditMenuDialogFragment.this.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
            		intent.setClass(ChannelDetailActivity.this, MessageWallActivity.class);
            		intent.setFlags(
            				Intent.FLAG_ACTIVITY_CLEAR_TOP | 
            				Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		intent.putExtra("EXTRA_INTENT_TBID", groupId);
            		EditMenuDialogFragment.this.startActivity(intent);
				}

			});
    	    
    	    editButtonLayout = (LinearLayout) v.findViewById(R.id.dialog_edit_menu_edit_btn_layout);
    	    editButton = (TextView) v.findViewById(R.id.dialog_edit_menu_edit_btn);
    	    editButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditMenuDialogFragment.this.dismiss();
					
					// Turning on edit mode here is the only way into it; applyEditMode snapshots
					// the name and type at this moment.
					editMode = true;
					applyEditMode();
				}

			});
    	    
    	    addMemberLayout = (LinearLayout) v.findViewById(R.id.dialog_edit_menu_add_member_btn_layout);
    	    addMemberButton = (TextView) v.findViewById(R.id.dialog_edit_menu_add_member_btn);
    	    addMemberButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditMenuDialogFragment.this.dismiss();
					showAddMemberDialog();
				}

			});
    	    
    	    deleteMemberLayout = (LinearLayout) v.findViewById(R.id.dialog_edit_menu_delete_member_btn_layout);
    	    deleteMemberButton = (TextView) v.findViewById(R.id.dialog_edit_menu_delete_member_btn);
    	    deleteMemberButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditMenuDialogFragment.this.dismiss();
					showDeleteMemberDialog();
				}

			});
    	    
    	    leaveGroupLayout = (LinearLayout) v.findViewById(R.id.dialog_edit_menu_leave_group_btn_layout);
    	    leaveGroupButton = (TextView) v.findViewById(R.id.dialog_edit_menu_leave_group_btn);
    	    leaveGroupButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditMenuDialogFragment.this.dismiss();
					confirmLeaveGroup();
				}

			});
    	    
    	    deleteGroupLayout = (LinearLayout) v.findViewById(R.id.dialog_edit_menu_delete_group_btn_layout);
    	    deleteGroupButton = (TextView) v.findViewById(R.id.dialog_edit_menu_delete_group_btn);
    	    deleteGroupButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditMenuDialogFragment.this.dismiss();
					confirmDeleteGroup();
				}

			});
    	    
    	    updateVisibility();
    	    
    	    return v;
    	}
    	
    	/**
    	 * Editing, removing members and deleting the group are shown only to the creator, and
    	 * adding members only to a creator who has at least one contact. Leaving is hidden for a
    	 * non-creator of a closed group; otherwise the leave entry keeps its layout default.
    	 */
    	private void updateVisibility() {
    		if (userSession.getNetworkId() != creatorId) {
    			editButtonLayout.setVisibility(View.GONE);
    			addMemberLayout.setVisibility(View.GONE);
    			deleteMemberLayout.setVisibility(View.GONE);
    			deleteGroupLayout.setVisibility(View.GONE);
    		} else {
    			editButtonLayout.setVisibility(View.VISIBLE);
    			deleteMemberLayout.setVisibility(View.VISIBLE);
    			deleteGroupLayout.setVisibility(View.VISIBLE);
    			ArrayList<Contact> otherMembers =
    					userSession.getDataStore().getSortedContacts();
    			if (otherMembers.size() > 0) {
    				addMemberLayout.setVisibility(View.VISIBLE);
    			} else {
    				addMemberLayout.setVisibility(View.GONE);
    			}
    		}
    		
    		if (groupType.equals(closeGroupLabel) && userSession.getNetworkId() != creatorId) {
    			leaveGroupLayout.setVisibility(View.GONE);
    		}
    	}
        
        private LinearLayout editButtonLayout;
        private LinearLayout addMemberLayout, deleteMemberLayout;
        private LinearLayout leaveGroupLayout, deleteGroupLayout;
        private TextView msgHistoryButton, msgWallButton;
        private TextView editButton, addMemberButton, deleteMemberButton, leaveGroupButton, deleteGroupButton;
    }
	
	/**
	 * Asks for the join password; the keyboard's done action and the join button run the same
	 * checks: empty input shows an inline hint, non-alphanumeric input shows an alert and clears
	 * the field, and valid input closes the dialog and starts JoinGroupTask with it.
	 */
	class PasswordInputDialogFragment extends DialogFragment {
		
    	public static final int HINT_ENTER_PASSWORD = 0;
    	public static final int HINT_INVALID = 1;

    	public PasswordInputDialogFragment() {
    	}

		@Override 
    	public void onCreate(Bundle savedInstanceState) { 
    		super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog); 
    	} 
    	    	
    	@Override 
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    	                     Bundle savedInstanceState) { 
    		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        	WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
        	wlmp.dimAmount = 0.7f;
        	getDialog().getWindow().setAttributes(wlmp);
        	getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        	
        	getDialog().setCanceledOnTouchOutside(false);
        	
    	    View v = inflater.inflate(R.layout.dialog_input_password, null);
    	    
    	    passwordField = (EditText) v.findViewById(R.id.dialog_input_password_password_field);
    	    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Accepts the keyboard's done action, or an Enter key press (IME_NULL with a
					// key-down event); returning true consumes it, any other action is left to the
					// system.
					if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == EditorInfo.IME_NULL)) {
						String editText = passwordField.getText().toString();
						if (TextUtils.isEmpty(editText)) {
							showHint(HINT_ENTER_PASSWORD);
						} else {
							if (!DeviceInfo.isAlphanumeric(editText)) {
								new AlertDialog.Builder(ChannelDetailActivity.this)
								.setTitle("")
								.setMessage(R.string.Alert_Password_Should_Only_Contains_Letters_And_Digits)
								.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										passwordField.setText("");
										dialog.dismiss();
									}
								})
								.show();
							} else {
								PasswordInputDialogFragment.this.dismiss();
								hideKeyboard(v);
								joinGroup(editText);
							}
						}
			            return true;
					}

		            return false;
				}
    	    	
    	    });
    	    
    	    hintView = (TextView) v.findViewById(R.id.dialog_input_password_hint);
    	    
    	    joinButton = (TextView) v.findViewById(R.id.dialog_input_password_join_btn);
    	    joinButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String editText = passwordField.getText().toString();
					if (TextUtils.isEmpty(editText)) {
						showHint(HINT_ENTER_PASSWORD);
					} else {
						if (!DeviceInfo.isAlphanumeric(editText)) {
							new AlertDialog.Builder(ChannelDetailActivity.this)
							.setTitle("")
							.setMessage(R.string.Alert_Password_Should_Only_Contains_Letters_And_Digits)
							.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									passwordField.setText("");
									dialog.dismiss();
								}
							})
							.show();
						} else {
							PasswordInputDialogFragment.this.dismiss();
							hideKeyboard(v);
							joinGroup(editText);
							PasswordInputDialogFragment.this.dismiss();
						}
					}
				}

			});
    	    
    	    cancelButton = (TextView) v.findViewById(R.id.dialog_input_password_cancel_btn);
    	    cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					PasswordInputDialogFragment.this.dismiss();
				}

			});
    	    
    	    return v;
    	}
    	
    	/**
    	 * Shows one of two red-starred hints below the field; an unknown type returns before the
    	 * hint is made visible.
    	 */
    	private void showHint(int hintType) {
    		switch (hintType) {
    		case HINT_ENTER_PASSWORD:
    			hintView.setText("*" + getString(R.string.Enter_Your_Password));
    			break;
    		case HINT_INVALID:
    			hintView.setText("*" + getString(R.string.Alert_23));
    			break;
    		default:
    			return;
    		}
    		hintView.setVisibility(View.VISIBLE);
    	}
    	
        private EditText passwordField;
        private TextView hintView, joinButton, cancelButton;
	}
	
	/**
	 * Deletes the group. The progress dialog is built in the constructor, shown before the
	 * request, and dismissed when the result arrives; the result handler does nothing once the
	 * activity is finishing. On success the OK button closes this screen. On failure the server's
	 * message code is mapped through getErrorMessage, with a generic text when that gives nothing.
	 */
	class DeleteGroupTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;
		
        public DeleteGroupTask() {
        	progressDialog = new ProgressDialog(ChannelDetailActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
            	progressDialog.show();
            }
        }
        
        @Override
		protected ApiResponse doInBackground(String... params) {
			return requestDeleteGroup(params);
		}
        
        @Override
        protected void onPostExecute(ApiResponse response) {
        	showDeleteResult(response);
        }
        
        protected ApiResponse requestDeleteGroup(String... params) {
        	// Runs off the main thread; params are not used, only the session id and groupId.
        	return ChatApi.deleteGroup(userSession.getSessionId(), groupId);
        }
        
        protected void showDeleteResult(ApiResponse response) {
			if (isFinishing())
				return;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (response != null && response.isSuccess()) {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Alert_Delete_Group_Success)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
					
				})
				.show();
			} else {
				String errMsg = null;
				if (response != null) {
					errMsg = getApp().getErrorMessage(response.getMsgCode(), new Object[0]);
				}
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(TextUtils.isEmpty(errMsg) ?  getString(R.string.Alert_Delete_Group_Fail) : errMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
        }
	}
	
	/**
	 * Joins the group with an optional password in params[0], following the same dialog and result
	 * pattern as DeleteGroupTask. On success OK opens WalkieActivity for this group with
	 * CLEAR_TOP; this screen is not finished by the task.
	 */
	class JoinGroupTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;
		
        public JoinGroupTask() {
        	progressDialog = new ProgressDialog(ChannelDetailActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
            	progressDialog.show();
            }
        }
        
        @Override
		protected ApiResponse doInBackground(String... params) {
			return requestJoinGroup(params);
		}
        
        @Override
        protected void onPostExecute(ApiResponse response) {
        	showJoinResult(response);
        }
        
        protected ApiResponse requestJoinGroup(String... params) {
        	String password = params[0];
        	return ChatApi.joinGroup(userSession.getSessionId(), groupId, password, null);
        }
        
        protected void showJoinResult(ApiResponse response) {
			if (isFinishing())
				return;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (response != null && response.isSuccess()) {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Alert_Join_Group_Success)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.setClass(ChannelDetailActivity.this, WalkieActivity.class);
	                    intent.setFlags(
	                        Intent.FLAG_ACTIVITY_CLEAR_TOP | 
	                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                    intent.putExtra("EXTRA_INTENT_TBID", group.getId());
	                    intent.putExtra("EXTRA_INTENT_ISGROUP", true);
	                    ChannelDetailActivity.this.startActivity(intent);
					}
					
				})
				.show();
			} else {
				String errMsg = null;
				if (response != null) {
					errMsg = getApp().getErrorMessage(response.getMsgCode(), new Object[0]);
				}
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(TextUtils.isEmpty(errMsg) ?  getString(R.string.Alert_Join_Group_Fail) : errMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
        }
	}
	
	/**
	 * Leaves the group, following the DeleteGroupTask pattern; a successful leave closes this
	 * screen when OK is tapped.
	 */
	class LeaveGroupTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;
		
        public LeaveGroupTask() {
        	progressDialog = new ProgressDialog(ChannelDetailActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
            	progressDialog.show();
            }
        }
        
        @Override
		protected ApiResponse doInBackground(String... params) {
			return requestLeaveGroup(params);
		}
        
        @Override
        protected void onPostExecute(ApiResponse response) {
        	showLeaveResult(response);
        }
        
        protected ApiResponse requestLeaveGroup(String... params) {
        	return ChatApi.leaveGroup(userSession.getSessionId(), groupId, null);
        }
        
        protected void showLeaveResult(ApiResponse response) {
			if (isFinishing())
				return;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (response != null && response.isSuccess()) {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Alert_Leave_Group_Success)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
					
				})
				.show();
			} else {
				String errMsg = null;
				if (response != null) {
					errMsg = getApp().getErrorMessage(response.getMsgCode(), new Object[0]);
				}
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(TextUtils.isEmpty(errMsg) ?  getString(R.string.Alert_Leave_Group_Fail) : errMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
        }
	}
	
	/**
	 * Adds the given member ids to the group, following the DeleteGroupTask pattern, except that
	 * the failure alert can be cancelled. The task itself does not refresh the member list.
	 */
	class AddMembersTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;
		private ArrayList<Integer> memberIds;
		
        public AddMembersTask(ArrayList<Integer> newMemberList) {
        	progressDialog = new ProgressDialog(ChannelDetailActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            
            // The list is the picker's selection list, passed by reference.
            memberIds = newMemberList;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
            	progressDialog.show();
            }
        }
        
        @Override
		protected ApiResponse doInBackground(String... params) {
			return requestAddMembers(params);
		}
        
        @Override
        protected void onPostExecute(ApiResponse response) {
        	showAddResult(response);
        }
        
        protected ApiResponse requestAddMembers(String... params) {
        	return ChatApi.addGroupMembers(userSession.getSessionId(), groupId, memberIds);
        }
        
        protected void showAddResult(ApiResponse response) {
			if (isFinishing())
				return;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (response != null && response.isSuccess()) {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Alert_Add_Member_Success)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			} else {
				String errMsg = null;
				if (response != null) {
					errMsg = getApp().getErrorMessage(response.getMsgCode(), new Object[0]);
				}
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(TextUtils.isEmpty(errMsg) ?  getString(R.string.Alert_Add_Member_Fail) : errMsg)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
        }
	}
	
	/**
	 * Removes the given member ids through ChatApi.leaveGroupByIds, with the same dialog and
	 * result handling as AddMembersTask.
	 */
	class DeleteMembersTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;
		private ArrayList<Integer> memberIds;
		
        public DeleteMembersTask(ArrayList<Integer> deleteMemberList) {
        	progressDialog = new ProgressDialog(ChannelDetailActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            
            memberIds = deleteMemberList;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
            	progressDialog.show();
            }
        }
        
        @Override
		protected ApiResponse doInBackground(String... params) {
			return requestDeleteMembers(params);
		}
        
        @Override
        protected void onPostExecute(ApiResponse response) {
        	showDeleteMembersResult(response);
        }
        
        protected ApiResponse requestDeleteMembers(String... params) {
        	return ChatApi.leaveGroupByIds(userSession.getSessionId(), groupId, null, memberIds);
        }
        
        protected void showDeleteMembersResult(ApiResponse response) {
			if (isFinishing())
				return;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (response != null && response.isSuccess()) {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Alert_Delete_Member_Success)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			} else {
				String errMsg = null;
				if (response != null) {
					errMsg = getApp().getErrorMessage(response.getMsgCode(), new Object[0]);
				}
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(TextUtils.isEmpty(errMsg) ?  getString(R.string.Alert_Delete_Member_Fail) : errMsg)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
        }
	}
	
	/**
	 * Multi-select contact picker used for both adding and removing members; the title picks the
	 * mode, and the ids of the rows tapped are kept in selectedIds until Done.
	 */
	class MemberListDialogFragment extends DialogFragment {
		
		public MemberListDialogFragment(ArrayList<Contact> members, String title) {
			this.members = members;
			this.selectedIds = new ArrayList<Integer>();
			this.title = title;
		}

		@Override 
    	public void onCreate(Bundle savedInstanceState) { 
    		super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog); 
    	} 
    	    	
    	@Override 
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    	                     Bundle savedInstanceState) { 
    		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        	WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
        	wlmp.dimAmount = 0.7f;
        	getDialog().getWindow().setAttributes(wlmp);
        	getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        	
        	getDialog().setCanceledOnTouchOutside(false);
        	
    	    View v = inflater.inflate(R.layout.dialog_add_member_list, null); 

    	    titleView = (TextView) v.findViewById(R.id.dialog_add_member_title);
    	    titleView.setText(title);
    	    
    	    backButton = (RelativeLayout) v.findViewById(R.id.dialog_add_member_back_btn);
    	    backButton.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				MemberListDialogFragment.this.dismiss();
    			}});
    	    
    		doneButton = (TextView) v.findViewById(R.id.dialog_add_member_done_btn);
    		doneButton.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				// Nothing is sent when no row is selected; in either case the dialog closes.
    				if (selectedIds.size() > 0) {
    					if (title.equals(getString(R.string.Add_Member))) {
        					addMembers(selectedIds);
    					} else if (title.equals(getString(R.string.Delete_Member))) {
    						deleteMembers(selectedIds);
    					}
    				}
    				MemberListDialogFragment.this.dismiss();
    			}});
    		
    		memberPickerAdapter = new MemberPickerAdapter(getActivity());
    		memberList = (ListView) v.findViewById(R.id.dialog_add_member_member_list);
    		memberList.setAdapter(memberPickerAdapter);
    		memberList.setAlwaysDrawnWithCacheEnabled(false);
    		memberList.setCacheColorHint(0x00000000);
    		memberList.setDivider(null);
    		memberList.setSelector(new ColorDrawable(0x00000000));
    		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos,
						long id) {
					// Positions match the members list because the adapter shows it in order;
					// tapping toggles the contact's id in the selection.
					Contact contact = members.get(pos);
					if (selectedIds.contains(contact.getItemId())) {
						// Boxing the id makes this remove(Object), removing the id itself rather
						// than the element at that index.
						selectedIds.remove(Integer.valueOf(contact.getItemId()));
					} else {
						selectedIds.add(Integer.valueOf(contact.getItemId()));
					}
					memberPickerAdapter.notifyDataSetChanged();
				}
    		});
    		
    		hintView = (TextView) v.findViewById(R.id.dialog_add_member_hint);
    		
    		// Button text and empty-list hint follow the mode chosen by the title; any other title
    		// leaves the layout's defaults.
    		if (title.equals(getString(R.string.Add_Member))) {
    			doneButton.setText(getString(R.string.Add));
    			hintView.setText(getString(R.string.Alert_No_Members_To_Add));
    		} else if (title.equals(getString(R.string.Delete_Member))) {
    			doneButton.setText(getString(R.string.Remove));
    			hintView.setText(getString(R.string.Alert_No_Members_To_Delete));
    		}

    		updateListVisibility();
    		
    	    return v; 
    	}
    	
    	private void updateListVisibility() {
    		if (members.size() > 0) {
    			hintView.setVisibility(View.GONE);
				memberList.setVisibility(View.VISIBLE);
    		} else {
    			hintView.setVisibility(View.VISIBLE);
    			memberList.setVisibility(View.GONE);
    		}
    	}
    	
    	/**
    	 * Rows are reused when they carry a holder tag; bindView sets each checkbox from
    	 * selectedIds, so ticks survive recycling and the notifyDataSetChanged after every tap.
    	 */
    	public class MemberPickerAdapter extends BaseAdapter {
    		private Context context;
    		
    		public MemberPickerAdapter(Context context) {
    			this.context = context;
    		}

    		@Override
    		public int getCount() {
    			return members.size();
    		}

    		@Override
    		public Object getItem(int arg0) {
    			return members.get(arg0);
    		}

    		@Override
    		public long getItemId(int arg0) {
    			return arg0;
    		}

    		@Override
    		public View getView(int position, View convertView, ViewGroup parent) {
    			View v = convertView;
    			if (v == null || v.getTag() == null) {
    				
    				v = createView(position, parent);
    				
    			}
    			
    			bindView(v, position);
    			
    			return v;
    		}
    		
    		public View createView(int position, ViewGroup parent) {
    			LayoutInflater inflater = LayoutInflater.from(context);
    			View v = inflater.inflate(R.layout.walkie_add_member_list_item, parent, false);
    			initHolder(v);
    			return v;
    		}
    		
    		public void bindView(View v, int position) {
				PickerViewHolder temp = (PickerViewHolder) v.getTag();
				Contact contact = members.get(position);
				temp.groupNameView.setText(contact.getContactName());
				String phoneNumber = contact.getNumber();
				((TalkBoxActivity) getActivity()).getApp().getAvatarCache().displayImage(contact.getItemId(), phoneNumber, temp.avatar);
				if (selectedIds.contains(contact.getItemId())) {
					temp.checkBox.setChecked(true);
				} else {
					temp.checkBox.setChecked(false);
				}
				
			}
    		
    		private void initHolder(View v) {
    	    	PickerViewHolder temp = new PickerViewHolder();
    	    	temp.avatar = (ProfileImageView) v.findViewById(R.id.group_item_avatar);
    	    	temp.groupNameView = (TextView) v.findViewById(R.id.group_item_groupname);
    	    	temp.checkBox = (CheckBox) v.findViewById(R.id.group_item_tick_checkbox);
    			
    	    	v.setTag(temp);
    	    }
    	}
            
		final class PickerViewHolder {
	        ProfileImageView avatar;
	        TextView groupNameView;
			CheckBox checkBox;

			private PickerViewHolder() {
			}
	    }
    	
    	private String title;
    	private ArrayList<Contact> members;
    	private ArrayList<Integer> selectedIds;
        private TextView titleView;
        private RelativeLayout backButton;
        private TextView doneButton;
        private ListView memberList;
        private MemberPickerAdapter memberPickerAdapter;
        private TextView hintView;
	}
	
	/**
	 * Saves edit-mode changes: it sends the name only if changed and the type settings only when
	 * the type changed or is the password type, plus whatever logoBytes holds. On success OK
	 * leaves edit mode and reloads the header from the group model.
	 */
	class UpdateGroupTask extends AsyncTask<String, Integer, ApiResponse> {
		private ProgressDialog progressDialog = null;
		
        public UpdateGroupTask() {
        	progressDialog = new ProgressDialog(ChannelDetailActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
            	progressDialog.show();
            }
        }
        
        @Override
		protected ApiResponse doInBackground(String... params) {
			return requestUpdateGroup(params);
		}
        
        @Override
        protected void onPostExecute(ApiResponse response) {
        	showUpdateResult(response);
        }
        
        protected ApiResponse requestUpdateGroup(String... params) {
        	String groupName = params[0];
        	String groupType = params[1];
        	String groupPassword = params[2];
        	
        	HashMap<String, String> info = new HashMap<String, String>();
			HashMap<String, String> notificationOption = new HashMap<String, String>();

			// A null name is what this code sends for an unchanged name.
			if (groupName.equals(originalGroupName)) {
				groupName = null;
			}
			
			// Closed clears the password and sets freeToJoin "false"; password keeps freeToJoin
			// "false" and sends the password only when one was typed, so a blank field keeps the
			// old one; the suffixed open entry clears the password and sets freeToJoin "true". For
			// example, a password group kept as password with a blank field sends only freeToJoin
			// "false".
			if (!groupType.equals(originalGroupType) || groupType.equals(passwordGroupLabel)) {
				if (groupType.equals(closeGroupLabel)) {
					info.put("groupPassword", "");
					info.put("freeToJoin", "false");
				} else if (groupType.equals(passwordGroupLabel)) {
					if (!TextUtils.isEmpty(groupPassword)) {
						info.put("groupPassword", groupPassword);
					}
					info.put("freeToJoin", "false");
				} else if (groupType.equals(openGroupLabel + "(" + getString(R.string.Free_To_Join) + ")")) {
					info.put("groupPassword", "");
					info.put("freeToJoin", "true");
				}
			}
			
			// The notification options map is always sent empty.
			return ChatApi.updateGroup(userSession.getSessionId(), groupId, groupName, logoBytes, info, notificationOption);
        }
        
        protected void showUpdateResult(ApiResponse response) {
			if (isFinishing())
				return;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (response != null && response.isSuccess()) {
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(R.string.Update_Info_Success)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						editMode = false;
						applyEditMode();
						updateGroupInfo(true);
					}
					
				})
				.show();
			} else {

				String errMsg = null;
				if (response != null) {
					errMsg = getApp().getErrorMessage(response.getMsgCode(), new Object[0]);
				}
				new AlertDialog.Builder(ChannelDetailActivity.this)
				.setMessage(TextUtils.isEmpty(errMsg) ?  getString(R.string.Profile_Edit_Error_Save_Profile) : errMsg)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.show();
			}
        }
	}
	
	/**
	 * Read-only adapter for the main member list; here selectedIds holds the online member ids
	 * from refreshMemberList. updateData only swaps the list references, so callers must call
	 * notifyDataSetChanged afterwards, as refreshMemberList does.
	 */
	public class MemberAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Contact> members;
		private ArrayList<Integer> selectedIds;

		public MemberAdapter(Context context, ArrayList<Contact> members,
				ArrayList<Integer> selectedIds) {
			this.context = context;
			this.members = members;
			this.selectedIds = selectedIds;
		}

		public void updateData(ArrayList<Contact> members,
				ArrayList<Integer> selectedIds) {
			this.members = members;
			this.selectedIds = selectedIds;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so members cannot be tapped or highlighted.
			return false;
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null || v.getTag() == null) {

				v = createView(position, parent);

			}

			bindView(v, position);
			return v;
		}

		public View createView(int position, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(
					R.layout.walkie_channel_detail_item, parent, false);
			initHolder(v);

			return v;
		}

		public void bindView(View v, int position) {
			MemberViewHolder temp = (MemberViewHolder) v.getTag();
			Contact contact = members.get(position);
			temp.nameView.setText(contact.getContactName());
			boolean isOnline = false;
			// Online members get the title text colour and the online button; offline members get
			// the subtitle colour and no button.
			if (selectedIds.contains(contact.getItemId())) {
				isOnline = true;
			}
			if (isOnline) {
				temp.nameView.setTextColor(getResources().getColorStateList(R.color.list_item_title_text_selector));
				temp.onlineButton.setVisibility(View.VISIBLE);
			} else {
				temp.nameView.setTextColor(getResources().getColorStateList(R.color.list_item_sub_text_selector));
				temp.onlineButton.setVisibility(View.GONE);
			}
			
			// The creator id is parsed again for every row; on a parse failure it stays -1 and the
			// creator subtitle matches no contact with any other id.
			int creatorId = -1;
			try {
				creatorId = Integer.parseInt(group.getProperties().get("groupCreatorID"));
			} catch (Exception e) {
				Logger.log("TalkBox", "GroupCreatorID parse error!");
			}			
			if (contact.getItemId() == creatorId) {
				temp.subtitleView.setVisibility(View.VISIBLE);
			} else {
				temp.subtitleView.setVisibility(View.GONE);
			}
			
			String phoneNumber = contact.getNumber();
			getApp().getAvatarCache().displayImage(contact.getItemId(), phoneNumber, temp.avatar);
		}

		private void initHolder(View v) {
			MemberViewHolder temp = new MemberViewHolder();
			temp.avatar = (ProfileImageView) v.findViewById(R.id.item_avatar);
			temp.nameView = (TextView) v.findViewById(R.id.detail_item_title);
			temp.subtitleView = (TextView) v.findViewById(R.id.detail_item_subtitle);
			temp.onlineButton = (Button) v.findViewById(R.id.online_btn);

			v.setTag(temp);
		}
	}
	
	/**
	 * Caches a member row's views in the row tag so bindView skips repeated findViewById calls.
	 */
	final static class MemberViewHolder {
        ProfileImageView avatar;
        TextView nameView, subtitleView;
        Button onlineButton;

        private MemberViewHolder() {
        }
    }
}
