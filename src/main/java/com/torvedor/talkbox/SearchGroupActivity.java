/*
 * Lets the user search for joinable groups by keyword and open one of the results. A search starts
 * from the keyboard action or the search button and runs ChatApi.searchGroups in a SearchTask on a
 * background thread, under a non-cancelable progress dialog. On the main thread the task then
 * replaces the shared results list, refreshes the GroupListAdapter and caches the groups through
 * the session's network monitor. The adapter and the item-click handler both index into results,
 * so a tapped position maps to the group drawn in that row. updateResultView switches between the
 * list and a no-results hint once at startup and after every search.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torvedor.talkbox.view.ProfileImageView;
import com.pccw.ptt.R;

import java.util.ArrayList;

import unnamed.ApiResponse;
import unnamed.ChatApi;
import unnamed.Group;
import unnamed.GroupList;
import unnamed.TalkBoxSession;

public class SearchGroupActivity extends TalkBoxActivity
{
  /**
   * Filter expression passed unchanged to each ChatApi.searchGroups call; it names the same two
   * properties, groupPasswordEnabled and freeToJoin, that groupStatusText reads to label each row.
   */
  private static String groupFilter = "groupPasswordEnabled==true||freeToJoin==true"; 
  
  private RelativeLayout backButton;
  
  private EditText searchField;
  
  private ImageButton clearButton;
  
  private TextView searchButton;
  
  private TextView resultHint;
 
  private ListView resultList;
  
  private GroupListAdapter adapter;
  
  /**
   * Backing list for the adapter and the item-click handler. It is created empty in onCreate and
   * replaced, not appended to, by each successful search. It must not be null once the adapter is
   * attached, since getCount calls size on it.
   */
  private ArrayList<Group> results;
  
  private Handler handler;
  
  /**
   * Session captured once in onCreate; the search request reads its session id and group
   * permission lists, and results are cached through its network monitor.
   */
  private TalkBoxSession session;
    
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    session = getApp().getCurrentSession();
    // Without a current session the activity finishes before inflating its layout, so none of the
    // view fields are set and no search can run.
    if (session == null)
    {
      finish();
    }
    else
    {
      setContentView(R.layout.walkie_act_search_group);
      
      handler = new Handler();
      results = new ArrayList<Group>();
      
      backButton = (RelativeLayout) this.findViewById(R.id.search_group_back_btn);
      backButton.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            onBackPressed();
          }
        });
      
      searchField = (EditText) this.findViewById(R.id.search_group_search_field);
      searchField.setOnEditorActionListener(new OnEditorActionListener()
        {

          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
          {
            boolean handled = false;
            // Accepts the soft keyboard's Done action, or a hardware Enter that arrives as
            // IME_NULL; requiring ACTION_DOWN keeps the matching key-up event from starting a
            // second search. Unlike the search button, this path does not reject an empty keyword.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == EditorInfo.IME_NULL))
            {
              String keyword = searchField.getText().toString();
              search(keyword);
              handled = true;
            }
            return handled;
          }
        });
      
      clearButton = (ImageButton) this.findViewById(R.id.search_group_search_field_clear_btn);
      clearButton.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            searchField.setText("");
          }
        });
      
      searchButton = (TextView) this.findViewById(R.id.search_group_search_btn);
      searchButton.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            String keyword = searchField.getText().toString();
            // An empty field shows an alert instead of searching, so this button never sends a
            // blank keyword.
            if (TextUtils.isEmpty(keyword))
            {
              new AlertDialog.Builder(SearchGroupActivity.this).setTitle("").setMessage(R.string.Alert_Enter_Search_Criteria).setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    dialog.dismiss();
                  }
                }).show();
            }
            else
            {
              search(keyword);
            }
          }
        });
      
      
      // Setup search result list
      adapter = new GroupListAdapter(this);      
      resultList = (ListView) this.findViewById(R.id.search_group_result_list);
      resultList.setAdapter(adapter);
      // A transparent cache hint, no divider and a transparent selector leave row appearance to
      // the item layout alone.
      resultList.setAlwaysDrawnWithCacheEnabled(false);
      resultList.setCacheColorHint(Color.TRANSPARENT);      
      resultList.setDivider(null);
      resultList.setSelector(new ColorDrawable(Color.TRANSPARENT));    
      resultList.setOnItemClickListener(new OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int position, long id)
        {
          // The position indexes results directly, which matches the rows because getItem and
          // bindView read the same list.
          final Group group = results.get(position);
          
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setClass(SearchGroupActivity.this, ChannelDetailActivity.class);
          // If a ChannelDetailActivity is already in the task, CLEAR_TOP closes the activities
          // above it instead of stacking another copy; the group is passed only by its id under
          // the EXTRA_GROUP_ID key.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
          intent.putExtra("EXTRA_GROUP_ID", group.getId());
          SearchGroupActivity.this.startActivity(intent);
        }
      });
      
      resultHint = (TextView) this.findViewById(R.id.search_group_result_list_hint);
      
      // Runs with the still-empty results, so the screen opens showing the no-results hint rather
      // than an empty list.
      updateResultView();
    }
  }
  
  

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();   
  }
  
  private void updateResultView()
  {
    // INVISIBLE rather than GONE keeps each view's layout space reserved while hidden. The
    // keyboard is hidden in both branches because this runs right after a search completes.
    if (results == null || results.size() <= 0)
    {
      resultHint.setText(getString(R.string.No_Results));
      resultList.setVisibility(View.INVISIBLE);
      resultHint.setVisibility(View.VISIBLE);
    }
    else
    {
      resultList.setVisibility(View.VISIBLE);
      resultHint.setVisibility(View.INVISIBLE);
    }
    hideKeyboard(searchField);
  }
  
  private void search(String keyword)
  {
    new SearchTask().execute(keyword);    
  }
  
  /**
   * Runs one search. The constructor builds the progress dialog and onPreExecute shows it.
   * doInBackground performs the network request off the main thread, and onPostExecute hands the
   * response to handleResult on the main thread. search creates a new task for each request.
   */
  class SearchTask extends AsyncTask<String, Void, ApiResponse>
  {
    private ProgressDialog progressDialog = null;

    public SearchTask()
    {
      // The dialog is built here, so the task must be constructed on the main thread; making it
      // non-cancelable blocks further input until handleResult dismisses it.
      progressDialog = new ProgressDialog(SearchGroupActivity.this);
      progressDialog.setTitle(R.string.loading);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
    }
    
    @Override
    protected void onPreExecute()
    {
      if (progressDialog != null)
      {
        progressDialog.show();
      }
    }
    
    @Override
    protected ApiResponse doInBackground(String... params)
    {
      return runSearch(params);
    }
    
    @Override
    protected void onPostExecute(ApiResponse result)
    {
      handleResult(result);
    }
    
    protected ApiResponse runSearch(String... params)
    {
      // Only the first parameter is used as the keyword. The group config's field lists are sent, as
      // for the other group requests.
      return ChatApi.searchGroups(session.getSessionId(), params[0], 
              session.getNetworkInfo().getGroupPermissions().getPendingMemberIds(), session.getNetworkInfo().getGroupPermissions().getMemberIds(), groupFilter);
    }
    
    protected void handleResult(ApiResponse result)
    {
      // Skips all UI work once the activity is finishing, so no dialog is shown for an activity
      // that is going away.
      if (!isFinishing())
      {
        if (progressDialog != null && progressDialog.isShowing())
        {
          progressDialog.dismiss();
        }
        
        if (result != null && result.isSuccess())
        {
          // A successful search response is treated as a GroupList; its groups come as a map and
          // only the values are kept, so row order follows the map's iteration order.
          GroupList list = (GroupList) result;          
          // A response with no group map leaves the previous results and list contents in place.
          if (list.getGroups() != null)
          {           
            results = new ArrayList<Group>(list.getGroups().values());            
            adapter.notifyDataSetChanged();
            session.getNetworkMonitor().cacheGroups(results);
          }
        }
        else
        {
          String msg = null;
          if (result != null)
          {
            // The error code is mapped to text with no format arguments; a null response or an
            // empty mapped message falls back to the fixed string resource below.
            msg = getApp().getErrorMessage(result.getErrorCode(), new Object[0]);
          }
          new AlertDialog.Builder(SearchGroupActivity.this).setMessage(TextUtils
                  .isEmpty(msg) ? getString(R.string.Alert_Leave_Group_Fail) : msg)
                  .setCancelable(false)
                  .setPositiveButton(R.string.OK,
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                              dialog.dismiss();
                            }
                          }).show();
              
        }
        // Runs after both success and failure, so hint and list visibility match the current
        // results and the keyboard is closed.
        updateResultView();
      }
    }
  }
  
  /**
   * Child views looked up once per inflated row and stored as the row's tag; initHolder fills
   * avatar, nameView and descriptionView.
   */
  static final class ViewHolder
  {
    ProfileImageView avatar;
    TextView nameView;
    ImageView icon;    
    LinearLayout container;
    TextView descriptionView;
  }
  
  /**
 * Adapter to display a list of searched groups
 * 
 */
