package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import unnamed.ChatApi;
import unnamed.ExternalStorage;
import unnamed.Group;
import unnamed.ConversationSummary;
import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.MessageListResponse;
import unnamed.DiscreteMessage;
import unnamed.Contact;
import unnamed.StoragePaths;
import unnamed.TalkBoxSession;

public class MessageWallActivity extends TalkBoxActivity {
	public static final String EXTRA_INTENT_TBID = "EXTRA_INTENT_TBID";
	
	private static final int REQUEST_TAKE_PHOTO = 0;
	private static final int REQUEST_CHOOSE_PHOTO = 1;
	private static final int REQUEST_POST = 2;
	
	private TalkBoxSession session;
	private ArrayList<DiscreteMessage> messages;
	private int unreadPosition = 0;
	
	private RelativeLayout backButton;
	private ProfileImageView avatar;
	private TextView displayNameView;
	private RelativeLayout sendTextButton;
	private RelativeLayout takePhotoButton;
	private RelativeLayout choosePhotoButton;

	private MessageAdapter adapter;
	private DiscreteMessagesListView messagesList;
	private FrameLayout listContainer;
	private View footerView;
	private LinearLayout footerMain;
	private ImageView footerProgress;
	private ImageView progressSpinner;
	private TextView emptyHint;
    private Animation rotateAnimation;
    private Handler mainHandler = new Handler();
    
    private Group chat;
    
