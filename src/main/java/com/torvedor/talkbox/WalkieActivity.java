/*
 * Runs the main push-to-talk screen for one channel, which is a contact or a group. onCreate
 * builds the view with the buttons disabled and waits for the application's services through
 * postWhenReady; openChannel then picks the channel from the intent extras or the saved last
 * session and shows it in a ChannelFragment. Touches on the talk button start or stop sending
 * according to the stored talk style. onPlayerStateChanged keeps the button, its glow and the
 * channel fragment in step with the playback state, so this screen shows no status overlay.
 * session, target and channelFragment stay null until openChannel finds a channel, and each method
 * checks for that.
 */
package com.torvedor.talkbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pccw.ptt.R;

import unnamed.AppPreferences;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.ConversationManager;
import unnamed.Group;
import unnamed.NamedItem;
import unnamed.StreamingSessionManager;
import unnamed.TalkBoxSession;

/**
 * The push-to-talk screen for the current channel (a contact or a group).
 */
public class WalkieActivity extends TalkBoxActivity {
    /**
     * Extras that choose the channel to open: its item id and whether it is a group. The base
     * class's shortcut and createShortcut fill them in.
     */
    public static final String EXTRA_INTENT_TBID = "EXTRA_INTENT_TBID";
    public static final String EXTRA_INTENT_ISGROUP = "EXTRA_INTENT_ISGROUP";

    /** How long the busy glow stays on */
    private static final int OCCUPIED_GLOW_MS = 1000;

    /**
     * Runs the postWhenReady callback and the delayed glow reset on the UI thread.
     */
    private Handler handler = new Handler();
    private TalkBoxSession session;
    private ChannelFragment channelFragment;
    private NamedItem target;
    private TextView noChannelHint;
    private View talkButton;
    private ImageView talkGlow;
    private View historyButton;
    private View wallButton;

    /** Sender and target of the voice last reported by showReceiving */
    private int speakerId = -1;
    private NamedItem speakerTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // created is false when the base could not set up or this start only answered a shortcut
        // request; the screen then builds nothing.
        if (!created) return;
        if (!AppPreferences.isAppActive()) {
            // the user switched the app off: only the inactive screen may show
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, SessionInactiveActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(intent);
            return;
        }
        // The layout is set only after the inactive check, so a screen that redirects never
        // inflates it.
        setContentView(R.layout.walkie_act_chat);

