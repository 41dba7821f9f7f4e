/*
 * Shows the current session's user groups in a list, plus a create-group button whose visibility
 * follows the session's group-creation setting. Three listeners are registered in onResume and
 * removed in onPause, and they drive the updates. Connection and group changes reload the list,
 * while group changes and network refreshes recheck the button. Each list refresh and button
 * update is posted to a Handler, so it runs on the thread that built the fragment. Tapping a row
 * opens the walkie screen for that group and finishes the host activity, and each row's detail
 * button opens the channel detail screen.
 */
package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.util.ArrayList;

import unnamed.ConnectionListener;
import unnamed.GroupChangeListener;
import unnamed.Group;
import unnamed.Logger;
import unnamed.NetworkListener;
import unnamed.Network;
import unnamed.TalkBoxSession;

public class GroupsFragment extends Fragment {

    private ListView groupList;
    private TextView createButton;
    private GroupAdapter adapter;
    /**
     * The adapter receives this list only when refreshList passes it in. reloadGroups swaps the
     * reference for the data store's list, and row clicks index into it by position.
     */
    private ArrayList<Group> groups;

    private TalkBoxSession session;
    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Connection changes only reload the list and leave the create button alone.
     */
    private ConnectionListener listChangeListener = new ConnectionListener() {

        @Override
        public void onChanged() {
            refreshList();
        }
    };

    private GroupChangeListener groupChangeListener = new GroupChangeListener() {

        @Override
        public void onGroupsChanged() {
            refreshList();
            updateCreateButtonVisibility();
        }
    };

    private NetworkListener profileChangeListener = new NetworkListener() {

        @Override
        public void onNetworksRefreshed() {
            updateCreateButtonVisibility();
        }

        @Override
        public void onNetworkUpdated(Network network) {

        }
    };

