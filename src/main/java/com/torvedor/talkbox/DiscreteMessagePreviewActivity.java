/*
 * Shows a single message preview with the sender's display name, the posting date and, for the
 * text type, the message text taken from a JSON header. All of these arrive as intent extras. The
 * screen closes at once without a session or without a preview type.
 */
package com.torvedor.talkbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pccw.ptt.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DiscreteMessage;
import unnamed.TalkBoxSession;

public class DiscreteMessagePreviewActivity extends TalkBoxActivity {

	/**
	 * Intent extra keys. The caller must set the preview type, or the activity finishes.
	 */
	public static final String EXTRA_PREVIEW_TYPE_KEY = "EXTRA_PREVIEW_TYPE";
	public static final String EXTRA_DISPLAY_NAME_KEY = "EXTRA_DISPLAY_NAME";
	public static final String EXTRA_DATE_KEY = "EXTRA_DATE";
	public static final String EXTRA_JSON_HEADER_KEY = "EXTRA_JSON_HEADER";
	
	public static final int PREVIEW_TYPE_TEXT = 0;
	public static final int PREVIEW_TYPE_NO_TEXT= 1;
	
	private TalkBoxSession session;
	private RelativeLayout backBtn;
	private TextView displayNameView;
	private TextView dateView;
	private TextView textContentView;
	
	private String displayName;
	private String date;
	private String jsonHeader;
	private int previewType;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.session = getApp().getCurrentSession();
		Intent intent = this.getIntent();
		// -1 marks a missing type, since both real types are 0 or 1.
		previewType = intent.getIntExtra(EXTRA_PREVIEW_TYPE_KEY, -1);
		if (this.session == null || previewType == -1) {
			this.finish();
			return;
		}
		displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME_KEY);
		date = intent.getStringExtra(EXTRA_DATE_KEY);
		jsonHeader = intent.getStringExtra(EXTRA_JSON_HEADER_KEY);
		setContentView(R.layout.walkie_act_discrete_preview);
		
		this.backBtn = (RelativeLayout) findViewById(R.id.discrete_preview_back_btn);
		this.backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		this.displayNameView = (TextView) findViewById(R.id.discrete_preview_displayName);
		this.displayNameView.setText(displayName);
		
		this.dateView = (TextView) findViewById(R.id.discrete_preview_date);
		// The date text is shown as received, after the "Posted On" string.
		this.dateView.setText(this.getString(R.string.Posted_On) + " " + date);
		
		this.textContentView = (TextView) findViewById(R.id.discrete_preview_text_content);
		// The content view is shown for the text type and hidden for the no-text type. Any other
		// value leaves its visibility as the layout sets it.
		if (previewType == PREVIEW_TYPE_TEXT) {
			this.textContentView.setVisibility(View.VISIBLE);
			DiscreteMessage msg = new DiscreteMessage();
			// use existing header
			try {
				// If the header does not parse, msg.header stays at whatever DiscreteMessage sets by
				// default, and getContent still runs on it.
				msg.header = new JSONObject(jsonHeader);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The text comes from the DiscreteMessage built around the parsed header.
			this.textContentView.setText(msg.getContent());
		} else if (previewType == PREVIEW_TYPE_NO_TEXT) {
			this.textContentView.setVisibility(View.GONE);
		}
	}
}
