/*
 * Collects a group name, an optional logo, an invite type, an optional password and a member list,
 * then sends a create-group request. The invite spinner's entries depend on whether contacts
 * exist, group creation is enabled and open groups are enabled, and optionOffset turns spinner ids
 * back into the OPTION_* constants. Members are picked in a dialog fragment that edits a copy of
 * selectedIds and hands back a new list on Done, which the activity's read-only list then shows. A
 * picked image goes through onActivityResult, where it is rotated, scaled, center-cropped and
 * JPEG-compressed into logoBytes. The create button runs validateInput and then CreateGroupTask,
 * which adds the user's own id and calls ChatApi.addGroup off the UI thread before showing a
 * success or error dialog.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ApiResponse;
import unnamed.BitmapUtils;
import unnamed.ChatApi;
import unnamed.Contact;
import unnamed.DeviceInfo;
import unnamed.HexUtils;
import unnamed.Logger;
import unnamed.TalkBoxSession;

public class CreateGroupActivity extends TalkBoxActivity {
	/**
	 * Upper bound on the password length. validateInput checks it and also inserts it into the
	 * too-long alert text.
	 */
	public static int MAX_PASSWORD_LENGTH = 20;
	/**
	 * Request code for the image picker; onActivityResult only handles results that carry this
	 * code.
	 */
	private static final int REQUEST_PICK_IMAGE = 0;

	private TalkBoxSession session;
	private Handler h;

	/**
	 * Sorted contacts from the data store. They back the member picker, and an empty or null list
	 * hides the add-member button and the Close Group option.
	 */
	private ArrayList<Contact> contacts;

	// grp var
	private ProfileImageView logoView;
	private Bitmap logo;
	/**
	 * Hex text of the JPEG logo bytes, written together with logoBytes in onActivityResult.
	 */
	private String logoBase64;
	/**
	 * JPEG bytes passed to addGroup; stays null when no image was picked.
	 */
	private byte[] logoBytes;
	/**
	 * Backing list of the spinner adapter. It is refilled in place by refreshInviteOptions, so the
	 * adapter keeps the same list object.
	 */
	private ArrayList<String> inviteOptions;
	/**
	 * Added to the spinner item id to get an OPTION_* value. With only Password and Open listed
	 * the offset is 1, so id 0 maps to 1 (password) and id 1 maps to 2 (open).
	 */
	private int optionOffset;

	// group member list var
	private GroupMemberListAdapter adapter;
	private ListView listview;
	private LinearLayout memberListLayout;
	/**
	 * Contact item ids chosen as members. setSelectedMembers replaces this list, reloadGroupData
	 * clears it, and CreateGroupTask appends the user's own id before sending.
	 */
	private ArrayList<Integer> selectedIds;

	// UI
	private RelativeLayout backBtn;
	private TextView createBtn;
	private EditText groupNameField;
	private EditText adminField;
	private Spinner inviteSpinner;
	private TextView addMemberBtn;
	private EditText passwordField;

	// invite type control
	private final int OPTION_CLOSE_GROUP = 0;
	private final int OPTION_PASSWORD_GROUP = 1;
	private final int OPTION_OPEN_GROUP = 2;

	/**
	 * Taken from the auth manager in onCreate. It must be set before refreshInviteOptions runs,
	 * because it decides whether Close Group is offered.
	 */
	private boolean canCloseGroup = false;

	/**
	 * Sets the list's height to the measured height of every row plus the dividers between them,
	 * so all rows show at once. For example, three 50px rows with a 2px divider give 150 + 2*2 =
	 * 154. It needs a BaseAdapter and does nothing when there is no adapter.
	 */
	public static void fixListViewHeight(ListView listView) {
		BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int maxWidthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.AT_MOST);
		View temp_view;
		// measure every item to sum up the full list height
		for (int i = 0; i < listAdapter.getCount(); i++) {
			temp_view = listAdapter.getView(i, null, listView);
			temp_view.measure(maxWidthSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += temp_view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// Dividers sit only between rows, hence count - 1. onCreate sets the divider to null, so
		// this term is 0 there, and an empty list gets height 0.
		int divierHeight = listView.getDividerHeight();
		params.height = totalHeight + divierHeight
				* (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
		// Moves the list back to its first item after the resize.
		listView.setSelectionAfterHeaderView();

	}

	/**
	 * Ends at once without a session. The order of the steps matters: contacts, canCloseGroup and
	 * the inviteOptions list must all exist before refreshInviteOptions reads them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.session = getApp().getCurrentSession();
		if (this.session == null) {
			this.finish();
			return;
		}
		this.selectedIds = new ArrayList<Integer>();

		canCloseGroup = this.session.getAuthManager().isGroupCreationEnabled();

		setContentView(R.layout.walkie_act_create_group);
		h = new Handler();

		// Loaded here, before the spinner is built, because refreshInviteOptions checks for
		// contacts.
		contacts = this.session.getDataStore().getSortedContacts();
		this.logoView = (ProfileImageView) findViewById(R.id.group_create_logo);
		this.logoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent imagePicker = new Intent(Intent.ACTION_PICK);
				imagePicker.setType("image/*");
				startActivityForResult(imagePicker, REQUEST_PICK_IMAGE);
			}
		});

		this.backBtn = (RelativeLayout) findViewById(R.id.create_group_back_btn);
		this.backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		this.createBtn = (TextView) findViewById(R.id.create_group_create_btn);
		this.createBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (validateInput()) {
					submitCreateGroup();
				}
			}
		});

		this.groupNameField = (EditText) findViewById(R.id.create_group_group_name_field);
		this.adminField = (EditText) findViewById(R.id.create_group_group_admin_field);
		// The admin field only displays a hint that the creator is admin. It is disabled, and its
		// text is never sent.
		this.adminField.setHint(this.getString(R.string.Group_Admin) + ": "
				+ this.getString(R.string.Yourself));
		this.adminField.setEnabled(false);

		this.inviteSpinner = (Spinner) findViewById(R.id.create_group_invite_spinner);
		Logger.debug("open group enabled = "
				+ this.session.getNetworkInfo().getAppConfig().isOpenGroupEnabled());

		this.inviteOptions = new ArrayList<String>();
		// refreshInviteOptions adds to this list without creating it, so the list has to be
		// allocated first.
		refreshInviteOptions();

		ArrayAdapter<String> inviteOptionAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, inviteOptions);
		inviteOptionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.inviteSpinner.setAdapter(inviteOptionAdapter);
		this.inviteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.log("TalkBox", "Spinner OnItemSelected: " + position + "/"
						+ id);
				// Turns the selected row into an invite type using the same offset as
				// getSelectedInviteType. The password field is visible only for the password type.
				if (optionOffset + id == OPTION_PASSWORD_GROUP) {
					passwordField.setVisibility(View.VISIBLE);
				} else {
					passwordField.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.addMemberBtn = (TextView) findViewById(R.id.create_group_add_group_member_btn);
		this.addMemberBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showMemberPicker();
			}
		});
		// Without contacts there is nobody to pick, so the add-member button is hidden.
		if (contacts != null && contacts.size() > 0) {
			this.addMemberBtn.setVisibility(View.VISIBLE);
		} else {
			this.addMemberBtn.setVisibility(View.GONE);
		}
		this.passwordField = (EditText) findViewById(R.id.password_field);

		this.memberListLayout = (LinearLayout) findViewById(R.id.create_group_member_list_layout);
		// The adapter starts out sharing the selectedIds list object. setSelectedMembers later
		// points it at each new list.
		adapter = new GroupMemberListAdapter(this, selectedIds);
		listview = (ListView) findViewById(R.id.create_group_memberlist);
		listview.setAdapter(adapter);
		listview.setAlwaysDrawnWithCacheEnabled(false);
		listview.setCacheColorHint(0);
		listview.setDivider(null);
		listview.setSelector(new ColorDrawable(0));
		// Run once on the empty member list, which leaves the list at zero height until members
		// are chosen.
		fixListViewHeight(listview);
	}

	/**
	 * Rebuilds the options in the order Close, Password, Open. Close needs contacts and
	 * canCloseGroup, and Password and Open are added as a pair only when open groups are enabled.
	 * A list of 3 or 1 starts at Close, so the offset is 0. A list of 2 can only be Password plus
	 * Open, so the offset is 1.
	 */
	private void refreshInviteOptions() {
		if (this.inviteOptions != null && this.inviteOptions.size() > 0) {
			this.inviteOptions.clear();
		}
		if (this.contacts != null && this.contacts.size() > 0 && canCloseGroup) {
			Logger.debug("Close Group");
			inviteOptions.add(this.getString(R.string.Close_Group));
		}

		if (this.session.getNetworkInfo().getAppConfig().isOpenGroupEnabled()) {
			Logger.debug("Password Protected + Open Group");
			inviteOptions.add(this.getString(R.string.Password_Group));
			inviteOptions.add(this.getString(R.string.Open_Group) + "("
					+ this.getString(R.string.Free_To_Join) + ")");
		}

		if (inviteOptions.size() == 3) {
			optionOffset = 0;
		} else if (inviteOptions.size() == 2) {
			optionOffset = 1;
		} else {
			optionOffset = 0;
		}
	}

	/**
	 * Used after a failed creation. It re-reads contacts, rebuilds the invite options and empties
	 * the member selection shown by the adapter.
	 */
	private void reloadGroupData() {
		this.contacts = this.session.getDataStore().getSortedContacts();
		refreshInviteOptions();
		this.selectedIds.clear();
		this.adapter.setSelectedIds(selectedIds);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The group name is checked first, and password rules apply only when the password type is
	 * chosen. Each failure shows its own alert. The alphanumeric check runs only if the empty and
	 * length checks passed, and dismissing its alert clears the password. The method returns false
	 * whenever any alert was shown.
	 */
	private boolean validateInput() {
		boolean isValid = true;
		if (isValid && TextUtils.isEmpty(this.groupNameField.getText())) {
			isValid = false;
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(R.string.Alert_Enter_Group_Name)
					.setPositiveButton(R.string.Confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else if (getSelectedInviteType() == OPTION_PASSWORD_GROUP) {
			// password group password cannot be empty
			if (TextUtils.isEmpty(this.passwordField.getText())) {
				isValid = false;
				new AlertDialog.Builder(this)
						.setTitle("")
						.setMessage(R.string.Alert_Enter_Password)
						.setPositiveButton(R.string.Confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
			// length() is the character count of the field's text, compared against
			// MAX_PASSWORD_LENGTH.
			if (this.passwordField.length() > MAX_PASSWORD_LENGTH) {
				isValid = false;
				new AlertDialog.Builder(this)
						.setTitle("")
						.setMessage(
								getString(R.string.Alert_Password_Too_Long,
										MAX_PASSWORD_LENGTH))
						.setPositiveButton(R.string.Confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}

			if (isValid) {
				// password should be alphanumeric
				if (!DeviceInfo.isAlphanumeric(this.passwordField.getText()
						.toString())) {
					isValid = false;
					new AlertDialog.Builder(this)
							.setTitle("")
							.setMessage(
									R.string.Alert_Password_Should_Only_Contains_Letters_And_Digits)
							.setPositiveButton(R.string.Confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											CreateGroupActivity.this.passwordField
													.setText("");
											dialog.dismiss();
										}
									}).show();
				}
			}
		}
		return isValid;
	}

	private void showLogo() {
		logoView.setImageBitmap(logo);
	}

	/**
	 * The dialog works on a copy, so toggles never touch the activity's list. Only Done passes the
	 * copy back through setSelectedMembers, and Back throws the changes away.
	 */
	private void showMemberPicker() {
		CopyOnWriteArrayList<Integer> copySelectedIds = new CopyOnWriteArrayList<Integer>(
				selectedIds);
		MemberListDialogFragment picker = new MemberListDialogFragment(
				contacts, copySelectedIds);
		picker.show(this.getSupportFragmentManager(), "MemberListDialogFragment");
	}

	class MemberListDialogFragment extends DialogFragment {

		private ArrayList<Contact> contacts;
		private CopyOnWriteArrayList<Integer> selectedIds;

		private RelativeLayout backBtn;
		private TextView doneBtn;
		private ListView memberListView;
		private MemberListAdapter adapter;

		public MemberListDialogFragment(ArrayList<Contact> contacts,
				CopyOnWriteArrayList<Integer> selectedIds) {
			this.contacts = contacts;
			this.selectedIds = selectedIds;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The style is set in onCreate so that it is in place before the dialog's view is
			// built.
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Gives the dialog a transparent window, dims what lies behind it to 0.7 and ignores
			// touches outside it, so the user must leave with Back or Done.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
			lp.dimAmount = 0.7f;
			getDialog().getWindow().setAttributes(lp);
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getDialog().setCanceledOnTouchOutside(false);

			View rootView;
			rootView = inflater.inflate(
					R.layout.dialog_add_member_list, null);
			backBtn = (RelativeLayout) rootView
					.findViewById(R.id.dialog_add_member_back_btn);
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getDialog().onBackPressed();
				}
			});
			doneBtn = (TextView) rootView
					.findViewById(R.id.dialog_add_member_done_btn);
			doneBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A new ArrayList is handed over, so the activity's list is separate from this
					// dialog's working copy.
					ArrayList<Integer> tempList = new ArrayList<Integer>(
							selectedIds);
					setSelectedMembers(tempList);
					dismiss();
				}
			});
			adapter = new MemberListAdapter(getActivity());
			memberListView = (ListView) rootView
					.findViewById(R.id.dialog_add_member_member_list);
			memberListView.setAdapter(adapter);
			memberListView.setAlwaysDrawnWithCacheEnabled(false);
			memberListView.setCacheColorHint(0);
			memberListView.setDivider(null);
			memberListView.setSelector(new ColorDrawable(0));
			memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						android.view.View view, int position, long id) {
					// The row position is also the index into contacts, because the adapter's rows
					// come straight from that list.
					Contact contact = contacts.get(position);
					if (selectedIds.contains(contact.getItemId())) {
						// Integer.valueOf makes this remove the element equal to the id, rather
						// than the element at the position given by the id.
						selectedIds.remove(Integer.valueOf(contact.getItemId()));
					} else {
						selectedIds.add(contact.getItemId());
					}
					// Redraws the rows so each checkbox matches the updated selection.
					adapter.notifyDataSetChanged();
				};
			});

			return rootView;
		}

		/**
		 * One row per contact. Each row's checkbox is checked when that contact's item id is in
		 * the dialog's selectedIds.
		 */
		public class MemberListAdapter extends BaseAdapter {

			private Context context;

			public MemberListAdapter(Context context) {
				this.context = context;
			}

			public int getCount() {
				return contacts.size();
			}

			public Object getItem(int position) {
				return contacts.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView,
					ViewGroup parent) {
				// A view is reused only if it carries a holder tag. Otherwise a new row is
				// inflated and given a holder.
				if (convertView == null || convertView.getTag() == null) {
					convertView = createItemView(position, parent);
				}
				bindView(convertView, position);
				return convertView;
			}

			public View createItemView(int position, ViewGroup parent) {
				View view;
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.walkie_add_member_list_item,
						parent, false);
				initViewHolder(view);
				return view;
			}

			public void bindView(View view, int position) {
				DialogMemberViewHolder holder = (DialogMemberViewHolder) view
						.getTag();

				Contact contact = contacts.get(position);
				holder.nameView.setText(contact.getContactName());
				final String number = contact.getNumber();
				((TalkBoxActivity) getActivity()).getApp().getAvatarCache()
						.displayImage(Integer.valueOf(contact.getItemId()), number,
								holder.avatarView);
				if (selectedIds.contains(contact.getItemId())) {
					holder.checkBoxView.setChecked(true);
				} else {
					holder.checkBoxView.setChecked(false);
				}
			}

			private void initViewHolder(View view) {
				DialogMemberViewHolder newHolder = new DialogMemberViewHolder();
				newHolder.avatarView = (ProfileImageView) view
						.findViewById(R.id.group_item_avatar);
				newHolder.nameView = (TextView) view
						.findViewById(R.id.group_item_groupname);
				newHolder.checkBoxView = (CheckBox) view
						.findViewById(R.id.group_item_tick_checkbox);
				view.setTag(newHolder);
			}
		}

		final class DialogMemberViewHolder {
			ProfileImageView avatarView;
			TextView nameView;
			CheckBox checkBoxView;
		}
	}

	public void noOp() {
	}

	final class MemberViewHolder {
		ProfileImageView avatarView;
		TextView nameView;
		CheckBox checkBoxView;
	}

	/**
	 * Shows the chosen member ids in the activity. isEnabled returns false for every row, so rows
	 * do not react to taps. Each row looks up its contact by id when it is bound.
	 */
	class GroupMemberListAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Integer> selectedIds;

		public GroupMemberListAdapter(Context context,
				ArrayList<Integer> selectedIds) {
			this.context = context;
			this.selectedIds = selectedIds;
		}

		/**
		 * Needed because setSelectedMembers swaps in a new list object, which the adapter would
		 * otherwise not see.
		 */
		public void setSelectedIds(ArrayList<Integer> selectedIds) {
			this.selectedIds = selectedIds;
		}

		public int getCount() {
			return selectedIds.size();
		}

		public Object getItem(int position) {
			return selectedIds.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean isEnabled(int position) {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null || convertView.getTag() == null) {
				convertView = createItemView(position, parent);
			}
			bindView(convertView, position);
			return convertView;
		}

		public View createItemView(int position, ViewGroup parent) {
			View view;
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(
					R.layout.walkie_add_member_list_item_gray, parent, false);
			initViewHolder(view);
			return view;
		}

		public void bindView(View view, int position) {
			MemberViewHolder holder = (MemberViewHolder) view.getTag();
			Contact contact = session.getContactManager().getContact(
					selectedIds.get(position));
			// An id with no matching contact leaves the row's name and avatar unbound.
			if (contact != null) {
				holder.nameView.setText(contact.getContactName());
				final String number = contact.getNumber();
				getApp().getAvatarCache().displayImage(Integer.valueOf(contact.getItemId()),
						number, holder.avatarView);
			}
		}

		private void initViewHolder(View view) {
			MemberViewHolder newHolder = new MemberViewHolder();
			newHolder.avatarView = (ProfileImageView) view
					.findViewById(R.id.group_item_avatar);
			newHolder.nameView = (TextView) view
					.findViewById(R.id.group_item_groupname);
			newHolder.checkBoxView = (CheckBox) view
					.findViewById(R.id.group_item_tick_checkbox);
			view.setTag(newHolder);
		}

	}

	/**
	 * Spinner item id plus offset. For example, with Password and Open listed, selecting Open
	 * gives id 1 plus offset 1, which is 2 (OPTION_OPEN_GROUP). With no entries the spinner
	 * reports -1, which matches no constant.
	 */
	private int getSelectedInviteType() {
		return (int) this.inviteSpinner.getSelectedItemId() + optionOffset;
	}

	/**
	 * The type and password are read here, on the UI thread, before the task starts.
	 */
	private void submitCreateGroup() {
		CreateGroupTask task = new CreateGroupTask(getSelectedInviteType(),
				this.passwordField.getText().toString());
		task.execute(new String[0]);
	}

	/**
	 * Adopts the list returned by the dialog. It shows the member section only when the list is
	 * non-empty, points the adapter at the list and recomputes the list height.
	 */
	private void setSelectedMembers(ArrayList<Integer> selectedIds) {
		this.selectedIds = selectedIds;
		if (this.selectedIds.size() > 0) {
			this.memberListLayout.setVisibility(View.VISIBLE);
		} else {
			this.memberListLayout.setVisibility(View.GONE);
		}
		this.adapter.setSelectedIds(this.selectedIds);
		this.adapter.notifyDataSetChanged();
		fixListViewHeight(listview);
	}

	/**
	 * Example with a target side T = toPixels(120) of 240 and a 400x300 image with no rotation.
	 * The short side sets the scale, so width = 240*400/300 = 320. The image is scaled to 320x240,
	 * then cropped from x = 40 to 240x240. Any exception is printed and the remaining steps are
	 * skipped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case REQUEST_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				try {
					int width = DeviceInfo.toPixels(120f);
					int height = DeviceInfo.toPixels(120f);
					// The image is decoded at a sample size based on the target side, which keeps
					// the decoded bitmap close to the size needed.
					int requesetSize = Math.max(width, height);
					Bitmap source = BitmapUtils.decodeSampledUri(selectedImage,
							requesetSize);
					if (source != null) {
						int sourceW = source.getWidth();
						int sourceH = source.getHeight();
						int rotation = BitmapUtils.getRotation(this,
								selectedImage);
						Matrix m = null;
						// Rotates about the center, then maps the bounds to get the rotated size;
						// for example, 90 degrees on 300x400 gives 400x300. The matrix is rebuilt
						// to end at the new center, so that size and aspect ratio describe the
						// image as it will be displayed.
						if (rotation != 0) {
							int oX = source.getWidth() / 2;
							int oY = source.getHeight() / 2;
							m = new Matrix();
							m.preTranslate(-oX, -oY);
							m.postRotate(rotation);
							m.postTranslate(oX, oY);
							RectF r = new RectF(0, 0, source.getWidth(),
									source.getHeight());
							m.mapRect(r);
							sourceW = (int) r.width();
							sourceH = (int) r.height();
							m = new Matrix();
							m.preTranslate(-oX, -oY);
							m.postRotate(rotation);
							m.postTranslate(sourceW / 2, sourceH / 2);
						}
						// Stretches the longer side so that the shorter side equals the target,
						// which keeps the aspect ratio.
						if (sourceH > sourceW) {
							height = width * sourceH / sourceW;
						} else if (sourceH < sourceW) {
							width = height * sourceW / sourceH;
						}
						if (m == null) {
							m = new Matrix();
						}
						m.postScale((float) width / (float) sourceW, (float) height
								/ (float) sourceH);

						Bitmap scaled = Bitmap.createBitmap(source, 0, 0,
								source.getWidth(), source.getHeight(), m, true);
						// createBitmap can return the same object as its source. The source is
						// recycled only when a new bitmap was made.
						if (scaled != source) {
							source.recycle();
							source = null;
						}

						int w2 = DeviceInfo.toPixels(120f);
						int h2 = DeviceInfo.toPixels(120f);
						// Takes the centered target-sized square. The offsets are half of whatever
						// the scaled image has beyond the target on each side.
						logo = Bitmap.createBitmap(scaled, (width - w2) / 2, (height - h2) / 2, w2, h2);
						if (logo != scaled) {
							scaled.recycle();
							scaled = null;
						}
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Quality 100. The resulting bytes are what addGroup receives as the logo.
						logo.compress(Bitmap.CompressFormat.JPEG, 100, out);
						byte[] logoBytes = out.toByteArray();
						logoBase64 = HexUtils.toHexString(logoBytes, false);
						this.logoBytes = logoBytes;
						showLogo();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Shows a progress dialog that cannot be canceled while the request runs. The request itself
	 * runs on a background thread, and the reply is handled on the UI thread.
	 */
	class CreateGroupTask extends AsyncTask {
		private ProgressDialog progressDialog = null;
		/**
		 * This default is always overwritten by the constructor.
		 */
		private int groupType = OPTION_OPEN_GROUP;
		private String password = null;

		public CreateGroupTask(int groupType, String password) {
			progressDialog = new ProgressDialog(CreateGroupActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			this.groupType = groupType;
			this.password = password;
		}

		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		/**
		 * Runs on the background thread. A password group with "abc123" produces
		 * ["freeToJoin:false", "groupPassword:abc123"]; only the open type sends freeToJoin:true.
		 */
		protected ApiResponse createGroup(String... params) {
			ArrayList<String> flags = new ArrayList<String>();
			if (this.groupType == OPTION_OPEN_GROUP) {
				flags.add("freeToJoin:true");
			} else {
				flags.add("freeToJoin:false");
			}
			if (!TextUtils.isEmpty(this.password)
					&& this.groupType == OPTION_PASSWORD_GROUP) {
				flags.add("groupPassword:" + this.password);
			}

			// Puts the creator into the member list if missing. This changes the activity's
			// selectedIds, which is also the list the member adapter displays.
			if (!selectedIds.contains(session.getContactManager()
					.getOwnContact().getItemId())) {
				selectedIds.add(session.getContactManager().getOwnContact()
						.getItemId());
			}

			// The logo is null when no image was picked. The activity's selectedIds list is sent
			// as the members.
			ApiResponse api = ChatApi
					.addGroup(session.getSessionId(), 0,
							groupNameField.getText().toString(), logoBytes,
							flags, null, selectedIds);
			return api;
		}

		/**
		 * Does nothing once the activity is finishing. On success, confirming the dialog closes
		 * the screen. On failure, the message comes from the response's code, or is a generic text
		 * when there is no response, and confirming resets the form through reloadGroupData.
		 */
		protected void onGroupCreated(ApiResponse response) {
			if (!isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (response != null && response.isSuccess()) {
					AlertDialog confirm = new AlertDialog.Builder(
							CreateGroupActivity.this)
							.setTitle("")
							.setMessage(R.string.Create_Group_Success)
							.setPositiveButton(R.string.Confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											finish();
										}
									}).setCancelable(true).show();
				} else {
					AlertDialog warning = new AlertDialog.Builder(
							CreateGroupActivity.this)
							.setTitle("")
							.setMessage(
									(response == null) ? getString(R.string.Create_Group_Fail)
											: getApp().getErrorMessage(
													response.getMsgCode())).setPositiveButton(
											R.string.Confirm,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													reloadGroupData();
													dialog.dismiss();
												}
											}).show();
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// submitCreateGroup starts the task with a String[], so this cast to String[] holds.
			return this.createGroup((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onGroupCreated((ApiResponse) result);
		}
	}
}
