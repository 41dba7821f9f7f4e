/*
 * Shows one emoticon pack as a six-column grid of images inside a fixed-height layout and reports
 * taps to a listener. newInstance stores the pack and listener on the fragment. onCreateView
 * builds the grid, whose inner adapter reads each image from the pack by position, and a click
 * looks up that same position in the pack. The pack is saved to and restored from the
 * instance-state bundle, while the listener is kept only in a field.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unnamed.AppUtils;
import unnamed.EmoticonItem;
import unnamed.EmoticonPack;

public class EmoMenuFragment extends Fragment{
	private static final String KEY_CONTENT = "TestFragment:Content";
	private OnEmoSelectedListener listener;
	private EmoticonPack content;
	
	public interface OnEmoSelectedListener{
		void onEmoSelected(int imageResourceId, String name, int code, EmoticonItem emoticon);
	}
	
	public static EmoMenuFragment newInstance(EmoticonPack resources, OnEmoSelectedListener listener, int height){
		EmoMenuFragment f = new EmoMenuFragment();
		f.content = resources;
		f.listener = listener;
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// A fragment recreated by the system skips newInstance, so the pack saved by
		// onSaveInstanceState is read back here; the cast needs the stored object to be an
		// EmoticonPack.
		if((null != savedInstanceState)
				&& (savedInstanceState.containsKey(KEY_CONTENT))){
			content = (EmoticonPack) savedInstanceState.getSerializable(KEY_CONTENT);
		}
		
		GridView gv = new GridView(getActivity());
		gv.setPadding(
				AppUtils.toPixels(5.0F),
				AppUtils.toPixels(5.0F),
				AppUtils.toPixels(5.0F),
				AppUtils.toPixels(5.0F));
		gv.setVerticalSpacing(AppUtils.toPixels(12.0F));
		gv.setHorizontalSpacing(AppUtils.toPixels(0.0F));
		gv.setNumColumns(6);
		gv.setColumnWidth(AppUtils.toPixels(60.0F));
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setGravity(Gravity.CENTER);
		// The adapter copies the outer pack into its own field when it is constructed, so it must
		// be created after the restore above.
		gv.setAdapter(new EmoMenuAdapter(getActivity()));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// After a recreation the listener is null, since it is not saved, and taps do
				// nothing. The grid position is passed as the first argument and is also used to
				// fetch the item.
				if(listener != null){
					listener.onEmoSelected(
							arg2, 
							content.getEmoticon(arg2).getName(), 
							content.getEmoticon(arg2).getCode(),
							content.getEmoticon(arg2));
				}
			}
		});
		
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.toPixels(140.0F)));
		ll.setGravity(Gravity.CENTER);
		ll.addView(gv);
		return ll;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
        outState.putSerializable(KEY_CONTENT, content);
        super.onSaveInstanceState(outState);
	}
	
	public class EmoMenuAdapter extends BaseAdapter{
		/**
		 * Captured once, so later changes to the fragment's field do not reach an existing
		 * adapter.
		 */
		private EmoticonPack content = EmoMenuFragment.this.content;
		Context context;
		
		public EmoMenuAdapter(Context c){
			context = c;
		}
		
		@Override
		public int getCount() {
			return content.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			
			if(convertView == null){
				iv = new ImageView(context);
				iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setPadding(2, 2, 2, 2);
			}
			else{
				iv = (ImageView) convertView;
			}
			
			/** Used to bind the SMILEY GridItems */
			iv.setImageDrawable(content.getEmoticon(position).getDrawable());
			
			return iv;
		}
		
	}
}
