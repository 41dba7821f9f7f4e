/*
 * Shows the push-to-talk voice message history with one contact or group and plays the messages
 * back one at a time. onCreate reads the conversation partner from the intent extras and builds
 * the header, the playback buttons and a list view. onResume starts the first page load through
 * MessageLoadTask, which fetches pages with ChatApi on a background thread and puts them into the
 * shared messages list. selectedIndex is shared by the buttons, list clicks, adapter and player
 * callbacks, and names the message that play, previous and next act on. HistoryMessagesPlayer
 * reports back through playerListener, which posts its UI work to the main-thread handler.
 * Scrolling to the top pages in older messages, the list footer reloads the newest page, and
 * auto-play chains each finished message to the next.
 */
package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import unnamed.AppUtils;
import unnamed.AudioConfig;
import unnamed.AudioMessage;
import unnamed.AudioMessageList;
import unnamed.ChatApi;
import unnamed.Contact;
import unnamed.ConversationSummary;
import unnamed.DeviceInfo;
import unnamed.Group;
import unnamed.HistoryMessagesPlayer;
import unnamed.Logger;
import unnamed.NamedItem;
import unnamed.AppPreferences;
import unnamed.StreamingSessionManager;
import unnamed.TalkBoxSession;
import unnamed.UnreadTracker;

public class MessageHistoryActivity extends TalkBoxActivity {

    /**
     * Intent extras read in onCreate: a boolean choosing group or contact, and the item id, where
     * the default -1 means no id was given and the activity closes.
     */
    public static final String EXTRA_IS_GROUP = "EXTRA_INTENT_IS_GROUP";
    public static final String EXTRA_TBID = "EXTRA_INTENT_TBID";

    /**
     * Resolved once in onCreate; if there is no current session the activity finishes before
     * anything else is set up.
     */
    private TalkBoxSession session;

    /**
     * Read-state store taken from the conversation manager; it decides the unread marker of
     * incoming rows and records each message as its playback starts.
     */
    private UnreadTracker readStore;

    /**
     * Either a Contact or a Group; every branch that needs details casts to one of these two
     * types.
     */
    private NamedItem contact;

    private Handler handler;

    /**
     * Loaded messages in display order; older pages are inserted at index 0, and the item at index
     * 0 supplies the id and time that anchor the next older fetch.
     */
    private ArrayList<AudioMessage> messages;

    private HistoryMessagesPlayer player;

    /**
     * Set while auto-play moves on to the next message, so isPlaybackActive stays true in the gap
     * between one message ending and the next one starting.
     */
    private boolean keepPlaying = false;

    /**
     * Row index that play, previous and next act on; when older pages are prepended it is shifted
     * by the page size so it keeps pointing at the same message.
     */
    private int selectedIndex = 0;

    private ProfileImageView avatarView;
    private TextView nameView;
    private RelativeLayout backButton;
    private RelativeLayout playbackControlBar;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton autoPlayButton;
    private HistoryListView listView;
    private TextView listHint;
    private HistoryAdapter adapter;
    private FrameLayout listLayout;
    private View footerView;
    private LinearLayout footerLayout;
    private ImageView footerProgress;
    private ImageView listProgressBar;
    private Animation rotateAnimation;

    public NamedItem getContact() {
        return contact;
    }

    /**
     * Moves the PTT status fragment down by DeviceInfo.toPixels(48.0F); a null fragment is still
     * passed to the superclass but is not offset.
     */
    @Override
    public void onStatusFragmentAttached(PTTStatusFragment f) {
        super.onStatusFragmentAttached(f);
        if (f != null) {
            f.setOffsetY(DeviceInfo.toPixels(48.0F));
        }
    }

    @Override
    public void onPttStarted() {
        super.onPttStarted();
    }

    @Override
    public void onPttEnded() {
        super.onPttEnded();
    }

    /**
     * When a talk is interrupted, the status overlay is dismissed if no talk is still active or
     * the phone state is non-zero; history playback is stopped in both cases.
     */
    @Override
    public void onPttInterrupted() {
        super.onPttInterrupted();
        if (session.getConversationManager().getActiveTalk() == null || getApp().getPhoneState() != 0) {
            dismissPttStatus();
        }
        stopPlayer();
    }

