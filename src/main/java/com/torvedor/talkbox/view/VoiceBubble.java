/*
 * Draws a voice message bubble as a frame holding a sized content layout, an icon for the audio
 * route or a stop sign, and a duration label. The owner picks the background, the side the icon
 * and label sit on and the label colour; the type picks the icon. Callers set the minimum and
 * maximum voice length, the voice length and the maximum bubble width through the setters, then
 * call updateWidth. That call scales the content layout linearly between its base width and the
 * maximum.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pccw.ptt.R;

import unnamed.AppUtils;

public class VoiceBubble extends FrameLayout {

    /**
     * Both base sizes come from AppUtils.toPixels. resetSize and initViews apply them to the
     * content layout, and updateWidth applies the height.
     */
    private static final int BUBBLE_WIDTH = AppUtils.toPixels(100f);
    private static final int BUBBLE_HEIGHT = AppUtils.toPixels(24f);

    /**
     * The icon gets this id so that layoutLengthText can place the label relative to it with
     * RelativeLayout rules.
     */
    private static final int ICON_ID = 1;
    private static final int ICON_MARGIN = AppUtils.toPixels(7f);
    public static final int MIN_BUBBLE_HEIGHT = AppUtils.toPixels(24f);
    private static final short SHORT_ZERO = 0;
    private static final short SHORT_LIMIT = 5;

    private RelativeLayout contentLayout;
    private ImageView iconView;
    private TextView lengthText;
    private BubbleOwner owner;
    private BubbleType type;

    private Animation scaleAnimation;
    private float minVoiceLength;
    private float maxVoiceLength;
    private float voiceLength;
    private int maxBubbleWidth;
    /**
     * Width the growth formula starts from. setBubbleStyle resets it to BUBBLE_WIDTH each time the
     * owner changes.
     */
    private int currentWidth;
    private boolean growing = false;
    private boolean playing = false;
    int bubbleId;

    public VoiceBubble(Context context, BubbleOwner owner, BubbleType type) {
        super(context);
        // The animation is loaded once and reused by every startScaleAnimation call.
        scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.bubble_scale);
        initViews(context, owner, type);
    }

    private void initViews(Context context, BubbleOwner owner, BubbleType type) {
        contentLayout = new RelativeLayout(context);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.setLayoutParams(new LayoutParams(
                BUBBLE_WIDTH, BUBBLE_HEIGHT));

        iconView = new ImageView(context);
        iconView.setId(ICON_ID);

        lengthText = new TextView(context);
        lengthText.setTextSize(14f);
        lengthText.setTypeface(null, Typeface.BOLD);
        
        // On the first call both stored fields are still null, so any non-null owner and type pass
        // the change checks and the bubble is fully styled here.
        setBubbleStyle(owner, type);
    }

    public void setBubbleStyle(BubbleOwner owner, BubbleType type) {
        // Icon changes only when the type differs from the stored one, so repeated calls with the
        // same type leave the image alone.
        if (this.type != type) {
            if (type == BubbleType.TYPE_SPEAKER) {
                iconView.setImageResource(R.drawable.bubble_mode_speaker);
            } else if (type == BubbleType.TYPE_WIRED_HEADSET) {
                iconView.setImageResource(R.drawable.bubble_mode_headset);
            } else if (type == BubbleType.TYPE_BLUETOOTH_HEADSET) {
                iconView.setImageResource(R.drawable.ico_headset);
            }
            this.type = type;
        }

        // The views are rebuilt only when the owner changes. The frame and content layout are
        // emptied first so that adding the children again below cannot hit a view that still has a
        // parent. The label text is cleared as part of the rebuild.
        if (this.owner != owner) {
            this.owner = owner;
            lengthText.setText("");
            removeAllViews();
            contentLayout.removeAllViews();
            LayoutParams lp1 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            LayoutParams lp2 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // A friend bubble anchors the icon and label to the left, 8 and 38 units from the
            // edge. Any other owner mirrors this on the right.
            if (owner == BubbleOwner.FRIEND_BUBBLE) {
                setBackgroundDrawable(AppUtils.application.getResources().getDrawable(
                        R.drawable.iptb_incoming_bubble));
                iconView.setBackgroundResource(R.drawable.bg_bubble_left_state);
                lp1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                lp1.leftMargin = AppUtils.toPixels(8f);
                
                lengthText.setTextColor(Color.parseColor("#222222"));
                lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                lp2.leftMargin = AppUtils.toPixels(38f);
            } else {
                setBackgroundDrawable(AppUtils.application.getResources().getDrawable(
                        R.drawable.iptb_outgoing_bubble));
                iconView.setBackgroundResource(R.drawable.bg_bubble_right_state);
                lp1.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                lp1.rightMargin = AppUtils.toPixels(8f);
                
                lengthText.setTextColor(Color.parseColor("#468ED3"));
                lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                lp2.rightMargin = AppUtils.toPixels(38f);
            }
            currentWidth = BUBBLE_WIDTH;

            LayoutParams lp3 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // The content layout goes in first, so the icon and label added after it are drawn on
            // top of it.
            addView(contentLayout, lp3);
            addView(iconView, lp1);
            addView(lengthText,lp2);
        }
    }

    /**
     * Compute the expected width of the bubble.
     * @return Computed width.
     */
    private int computeBubbleWidth() {

        int desiredWidth;

        // Lengths above the maximum are clamped so the bubble never grows past maxBubbleWidth.
        // Lengths below the minimum keep the base width. For example, with min 1, max 60,
        // currentWidth 200 and maxBubbleWidth 500, a length of 30.5 gives 200 + round(29.5 * 300 /
        // 59) = 350. A length of 90 is treated as 60 and gives 500, and 0.5 gives 200.
        float usedVoiceLength = (voiceLength > maxVoiceLength)
                ? maxVoiceLength : voiceLength;

        if (voiceLength < minVoiceLength) {
            desiredWidth = currentWidth;
        } else {
            desiredWidth = currentWidth +
                    Math.round((usedVoiceLength - minVoiceLength)
                            * (maxBubbleWidth - currentWidth)
                            / (maxVoiceLength - minVoiceLength));
        }
        return desiredWidth;
    }

    /**
     * Restores the content layout to the base size, for example before the bubble shows a
     * different message.
     */
    public void resetSize() {
        contentLayout.setLayoutParams(new LayoutParams(
                BUBBLE_WIDTH, BUBBLE_HEIGHT));
    }
    
    public void startScaleAnimation() {
        // Clearing first makes a second call restart the scale from its beginning instead of
        // leaving the running animation in place.
        clearAnimation();
        startAnimation(scaleAnimation);
    }
    
    public void setVoiceLengthText(float voiceLengthValue) {
    	if (lengthText != null) {
            // Zero or negative lengths leave the label blank.
            if (voiceLengthValue <= SHORT_ZERO) {
                lengthText.setText("");
            } else if (Math.round(voiceLengthValue) >= 60) {//满一分钟时显示为 1:00
                String tmp = String.format("%01d:%02d", 1,0);
                lengthText.setText(tmp);
            } else {
                String tmp = "";
                // Lengths whose remainder is 1 second or less are shown as 0:01 rather than
                // rounded down. For example, 0.8 and 1.0 both give 0:01, while 12.4 gives 0:12 and
                // 59.6 rounds to 60 and takes the branch above.
                if ((voiceLengthValue%60) > 1) {
                	tmp = String.format("%01d:%02d", (int)voiceLengthValue/60, Math.round(voiceLengthValue%60));
                } else {
                	tmp = String.format("%01d:%02d", (int)voiceLengthValue/60, 1);
                }                
                lengthText.setText(tmp);
            }
        }         
    }
    
    /**
     * Moves the label out of the frame and into the content layout, on the icon's right for a
     * friend bubble and on its left otherwise, vertically centred.
     */
    public void layoutLengthText(){
    	removeView(lengthText);
    	if (owner == BubbleOwner.FRIEND_BUBBLE) {
        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	layoutParams.addRule(RelativeLayout.RIGHT_OF , ICON_ID);
        	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);   
        	contentLayout.addView(lengthText,layoutParams);
        } else {
        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	layoutParams.addRule(RelativeLayout.LEFT_OF , ICON_ID);
        	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);   
        	contentLayout.addView(lengthText,layoutParams);
        } 
    }

    /**
     * Reads minVoiceLength, maxVoiceLength, voiceLength, maxBubbleWidth and currentWidth, so all
     * of them should be set before calling. Only the width changes; the height stays
     * BUBBLE_HEIGHT.
     */
    public void updateWidth() {
        int desiredWidth = computeBubbleWidth();
        contentLayout.setLayoutParams(new LayoutParams(
                desiredWidth, BUBBLE_HEIGHT));        
    }

    public float getMinVoiceLength() {
        return minVoiceLength;
    }

    public void setMinVoiceLength(float minVoiceLength) {
        this.minVoiceLength = minVoiceLength;
    }

    public float getMaxVoiceLength() {
        return maxVoiceLength;
    }

    public void setMaxVoiceLength(float maxVoiceLength) {
        this.maxVoiceLength = maxVoiceLength;
    }

    public float getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(float voiceLength) {
        this.voiceLength = voiceLength;
    }

    public int getMaxBubbleWidth() {
        return maxBubbleWidth;
    }

    public void setMaxBubbleWidth(int maxBubbleWidth) {
        this.maxBubbleWidth = maxBubbleWidth;
    }

    public boolean isGrowing() {
        return growing;
    }

    public void setGrowing(boolean growing) {
        this.growing = growing;
    }

    /**
     * Swaps the icon between the stop image while playing and the route image for the stored type
     * otherwise. The mapping matches the one in setBubbleStyle.
     */
    public void setIsPlaying(boolean isPlaying){
        if (iconView == null) {
            return;
        }
        if (isPlaying) {
            iconView.setImageResource(R.drawable.bubble_mode_stop);
        } else {
            if (type == BubbleType.TYPE_SPEAKER) {
                iconView.setImageResource(R.drawable.bubble_mode_speaker);
            } else if (type == BubbleType.TYPE_WIRED_HEADSET) {
                iconView.setImageResource(R.drawable.bubble_mode_headset);
            } else if (type == BubbleType.TYPE_BLUETOOTH_HEADSET) {
                iconView.setImageResource(R.drawable.ico_headset);
            }
        }
    }

    /**
     * Audio route shown by the bubble icon.
     */
    public enum BubbleType {
        TYPE_SPEAKER, TYPE_WIRED_HEADSET, TYPE_BLUETOOTH_HEADSET
    }
    
    /**
     * Which side the bubble belongs to. It selects the background and the alignment used in
     * setBubbleStyle.
     */
    public static enum BubbleOwner {
        FRIEND_BUBBLE, USER_BUBBLE
    }

    public interface BubbleListener {
        void onShow();
        void onHide();
    }
}
