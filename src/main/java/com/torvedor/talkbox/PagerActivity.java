/*
 * Shows a three-page swipeable view (Recents, Groups, Contacts) with a circle indicator, a title
 * that fades and slides while swiping, and a search button that is visible only on page 1 when
 * open groups are enabled. onCreate picks the starting page and wires the page-change listener
 * through the indicator. onStart and onStop register and unregister a group change listener that
 * re-reads the open-group flag. The listener callbacks share currentPage, lastOffset and
 * pendingTitleUpdate: the title animates during a swipe, and its text is replaced only once
 * scrolling becomes idle.
 */
package com.torvedor.talkbox;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.android.view.CirclePageIndicator;
import com.pccw.ptt.R;

import unnamed.AppUtils;
import unnamed.GroupChangeListener;
import unnamed.PagerFragmentAdapter;
import unnamed.TalkBoxSession;

public class PagerActivity extends TalkBoxActivity
{ 

	/**
	 * Distance which the contacts title slides
	 */
	public final static int TITLE_SLIDE_PX = AppUtils.toPixels(30.0F);

	/**
	 * The current session
	 */
	private TalkBoxSession session;

	/**
	 * Title resource ids
	 */
	private int[] pageTitles = new int[] { R.string.Recents, R.string.Groups, R.string.Contacts };

	/**
	 * The pager adapter
	 */
	private PagerFragmentAdapter pagerAdapter;

	/**
	 * The pager view
	 */
	private ViewPager pager;

	/**
	 * The pager's title
	 */
	private TextView titleView;

	/**
	 * The back button
	 */
	private RelativeLayout backButton;

	private CirclePageIndicator pageIndicator;

	/**
	 * Offset seen at the previous scroll callback of the current swipe, or -1 when none has been
	 * seen yet; it is compared with the next offset to tell the swipe direction.
	 */
	private float lastOffset = -1;

	private int currentPage;

	/**
	 * Set when a page is selected and consumed when scrolling goes idle, so the title text does
	 * not switch partway through the fade and slide.
	 */
	private boolean pendingTitleUpdate = false;

	/**
	 * Mirrors the app config's open-group flag and is true until onStart first reads it.
	 */
	private boolean searchEnabled = true;

	private TextView searchButton;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper,
	 * where the search button's visibility can be changed.
	 */
	private Handler handler = new Handler();

	private GroupChangeListener dataListener = new GroupChangeListener() {

		@Override
		public void onGroupsChanged()
		{
			TalkBoxSession session = getApp().getCurrentSession();
			
			// Whenever groups change, the flag is read again and the button visibility is
			// reapplied for the current page.
			searchEnabled = session.getNetworkInfo().getAppConfig().isOpenGroupEnabled();
			updateSearchVisibility();
		}

	};

	@Override
	public void onStart()
	{
		super.onStart();
		TalkBoxSession session = getApp().getCurrentSession();
		// Registered here and removed in onStop, so group changes are only received while the
		// activity is started.
		session.getOnlineStatusManager().addGroupChangeListener(dataListener);
		searchEnabled = session.getNetworkInfo().getAppConfig().isOpenGroupEnabled();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		getApp().getCurrentSession().getOnlineStatusManager().removeGroupChangeListener(dataListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.session = this.getApp().getCurrentSession();
		// Without a session the activity finishes before any view is set up, and all view fields
		// stay null.
		if (this.session == null)
		{
			finish();
		}
		else
		{
			this.setContentView(R.layout.walkie_act_pager);

			this.backButton = (RelativeLayout) findViewById(R.id.contacts_back_btn);
			this.backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view)
				{
					onBackPressed();
				}

			});

