/*
 * Lists the session's sorted contacts and opens the talk screen for the one tapped. The list is
 * fetched from the session's data store when the activity is created and again on each refresh. A
 * refresh runs on resume and whenever the status manager reports a connection or group change;
 * both listeners are registered only between onResume and onPause. A nested adapter binds each
 * contact's name and cached avatar into reused row views through a holder kept in the row's tag.
 */
package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.util.ArrayList;

import unnamed.ConnectionListener;
import unnamed.Contact;
import unnamed.GroupChangeListener;
import unnamed.Logger;
import unnamed.TalkBoxSession;

public class ContactsFragment extends Fragment {

  /**
   * The list last fetched from the data store. loadContacts replaces this reference instead of
   * filling it, so the adapter sees new data only after setContacts.
   */
  private ArrayList<Contact> contacts;
  private ContactAdapter adapter;
  private ListView contactList;
  private TalkBoxSession session;
  private Handler handler = new Handler();

  public static ContactsFragment newInstance() {
    return new ContactsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts empty so the adapter built in onCreateView, which runs before onActivityCreated, gets
    // a non-null list.
    contacts = new ArrayList<>();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    session = ((TalkBoxActivity) getActivity()).getApp().getCurrentSession();
    // This fills the field only. The adapter keeps the empty list until refreshList in onResume
    // hands the new one over.
    loadContacts();
  }

  @Override
  public void onResume() {
    super.onResume();
    // These pair with the removals in onPause, so change callbacks arrive only while the fragment
    // is resumed.
    session.getOnlineStatusManager().addConnectionListener(contactListener);
    session.getOnlineStatusManager().addGroupChangeListener(dataListener);
    refreshList();
  }

  @Override
  public void onPause() {
    super.onPause();
    session.getOnlineStatusManager().removeConnectionListener(contactListener);
    session.getOnlineStatusManager().removeGroupChangeListener(dataListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.log("Talkbox", "on Create contact fragment view!");
    View v = inflater.inflate(R.layout.walkie_frag_contact, container, false);

    adapter = new ContactAdapter(getActivity(), contacts);
    contactList = (ListView) v.findViewById(R.id.contact_list);
    contactList.setAdapter(adapter);
    // A transparent cache hint and selector and no divider leave the rows' look to the item
    // layout.
    contactList.setAlwaysDrawnWithCacheEnabled(false);
    contactList.setCacheColorHint(0);
    contactList.setDivider(null);
    contactList.setSelector(new ColorDrawable(0));
    contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), WalkieActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Position i indexes the fragment's list, which is the same list the adapter holds after
        // each refresh. The talk screen gets this contact's id with the group flag false,
        // activities above it are cleared, and this screen finishes.
        intent.putExtra("EXTRA_INTENT_TBID", contacts.get(i).getItemId());
        intent.putExtra("EXTRA_INTENT_ISGROUP", false);
        startActivity(intent);
        getActivity().finish();
      }
    });

    return v;
  }

  public void loadContacts() {
    contacts = session.getDataStore().getSortedContacts();
  }

  public void refreshList() {
    // The list is reloaded, handed to the adapter and announced on the main thread, as listener
    // callbacks may arrive off it.
    handler.post(new Runnable() {
      @Override
      public void run() {
        assert adapter != null;
        loadContacts();
        adapter.setContacts(contacts);
        Logger.log("Talkbox", "contact list count " + contacts.size());
        adapter.notifyDataSetChanged();
      }
    });
  }

  private ConnectionListener contactListener = new ConnectionListener() {

    @Override
    public void onChanged() {
      Logger.log("Talkbox", "Contact DB Updated!!");
      refreshList();
    }
  };

  private GroupChangeListener dataListener = new GroupChangeListener() {

    @Override
    public void onGroupsChanged() {
      refreshList();
    }
  };

  /**
   * Reads rows from its own list reference, which refreshList swaps in through setContacts before
   * calling notifyDataSetChanged.
   */
  public class ContactAdapter extends BaseAdapter {

    private ArrayList<Contact> contacts;
    private Context context;

    public ContactAdapter(Context context, ArrayList<Contact> contacts) {
      this.context = context;
      this.contacts = contacts;
    }

    /**
     * Only swaps the reference. The list view redraws after notifyDataSetChanged, which
     * refreshList calls next.
     */
    public void setContacts(ArrayList<Contact> contacts) {
      this.contacts = contacts;
    }

    @Override
    public int getCount() {
      return contacts.size();
    }

    @Override
    public Object getItem(int position) {
      return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are list positions, not contact ids.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final View view ;
      // A recycled row is reused only if it carries the holder tag set by initHolder; otherwise a
      // new row is inflated and given one.
      if (convertView != null && convertView.getTag() != null) {
        view = convertView;
      } else {
        view = createView(position, parent);
      }
      bindView(view, position);
      return view;
    }

    public View createView(int position, ViewGroup parent) {
      View v = LayoutInflater.from(context).inflate(R.layout.walkie_contact_list_item, parent, false);
      initHolder(v);
      return v;
    }

    /**
     * Reads the holder from the row's tag, so the row must have gone through initHolder. The
     * avatar is loaded through the app's avatar cache, keyed by the contact's id and number.
     */
    public void bindView(View convertView, int position) {
      ViewHolder holder = (ViewHolder)convertView.getTag();
      Contact c = contacts.get(position);
      holder.displayName.setText(c.getContactName());
      String number = c.getNumber();
      ((TalkBoxActivity) getActivity()).getApp().getAvatarCache().displayImage(Integer.valueOf(c.getItemId()), number, holder.avatar);
    }

    private void initHolder(View view){
      ViewHolder holder = new ViewHolder();
      holder.avatar = (ProfileImageView)view.findViewById(R.id.walkie_contact_item_avatar);
      holder.displayName = (TextView)view.findViewById(R.id.walkie_contact_item_displayname);
      view.setTag(holder);
    }
  }

  /**
   * Keeps a row's avatar and name views so that binding skips repeated findViewById lookups.
   */
  static final class ViewHolder {
    ProfileImageView avatar;
    TextView displayName;

    private ViewHolder() {}
  }
}