        noChannelHint = (TextView) findViewById(R.id.walkie_chat_no_channel_hint);
        noChannelHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(WalkieActivity.this, PagerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        talkGlow = (ImageView) findViewById(R.id.walkie_talk_btn_bg);
        talkButton = findViewById(R.id.walkie_talk_btn);
        talkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTalkTouched(event.getActionMasked());
                // Returning true consumes ACTION_DOWN, which the view needs to do to get the UP
                // and CANCEL events that hold-to-talk stops on.
                return true;
            }
        });
        historyButton = findViewById(R.id.walkie_message_history_btn);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history and wall buttons open their screens for the current target;
                // openForTarget does nothing if no channel is open.
                openForTarget(MessageHistoryActivity.class);
            }
        });
        wallButton = findViewById(R.id.walkie_message_wall_btn);
        wallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForTarget(MessageWallActivity.class);
            }
        });
        findViewById(R.id.walkie_advance_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvanceSetting();
            }
        });
        findViewById(R.id.walkie_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(WalkieActivity.this, SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        // Until openChannel finds a channel, the hint is shown and the talk, history and wall
        // buttons stay disabled.
        showNoChannel();

        // A linked session is restored by the application once its services are ready.
        app.postWhenReady(handler, new Runnable() {
            @Override
            public void run() {
                // The callback may run after the screen started finishing, such as after a back
                // press; opening a channel then is skipped.
                if (!isFinishing()) openChannel();
            }
        });
    }

    private void openChannel() {
        session = app.getCurrentSession();
        if (session == null) {
            // the account was unlinked at start, e.g. after a SIM change
            if (AppPreferences.getLoginStatus() == AppPreferences.AccountLinkState.UNLINKED) redirectToSmsLogin();
            return;
        }
        // -1 means the intent names no channel. The current session is then kept, or the last one
        // is restored if none is set.
        int tbId = getIntent().getIntExtra(EXTRA_INTENT_TBID, -1);
        ConversationManager conversationManager = session.getConversationManager();
        if (tbId != -1) {
            conversationManager.setCurrentSession(session.getConversationManager().getConversation(tbId,
                    getIntent().getBooleanExtra(EXTRA_INTENT_ISGROUP, false)));
        } else if (conversationManager.getCurrentSession() == null) {
            conversationManager.setupLastSession();
        }
        ChatSession chat = conversationManager.getCurrentSession();
        // A restored or requested session may have no target; the screen then stays in its
        // no-channel state.
        if (chat == null || chat.getTarget() == null) {
            showNoChannel();
            return;
        }
        target = chat.getTarget();
        channelFragment = ChannelFragment.newInstance(target);
        // Allowing state loss lets the replace go through when the ready callback runs after the
        // activity has saved its state.
        getSupportFragmentManager().beginTransaction().replace(R.id.walkie_channel_pager, channelFragment).commitAllowingStateLoss();
        noChannelHint.setVisibility(View.GONE);
        talkButton.setEnabled(true);
        historyButton.setEnabled(true);
        // The wall is only for groups, so it stays disabled for a single contact.
        wallButton.setEnabled(target instanceof Group);
        // Brings the button and channel display in line with any playback already in progress when
        // the channel opens.
        onPlayerStateChanged();
    }

    private void showNoChannel() {
        noChannelHint.setVisibility(View.VISIBLE);
        talkButton.setEnabled(false);
        historyButton.setEnabled(false);
        wallButton.setEnabled(false);
    }

    private void openForTarget(Class<?> activity) {
        if (target == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The keys are MessageHistoryActivity's, so MessageWallActivity must read the same extras.
        intent.putExtra(MessageHistoryActivity.EXTRA_TBID, target.getItemId());
        intent.putExtra(MessageHistoryActivity.EXTRA_IS_GROUP, target instanceof Group);
        startActivity(intent);
    }

    /**
     * Hold to talk: down starts and up stops. Tap to talk: each down starts or stops.
     */
    private void onTalkTouched(int action) {
        // Touches are ignored until a session and a current channel exist.
        if (session == null || session.getConversationManager().getCurrentSession() == null) return;
        ConversationManager conversationManager = session.getConversationManager();
        // A stream that is still preparing counts as talking, so a quick second tap stops it
        // rather than starting another.
        boolean talking = conversationManager.getState() == StreamingSessionManager.PlaybackState.Sending || conversationManager.isPreparing();
        // Tap to talk: a down while idle starts and a down while talking stops, while up is
        // ignored. Hold to talk: a down starts, and an up or a cancel stops it.
        if (action == MotionEvent.ACTION_DOWN) {
            if (!talking) {
                talkButton.setSelected(true);
                // Sending is started through the channel's checkSync(false); the button is marked
                // selected first, before the state changes.
                conversationManager.getCurrentSession().checkSync(false);
            } else if (AppPreferences.getTalkStyle() == AppPreferences.TalkStyle.TapToTalk) {
                app.stopVoiceStreaming(true);
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && AppPreferences.getTalkStyle() == AppPreferences.TalkStyle.HoldToTalk && talking) {
            app.stopVoiceStreaming(true);
        }
    }

    /**
     * Clears the pressed look and sets the glow from the current state, which is none if nothing
     * is playing or sending.
     */
    public void resetTalkButton() {
        talkButton.setSelected(false);
        refreshGlow();
    }

    /**
     * The talk-time limit is near: show the seconds left.
     */
    public void updateCurrentFragment(int countDown) {
        // Has no effect before openChannel has created the fragment.
        if (channelFragment != null) channelFragment.showSpeakingCount(countDown);
    }

    /**
     * The channel is busy: the talk request was refused.
     */
    public void showOccupiedGlow() {
        talkGlow.setImageResource(R.drawable.walkie_talk_btn_glow_onoccupied);
        // After OCCUPIED_GLOW_MS (1000 ms) the busy glow gives way to the glow that matches the
        // state at that time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshGlow();
            }
        }, OCCUPIED_GLOW_MS);
    }

    private void refreshGlow() {
        // A null session gives a null state, which falls through to no glow.
        StreamingSessionManager.PlaybackState state = session == null ? null : session.getConversationManager().getState();
        if (state == StreamingSessionManager.PlaybackState.Sending) {
            talkGlow.setImageResource(R.drawable.walkie_talk_btn_glow_onactive);
        } else if (state == StreamingSessionManager.PlaybackState.Playing) {
            talkGlow.setImageResource(R.drawable.walkie_talk_btn_glow_onplayback);
        } else {
            talkGlow.setImageResource(R.drawable.walkie_talk_btn_glow_none);
        }
    }

    @Override
    public void showReceiving(int senderId, NamedItem target) {
        // Stores the speaker instead of showing the base overlay, so later state changes can still
        // name them.
        speakerId = senderId;
        speakerTarget = target;
        onPlayerStateChanged();
    }

    /**
     * The channel shows who talks, so this screen uses no status overlay.
     */
    @Override
    public void onPlayerStateChanged() {
        // talkButton is null when onCreate returned early, but the base onResume still calls this
        // method, so the null check is needed.
        if (session == null || talkButton == null) return;
        StreamingSessionManager.PlaybackState state = session.getConversationManager().getState();
        // The button looks pressed while sending or preparing, matching how onTalkTouched judges
        // talking.
        talkButton.setSelected(state == StreamingSessionManager.PlaybackState.Sending || session.getConversationManager().isPreparing());
        refreshGlow();
        if (channelFragment == null) return;
        if (state == StreamingSessionManager.PlaybackState.Sending) {
            channelFragment.showSpeakNow(target);
        } else if (state == StreamingSessionManager.PlaybackState.Playing && speakerTarget != null) {
            // A sender that is not in the online list is shown with an empty name.
            Contact speaker = session.getOnlineStatusManager().getContact(speakerId);
            channelFragment.showSpeakerStatus(speaker != null ? speaker.getContactName() : "", speakerTarget);
        } else {
            channelFragment.showChannel();
            channelFragment.updateOnlineCount();
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // Keys forwarded by the application only refresh the display from the current state; this
        // screen does not act on them in any other way.
        onPlayerStateChanged();
    }
}
