package com.torvedor.talkbox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import unnamed.Contact;
import unnamed.Group;
import unnamed.NamedItem;

/**
 * This class is responsible for showing the current status of PTT.
 */
public class PTTStatusFragment extends DialogFragment
{

	/**
	 * Display modes. refresh() treats any value other than MODE_INDEXED as direct.
	 */
	protected final static int MODE_INDEXED = 0;

	protected final static int MODE_DIRECT = 1;

	/**
	 * Tags stored on the action button. The click handler matches them with equals(), so a tag
	 * must be one of these Integer values.
	 */
	protected final static Integer PLAY_TAG = 0;

	protected final static Integer ARROW_TAG = 1;

	/**
	 * The owning application
	 */
	private TalkBoxApplication app;

	/**
	 * Listener for this fragment
	 */
	PTTStatusFragmentListener listener;

	/**
	 * Indexed target
	 */
	private int targetIndex = -1;

	/**
	 * Current target
	 */
	private NamedItem target;

	/**
	 * Action button (play or arrow)
	 */
	private ImageView actionButton;

	/**
	 * User's avatar
	 */
	private ProfileImageView avatarView;

	/**
	 * Label
	 */
	private TextView labelView;

	/**
	 * Progress
	 */
	private ProgressBar progressBar;

	/**
	 * Vertical position adjustment
	 */
	private int offsetY = 30;

	/**
	 * Current display mode
	 */
	private int mode;

	/**
	 * Cancelled
	 */
	boolean cancelled = false;

	/**
	 * Interface for I/O between this fragment and its owner
	 */
	public interface PTTStatusFragmentListener
	{

		void onPlayRequested();

		void onTargetSelected(NamedItem target);

		void onAttached();

		void onShown(PTTStatusFragment fragment);

		void onDismissed();

	}

