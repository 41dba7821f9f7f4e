/*
 * Shows the session's conversations as a sorted recent list, leaving out ones the user may no
 * longer see. items holds ConversationItem wrappers: loadRecents fills it once the activity
 * exists, and refreshList sorts it and redraws through RecentsAdapter. While the fragment is
 * resumed, conversation and membership listeners post their changes through a Handler so the list
 * and adapter change on the thread that created the fragment. Tapping a row opens WalkieActivity
 * for that conversation, and the row's history button opens MessageMenuDialog to choose between
 * history and, for groups, the message wall.
 */
package com.torvedor.talkbox;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pccw.ptt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import unnamed.ConnectionListener;
import unnamed.AppUtils;
import unnamed.FeatureFlags;
import unnamed.Group;
import unnamed.Logger;
import unnamed.TalkBoxSession;
import unnamed.VoiceBufferListener;
import unnamed.ReceivedMessage;
import unnamed.ConversationSummary;
import unnamed.Contact;

public class RecentsFragment extends Fragment{

	private static final String TIME_FORMAT = "h:mm a";
	private static final String DAY_FORMAT = "EEE";
	/**
	 * Formats dates as yyyyMMdd strings so bindItemView can test same-day by string equality in
	 * the default time zone.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}
	
	private TalkBoxSession userSession;
	
	private ListView listView;
	
	private ArrayList<ConversationItem> items;
	
	private RecentsAdapter adapter;
	
	/**
	 * Bound to the looper of the thread that builds the fragment; listener callbacks post through
	 * it so items is changed only on that thread.
	 */
	private Handler handler = new Handler();
	