    /**
     * Tapping the partner shown in the status overlay opens WalkieActivity for that item, clearing
     * activities above it and suppressing the transition animation.
     */
    @Override
    public void onStatusContactClicked(NamedItem nc) {
        super.onStatusContactClicked(nc);
        boolean isGroup = nc instanceof Group;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, WalkieActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("EXTRA_INTENT_TBID", nc.getItemId());
        intent.putExtra("EXTRA_INTENT_ISGROUP", isGroup);
        startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = getApp().getCurrentSession();
        // Without a session nothing can be loaded, so the activity closes before inflating a
        // layout. The same early exit follows below when the extras name no known contact or
        // group. Lifecycle code that still runs afterwards, notably onDestroy, must cope with
        // fields that were never set.
        if (session == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        boolean isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
        int tbid = intent.getIntExtra(EXTRA_TBID, -1);
        // Groups come from the network monitor and contacts from the online-status manager; an
        // unknown id leaves contact null and ends the activity.
        if (tbid != -1) {
            if (isGroup) {
                contact = session.getNetworkMonitor().getGroup(tbid);
            } else {
                contact = session.getOnlineStatusManager().getContact(tbid);
            }
        }

        if (contact == null) {
            finish();
            return;
        }

        setContentView(R.layout.walkie_act_message_history);

        readStore = session.getConversationManager().getReadStore();

        handler = new Handler();

        // The player is created before any view so playerListener is attached before the first
        // play request can reach it.
        player = new HistoryMessagesPlayer(this, session, contact.getName());
        player.setPlayerListener(playerListener);

        // Init the User Info main layout first
        avatarView = (ProfileImageView) findViewById(R.id.messages_history_avatar);
        nameView = (TextView) findViewById(R.id.messages_history_displayname);

        // Contacts show their number-keyed avatar and contact name; anything else is treated as a
        // Group and shows its group image and group name.
        if (contact instanceof Contact) {
            getApp().getAvatarCache().displayImage(Integer.valueOf(contact.getItemId()),
                    ((Contact) contact).getNumber(), avatarView);
            nameView.setText(((Contact) contact).getContactName());
        } else {
            getApp().getGroupImageCache().displayImage(Integer.valueOf(contact.getItemId()),
                    ((Group) contact).getDescription(), avatarView);
            nameView.setText(((Group) contact).getGroupName());
        }

        backButton = (RelativeLayout) findViewById(R.id.messages_history_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        playbackControlBar = (RelativeLayout) findViewById(R.id.messages_history_playback_control_bar);
        playButton = (ImageButton) findViewById(R.id.messages_history_play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every playback control uses this guard: input is ignored only while the PTT
                // status overlay is showing and the conversation manager is Playing or Sending a
                // live talk.
                if (!isPttStatusShowing() || !(session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Playing ||
                        session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Sending)) {
                    // Brings the selected row into view when it sits at or above the first visible
                    // row or below the last visible one, so the playing row is on screen.
                    if (selectedIndex <= listView.getFirstVisiblePosition()) {
                        listView.setSelection(selectedIndex);
                    } else if (selectedIndex > listView.getLastVisiblePosition()) {
                        listView.setSelection(selectedIndex);
                    }

                    // The button's selected state mirrors whether playback is running, so each
                    // click either starts the selected message or stops it.
                    if (!playButton.isSelected()) {
                        playCurrent();
                    } else {
                        stopPlayer();
                    }
                }
            }
        });

        // All four controls start disabled; MessageLoadTask enables them once at least one message
        // is loaded and disables them again when the list comes back empty.
        playButton.setEnabled(false);
        playButton.setSelected(false);
        previousButton = (ImageButton) findViewById(R.id.messages_history_previous_btn);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPttStatusShowing() || !(session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Playing ||
                        session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Sending)) {
                    // With the player running, previous moves the selection and plays at once;
                    // otherwise it only moves the selection and leaves playback idle.
                    if (player.getState() == HistoryMessagesPlayer.PlayerState.STARTED) {
                        playPrevious(true);
                    } else {
                        playPrevious(false);
                    }
                }
            }
        });

        previousButton.setEnabled(false);
        nextButton = (ImageButton) findViewById(R.id.messages_history_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPttStatusShowing() || !(session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Playing ||
                        session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Sending)) {
                    // Same pattern as previous: play immediately only if something was already
                    // playing.
                    if (player.getState() == HistoryMessagesPlayer.PlayerState.STARTED) {
                        playNext(true);
                    } else {
                        playNext(false);
                    }
                }
            }
        });

        nextButton.setEnabled(false);
        autoPlayButton = (ImageButton) findViewById(R.id.messages_history_auto_play_btn);
        autoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is persisted at once, and the completion and download-failure
                // callbacks read the button's selected state to decide whether to chain to the
                // next message.
                autoPlayButton.setSelected(!autoPlayButton.isSelected());
                AppPreferences.setAutoPlay(autoPlayButton.isSelected());
            }
        });

        // Restored from the saved preference but kept disabled until messages exist.
        autoPlayButton.setSelected(AppPreferences.isAutoPlay());
        autoPlayButton.setEnabled(false);

        messages = new ArrayList<AudioMessage>();
        adapter = new HistoryAdapter();

        // The list is built in code as a HistoryListView so its paging flags can sit on the view
        // itself.
        listView = new HistoryListView(this);
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.walkie_message_history_list_footer, null, false);
        footerLayout = (LinearLayout) footerView.findViewById(R.id.footer_main_child);
        // Tapping the footer replaces the list with the newest page instead of paging backwards.
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLatestMessages();
            }
        });

        footerProgress = (ImageView) footerLayout.findViewById(R.id.footer_progressbar);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to show.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setAlwaysDrawnWithCacheEnabled(false);
        listView.setCacheColorHint(0);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView adapterView, int i) {
                //Nothing to do
            }

            @Override
            public void onScroll(AbsListView adapterView, int i, int i2, int i3) {
                // Loads older messages when the first visible position reaches 0, but not before
                // the first page has arrived, after a short page ended paging, or while a load is
                // running. The loading flag stops every scroll event at the top from starting
                // another task.
                if (!listView.initialLoad && listView.hasMore && !listView.loading) {
                    if (i == 0) {
                        loadOlderMessages();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Logger.log("TalkBox", "MessagesHistoryView OnItemClick: " + i);
                // Clicking a different row moves the selection, clears the adapter's playing index
                // and progress, and plays it if the guard allows; clicking the selected row
                // toggles between stop and play.
                if (i != selectedIndex) {
                    selectedIndex = i;
                    adapter.setPlayingIndex(-1);
                    adapter.setProgressValue(0);
                    if (!isPttStatusShowing() || !(session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Playing ||
                            session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Sending)) {
                        playCurrent();
                    }

                    // Redraws all rows so the old selection loses its highlight and the new one
                    // gains it.
                    adapter.notifyDataSetChanged();
                } else {
                    if (player.getState() == HistoryMessagesPlayer.PlayerState.STARTED) {
                        stopPlayer();
                    } else if (!isPttStatusShowing() || !(session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Playing ||
                            session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Sending)) {
                        playCurrent();
                    }
                }
            }
        });

        listProgressBar = (ImageView) findViewById(R.id.messages_history_list_progress_bar);
        listHint = (TextView) findViewById(R.id.messages_history_list_hint);

        // The list spinner and the footer spinner share this one rotate animation.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        listProgressBar.setAnimation(rotateAnimation);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listLayout = (FrameLayout) findViewById(R.id.messages_history_list_layout);
        listLayout.addView(listView, layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first page is requested only while initialLoad is set; it is cleared only after a
        // successful load, so a failed first load is retried on the next resume.
        if (listView.initialLoad) {
            loadOlderMessages();
        }

        boolean isGroup = contact instanceof Group;

        // Rebuilds the unread summary shown by the notifier: count of conversations needing
        // attention and whether any is active or unread.
        int count = 0;
        boolean anyActive = false;
        boolean anyUnread = false;

        for (final ConversationSummary c : session.getConversationManager().getConversations()) {
            // The conversation being viewed is marked inactive. Its last-read time is advanced to
            // the last sync time when that is newer, e.g. sync 1500 and read 1200 gives
            // setLastRead(contact, 1500); a sync time of 0 is skipped.
            if (isGroup == c.isGroup() && contact.getItemId() == c.getConversationId()) {
                Logger.log("TalkBox", "Compare - " + c.getConversationId() + "/" + c.getLastReadTime() + "/" + c.getLastReadTime());
                c.setActive(false);
                if (c.getLastSyncTime() > 0 && c.getLastSyncTime() > c.getLastReadTime()) {
                    session.getConversationManager().setLastRead(contact, c.getLastSyncTime());
                }

                // Even the viewed conversation still counts toward the total while it is hidden.
                if (c.isHidden()) {
                    count++;
                    if (!anyUnread) {
                        anyUnread = true;
                    }
                }

                continue;
            }
            // Other conversations count once if active or hidden, and set the matching flag; one
            // that is both still adds 1 to count.
            if (c.isActive() || c.isHidden()) {
                count++;
                if (c.isActive() && !anyActive) {
                    anyActive = true;
                }
                if (c.isHidden() && !anyUnread) {
                    anyUnread = true;
                }
            }
        }
        this.getApp().getNotifier().updateUnread(count, anyActive, anyUnread, false);

        onPlayerStateChanged();
    }

    @Override
    public void onStop() {
        // Leaving the screen pauses history playback and hands the audio mode back so other audio
        // is not left in the voice setup.
        super.onStop();
        pausePlayer();
        getApp().restoreAudioMode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player is null when onCreate returned early, since the player is created only after a
        // session and partner were found.
        if (player != null) {
            player.releaseAsync();
        }
    }

    // for history player status
    private HistoryMessagesPlayer.PlayerListener playerListener = new HistoryMessagesPlayer.PlayerListener() {
        @Override
        public void onDownloadStarted(String id) {
            Logger.log("TalkBox", "HistoryPlayer OnPlayPrepare - " + id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(selectedIndex, 0, true);
                }
            });
        }

        @Override
        public void onDownloadFinished(String id, final boolean succeded) {
            Logger.log("TalkBox", "HistoryPlayer onPlayPreapreFinish - " + id + "/" + succeded);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(selectedIndex, 0, false);
                    if (!succeded) {
                        Toast.makeText(MessageHistoryActivity.this, R.string.Message_History_Not_Available, Toast.LENGTH_SHORT).show();
                        if (autoPlayButton.isSelected()) {
                            keepPlaying = true;
                            playNext(true);
                        } else {
                            keepPlaying = false;
                            playButton.setSelected(false);
                        }
                    }
                }
            });
        }

        @Override
        public void onProgressUpdate(String id, int msec, int bufferPercent) {
            //Nothing to do
        }

        @Override
        public void onPlayStarted(final String id, final int index) {
            Logger.log("TalkBox", "HistoryPlayer OnPlayStart - " + id + "/" + index);
            // Audio is set up for voice, and any buffered live-voice playback is stopped so the
            // two do not play together.
            getApp().prepareAudioForVoice();
            if (getApp().getPlayingVoiceSession() != null) {
                getApp().stopBufferedPlayback(getApp().getPlayingVoiceSession(), false, true);
            }

            // A message counts as read as soon as its playback starts, not when it completes.
            markMessageRead(id);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The bar is reset only when no row is marked playing yet or progress is not
                    // positive, so resuming a partly played message keeps its position.
                    if (adapter.getPlayingIndex() == -1 || adapter.getProgressValue() <= 0) {
                        updateProgress(selectedIndex, 0, false);
                    }
                    adapter.setPlayingIndex(index);
                    playButton.setSelected(true);
                }
            });
        }

        @Override
        public void onPaused(String id) {
            Logger.log("TalkBox", "HistoryPlayer OnPlayPaused - " + id);
            getApp().tryStartPrePlay();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playButton.setSelected(false);
                }
            });
            scheduleRelease();
        }

        @Override
        public void onStopped(String id) {
            Logger.log("TalkBox", "HistoryPlayer OnPlayStopped - " + id);
            getApp().tryStartPrePlay();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playButton.setSelected(false);
                }
            });
            scheduleRelease();
        }

        @Override
        public void onPositionChanged(String id, final int progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(selectedIndex, progress, false);
                }
            });
        }

        @Override
        public void onCompleted(String id) {
            Logger.log("TalkBox", "HistoryPlayer onPlayCompleted - " + id);
            getApp().tryStartPrePlay();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(selectedIndex, 0, false);
                    if (autoPlayButton.isSelected()) {
                        keepPlaying = true;
                        playNext(true);
                    } else {
                        keepPlaying = false;
                        playButton.setSelected(false);
                    }
                }
            });

            // The audio-mode restore is skipped under auto-play because the next message is about
            // to use the same audio setup.
            if (!autoPlayButton.isSelected()) {
                scheduleRelease();
            }
        }
    };

    /**
     * Restores the audio mode after a 500 ms delay on the main-thread handler.
     */
    private void scheduleRelease() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getApp().restoreAudioMode();
            }
        }, 500);
    }

    /**
     * True while a message is playing or while auto-play is moving to the next one.
     */
    public boolean isPlaybackActive() {
        return player.getState() == HistoryMessagesPlayer.PlayerState.STARTED || keepPlaying;
    }

    /**
     * Records the read state both in the store, for future loads and rows, and on the loaded
     * message object if it is in the list.
     */
    private void markMessageRead(String id) {
        readStore.markRead(id);
        AudioMessage msg = findMessage(id);
        if (msg != null) {
            msg.setRead(true);
        }
    }

    /**
     * Linear search by message id; returns null when the message is not among the loaded ones.
     */
    private AudioMessage findMessage(String id) {
        AudioMessage msg;
        for (int i = 0; i < messages.size(); i++) {
            msg = messages.get(i);
            if (msg.messageId.equals(id)) {
                return msg;
            }
        }

        return null;
    }

    /**
     * At index 0 nothing changes. Otherwise the selection moves up, progress state resets, the row
     * is scrolled into view, and playback starts only when newSession is true.
     */
    private void playPrevious(boolean newSession) {

        int newIndex = selectedIndex - 1;
        if (newIndex >= 0) {
            selectedIndex = newIndex;

            adapter.setPlayingIndex(-1);
            adapter.setProgressValue(0);
            adapter.notifyDataSetChanged();

            Logger.log("TalkBox", "First Visible Item: " + listView.getFirstVisiblePosition() + "/" + selectedIndex);
            if (selectedIndex <= listView.getFirstVisiblePosition()) {
                listView.setSelection(selectedIndex);
            } else if (selectedIndex > listView.getLastVisiblePosition()) {
                listView.setSelection(selectedIndex);
            }

            if (newSession) {
                playCurrent();
            }
        }
    }

    /**
     * At the last index with newSession true, only the play button is cleared, which is how
     * auto-play ends at the newest message.
     */
    private void playNext(boolean newSession) {
        if (selectedIndex + 1 < messages.size()) {
            selectedIndex += 1;
            adapter.setPlayingIndex(-1);
            adapter.setProgressValue(0);
            adapter.notifyDataSetChanged();

            Logger.log("TalkBox", "Last Visible Item: " + listView.getLastVisiblePosition() + "/" + selectedIndex);
            if (selectedIndex <= listView.getFirstVisiblePosition()) {
                listView.setSelection(selectedIndex);
            } else if (selectedIndex > listView.getLastVisiblePosition()) {
                listView.setSelection(selectedIndex);
            }

            if (newSession) {
                playCurrent();
            }
        } else if (newSession) {
            playButton.setSelected(false);
        }
    }

    /**
     * Does nothing for an empty list; otherwise plays the selected message on the music stream
     * when the streaming preference is the speaker, or on the voice-call stream for any other
     * output.
     */
    private void playCurrent() {
        if (messages == null || messages.size() <= 0) {
            return;
        }

        if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER) {
            player.play(messages.get(selectedIndex).messageId, AudioManager.STREAM_MUSIC);
        } else {
            player.play(messages.get(selectedIndex).messageId, AudioManager.STREAM_VOICE_CALL);
        }
    }

    /**
     * Both pause and stop clear keepPlaying, so isPlaybackActive turns false once the player has
     * left STARTED.
     */
    private void pausePlayer() {
        player.pausePlayback();
        keepPlaying = false;
    }

    private void stopPlayer() {
        player.stopPlayback();
        keepPlaying = false;
    }

    /**
     * false pages backwards from the oldest loaded message; true reloads the newest page and
     * replaces the list.
     */
    private void loadOlderMessages() {
        new MessageLoadTask(false).execute();
    }

    private void loadLatestMessages() {
        new MessageLoadTask(true).execute();
    }

    /**
     * Footer visibility changes are posted to the main thread and skipped once the activity is
     * finishing.
     */
    public void showFooter() {
        if (!isFinishing()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    footerLayout.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void hideFooter() {
        if (!isFinishing()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    footerLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Stores the progress in the adapter first, so a row that is off screen picks the value up the
     * next time it is bound.
     */
    private void updateProgress(final int index, int progress, boolean indeterminate) {
        adapter.setProgressValue(progress);
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        // Only rows inside the visible range are touched; if the index is scrolled off, the loop
        // finds nothing to update.
        for (int i = first; i <= last; i++) {
            if (index == i) {
                // getChildAt takes a position relative to the first visible row, so row 12 with
                // first visible 10 is child 2.
                View view = listView.getChildAt(i - first);
                // Passing the existing child as convertView makes getView rebind that same view in
                // place, since it already carries a ViewHolder tag.
                View itemView = listView.getAdapter().getView(i, view, listView);
                ViewHolder holder = (ViewHolder) itemView.getTag();
                // An indeterminate bar sits at translation 0; a determinate one is shifted down by
                // AppUtils.toPixels(3.0F). The isIndeterminate checks apply each change only once.
                if (indeterminate) {
                    if (!holder.seekBar.isIndeterminate()) {
                        holder.seekBar.setIndeterminate(true);
                        holder.seekBar.setTranslationY(0);
                    }
                } else {
                    if (holder.seekBar.isIndeterminate()) {
                        holder.seekBar.setIndeterminate(false);
                        holder.seekBar.setTranslationY(AppUtils.toPixels(3.0F));
                    }
                    int max = adapter.getPlayingIndex();
                    if (max != -1) {
                        holder.seekBar.setMax(max);
                    }
                    holder.seekBar.setProgress(progress);
                }
                break;
            }
        }
    }

    /**
     * Fetches one page of messages off the main thread. onPreExecute and onPostExecute run on the
     * main thread, and the loading flag on the list spans the whole task.
     */
    class MessageLoadTask extends AsyncTask {

        boolean latest;

        public MessageLoadTask(boolean latest) {
            this.latest = latest;
        }

        @Override
        protected void onPreExecute() {
            // The footer spinner marks a newest-page reload; the list spinner marks an older-page
            // or first load.
            if (latest) {
                if (footerProgress != null) {
                    footerProgress.setVisibility(View.VISIBLE);
                    footerProgress.startAnimation(rotateAnimation);
                }
            } else {
                if (listProgressBar != null) {
                    listProgressBar.setVisibility(View.VISIBLE);
                    listProgressBar.startAnimation(rotateAnimation);
                }
            }

            listView.loading = true;
        }

        @Override
        protected AudioMessageList doInBackground(Object[] voids) {
            boolean isGroup = contact instanceof Group;
            AudioMessageList result;
            // No anchor id and -1 request the newest page.
            if (latest) {
                result = ChatApi.getPttMessages(session.getSessionId(), contact.getItemId(),
                        isGroup, null, -1L);
            } else {
                // Older pages are anchored on the head message's id and time; an empty list falls
                // back to the newest page, which is how the very first load is made.
                int num = messages.size();
                if (num > 0) {
                    result = ChatApi.getPttMessages(session.getSessionId(), contact.getItemId(),
                            isGroup, messages.get(0).messageId, messages.get(0).datetime);
                } else {
                    result = ChatApi.getPttMessages(session.getSessionId(), contact.getItemId(),
                            isGroup, null, -1L);
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            AudioMessageList result = (AudioMessageList) o;
            // Nothing is updated once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            if (latest) {
                if (footerProgress != null) {
                    footerProgress.clearAnimation();
                    footerProgress.setVisibility(View.INVISIBLE);
                }
            } else {
                if (listProgressBar != null && listProgressBar.getVisibility() == View.VISIBLE) {
                    listProgressBar.clearAnimation();
                    listProgressBar.setVisibility(View.INVISIBLE);
                }
            }

            // A null result counts the same as a failed one.
            if (result != null && result.isSuccess()) {
                if (latest) {
                    // Reloading the newest page pauses playback, clears the playing row, hides the
                    // footer, replaces every message and selects the last row.
                    player.pausePlayback();
                    adapter.setPlayingIndex(-1);
                    adapter.setProgressValue(0);

                    hideFooter();
                    ArrayList<AudioMessage> tmpList = result.getAudioMessages();
                    // Each page is reversed before use and stamped with its stored read state.
                    Collections.reverse(tmpList);
                    for (AudioMessage msg : tmpList) {
                        msg.setRead(readStore.isRead(msg.messageId));
                    }

                    messages.clear();
                    messages.addAll(0, tmpList);
                    selectedIndex = messages.size() - 1;
                    adapter.notifyDataSetChanged();
                    listView.setSelection(adapter.getCount() - 1);

                    // Pages hold up to 20 messages, so a shorter page means the history is
                    // exhausted, e.g. 13 returned sets hasMore false; a full page re-enables
                    // backward paging.
                    if (tmpList.size() < 20) {
                        listView.hasMore = false;
                    } else {
                        listView.hasMore = true;
                    }
                } else {
                    ArrayList<AudioMessage> tmpList = result.getAudioMessages();
                    Collections.reverse(tmpList);
                    for (AudioMessage msg : tmpList) {
                        msg.setRead(readStore.isRead(msg.messageId));
                    }

                    // Older messages are inserted at the head, ahead of what is already loaded.
                    messages.addAll(0, tmpList);
                    // On the first load the last row is selected; later the selection is shifted
                    // by the page size, e.g. selected 5 with 20 prepended becomes 25.
                    if (listView.initialLoad) {
                        selectedIndex = messages.size() - 1;
                    } else {
                        selectedIndex += tmpList.size();
                    }
                    adapter.notifyDataSetChanged();
                    if (listView.initialLoad) {
                        listView.initialLoad = false;
                        listView.setSelection(adapter.getCount() - 1);
                    } else {
                        // Selecting position equal to the page size keeps the previous top row in
                        // place, e.g. 20 prepended puts the old row 0 at position 20.
                        listView.setSelection(tmpList.size());
                    }

                    // Unlike the newest-page path, this branch only ever clears hasMore.
                    if (tmpList.size() < 20) {
                        listView.hasMore = false;
                    }
                }

                // Controls are enabled once any message is loaded; an empty history shows the hint
                // and hides the list.
                if (messages.size() > 0) {
                    if (!previousButton.isEnabled()) {
                        previousButton.setEnabled(true);
                    }

                    if (!nextButton.isEnabled()) {
                        nextButton.setEnabled(true);
                    }

                    if (!playButton.isEnabled()) {
                        playButton.setEnabled(true);
                    }

                    if (!autoPlayButton.isEnabled()) {
                        autoPlayButton.setEnabled(true);
                    }

                    listHint.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    previousButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(false);
                    autoPlayButton.setEnabled(false);

                    listHint.setText(R.string.No_Message_History);
                    listHint.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } else {
                // On failure a toast is shown and already loaded messages stay; the empty hint and
                // disabled controls appear only when nothing was loaded.
                Toast.makeText(MessageHistoryActivity.this, R.string.Alert_10, Toast.LENGTH_SHORT).show();
                if (messages.size() <= 0) {
                    listHint.setVisibility(View.VISIBLE);
                    listHint.setText(R.string.No_Message_History);
                    listView.setVisibility(View.GONE);
                    previousButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(false);
                    autoPlayButton.setEnabled(false);
                }
            }

            // Cleared last, so scroll-triggered loads can start again only after the list and
            // selection are updated.
            listView.loading = false;
        }
    }

    /**
     * Carries the paging state: initialLoad until the first page succeeds, hasMore until a short
     * page arrives, and loading while a MessageLoadTask runs.
     */
    class HistoryListView extends ListView {

        public boolean initialLoad = true;
        public boolean hasMore = true;
        public boolean loading = false;

        public HistoryListView(Context context) {
            super(context);
        }
    }

    /**
     * Binds each message to a row and keeps the playing index, -1 for none, and the progress value
     * shown on the selected row.
     */
    class HistoryAdapter extends BaseAdapter {

        private int playingIndex = -1;
        private int progressValue = 0;

        public HistoryAdapter() {

        }

        /**
         * Setters are synchronized while getters are not.
         */
        public synchronized void setPlayingIndex(int index) {
            playingIndex = index;
        }

        public int getPlayingIndex() {
            return playingIndex;
        }

        public synchronized void setProgressValue(int value) {
            progressValue = value;
        }

        public int getProgressValue() {
            return progressValue;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        /**
         * A view is recycled only if it carries a ViewHolder tag; otherwise a new row is inflated
         * and tagged.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if ((view == null) || (view.getTag() == null)) {
                view = createItemView(viewGroup, i);
            }

            bindItem(view, i);

            return view;
        }

        private View createItemView(ViewGroup parent, int position) {
            View itemView = getLayoutInflater().inflate(R.layout.walkie_message_history_list_item, parent, false);
            initHolder(itemView, position);
            return itemView;
        }

        private void bindItem(View convertView, int position) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            AudioMessage msg = messages.get(position);

            if (msg.isRead()) {
                holder.readIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.readIcon.setVisibility(View.VISIBLE);
            }

            // Outgoing messages, those whose sender is this session's network id, never show the
            // unread marker. For incoming ones the read store decides, overriding the marker set
            // from msg.isRead above.
            if (msg.senderId == session.getNetworkId()) {
                holder.inoutIcon.setImageResource(R.drawable.walkie_icon_outgoing);
                holder.readIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.inoutIcon.setImageResource(R.drawable.walkie_icon_incoming);
                if (readStore.isRead(msg.messageId)) {
                    holder.readIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.readIcon.setVisibility(View.VISIBLE);
                }
            }

            // The sender name comes from the online-status manager; an unknown sender shows an
            // empty name.
            Contact c = session.getOnlineStatusManager().getContact(msg.senderId);

            holder.displayName.setText(c != null ? c.getContactName() : "");
            holder.voiceLength.setText(formatDuration(msg.duration));
            Date d = new Date(msg.datetime);
            holder.timeText.setText(AppUtils.formatDate(d, getString(R.string.DateFormatFull)), TextView.BufferType.SPANNABLE);
            // Only the selected row is highlighted and shows a bar filled from the adapter's
            // state; every other row hides its bar and resets it to max 1 and progress 0.
            if (position == selectedIndex) {
                holder.mainBg.setBackgroundResource(R.drawable.list_bg_msgs_history_selected_selector);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.seekBar.setMax(playingIndex);
                holder.seekBar.setProgress(progressValue);
            } else {
                holder.mainBg.setBackgroundResource(R.drawable.list_bg_selector);
                holder.seekBar.setVisibility(View.INVISIBLE);
                holder.seekBar.setMax(1);
                holder.seekBar.setProgress(0);
            }
        }

        private void initHolder(View convertView, int position) {
            ViewHolder holder = new ViewHolder();
            holder.mainBg = (LinearLayout) convertView.findViewById(R.id.list_item_messages_history_main_bg);
            holder.readIcon = (ImageView) convertView.findViewById(R.id.list_item_messages_history_read_ico);
            holder.inoutIcon = (ImageView) convertView.findViewById(R.id.list_item_messages_history_inout_type);
            holder.displayName = (TextView) convertView.findViewById(R.id.list_item_messages_history_displayName);
            holder.voiceLength = (TextView) convertView.findViewById(R.id.list_item_messages_history_voice_length);
            holder.timeText = (TextView) convertView.findViewById(R.id.list_item_messages_history_time);
            holder.seekBar = (ProgressBar) convertView.findViewById(R.id.list_item_messages_history_duration_seekbar);

            convertView.setTag(holder);
        }

        /**
         * Rounds seconds to minutes and seconds, with anything under one second shown as one, e.g.
         * 75.4 gives 75 and "1:15", and 0.3 gives "0:01".
         */
        public String formatDuration(float duration) {

            int value = 0;
            if (duration < 1.0f) {
                value = 1;
            } else {
                value = Math.round(duration);
            }
            int minute = value / 60;
            int second = value % 60;
            String ret = String.format("%d:%02d", minute, second);
            return ret;
        }
    }

    /**
     * Holds the row's child views so bindItem and updateProgress can reach them through the view's
     * tag without looking them up again.
     */
    static final class ViewHolder {
        LinearLayout mainBg;
        ImageView readIcon;
        ImageView inoutIcon;
        TextView displayName;
        TextView voiceLength;
        TextView timeText;
        ProgressBar seekBar;

        private ViewHolder() {}
    }

    /**
     * Day-level date format fixed to the device's default time zone by the static block below.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }
}