	/**
	 * @param listener The callback listener to be used by this fragment.
	 */
	public void setListener(PTTStatusFragmentListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Allowing state loss lets the dialog be shown even after the host activity has saved its
	 * state. A dialog added in that window is not restored if the activity is recreated.
	 */
	@Override
	public void show(FragmentManager manager, String tag)
	{
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Creates a new instance of the fragment.
	 * 
	 * @param app The application.
	 * @param listener The callback listener to set.
	 * @return The new instance.
	 */
	public static PTTStatusFragment newInstance(TalkBoxApplication app, PTTStatusFragmentListener listener)
	{
		// app and listener are kept only in fields, not in the arguments bundle. A fragment
		// recreated by the framework takes app from its activity in onAttach; its listener is null.
		PTTStatusFragment fragment = new PTTStatusFragment();
		fragment.app = app;
		fragment.listener = listener;
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (this.app == null)
		{
			this.app = (TalkBoxApplication) activity.getApplication();
		}
		// The listener is optional and may be null at any callback.
		if (this.listener != null)
		{
			this.listener.onAttached();
		}
	}

	/**
	 * Set the y offset of this fragment's view.
	 * 
	 * @param offsetY The y offset.
	 */
	public void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
	}

	/**
	 * Sets this fragment to be indexed with the given indexed target.
	 * 
	 * @param targetIndex The target index
	 * @param target The target
	 */
	public void setIndexedTarget(int targetIndex, NamedItem target)
	{
		// Must be called before the view is created, or refresh() must be called afterwards,
		// because the display is only built from these fields.
		this.targetIndex = targetIndex;
		this.target = target;
		this.mode = MODE_INDEXED;
	}

	/**
	 * Sets this fragment to show the given target directly.
	 * 
	 * @param target The target
	 */
	public void setTarget(NamedItem target)
	{
		this.target = target;
		this.mode = MODE_DIRECT;
	}

	/**
	 * Checks if the current indexed target is the same with the indexed target to set.
	 */
	public boolean isChangedIndexed(int targetIndex, NamedItem target)
	{
		return isChangedMode(targetIndex, target, MODE_INDEXED);
	}

	/**
	 * Checks if the current indexed target is the same with the indexed target to set.
	 */
	public boolean isChanged(NamedItem target)
	{
		return isChangedMode(-1, target, MODE_DIRECT);
	}

	/**
	 * Checks if the current target is the same with the target to set.
	 */
	public boolean isChangedMode(int targetIndex, NamedItem target, int mode)
	{
		boolean isChanged = false;
		// A null target always reports no change. A mode other than the two constants always
		// reports a change.
		if (target != null)
		{
			if (mode == MODE_INDEXED)
			{
				if (this.mode != mode || !(this.target.getItemId() == target.getItemId())
						|| this.targetIndex != targetIndex)
				{
					isChanged = true;
				}
			}
			else if (mode == MODE_DIRECT)
			{
				if (this.mode != mode || !(this.target.getItemId() == target.getItemId()))
				{
					isChanged = true;
				}
			}
			else
			{
				isChanged = true;
			}
		}
		return isChanged;
	}

	/**
	 * Updates the display.
	 */
	public void refresh()
	{
		// Draws the display from the stored target. It writes to the views, so it must only run
		// after onCreateView has looked them up.
		if (this.mode == MODE_INDEXED)
		{
			updateIndexed(this.targetIndex, this.target);
		}
		else
		{
			updateDirect(this.target);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (listener != null)
		{
			listener.onDismissed();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No frame, with the custom dialog style applied before the dialog is built.
		setStyle(STYLE_NO_FRAME, R.style.pttStatusDialogStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// onShown runs before the window is configured and before the views exist. The listener
		// must not rely on this fragment's views yet.
		if (this.listener != null)
		{
			this.listener.onShown(this);
		}
		Window window = getDialog().getWindow();
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity behind it.
		// Clearing the dim keeps that activity fully visible.
		window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams params = window.getAttributes();
		// With top gravity, y is measured down from the top of the screen. The default is 30 px.
		// setOffsetY only takes effect if it is called before the view is created.
		params.y = offsetY;
		params.gravity = Gravity.TOP;
		window.setAttributes(params);

		View view = inflater.inflate(R.layout.ptt_status_dialog, container);
		this.actionButton = (ImageView) view.findViewById(R.id.ptt_status_action_button);
		if (this.actionButton != null)
		{
			this.actionButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// Only indexed mode sets a tag. Direct mode hides the button instead.
					if (actionButton.getTag().equals(PLAY_TAG))
					{
						onPlayClicked();
					}
					else if (actionButton.getTag().equals(ARROW_TAG))
					{
						onSelectClicked();
					}
				}

			});
		}
		this.avatarView = (ProfileImageView) view.findViewById(R.id.ptt_status_avatar);
		this.labelView = (TextView) view.findViewById(R.id.ptt_status_label);
		this.progressBar = (ProgressBar) view.findViewById(R.id.ptt_status_playing_progess_bar);
		// Must come after all views are looked up, because both update methods write to them.
		refresh();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The same window settings are applied again on the next main-loop pass, so they hold
		// after the dialog window has been laid out.
		getView().post(new Runnable() {

			@Override
			public void run()
			{
				Window window = getDialog().getWindow();
				window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
				window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				LayoutParams params = window.getAttributes();
				params.y = offsetY;
				params.gravity = Gravity.TOP;
				window.setAttributes(params);
				getView().invalidate();
			}

		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Event handler for when the play button is clicked.
	 */
	private void onPlayClicked()
	{
		if (this.listener != null)
			this.listener.onPlayRequested();
	}

	/**
	 * Event handler for when the target is selected.
	 */
	private void onSelectClicked()
	{
		if (this.listener != null)
			this.listener.onTargetSelected(this.target);
	}

	@SuppressWarnings("unused")
	private void launchActivity(Class<?> activity)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(getActivity(), activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Updates the labels and display according to the current indexed target.
	 */
	private void updateIndexed(int targetIndex, NamedItem target)
	{
		// An indexed status can be dismissed by the user. A direct status cannot be.
		this.setCancelable(true);
		if (target instanceof Contact)
		{
			// Both branches look up the speaker by targetIndex. The group branch adds the group
			// name to the label.
			Contact contact = app.getCurrentSession().getOnlineStatusManager().getContact(targetIndex);
			String name = contact.getContactName();
			String number = contact.getNumber();
			this.app.getAvatarCache().displayImage(targetIndex, number, this.avatarView);
			this.labelView.setText(name + " " + getString(R.string.IsWhispering));
		}
		else if (target instanceof Group)
		{
			Contact contact = app.getCurrentSession().getOnlineStatusManager().getContact(targetIndex);
			String name = contact.getContactName();
			String number = contact.getNumber();
			this.app.getAvatarCache().displayImage(targetIndex, number, this.avatarView);
			this.labelView.setText(name + " " + getString(R.string.IsSpeaking) + " @ " + ((Group) target).getGroupName());
		}

		// When nothing is playing, a play button is shown. While playing, an arrow that selects
		// the target and a progress bar are shown instead.
		if (!isPlaying())
		{
			this.actionButton.setVisibility(View.VISIBLE);
			this.actionButton.setImageResource(R.drawable.btn_play_selector);
			this.actionButton.setTag(PTTStatusFragment.PLAY_TAG);
			progressBar.setVisibility(View.GONE);
		}
		else
		{
			this.actionButton.setVisibility(View.VISIBLE);
			this.actionButton.setImageResource(R.drawable.icon_arrow);
			this.actionButton.setTag(PTTStatusFragment.ARROW_TAG);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the labels and display according to the current direct target.
	 */
	private void updateDirect(NamedItem target)
	{
		// The direct status shows the user's own profile. It stays until it is dismissed in code.
		this.setCancelable(false);
		int avatarId = app.getCurrentSession().getDataStore().getUserRecord().getItemId();
		app.getCurrentSession().getDataStore().getUserRecord().getContactName();
		String number = app.getCurrentSession().getDataStore().getUserRecord().getNumber();
		this.app.getAvatarCache().displayImage(avatarId, number, this.avatarView);

		// The target must be a Contact or a Group. Anything that is not a Contact is treated as a
		// Group.
		if (target instanceof Contact)
		{
			this.labelView.setText(getString(R.string.Speaking_To_Format, ((Contact) target).getContactName()));
		}
		else
		{
			this.labelView.setText(getString(R.string.Speaking) + " @ " + ((Group) target).getGroupName());
		}

		this.actionButton.setVisibility(View.GONE);
	}

	/**
	 * Checks if the application is playing a PTT.
	 */
	private boolean isPlaying()
	{
		return (app.getPlayingVoiceSession() != null);
	}

}
