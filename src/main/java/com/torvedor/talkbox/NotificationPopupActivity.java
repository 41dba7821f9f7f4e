package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pccw.ptt.R;

import unnamed.Logger;
import unnamed.Notifier;

/**
 * Common notification popup window.
 */
public class NotificationPopupActivity extends Activity {
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";
	public static final String EXTRA_REDIRECT_INTENT = "EXTRA_REDIRECT_INTENT";
	public static final String EXTRA_NEGATIVE_BUTTON_NAME = "NEGATIVE_BUTTON_NAME";
	public static final String EXTRA_POSITIVE_BUTTON_NAME = "POSITIVE_BUTTON_NAME";
	public static final String EXTRA_AUTO_DISAPPEAR = "ISAUTODISAPPEAR";
	
    private Button viewButton;
    private Button closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        Intent intent = getIntent();
        
        final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);	// Notification id
        String message = intent.getStringExtra(EXTRA_MESSAGE);	// Notification message
        
        final Intent redirectIntent = intent.getParcelableExtra(EXTRA_REDIRECT_INTENT);	// Redirect intent
        
        String negative = intent.getStringExtra(EXTRA_NEGATIVE_BUTTON_NAME);	// Negative button title
        String positive = intent.getStringExtra(EXTRA_POSITIVE_BUTTON_NAME); // Positive button title
        
        boolean keepVisible = redirectIntent != null
        		&& redirectIntent.getBooleanExtra(EXTRA_AUTO_DISAPPEAR, false); // Should popup auto-dismissed
        
        // Set layout first
        setContentView(R.layout.popup_notification);
        
        TextView messageView = (TextView)findViewById(R.id.message);
        messageView.setText(message);

        viewButton = (Button)findViewById(R.id.btn_view);
        if (positive != null) {
        	viewButton.setText(positive);
        }
        viewButton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View view) {
            	if(redirectIntent != null) {
            		redirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(redirectIntent);
	                finish();
	                
	                // Cancel Notification
	                if (notificationId != -1) {
	                	Notifier.cancelNotification(NotificationPopupActivity.this, notificationId);
	                }
            	}
            }
        });

        closeButton = (Button)findViewById(R.id.btn_close);
        if (negative != null) {
        	closeButton.setText(negative);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        // Show popup for a while
        if (keepVisible) {
        	Logger.log("Talkbox", "setup dismiss handler");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					NotificationPopupActivity.this.finish();
				}
            	
            }, 3000);
        }

        // Call super method
        super.onCreate(savedInstanceState);
    }
}