    public static GroupsFragment newInstance() {
        GroupsFragment instance = new GroupsFragment();

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty so that onCreateView, which runs before onActivityCreated has a session,
        // can build the adapter with a non-null list.
        groups = new ArrayList<Group>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be a TalkBoxActivity. session stays null until this point,
        // yet onResume, onPause and every listener dereference it.
        session = ((TalkBoxActivity)getActivity()).getApp().getCurrentSession();
        // Only the fragment's reference is swapped here. The adapter keeps the empty list from
        // onCreateView until refreshList, called from onResume, hands it the new one.
        reloadGroups();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment receives callbacks only between onResume and onPause, so each add here must
        // keep its matching remove in onPause.
        session.getOnlineStatusManager().addConnectionListener(listChangeListener);
        session.getOnlineStatusManager().addGroupChangeListener(groupChangeListener);
        session.getConfigUpdater().addNetworkListener(profileChangeListener);

        // Catches up on any change that happened while the fragment was paused.
        refreshList();
        updateCreateButtonVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();

        session.getOnlineStatusManager().removeConnectionListener(listChangeListener);
        session.getOnlineStatusManager().removeGroupChangeListener(groupChangeListener);
        session.getConfigUpdater().removeNetworkListener(profileChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.walkie_frag_group, container, false);

        adapter = new GroupAdapter(getActivity(), groups);

        groupList = (ListView) view.findViewById(R.id.group_list);
        groupList.setAdapter(adapter);
        groupList.setAlwaysDrawnWithCacheEnabled(false);
        // A cache color hint of 0 and a transparent selector let the row backgrounds show while
        // scrolling and on press.
        groupList.setCacheColorHint(0);
        groupList.setDivider(null);
        groupList.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getActivity(), WalkieActivity.class);
                // CLEAR_TOP clears any activities above an existing WalkieActivity in the task.
                // The host is finished after the start, so going back does not return to this
                // list.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // index is the clicked row's position, which matches the fragment's list because
                // refreshList gives the adapter that same list.
                intent.putExtra("EXTRA_INTENT_TBID", groups.get(index).getItemId());
                intent.putExtra("EXTRA_INTENT_ISGROUP", true);
                startActivity(intent);
                getActivity().finish();
            }
        });

        createButton = (TextView) view.findViewById(R.id.group_create_btn);
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getActivity(), CreateGroupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        return view;
    }

    private void updateCreateButtonVisibility() {
        // The setting is read on the calling thread, and only the visibility change is posted.
        if (shouldShowCreateButton()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    createButton.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    createButton.setVisibility(View.GONE);
                }
            });
        }
    }

    private boolean shouldShowCreateButton() {
        return session.getAuthManager().isGroupCreationEnabled();
    }

    public void reloadGroups() {
        groups = session.getDataStore().getUserGroups();
    }

    /**
     * The list is reloaded, handed to the adapter and announced on the main thread, as listener
     * callbacks may arrive off it.
     */
    public void refreshList() {
        handler.post(new Runnable() {

            @Override
            public void run() {
              // This check only runs when assertions are enabled. The adapter exists once
              // onCreateView has run.
              assert adapter != null;
              reloadGroups();
              adapter.setGroups(groups);
              Logger.log("Talkbox", "group list count "+groups.size());
              adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Supplies one row per group from its own list reference. That reference is replaced only
     * through setGroups, so notifyDataSetChanged must follow each setGroups call before the
     * ListView sees the change.
     */
    public class GroupAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Group> groups;

        private String closeGroupLabel;
        private String passwordGroupLabel;
        private String openGroupLabel;

        public GroupAdapter(Context context, ArrayList<Group> groups) {
            this.context = context;
            this.groups = groups;

            // The three labels are resolved once through the fragment's getString. This works
            // because the adapter is created in onCreateView while the fragment is attached.
            this.closeGroupLabel = getString(R.string.Close_Group);
            this.passwordGroupLabel = getString(R.string.Password_Group);
            this.openGroupLabel = getString(R.string.Open_Group);
        }

        public void setGroups(ArrayList<Group> groups) {
            this.groups = groups;
        }

        @Override
        public int getCount() {
            return this.groups.size();
        }

        @Override
        public Object getItem(int index) {
            return this.groups.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position. Clicks read the Group's own item id instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it carries a holder tag. Otherwise a fresh row
            // is inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = createItemView(position, parent);
            }

            // Binding runs for reused rows too, overwriting the text, avatar and click listener
            // left by whichever group used the view before.
            bindView(convertView, position);

            return convertView;
        }

        public View createItemView(int position, ViewGroup parent) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.walkie_group_list_item, parent, false);
            initViewHolder(view);

            return view;
        }

        public void bindView(View view, int position) {
            Group group = this.groups.get(position);

            GroupViewHolder viewHolder = (GroupViewHolder) view.getTag();
            viewHolder.groupName.setText(group.getGroupName());

            String avatarUrl = group.getDescription();
            ((TalkBoxActivity) getActivity()).getApp().getGroupImageCache().displayImage(Integer.valueOf(group.getItemId()), avatarUrl, viewHolder.avatar);
            viewHolder.description.setText(groupStatusLabel(group));
            viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getActivity(), ChannelDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The detail screen receives getId, whereas the walkie screen receives
                    // getItemId.
                    intent.putExtra(ChannelDetailActivity.EXTRA_GROUP_ID, group.getId());
                    startActivity(intent);
                }
            });
        }

        private void initViewHolder(View view) {
            GroupViewHolder viewHolder = new GroupViewHolder();

            viewHolder.avatar = (ProfileImageView) view.findViewById(R.id.group_item_avatar);

            viewHolder.groupName = (TextView) view.findViewById(R.id.group_item_groupname);
            viewHolder.detailButton = (LinearLayout) view.findViewById(R.id.group_item_detail_btn);
            viewHolder.description = (TextView) view.findViewById(R.id.group_item_group_des);

            // Storing the holder as the tag is what lets getView reuse this row later.
            view.setTag(viewHolder);
        }

        private String groupStatusLabel(Group group) {
            String groupStatusLabel;

            String freeToJoin = group.getProperties().get("freeToJoin");
            // Only the exact lowercase string "true" counts. A null value is stopped by isEmpty
            // before equals runs, and "TRUE" counts as false.
            boolean openGroup = !TextUtils.isEmpty(freeToJoin) && freeToJoin.equals("true");

            String groupWithPassword = group.getProperties().get("groupPasswordEnabled");
            boolean hasPassword = !TextUtils.isEmpty(groupWithPassword) && groupWithPassword.equals("true");

            // The open check wins. For example, a group with both freeToJoin and
            // groupPasswordEnabled set to "true" is labelled open, and one with neither set is
            // labelled closed.
            if (openGroup) {
                groupStatusLabel = this.openGroupLabel;
            }
            else if (hasPassword) {
                groupStatusLabel = this.passwordGroupLabel;
            }
            else {
                groupStatusLabel = this.closeGroupLabel;
            }

            return groupStatusLabel;
        }

    }

    /**
     * Caches the four row subviews found once in initViewHolder, so binding avoids repeated
     * findViewById calls.
     */
    static final class GroupViewHolder {
        LinearLayout detailButton;
        ProfileImageView avatar;
        TextView groupName;
        TextView description;
    }
}
