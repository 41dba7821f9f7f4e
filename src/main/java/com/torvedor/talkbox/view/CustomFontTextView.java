/*
 * A TextView that can swap its typeface for fonts loaded from app assets, caching each Typeface by
 * asset path in a static table shared by all instances. applyCustomFont sets one fixed font, and
 * applyStyledFont picks a font file from the current typeface's style and keeps that style. The
 * constructors call neither, so callers must invoke them.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Hashtable;

public class CustomFontTextView extends TextView {

  /**
   * Hashtable methods are synchronized; a load that fails is never stored, so it is retried on
   * every call.
   */
  private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

  public static Typeface loadTypeface(Context ctx,
                                      String fontTypeface) {
    Typeface tf = null;

    tf = typefaceCache.get(fontTypeface);
    if (tf == null) {
      try {
        tf = Typeface.createFromAsset(ctx.getAssets(), fontTypeface);
      } catch (Exception e) {
        // Callers pass this null straight on to setTypeface.
        return null;
      }
      typefaceCache.put(fontTypeface, tf);
    }
    return tf;
  }

  public CustomFontTextView(Context context,
                            AttributeSet attrs,
                            int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomFontTextView(Context context) {
    super(context);
  }

  public void applyCustomFont(Context ctx) {
    setTypeface(loadTypeface(ctx, "fonts/custom.ttf"), Typeface.NORMAL);
  }

  public void applyStyledFont(Context ctx, AttributeSet attrs) {
    Typeface tf = getTypeface();
    // No typeface counts as NORMAL; for example BOLD maps to the Regular file, while BOLD_ITALIC
    // and any other value map to the Bold file.
    int style = tf != null ? tf.getStyle() : Typeface.NORMAL;
    String fontTypeface;
    switch (style) {
    case Typeface.NORMAL:
      fontTypeface = "fonts/Custom-Light.ttf";
      break;

    case Typeface.BOLD:
      fontTypeface = "fonts/Custom-Regular.ttf";
      break;

    case Typeface.ITALIC:
      fontTypeface = "fonts/Custom-Italic.ttf";
      break;

    case Typeface.BOLD_ITALIC:
    default:
      fontTypeface = "fonts/Custom-Bold.ttf";
      break;
    }

    setTypeface(loadTypeface(ctx, fontTypeface), style);
  }

}