	private VoiceBufferListener conversationListener = new VoiceBufferListener() {
		@Override
		public void onBufferPending(final ConversationSummary conversation) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.info("HomeActivity : recent conversation updated");
					// While the manager is syncing, the list is not re-sorted on each update.
					if(!userSession.getConversationManager().isSyncing()) {
						refreshList();
					}
				}
			});
		}
		
		@Override
		public void onBufferRemoved(final ConversationSummary conversation) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ConversationItem item = findItem(conversation);
					// Refreshes only when a matching item was actually removed.
					if (item != null && items.remove(item)) {
						refreshList();
					}
				}
			});
		}
		@Override
		public void onBufferAdded(final ConversationSummary conversation) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					items.add(new ConversationItem(conversation));
					Logger.info("HomeActivity : recent conversation created");
					if(!userSession.getConversationManager().isSyncing()) {
						refreshList();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	private ConnectionListener membershipListener = new ConnectionListener() {
		@Override
		public void onChanged() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ArrayList<Integer> allowed = userSession.getDataStore().getContactIds();
					
					boolean changed = false;
					// Walks backwards so removing index i does not shift the items still to be
					// checked.
					for (int i=items.size()-1; i>=0; i--) {
						ConversationItem item = items.get(i);
						boolean visible = isVisibleConversation(allowed, item.conversation);
						if (!visible) {
							items.remove(i);
							changed = true;
						}
					}
					if (changed) {
						refreshList();
					}
				}
			});
		}
	};
	
	public static RecentsFragment newInstance(){
		RecentsFragment fragment = new RecentsFragment();
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// The session is fetched here, and onResume and the listeners rely on it.
		userSession = ((TalkBoxActivity) getActivity()).getApp().getCurrentSession();
		
		loadRecents();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Created in onCreate so the list exists before onCreateView builds the adapter over it.
		items = new ArrayList<RecentsFragment.ConversationItem>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.walkie_frag_recent, container, false);
		
		listView = (ListView) view.findViewById(R.id.recent_list);
		
		adapter = new RecentsAdapter();
		listView.setAdapter(adapter);
		listView.setAlwaysDrawnWithCacheEnabled(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View parentView, int position,
					long id) {
				// The extras carry the conversation id and group flag; the hosting activity
				// finishes after starting the conversation screen.
				ConversationItem item = (ConversationItem)adapter.getItem(position);
				int tbId = item.conversation.getConversationId();
				boolean isGroup = item.conversation.isGroup();
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(getActivity(), WalkieActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("EXTRA_INTENT_TBID", tbId);
				intent.putExtra("EXTRA_INTENT_ISGROUP", isGroup);
				startActivity(intent);
				getActivity().finish();
				
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached only while resumed and detached in onPause; the refresh re-sorts
		// anything that changed while paused.
		userSession.getConversationManager().addListener(conversationListener);
		userSession.getOnlineStatusManager().addConnectionListener(membershipListener);
		refreshList();		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		userSession.getConversationManager().removeListener(conversationListener);
		userSession.getOnlineStatusManager().removeConnectionListener(membershipListener);
	}
	
	private void loadRecents(){
		// Load all conversations into for displaying, filter out the un-permitted members' conversations
		ArrayList<ConversationSummary> conversations = new ArrayList<ConversationSummary>(userSession.getConversationManager().getConversations());
		ArrayList<Integer> allowed = userSession.getDataStore().getContactIds();
		for (ConversationSummary conversation : conversations) {
			if (isVisibleConversation(allowed, conversation)) {
				ConversationItem item = new ConversationItem(conversation);
				items.add(item);
			}
		}
		Collections.sort(items);		
	}
	
	/**
	 * A group conversation is hidden only when the group is known and the current user is absent
	 * from its members or has a member type of 0 or less; a direct conversation is hidden only
	 * when its contact is known and not among allowedIds. Unknown groups or contacts stay visible.
	 */
	private boolean isVisibleConversation(ArrayList<Integer> allowedIds,
			ConversationSummary checkedContact) {
		if (checkedContact.isGroup()) {
			Group group = userSession.getNetworkMonitor().getGroup(
					checkedContact.getConversationId());
			if (group != null) {
				if (!group.getMembers().containsKey(
						userSession.getDataStore()
								.getUserRecord().getItemId())) {
					return false;
				} else {
					int memberType = group.getMembers().get(
							userSession.getDataStore()
									.getUserRecord().getItemId());
					if (memberType <= 0)
						return false;
				}
			}
		} else {
			Contact contact = userSession.getOnlineStatusManager().getContact(checkedContact.getConversationId());
			if (contact != null && !allowedIds.contains(contact.getItemId())) {
				return false;
			}
		}
		return true;
	}
	
	private ConversationItem findItem(ConversationSummary conversation) {
		for (ConversationItem item : items) {
			// Matched by reference, so only the same ConversationSummary instance counts.
			if (item.conversation == conversation) { 
				return item;
			}
		}
		return null;
	}
	
	private void refreshList() {
		// Sorts with ConversationItem.compareTo before notifying so the order follows the latest
		// data.
		Collections.sort(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views in the view tag so recycled rows skip findViewById.
	 */
	static final class ItemViewHolder {
		ImageView unreadIcon;
		ImageView directionIcon;
		TextView nameText;
		TextView timeText;
		ImageButton historyButton;

		private ItemViewHolder() {
		}
	}
	
	class RecentsAdapter extends BaseAdapter{

		public RecentsAdapter() {
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private View createItemView(ViewGroup parent, int position) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.walkie_recent_list_item, parent, false);
			// The holder is stored as the view tag, which getView checks to decide whether a
			// recycled view can be reused.
			initViewHolder(view, position);
			return view;
		}
		
		private void initViewHolder(View view, int position) {
			ItemViewHolder holder = new ItemViewHolder();
			holder.unreadIcon = (ImageView)view.findViewById(R.id.walkie_recent_item_unread);
			holder.directionIcon = (ImageView)view.findViewById(R.id.walkie_recent_item_inout_type);
			holder.nameText = (TextView)view.findViewById(R.id.walkie_recent_item_displayname);
			holder.timeText = (TextView)view.findViewById(R.id.walkie_recent_item_time);
			holder.historyButton = (ImageButton)view.findViewById(R.id.walkie_recent_item_history_btn);
			view.setTag(holder);
		}
		
		private void bindItemView(View view, ConversationItem item) {
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			final ConversationSummary conversation = item.conversation;
			
			// The unread dot and history button appear only with SYNC_ENABLED; the dot shows when
			// the conversation is active or hidden.
			if(FeatureFlags.SYNC_ENABLED){
				if (conversation.isActive() || conversation.isHidden()) {
					holder.unreadIcon.setVisibility(View.VISIBLE);
				} else {
					holder.unreadIcon.setVisibility(View.INVISIBLE);
				}
				holder.historyButton.setVisibility(View.VISIBLE);
				
				// A new listener is set on every bind because recycled rows may have belonged to
				// another conversation.
				holder.historyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new MessageMenuDialog(conversation.getConversationId(), 
								conversation.isGroup(),
								conversation.isActive(),
								conversation.isHidden()).show(getFragmentManager(), "MessageHistoryDialog");
					}
				});
			}else{
				holder.unreadIcon.setVisibility(View.INVISIBLE);
				holder.historyButton.setVisibility(View.INVISIBLE);
			}
			
			// Cleared first so a recycled row never keeps the previous name; a group with no name
			// or the placeholder default name is left blank.
			holder.nameText.setText("");
			if (item.conversation.isGroup()) {
				Group group = userSession.getNetworkMonitor().getGroup(
						item.conversation.getConversationId());
				if (group != null && group.getGroupName() != null
						&& !group.getGroupName().equals("_?Talkbox?_Group_Default_Name__")) {
					holder.nameText.setText(group.getGroupName());
				}
			} else {
				Contact contact = userSession.getOnlineStatusManager()
						.getContact(item.conversation.getConversationId());
				if (contact != null) {
					holder.nameText.setText(contact.getContactName());
				}
			}
			
			// Rows whose message is a ReceivedMessage show the incoming icon; any other message
			// shows outgoing.
			if (item.conversation.getMessage() instanceof ReceivedMessage) {
				holder.directionIcon.setImageResource(R.drawable.walkie_icon_incoming);
			} else {
				holder.directionIcon.setImageResource(R.drawable.walkie_icon_outgoing);
			}
			Date date = item.conversation.getLastActivity();
			// Today shows the time (e.g. 3:05 PM), the past seven days the weekday (e.g. Tue), and
			// anything older the localized date format.
			if (DATE_FORMAT.format(date).equals(DATE_FORMAT.format(new Date()))) {
				holder.timeText.setText(AppUtils.formatDate(date, TIME_FORMAT));
			} else {
				final Calendar COMPARE_DATE = Calendar.getInstance();
				COMPARE_DATE.add(Calendar.DAY_OF_MONTH, -7);
				if (date.after(COMPARE_DATE.getTime())) {
					holder.timeText.setText(AppUtils.formatDate(date, DAY_FORMAT));
				} else {
					holder.timeText.setText(AppUtils.formatDate(date, getString(R.string.DateFormat)));
				}
			}
					
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A view without a holder tag is replaced by a freshly inflated row.
			if (convertView == null || convertView.getTag() == null) {
				convertView = createItemView(parent, position);
			}
			bindItemView(convertView, items.get(position));
			return convertView;
		}
		
		
	}
	
	/**
	 * Wraps a conversation so the list sorts by ConversationSummary.compareByDate.
	 */
	class ConversationItem implements Comparable {
		private ConversationSummary conversation;

		@Override
		public int compareTo(Object another) {
			return compareConversation((ConversationItem)another);
		}
		
		public ConversationItem(ConversationSummary conversation) {
			this.conversation = conversation;
		}
		public int compareConversation(ConversationItem another) {
			return this.conversation.compareByDate(another.conversation);
		}
	}
	class MessageMenuDialog extends DialogFragment{
		
		private int conversationId;
		private boolean isGroup;
		private boolean hasHistoryUnread = false;
		private boolean hasWallUnread = false;
		
		private RelativeLayout historyButton;
		private ImageView historyUnreadDot;
		private RelativeLayout wallButton;
		private ImageView wallUnreadDot;
		
		/**
		 * bindItemView passes the conversation's active flag as hasHistoryUnread and its hidden
		 * flag as hasWallUnread.
		 */
		public MessageMenuDialog(int conversationId, 
				boolean isGroup, 
				boolean hasHistoryUnread,
				boolean hasWallUnread){
			super();
			this.conversationId = conversationId;
			this.isGroup = isGroup;
			this.hasHistoryUnread = hasHistoryUnread;
			this.hasWallUnread = hasWallUnread;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        // Frameless style over the platform dialog theme.
	        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Transparent window with a 0.7 dim behind; touches outside do not close it.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
			lp.dimAmount = 0.7f;
			getDialog().getWindow().setAttributes(lp);
          
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
          
			getDialog().setCanceledOnTouchOutside(false);
			
			View dialogView = inflater.inflate(R.layout.dialog_message_history, null);				
			
			historyButton = (RelativeLayout) dialogView.findViewById(R.id.dialog_menu_msg_history_btn);
			historyButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Each option dismisses the menu before starting its activity with the
					// conversation id.
					dismiss();
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(getActivity(), MessageHistoryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("EXTRA_INTENT_TBID",
							conversationId);
					intent.putExtra("EXTRA_INTENT_IS_GROUP",
							isGroup);
					startActivity(intent);
				}				
			});
			historyUnreadDot = (ImageView) dialogView.findViewById(R.id.dialog_menu_msg_history_btn_unread);
			if(hasHistoryUnread){
				historyUnreadDot.setVisibility(View.VISIBLE);
			}
			
			wallButton = (RelativeLayout) dialogView.findViewById(R.id.dialog_menu_msg_wall_btn);
			wallButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dismiss();

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(getActivity(), MessageWallActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("EXTRA_INTENT_TBID",
							conversationId);
					startActivity(intent);
				}				
			});
			wallUnreadDot = (ImageView) dialogView.findViewById(R.id.dialog_menu_msg_wall_btn_unread);
			// The wall option is kept only for group conversations, and its dot shows only when
			// hasWallUnread is set.
			if(isGroup){
				if(hasWallUnread){
					wallUnreadDot.setVisibility(View.VISIBLE);
				}				
			}else{
				wallButton.setVisibility(View.GONE);
			}
            
			return dialogView;
		}
		
	}

}
