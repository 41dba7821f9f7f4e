/*
 * Shows the header for the current talk target: its name, an online-member count when the target
 * is a group, and short lines about who is speaking or whispering. The host calls the show methods
 * to move between these states, and each one does nothing until the view exists. A listener on the
 * session's online-status manager posts count refreshes to the fragment's handler. That listener
 * is added when the activity is created and removed when the fragment is destroyed.
 */
package com.torvedor.talkbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pccw.ptt.R;

import java.util.ArrayList;

import unnamed.Contact;
import unnamed.Group;
import unnamed.Logger;
import unnamed.NamedItem;
import unnamed.StreamingSessionManager;
import unnamed.SyncListener;
import unnamed.TalkBoxSession;

public class ChannelFragment extends Fragment {

  private NamedItem target;
  private String displayName;
  private TextView channelName;
  private TextView onlineNumber;
  private TextView subInformation;
  private TalkBoxSession session;
  /**
   * Set once onCreateView has found the text views. Every show method and updateOnlineCount
   * returns early while it is false, so the host may call them before the view exists.
   */
  private boolean viewCreated = false;
  /**
   * Built on the thread that constructs the fragment, so runnables posted from status callbacks
   * run on that thread's looper.
   */
  private Handler handler = new Handler();

  /**
   * Anything that is not a Contact is cast to Group to get its name. The cached display name is
   * what showChannel and showSpeakerStatus put back after speaking states overwrite the title.
   */
  public static ChannelFragment newInstance(NamedItem t) {
    ChannelFragment cf = new ChannelFragment();
    cf.target = t;
    if (t instanceof Contact) cf.displayName = ((Contact) t).getContactName();
    else cf.displayName = ((Group) t).getGroupName();
    return cf;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The session is captured once here, and onDestroy removes the listener from this same
    // session's status manager.
    this.session = ((TalkBoxActivity) getActivity()).getApp().getCurrentSession();
    if (session != null) session.getOnlineStatusManager().addSyncListener(statusListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (session != null) session.getOnlineStatusManager().removeSyncListener(statusListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.walkie_frag_channel, container, false);

    channelName = (TextView) v.findViewById(R.id.walkie_channelName);
    channelName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), PagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
      }
    });
    onlineNumber = (TextView) v.findViewById(R.id.walkie_onlineNumber);
    subInformation = (TextView) v.findViewById(R.id.walkie_sub_information);

    viewCreated = true;
    // The initial channel state is drawn at once. A NullPointerException from it is printed
    // instead of stopping view creation.
    try {
      showChannel();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    updateOnlineCount();
    return v;
  }

  public void showNoChannel() {
    if (!viewCreated) return;
    channelName.setText("No Channel Available");
    channelName.setEnabled(true);
    onlineNumber.setVisibility(View.GONE);
    subInformation.setVisibility(View.GONE);
  }

  public void showChannel() {
    if (!viewCreated) return;

    channelName.setText(displayName);
    channelName.setEnabled(true);
    // Contacts have no online count, so the count is shown only for group targets.
    if (target instanceof Contact) onlineNumber.setVisibility(View.GONE);
    else onlineNumber.setVisibility(View.VISIBLE);
    subInformation.setVisibility(View.GONE);
  }

  /**
   * Puts the speaker's name in the title when one is given, hides the count and shows the
   * speak-now prompt. A null speaker, or one that is neither Contact nor Group, keeps the current
   * title.
   */
  public void showSpeakNow(NamedItem speaker) {
    if (!viewCreated) return;
    if (speaker != null) {
      if (speaker instanceof Contact) {
        String name = ((Contact) speaker).getContactName();
        channelName.setText(name);
      }
      else if (speaker instanceof Group) {
        String name = ((Group) speaker).getGroupName();
        channelName.setText(name);
      }
    }
    onlineNumber.setVisibility(View.GONE);
    subInformation.setVisibility(View.VISIBLE);
    subInformation.setText(getString(R.string.SpeakNow));
  }

  public void showSpeakingCount(int count) {
    // A count of zero or less leaves the title as it is. For example, 3 formats the speaking-count
    // resource with 3.
    if (viewCreated && count > 0) channelName.setText(getString(R.string.Voice_Speaking_Counting, Integer.valueOf(count)));
  }

  /**
   * A Contact speaker puts the name in the title with a whispering line. A Group speaker puts this
   * channel's name back in the title. If the group's name equals the target's, the line is the
   * name plus the speaking text; otherwise it adds the group, for example "name@Team" plus the
   * speaking text.
   */
  public void showSpeakerStatus(String name, NamedItem speaker) {
    if (!viewCreated) return;
    Logger.log("ChannelState", "Compare: " + target.getName() + "/" + speaker.getName());
    if (speaker instanceof Contact) {
      channelName.setText(name);
      subInformation.setText(name + " " + getString(R.string.IsWhispering));
      subInformation.setVisibility(View.VISIBLE);
    } else if (speaker instanceof Group) {
      channelName.setText(displayName);
      if (target.getName().equals(speaker.getName())) {
        subInformation.setText(name + " " + getString(R.string.IsSpeaking));
        subInformation.setVisibility(View.VISIBLE);
      } else {
        subInformation.setText(name + "@" + ((Group) speaker).getGroupName() + " " + getString(R.string.IsSpeaking));
        subInformation.setVisibility(View.VISIBLE);
      }
    }
    onlineNumber.setVisibility(View.GONE);
  }

  private boolean active;

  public void setActive(boolean active) {
    this.active = active;
  }

  private SyncListener statusListener = new SyncListener() {
    @Override
    public void onOnlineStatusUpdated() {
      Logger.log("Talkbox", "Online status updated!");
      // Posting to the handler runs the refresh, and so the text view updates, on the handler's
      // thread instead of the callback's.
      handler.post(new Runnable() {
        @Override
        public void run() {
          updateOnlineCount();
        }
      });
    }
  };

  /**
   * Counts the online ids that are keys of the group's member map. For example, online ids [3, 5,
   * 9] and members {5, 9, 12} give 2, shown as "2" plus the online text.
   */
  public void updateOnlineCount() {
    if (!viewCreated || getActivity() == null) return;
    try {
      // Fetches the current session again instead of using the stored field.
      TalkBoxSession session = ((TalkBoxActivity) getActivity()).getApp().getCurrentSession();
      ArrayList<Integer> statusList = session.getOnlineStatusManager().getOnlineIds();
      if (target instanceof Group) {
        int count = 0;
        for (Integer i : statusList) {
          if (((Group) target).getMembers().containsKey(i)) count++;
        }
        onlineNumber.setText(count + " " + getString(R.string.Online));
        // The count is made visible only in the Normal playback state. In other states it keeps
        // whatever visibility the show methods gave it.
        if (session.getConversationManager().getPlaybackState() == StreamingSessionManager.PlaybackState.Normal) onlineNumber.setVisibility(View.VISIBLE);
      } else {
        onlineNumber.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
