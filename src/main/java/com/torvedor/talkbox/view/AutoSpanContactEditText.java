package com.torvedor.talkbox.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pccw.ptt.R;

import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.ContactHandler;

/**
 * This EditText accepts contact span inserts. It detects the contact name when
 * the user presses the return key.
 */
public class AutoSpanContactEditText extends EditText {
  
  public interface SpanCallback {
    void onSpanAdded();
    void onSpanRemoved();
  }

  private static final String ELLIPSIS = " ...";

  public static final int RESULT_REMOVE = 0;
  public static final int RESULT_SPAN = 1;
  public static final int RESULT_CLEAR = 2;

  private Context context;
  private ContactHandler contactHandler;

  /**
   * Flags show the span cursor, which marks where typed text after the chips begins.
   */
  private HashMap<View, Integer> viewPositions = new HashMap<View, Integer>();

  private int spanCursor = 0;
  private int viewWidth;
  private final String separator = " "; // separate span chip and input

  public AutoSpanContactEditText(Context context) {
    super(context);
    storeContext(context);
  }

  public AutoSpanContactEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    storeContext(context);
  }

  public AutoSpanContactEditText(Context context, AttributeSet attrs,
                                 int defStyle) {
    super(context, attrs, defStyle);
    storeContext(context);
  }

  private void storeContext(Context context) {
    this.context = context;
  }

  public void setContactHandler(ContactHandler handler) {
    this.contactHandler = handler;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // obtain the width of this text box
    viewWidth = getWidth();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      // enter
      
      final int length = getText().length();

      SpannableStringBuilder builder = new SpannableStringBuilder(getText());
      // Chips are ImageSpans. The last one found is taken to be the rightmost chip, and the text
      // after it is treated as the pending name.
      ImageSpan[] spans = builder.getSpans(0,
                                           builder.length(),
                                           ImageSpan.class);

      if (spans.length != 0) {
        // get last span
        int end = builder.getSpanEnd(spans[spans.length-1]);

        // Runs only when text exists after the last chip. Enter with nothing typed does nothing.
        if (length != 0 && end != length) {
          // get all text after the last span
          
          String allText = getText().toString();
          
          int contactNameStartIndex = end;
          
          // The single space that separates a chip from typed input is skipped when reading the
          // name.
          if (allText.charAt(end) == ' ') {
            contactNameStartIndex++;  // ignore first space
          }
          
          String name = getText().subSequence(contactNameStartIndex, length).toString().trim();

          int result = contactHandler.checkContact(name);

          if (result == RESULT_REMOVE) {
            // string removed
            setText(builder.delete(contactNameStartIndex, length));
            setSelection(getText().length());

            // string allow change
            contactHandler.onInputHandled(name);
          } else if (result == RESULT_SPAN) {
            // apply new span
            SpannableStringBuilder contactSpan = buildContactSpan(name);
            setText(builder.delete(contactNameStartIndex, length));
            // append to text
            if (allText.charAt(end) != ' ') {
              this.append(separator); // add the space before chip
            }
            this.append(contactSpan);
            this.append(separator);
            setSelection(getText().length());

            // string allow change
            contactHandler.onInputHandled(name);
          } else if (result == RESULT_CLEAR) {
            // do nothing
            setText(builder.delete(contactNameStartIndex, length));
            setSelection(getText().length());

            // string allow to change
            contactHandler.onInputHandled(name);
          }
        }
      } else {
        // remove all text inside this input field
        String name = getText().toString().trim();

        // if valid then span
        int result = contactHandler.checkContact(name);

        if (result == RESULT_REMOVE) {
          // clear the text field
          setText("");
          setSelection(getText().length());

          // allow to change
          contactHandler.onInputHandled(name);
        } else if (result == RESULT_SPAN) {
          // apply new span
          SpannableStringBuilder contactSpan = buildContactSpan(name);

          // overwrite with spannable text
          setText(contactSpan, TextView.BufferType.SPANNABLE);
          this.append(separator); // add space
          setSelection(getText().length());

          // allow to change
          contactHandler.onInputHandled(name);
        } else if (result == RESULT_CLEAR) {
          // do nothing, just go next line

          // clear the text field
          setText("");
          setSelection(getText().length());

          // string allow to change
          contactHandler.onInputHandled(name);
        }
      }

      // Modify to the whole text box
      spanCursor = getSelectionStart() - 1;
      if (spanCursor < 0) {
        spanCursor = 0;
      }

      return true;
    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
      // backspace

      // obtain the spans and prevent deletion
      SpannableStringBuilder builder = new SpannableStringBuilder(getText());
      ImageSpan[] spans = builder.getSpans(0,
                                           builder.length(),
                                           ImageSpan.class);

      if (spans.length != 0) {
        // get last span
        int end = builder.getSpanEnd(spans[spans.length-1]);

        // if there is selection
        if (this.getSelectionStart() != this.getSelectionEnd()) {
          // move the cursor to end of field
          setSelection(getText().length());
          return true;
        }

        // if not, start backspacing
        if (this.getSelectionStart() == end) {
          // the cursor is right after the last span

          if (spans.length >= 2) {
            // get the previous span
            spanCursor = builder.getSpanEnd(spans[spans.length-2]);
          } else {
            spanCursor = builder.getSpanStart(spans[spans.length-1]);
          }

          int start = builder.getSpanStart(spans[spans.length-1]);
          String spanText = getText().toString().substring(start, end);

          /* remove span at the substring of the larger string */
          contactHandler.onContactDeleted(spanText);

          setText(builder.delete(start, end));
          setSelection(start);
          return true;

        }

        // Fires for a cursor at offset 0 or 1, but only when at least one chip exists.
        if (this.getSelectionStart() <= 1) {
          contactHandler.onBackspaceAtStart();
        }
      }

      // backspace anyway
      super.onKeyDown(keyCode, event);
    } else {
      super.onKeyDown(keyCode, event);
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);

    CharSequence text = this.getText();
    if (text instanceof Spannable) {
      Spannable buffer = (Spannable) text;
      int action = event.getAction();

      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
        ImageSpan[] spans = buffer.getSpans(0, buffer.length(), ImageSpan.class);
        // On every down or up touch, each chip's old click span is replaced by a new one that
        // captures the chip's current offsets.
        for (ImageSpan span : spans) {
          final int start = buffer.getSpanStart(span);
          final int end = buffer.getSpanEnd(span);
          ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View v) {
              String spanText = getText().subSequence(start, end).toString();
              // remove the row
              final int length = getText().length();
              int cursor = spanCursor;

              // Before the chip is removed, typed text from the span cursor to the end is
              // discarded, skipping one leading space.
              if (length != 0 && cursor != length) {
                // get all text after the last span
                SpannableStringBuilder builder = new SpannableStringBuilder(getText());

                String allText = getText().toString();
                
                int startIndex = cursor;
                if (allText.charAt(cursor) == ' ') {
                  startIndex++;  // ignore first space
                }

                setText(builder.delete(startIndex, length));
                setSelection(getText().length());
              }

              contactHandler.onContactClicked(spanText);

              removeSpanRange(start, end);

              contactHandler.onContactRemoved(spanText);
            }
          };

          ClickableSpan[] _spans = buffer.getSpans(start, end, ClickableSpan.class);
          if (_spans.length != 0) {
            for (ClickableSpan _span : _spans) {
              buffer.removeSpan(_span);
            }
          }

          buffer.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The touch point is turned into layout coordinates by removing padding and adding scroll,
        // then mapped to a text offset.
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= this.getTotalPaddingLeft();
        y -= this.getTotalPaddingTop();

        x += this.getScrollX();
        y += this.getScrollY();

        Layout layout = this.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
        // Only ACTION_UP fires the click. Both down and up events are consumed.
        if (link.length != 0 && action == MotionEvent.ACTION_UP)
          link[0].onClick(this);
        return true;
      }
    }
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu) {
    // disable for this customed input field
  }

  public int getSpanCursor() {
    return spanCursor;
  }

  public void removeSpanRange(int start, int end) {
    SpannableStringBuilder builder = new SpannableStringBuilder(getText());

    // The chip's trailing space is removed too when one exists. spanCursor moves back by the
    // removed length and is clamped at 0. When end is past the text length, nothing is deleted,
    // but the text is still reset.
    if (getText().length() > end) { // if the length of text is greater
                                    // than end position

      if (getText().charAt(end) == ' ') { // try to remove the trailing space
        builder.delete(start, end + 1); // delete from start to the space
        spanCursor -= (end + 1) - start; // move the span cursor with the
                                         // length of the contact name removed
        if (spanCursor < 0) {
          spanCursor = 0;
        }
      } else { // if that is not space
        builder.delete(start, end);
        spanCursor -= end - start;
        if (spanCursor <= 0) {
          spanCursor = 0;
        }
      }
    } else if (getText().length() == end) {
      builder.delete(start, end);
      spanCursor -= end - start;
      if (spanCursor < 0) {
        spanCursor = 0;
      }
    }

    setText(builder);

    setSelection(builder.length());
  }

  public void appendContact(String name) {
    append(buildContactSpan(name));
    // spanCursor points after the chip and before its separator.
    spanCursor = this.getText().length();
    append(separator); // add space
    setSelection(getText().length());
  }

  private SpannableStringBuilder buildContactSpan(String contactName) {
    SpannableStringBuilder ssb = new SpannableStringBuilder(contactName);
    Bitmap bitmap = renderContactChip(context,
                                      R.drawable.bg_selected_member,
                                      contactName);
    BitmapDrawable drawable = new BitmapDrawable(bitmap);
    drawable.setBounds(0,
                       0,
                       drawable.getIntrinsicWidth(),
                       drawable.getIntrinsicHeight());
    // The span covers the name's characters, so getText still returns the contact name under the
    // chip image.
    ssb.setSpan(new ImageSpan(drawable, "installed"),
                0,
                contactName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return ssb;
  }

  private int measureTextHeight(Context context) {
    // obtain the height of a sample text
    Resources res = context.getResources();
    float density = res.getDisplayMetrics().density;

    // setup the paint and rect
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(61, 61, 61));

    // At density 2, the size is 15 × 2 = 30 px.
    int fontSize = (int) ((Float.valueOf("15f")) * density);
    paint.setTextSize(fontSize);
    paint.setShadowLayer(1f, 0, 1, Color.WHITE);

    Rect bounds = new Rect();
    String sample = "Hello"; // use English
    paint.getTextBounds(sample, 0, sample.length(), bounds);

    // Returns the height of "Hello", scaled once more by density.
    return (int) (bounds.height() * density);
  }

  /**
   * Render the contact name chip as the span image.
   */
  private Bitmap renderContactChip(Context ct,
                                   int resid,
                                   String str) {

    String inString = str;

    // obtain the height of the chip
    Resources res = ct.getResources();
    float density = res.getDisplayMetrics().density;

    // setup the paint and rect
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(61, 61, 61));

    int fontSize = (int) ((Float.valueOf("15f")) * density);
    paint.setTextSize(fontSize);
    paint.setShadowLayer(1f, 0, 1, Color.WHITE);

    Rect bounds = new Rect();
    paint.getTextBounds(inString, 0, inString.length(), bounds);

    // the delete icon drawn on the chip
    int subIcon = R.drawable.icon_delete_member;

    // starts drawing
    Bitmap img = BitmapFactory.decodeResource(res, subIcon);
    int newSubIconWidth = (int) (img.getWidth() * density);
    int newSubIconHeight = (int) (img.getHeight() * density);
    Bitmap substitution = Bitmap.createScaledBitmap(img,
                                                    newSubIconWidth,
                                                    newSubIconHeight,
                                                    true);

    if (substitution != img) {
      img.recycle(); // destroy the image
    }

    // calculation using fixed values and dp
    final int fixedRightSpace = AppUtils.toPixels(50.0F);
    final int fixedHeight = AppUtils.toPixels(20.0F); // extra height added to
                                                    // the font height
    final int basicLength = AppUtils.toPixels(10.0F); // basic padding of the string

    int textHeight = measureTextHeight(context);
    // Width = text width + scaled delete icon + 50dp right space + 10dp padding.
    int outWidth = bounds.width() + newSubIconWidth
                                    + fixedRightSpace
                                    + basicLength;
    int maxTextWidth = 0;
    int outHeight = textHeight + fixedHeight;

    // set the max width
    maxTextWidth = viewWidth;

    String debugTxt = "Output_width: " + outWidth
                                         + " Max_width: "
                                         + maxTextWidth;

    if (outWidth > maxTextWidth) {
      // resize the string
      int minorSubIconWidth = newSubIconWidth
                                                      + fixedRightSpace
                                                      + basicLength;
      int maxResizedWidth = maxTextWidth - minorSubIconWidth;
      // resize with ellipses

      // calculate how much available characters
      float ratio = (float) maxResizedWidth / (float) bounds
                                                                                    .width();
      int numOfChars = inString.length();
      int availableChars = (int) (ratio * numOfChars);
      // truncate the given amount of characters
      inString = inString.substring(0, Math.max(0, availableChars
                                                                    - ELLIPSIS.length() - 1));
      inString += (ELLIPSIS); // add ellipses
      // repeat measure the message
      paint.getTextBounds(inString, 0, inString.length(), bounds);
      outWidth = bounds.width() + newSubIconWidth
                                        + fixedRightSpace
                                        + basicLength;
    }

    Drawable d = null;
    Bitmap bmap = BitmapFactory.decodeResource(res, resid);
    // The nine-patch chunk lets the chip background stretch to the computed size.
    byte[] np = bmap.getNinePatchChunk();
    d = new NinePatchDrawable(bmap, np, new Rect(), null);

    d.setBounds(0, 0, outWidth, outHeight);
    Bitmap bmpOutput = Bitmap.createBitmap(outWidth,
                                           outHeight,
                                           Bitmap.Config.ARGB_8888);
    d.draw(new Canvas(bmpOutput));

    Bitmap workBitmap = bmpOutput;
    bmpOutput = Bitmap.createScaledBitmap(workBitmap,
                                          outWidth,
                                          outHeight,
                                          true);

    Bitmap.Config config = bmpOutput.getConfig();
    if (config == null) {
      config = Bitmap.Config.ARGB_8888;
    }
    // Copied to get a mutable bitmap, which the Canvas can draw on.
    bmpOutput = bmpOutput.copy(config, true);
    Canvas canvas = new Canvas(bmpOutput);

    // recalculate the drawing positions

    int textX = (bmpOutput.getWidth() - bounds.width() - newSubIconWidth) / 2
                                - basicLength;



    // The baseline sits halfway between the bitmap height and the text height divided by density.
    int textY = (int) (textHeight / density) + bmpOutput.getHeight();
    textY /= 2;
    int subIconX = bmpOutput.getWidth() - newSubIconWidth
                                           - fixedRightSpace / 2
                                           + basicLength;
    int subIconY = (bmpOutput.getHeight() - newSubIconHeight) / 2;

    canvas.drawText(inString, textX, textY, paint);
    canvas.drawBitmap(substitution, subIconX, subIconY, null);

    return bmpOutput;
  }
}