    public Group getChat() {
    	return chat;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the session
		session = this.getApp().getCurrentSession();
		
		// Get the associated chat
		int chatId = getIntent().getIntExtra(MessageWallActivity.EXTRA_INTENT_TBID, -1);
		
		// No session or associated chat
		if(session == null) {
			finish();
			return;
		}
		
		this.chat = this.session.getNetworkMonitor().getGroup(chatId);
		
		if(chat == null) {
            finish();
            return;
        }
		
		// Init the message array
		messages = new ArrayList<DiscreteMessage>();
		
		// Set the default view
		setContentView(R.layout.walkie_act_message_wall);
		
		backButton = (RelativeLayout) findViewById(R.id.message_wall_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		avatar = (ProfileImageView) findViewById(R.id.messages_wall_avatar);
		displayNameView = (TextView) findViewById(R.id.messages_wall_displayname);
		this.getApp().getGroupImageCache().displayImage(chat.getId(), chat.getDescription(), avatar);
		displayNameView.setText(chat.getGroupName());
		
		sendTextButton = (RelativeLayout) findViewById(R.id.message_wall_send_text_btn);
		sendTextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Launch the message post activity
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(MessageWallActivity.this, PostWallActivity.class);
				intent.putExtra("EXTRA_INTENT_TBID", chat.getId());
				MessageWallActivity.this.startActivityForResult(intent, REQUEST_POST);
			}
		});
		takePhotoButton = (RelativeLayout) findViewById(R.id.message_wall_take_photo_btn);
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MessageWallActivity.this.getTempImageFile(true)));
                MessageWallActivity.this.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			}
		});
		choosePhotoButton = (RelativeLayout) findViewById(R.id.message_wall_choose_photo_btn);
		choosePhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Intent getImageIntent = new Intent(Intent.ACTION_PICK);
                getImageIntent.setType("image/*");
                startActivityForResult(getImageIntent, REQUEST_CHOOSE_PHOTO);
			}
		});
		
		emptyHint = (TextView) findViewById(R.id.message_wall_messages_list_hint);
		progressSpinner = (ImageView) findViewById(R.id.message_wall_messages_list_progress_bar);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		progressSpinner.setAnimation(rotateAnimation);
		
		// Set up list view
		adapter = new MessageAdapter();
		messagesList = new DiscreteMessagesListView(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.walkie_message_history_list_footer, null, false);
		footerMain = (LinearLayout) footerView.findViewById(R.id.footer_main_child);
		footerMain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadMessages();
			}
		});
		footerProgress = (ImageView) footerMain.findViewById(R.id.footer_progressbar);
		
		messagesList.addHeaderView(footerView);
		messagesList.setAdapter(adapter);
		messagesList.setAlwaysDrawnWithCacheEnabled(false);
		messagesList.setCacheColorHint(0);
		
		ColorDrawable dr = new ColorDrawable(Color.parseColor("#A4A4A4"));
		messagesList.setDivider(dr);
		messagesList.setDividerHeight(1);
		messagesList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		messagesList.setVerticalFadingEdgeEnabled(false);
		messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(!messagesList.pendingTop && messagesList.hasMore && !messagesList.loading 
						&& firstVisibleItem + visibleItemCount == totalItemCount) {
					loadMoreMessages();
				}
			}
		});
		
		listContainer = (FrameLayout) findViewById(R.id.message_wall_list_container);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        listContainer.addView(messagesList, layoutParams);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Load messages
		if(messagesList.pendingTop) {
			loadMoreMessages();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(getApp().getPreviewImageCache() != null)
			getApp().getPreviewImageCache().release();
	}
	
	public void showFooter() {
		if (!isFinishing()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					footerMain.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void hideFooter() {
		if (!isFinishing()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					footerMain.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	private void loadMoreMessages() {
		new LoadMessagesTask(false).execute();
	}
	
	private void reloadMessages() {
		new LoadMessagesTask(true).execute();
	}
	
	private File getTempImageFile(boolean newLocalFile) {
		File photo = null;
		
		try {
			if(ExternalStorage.isExternalWritable()) {
				File photoDir = new File(ExternalStorage.getExternalStorageDirectory() + "/DCIM/Camera");
				photoDir.mkdirs();
				photo = new File(photoDir, "temp_image.jpg");
			} else {
				if(newLocalFile) {
					getFileStreamPath("temp_image.jpg").delete();
					openFileOutput("temp_image.jpg", Context.MODE_PRIVATE).close();
				}
				photo = getFileStreamPath("temp_image.jpg");
			}
		} catch(IOException ioEx) {
			ioEx.printStackTrace();
			photo = null;
		}
		
		return photo;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_TAKE_PHOTO) {
			if(resultCode == RESULT_OK) {
				// Get temp image
				Uri imageUri = Uri.fromFile(getTempImageFile(false));
				Intent imageSendIntent = new Intent(Intent.ACTION_VIEW, imageUri);
				imageSendIntent.setClass(this, ImageSendActivity.class);
				imageSendIntent.putExtra("TBID", chat.getId());
				imageSendIntent.putExtra("ISGROUP", true);
				startActivityForResult(imageSendIntent, REQUEST_POST);
			}
		} else if(requestCode == REQUEST_CHOOSE_PHOTO) {
			if(resultCode == RESULT_OK) {
				// Get data uri
				Uri imageUri = data.getData();
				Intent imageSendIntent = new Intent(Intent.ACTION_VIEW, imageUri);
				imageSendIntent.setClass(this, ImageSendActivity.class);
				imageSendIntent.putExtra("TBID", chat.getId());
				imageSendIntent.putExtra("ISGROUP", true);
				startActivityForResult(imageSendIntent, REQUEST_POST);
			}
		} else if(requestCode == REQUEST_POST) {
			if(resultCode == RESULT_OK) {
				reloadMessages();
			}
		}
	}
	
	public class DiscreteMessagesListView extends ListView {

		private boolean pendingTop;
		private boolean hasMore;
		private boolean loading;
		
		public DiscreteMessagesListView(Context context) {
			super(context);
			this.pendingTop = true;
			this.hasMore = true;
			this.loading = false;
		}
		
		public DiscreteMessagesListView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.pendingTop = true;
			this.hasMore = true;
			this.loading = false;
		}
		
		public DiscreteMessagesListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.pendingTop = true;
			this.hasMore = true;
			this.loading = false;
		}
	}
	
	class LoadMessagesTask extends AsyncTask<Void, Void, MessageListResponse> {
		boolean refresh;

		public LoadMessagesTask(boolean refresh) {
			super();
			this.refresh = refresh;
		}
		
		@Override
		protected void onPreExecute() {
			if(refresh) {
				if(footerProgress != null) {
					footerProgress.setVisibility(View.VISIBLE);
					footerProgress.startAnimation(rotateAnimation);
				}
			} else {
				if(progressSpinner != null) {
					progressSpinner.setVisibility(View.VISIBLE);
					progressSpinner.startAnimation(rotateAnimation);
				}
			}
			
			messagesList.loading = true;
		}
		
		@Override
		protected MessageListResponse doInBackground(Void... params) {
			MessageListResponse r;
			if(refresh) {
				// Get discrete messages
				r = ChatApi.getDiscreteMessages(session.getSessionId(), 
						chat.getId(), 
						true, 
						null, 
						-1L);
			} else {
				// Get discrete messages
				int size = messages.size();
				if(size > 0) {
					r = ChatApi.getDiscreteMessages(session.getSessionId(), 
							chat.getId(), 
							true, 
							messages.get(size - 1).id, 
							messages.get(size - 1).datetime);
				} else {
					r = ChatApi.getDiscreteMessages(session.getSessionId(), 
							chat.getId(), 
							true, 
							null, 
							-1L);
				}
			}
			
			return r;
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void onPostExecute(MessageListResponse response) {
			onMessagesLoaded(response);
		}
		
		protected void onMessagesLoaded(MessageListResponse response) {
			if(isFinishing()) return;
			
			if(refresh) {
				if(footerProgress != null) {
					footerProgress.clearAnimation();
					footerProgress.setVisibility(View.INVISIBLE);
				}
			} else {
				if(progressSpinner != null && progressSpinner.getVisibility() == View.VISIBLE) {
					progressSpinner.clearAnimation();
					progressSpinner.setVisibility(View.INVISIBLE);
				}
			}
			
			if(response != null && response.isSuccess()) {
				if(refresh) {
					hideFooter();
					
					// There may be new messages
					ArrayList<DiscreteMessage> rMessages = response.getMessages();
					messages.clear();
					messages.addAll(0, rMessages);
					adapter.notifyDataSetChanged();
					messagesList.setSelection(0);
					
					if(rMessages.size() < 20) {
						messagesList.hasMore = false;
					} else {
						messagesList.hasMore = true;
					}
					
					updateUnreadMarker();
				} else {
					// Add messages to the messages array
					ArrayList<DiscreteMessage> rMessages = response.getMessages();
					int oldSize = messages.size();
					messages.addAll(oldSize, rMessages);
					adapter.notifyDataSetChanged();
					
					// First time loading messages
					if(messagesList.pendingTop) {
						messagesList.pendingTop = false;
						messagesList.setSelection(0);
						
						updateUnreadMarker();
					} else {
						int lastVisiblePosition = messagesList.getFirstVisiblePosition();
						messagesList.setSelection(lastVisiblePosition);
					}
					
					if(rMessages.size() < 20) {
						messagesList.hasMore = false;
					}
				}
				
				if(messages.size() > 0) {
					emptyHint.setVisibility(View.GONE);
					messagesList.setVisibility(View.VISIBLE);
				} else {
					emptyHint.setText(R.string.No_Message_Wall_Record);
					emptyHint.setVisibility(View.VISIBLE);
					messagesList.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(MessageWallActivity.this,
						R.string.Alert_10, Toast.LENGTH_SHORT).show();
				
				if(messages.size() <= 0) {
					emptyHint.setVisibility(View.VISIBLE);
					emptyHint.setText(R.string.No_Message_Wall_Record);
					messagesList.setVisibility(View.GONE);
				}
			}
			
			messagesList.loading = false;
		}
		
		private void updateUnreadMarker() {
			if(messages == null || messages.size() <= 0) return;
			
			HashMap<String, Long> timeMap = session
					.getConversationManager().getMarkerStore().getMap();
			long lastMessageTs = -1;
			
			if(timeMap.containsKey(chat.getName())) {
				lastMessageTs = timeMap.get(chat.getName());
			}
			
			// Find the position of the last read message
			int count = messages.size();
			unreadPosition = 0;
			for(int i = 0; i < count; ++i) {
				if(messages.get(i).datetime == lastMessageTs) {
					unreadPosition = i;
					
					if(unreadPosition < 0) {
						unreadPosition = 0;
					}
				}
			}

			int hiddenChats = 0;
			boolean hasNewMessage = false;
			boolean hasNewHiddenMessage = false;
			ArrayList<ConversationSummary> metaList = session.getConversationManager().getConversations();
			for(ConversationSummary summary : metaList) {
				if(summary.isGroup() && chat.getId() == summary.getConversationId()) {
					summary.setHidden(false);
					timeMap.put(chat.getName(), messages.get(0).datetime);
					session.getConversationManager().getMarkerStore().saveMap(timeMap);
					session.getConversationManager().updateConversation(chat, -3L);

					if(summary.isActive()) {
						++hiddenChats;
						if(!hasNewMessage) {
							hasNewMessage = true;
						}
					}
				} else if(summary.isActive() || summary.isHidden()) {
					++hiddenChats;
					if(summary.isActive() && !hasNewMessage) {
						hasNewMessage = true;
					}
					if(summary.isHidden() && !hasNewHiddenMessage) {
						hasNewHiddenMessage = true;
					}
				}
			}
			
			getApp().getNotifier().updateUnread(hiddenChats, hasNewMessage, hasNewHiddenMessage, false);
		}
	}
	
	class MessageAdapter extends BaseAdapter {
		private int cachedWidth = -1;
		
		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View result;

			if(convertView == null || convertView.getTag() == null) {
				result = createItemView(parent, position);
			} else {
				result = convertView;
			}

			bindItemView(result, position);
			return result;
		}
		
		private View createItemView(ViewGroup parent, int position) {
			View view;
			
			LayoutInflater inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.walkie_message_history_list_item_discrete, parent, false);
			setupViewHolder(view, position);
			
			return view;
		}
		
		private void bindItemView(View view, int position) {
			MessageViewHolder holder = (MessageViewHolder) view.getTag();
			
			final DiscreteMessage message = messages.get(position);
			final Contact contact = session.getOnlineStatusManager().getContact(message.senderId);
			holder.displayName.setText(contact != null ? contact.getContactName() : "");
			
			final String dateText = AppUtils.formatDate(new Date(message.datetime), getString(R.string.DateFormatFull));
			
			holder.date.setText(new StringBuilder(getString(R.string.Posted_On))
					.append(" ").append(dateText).toString());
			
			// Show update tip
			if(unreadPosition > 0 && unreadPosition == position) {
				holder.unreadIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.unreadIndicator.setVisibility(View.GONE);
			}
			
			// Type 1 is a text message, type 3 an image message
			if(message.getType() == DiscreteMessage.TYPE_TEXT) {
				holder.imageContent.setImageBitmap(null);
				holder.imageContent.setOnClickListener(null);
				holder.imageContent.setVisibility(View.GONE);
				holder.textContainer.setVisibility(View.VISIBLE);
				holder.textContent.setText(message.getContent());
				holder.textContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(MessageWallActivity.this, DiscreteMessagePreviewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("EXTRA_PREVIEW_TYPE", 0);
						intent.putExtra("EXTRA_DISPLAY_NAME", contact != null ? contact.getContactName() : "");
						intent.putExtra("EXTRA_DATE", dateText);
						intent.putExtra("EXTRA_JSON_HEADER", message.header.toString());
						startActivity(intent);
					}
				});
			} else if(message.getType() == DiscreteMessage.TYPE_FILE) {
				holder.readMore.setOnClickListener(null);
				holder.textContainer.setVisibility(View.GONE);
				holder.imageContent.setVisibility(View.VISIBLE);
				holder.imageContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(MessageWallActivity.this, ImagePreviewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("EXTRA_TBID", chat.getId());
						intent.putExtra("EXTRA_IS_GROUP", true);
						intent.putExtra("EXTRA_MESSAGE_ID", message.id);
						intent.putExtra("EXTRA_JSON_HEADER", message.header.toString());
						startActivity(intent);
					}
				});
				
				String directory = StoragePaths.getMessagesHistoryDirectory(session,
						chat.getName());
				getApp().getPreviewImageCache().loadImage(null, message.getPreviewUrl(),
						directory, holder.imageContent, true);
			}
		}
		
		private void setupViewHolder(View view, int position) {
			MessageViewHolder holder = new MessageViewHolder();
			
			holder.displayName = (TextView) view.findViewById(R.id.list_item_msg_hist_displayName);
			holder.date = (TextView) view.findViewById(R.id.list_item_msg_hist_date);
			holder.textContainer = (LinearLayout) view.findViewById(R.id.list_item_msg_hist_text_content_layout);
			holder.textContent = (TextView) view.findViewById(R.id.list_item_msg_hist_text_content);
			holder.readMore = (TextView) view.findViewById(R.id.list_item_msg_hist_text_read_more);
			holder.imageContent = (ImageView) view.findViewById(R.id.list_item_msg_hist_image_content);
			holder.unreadIndicator = (RelativeLayout) view.findViewById(R.id.list_item_msg_hist_unread_indicator);
			
			view.setTag(holder);
		}

		private int getContentWidth() {
			if (cachedWidth == -1) {
				Display display = getWindowManager().getDefaultDisplay();
			    Point size = new Point();
			    display.getSize(size);
			    cachedWidth = size.x - DeviceInfo.toPixels(40.0F) * 2;
			}
			return cachedWidth;
		}
		
		private int countLines(int textSize, int availableWidth, String content) {
			Rect bounds = new Rect();
			Paint mTextPaint = new Paint();
			mTextPaint.setTextSize(textSize);
			mTextPaint.getTextBounds(content, 0, content.length(), bounds);
			double t = bounds.width();
			t = Math.ceil(t);
			int lines = (int) Math.ceil((float) (t / availableWidth));
			return lines;
		}
	}
	
	static final class MessageViewHolder {
		TextView displayName;
		TextView date;
		LinearLayout textContainer;
		TextView textContent;
		TextView readMore;
		ImageView imageContent;
		RelativeLayout unreadIndicator;

		private MessageViewHolder() {}
	}
}
