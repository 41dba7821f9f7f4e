/*
 * Lets the user compose a text post to a group's wall. onCreate resolves the group and its
 * conversation from EXTRA_TBID, and it finishes at once if the session, group or conversation is
 * missing. The send button is enabled only while the trimmed text is non-empty. Tapping it runs
 * SendMessageTask, which shows a non-cancelable progress dialog and sends through ChatApi off the
 * UI thread. The task finishes the activity on both success and failure.
 */
package com.torvedor.talkbox;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pccw.ptt.R;

import unnamed.ApiResponse;
import unnamed.ChatApi;
import unnamed.ChatSession;
import unnamed.Group;
import unnamed.NamedItem;
import unnamed.TalkBoxSession;

public class PostWallActivity extends TalkBoxActivity
{

	public static final String EXTRA_TBID = "EXTRA_INTENT_TBID";

	private TalkBoxSession session;

	private RelativeLayout cancelButton;

	private TextView sendButton;

	private TextView receiverView;

	private EditText messageField;

	private Group receiver;

	private ChatSession wall;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.session = this.getApp().getCurrentSession();
		// The ID defaults to -1 when the extra is absent.
		int tbid = getIntent().getIntExtra(EXTRA_TBID, -1);
		// The session is checked first so that the group lookup is never made on a null session.
		this.receiver = this.session == null ? null : session.getNetworkMonitor().getGroup(tbid);
		if (this.session == null || this.receiver == null)
		{
			finish();
		}
		else 
		{
			this.wall = this.session.getConversationManager().getConversation(tbid, true);
			if (this.wall == null)
			{
				finish();
			}
			else
			{
				setContentView(R.layout.walkie_act_post_wall);

				this.cancelButton = (RelativeLayout) findViewById(R.id.post_wall_cancel_btn);
				this.cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						onBackPressed();
					}

				});
				this.sendButton = (TextView) findViewById(R.id.post_wall_send_btn);
				this.sendButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						String message = messageField.getText().toString();
						sendMessage(message);
					}

				});
				// The button starts disabled because the field starts empty; the watcher below
				// enables it.
				this.sendButton.setEnabled(false);
				this.receiverView = (TextView) findViewById(R.id.post_wall_receiver_field);
				this.receiverView.setText(getString(R.string.To_Wall) + ": " + this.receiver.getGroupName());
				this.messageField = (EditText) findViewById(R.id.post_wall_edittext_field);
				this.messageField.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
						// Whitespace-only input such as "   " trims to empty and keeps sending
						// disabled.
						if (!TextUtils.isEmpty(messageField.getText().toString().trim()))
						{
							sendButton.setEnabled(true);
						}
						else
						{
							sendButton.setEnabled(false);
						}
					}

				});
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		this.showKeyboard(this.messageField);
	}

	class SendMessageTask extends AsyncTask
	{

		private ProgressDialog progressDialog = null;

		public SendMessageTask()
		{
			this.progressDialog = new ProgressDialog(PostWallActivity.this);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute()
		{
			this.progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... args)
		{
			// execute receives the String[] itself as its varargs array, so args is a String[] at
			// runtime and this cast holds.
			return send((String[]) args);
		}

		protected ApiResponse send(String... args)
		{
			String message = args[0];
			// The recipient comes from the conversation's target rather than from receiver, and
			// its runtime type decides whether it is sent as a group message.
			NamedItem target = wall.getTarget();
			int courtesyId = target.getItemId();
			boolean isGroup = (target instanceof Group);
			return ChatApi.sendDiscreteTextMessage(session.getSessionId(), courtesyId, isGroup, message, "TextPushMessage");
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onSendResult((ApiResponse)result);
		}

		protected void onSendResult(ApiResponse response)
		{
			progressDialog.dismiss();
			// Both outcomes finish the activity, but only success sets RESULT_OK, so a caller
			// waiting for a result sees the default result after a failure.
			if (response == null || !response.isSuccess())
			{
				Toast.makeText(getApplicationContext(), "Fail Sending", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	private void sendMessage(String message)
	{
		(new SendMessageTask()).execute(new String[] { message });
	}

}