			this.searchButton = (TextView) findViewById(R.id.contacts_search_btn);
			this.searchButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(PagerActivity.this, SearchGroupActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

			});

			// Init fragments
			this.pagerAdapter = new PagerFragmentAdapter(this.getSupportFragmentManager());

			this.titleView = (TextView) this.findViewById(R.id.contacts_page_title);

			// Init view pager
			this.pager = (ViewPager) this.findViewById(R.id.contacts_pager);
			this.pager.setAdapter(this.pagerAdapter);

			this.pageIndicator = (CirclePageIndicator) this.findViewById(R.id.contacts_circle_indicator);
			this.pageIndicator.setRadius(AppUtils.toPixels(5.0F));
			this.pageIndicator.setStrokeRadius(AppUtils.toPixels(3.0F));
			this.pageIndicator.setFillColor(Color.parseColor("#2585D0"));
			this.pageIndicator.setStrokeColor(Color.parseColor("#C7C7C7"));
			this.pageIndicator.setStrokeStyle(Style.FILL);
			this.pageIndicator.setViewPager(pager);

			// The pager opens on Recents (0) when there is at least one conversation, otherwise on
			// Groups (1); with no conversations the title reads Groups and search can appear.
			if (session.getConversationManager().getConversations().size() > 0)
			{
				this.currentPage = 0;
			}
			else
			{
				this.currentPage = 1;
			}
			this.titleView.setText(getString(this.pageTitles[currentPage]));
			this.pageIndicator.setCurrentItem(currentPage);

			updateSearchVisibility();

			// The listener is set on the indicator because setViewPager makes the indicator the
			// pager's own listener, and the indicator forwards the events.
			this.pageIndicator.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position)
				{
					currentPage = position;
					pendingTitleUpdate = true;
					updateSearchVisibility();
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
					// At the first or last page with zero offset (an overscroll past the edge), no
					// animation runs and lastOffset is left unchanged.
					if (!((position == 2 && positionOffset == 0 && positionOffsetPixels == 0) || (position == 0
							&& positionOffset == 0 && positionOffsetPixels == 0)))
					{
						if (lastOffset != -1)
						{

							// A rising offset means a swipe toward the next page: the title fades
							// out and moves by a right margin. For example, offset 0.5 gives alpha
							// 127 and half of TITLE_SLIDE_PX.
							if (lastOffset < positionOffset)
							{
								titleView.setTextColor(Color.argb((int) ((1 - positionOffset) * 255), 0, 0, 0));
								LayoutParams parms = (LayoutParams)titleView.getLayoutParams();
								parms.rightMargin = (int)(TITLE_SLIDE_PX * positionOffset);
								titleView.setLayoutParams(parms);
							}
							else
							{
								// A falling offset means a swipe back: alpha is 255 × offset and
								// the left margin shrinks toward zero as the offset nears 1.
								titleView.setTextColor(Color.argb((int) (255 * positionOffset), 0, 0, 0));
								LayoutParams parms = (LayoutParams)titleView.getLayoutParams();
								parms.leftMargin = (int)(TITLE_SLIDE_PX * (1 - positionOffset));
								titleView.setLayoutParams(parms);
							}
						}
						lastOffset = positionOffset;
					}
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
					if (state == ViewPager.SCROLL_STATE_IDLE)
					{
						// Idle ends the swipe, so the direction tracking, margins and colour are
						// reset before any pending title is applied.
						lastOffset = -1;
						LayoutParams parms = (LayoutParams)titleView.getLayoutParams();
						parms.leftMargin = 0;
						parms.rightMargin = 0;
						titleView.setLayoutParams(parms);
						titleView.setTextColor(Color.BLACK);
						if (pendingTitleUpdate)
						{
							titleView.setText(pageTitles[currentPage]);
						}
						pendingTitleUpdate = false;
					}
				}

			});

		}
	}

	private void updateSearchVisibility()
	{
		// The button is shown only on the Groups page (index 1) with the flag on; the visibility
		// is decided now, and only the view change is posted.
		if (!searchEnabled || currentPage != 1)
		{
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					searchButton.setVisibility(View.INVISIBLE);
				}

			});
		}
		else
		{
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					searchButton.setVisibility(View.VISIBLE);
				}

			});
		}
	}

}