public class GroupListAdapter extends BaseAdapter
{

  private Context context;

  private String closeText;

  private String passwordText;

  private String openText;

  /**
   * The constructor
   * 
   * @param ctx
   *          The context to inflate views with
   */
  public GroupListAdapter(Context ctx)
  {
    // Status labels are resolved once here rather than on every bind.
    context = ctx;
    closeText = SearchGroupActivity.this.getString(R.string.Close_Group);
    passwordText = SearchGroupActivity.this.getString(R.string.Password_Group);
    openText = SearchGroupActivity.this.getString(R.string.Open_Group);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public int getCount()
  {
    return results.size();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.Adapter#getItem(int)
   */
  @Override
  public Object getItem(int arg0)
  {
    Object item = results.get(arg0);
    return item;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.Adapter#getItemId(int)
   */
  @Override
  public long getItemId(int position)
  {
    // Row ids are list positions, so the same id can refer to different groups after another
    // search.
    return position;
  }
  
  @Override
  public View getView(int position, View contnext, ViewGroup parent)
  {
    View convertView = contnext;
    // A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row is
    // inflated so bindView can read the holder.
    if (convertView == null || convertView.getTag() == null)
    {
      convertView = createView(position, parent);
    }

    bindView(convertView, position);
    return convertView;
  }

  /**
   * Create a group item view instance
   * 
   * @param position
   *          The position in the list
   * @param parent
   *          The parent view
   * @return The created view
   */
  public View createView(int position, ViewGroup parent)
  {
    // Inflating with attachToRoot false lets the ListView attach the row itself while still
    // applying the parent's layout params.
    View v = LayoutInflater.from(context).inflate(R.layout.walkie_group_list_item, parent, false);
    initHolder(v);
    return v;
  }

  /**
   * Bind data to the inflated view
   * 
   * @param v
   *          The inflated view
   * @param position
   *          The position
   */
  public void bindView(View v, int position)
  {
    Group group = results.get(position);
    ViewHolder holder = (ViewHolder) v.getTag();
    holder.nameView.setText(group.getGroupName());

    // The group's description string is passed as the url argument to the group image cache, keyed
    // by group id, to fill the avatar.
    String url = group.getDescription();
    getApp().getGroupImageCache().displayImage(group.getId(), url, holder.avatar);

    holder.descriptionView.setText(groupStatusText(group));

  }

  /**
   * Init the holder fields with the inflated view
   * 
   * @param v
   *          The inflated view
   */
  private void initHolder(View v)
  {
    ViewHolder holder = new ViewHolder();
    holder.avatar = (ProfileImageView) v.findViewById(R.id.group_item_avatar);
    holder.nameView = (TextView) v.findViewById(R.id.group_item_groupname);
    holder.descriptionView = (TextView) v.findViewById(R.id.group_item_group_des);
    v.setTag(holder);
  }

  /**
   * Get the group access status text
   * 
   * @param group
   *          The group
   * @return The text
   */
  private String groupStatusText(Group group)
  {
    boolean freeToJoin = false;
    // Property values are strings and only the exact text "true" counts, so "TRUE", an empty value
    // or a missing entry reads as false.
    String freeToJoinStr = group.getProperties().get("freeToJoin");
    if (!TextUtils.isEmpty(freeToJoinStr) && freeToJoinStr.equals("true"))
    {
      freeToJoin = true;
    }

    boolean groupPasswordEnabled = false;
    // The same local is reused to read the password property.
    freeToJoinStr = group.getProperties().get("groupPasswordEnabled");
    if (!TextUtils.isEmpty(freeToJoinStr) && freeToJoinStr.equals("true"))
    {
      groupPasswordEnabled = true;
    }

    // freeToJoin wins: both true gives the open label, only groupPasswordEnabled gives the
    // password label, neither gives the closed label.
    String status = freeToJoin ? openText : (groupPasswordEnabled ? passwordText : closeText);
    return status;
  }  
}

}
