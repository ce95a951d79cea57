/*
 * Gives views a pressed look without selector resources. On touch down it tints the image,
 * background or compound drawables by multiplying them with light gray, and it can fade the text.
 * On up or cancel it clears those filters and restores text opacity. Because the listener consumes
 * the whole touch stream itself, it calls performClick on release so that attached click listeners
 * still run. The boolean chosen at construction decides whether the text color is changed at all.
 */
package com.sothree.umano.login;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ColorFilterTouchListener implements View.OnTouchListener {
  /**
   * When true, only drawables are dimmed, and the text color of buttons and text views is left as
   * it is.
   */
  private final boolean keepTextColor;

  /**
   * Default: text is faded while the view is pressed.
   */
  public ColorFilterTouchListener() {
    this(false);
  }

  public ColorFilterTouchListener(boolean keepTextColor) {
    this.keepTextColor = keepTextColor;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Stays true for down, move and every other action, so the view keeps getting the rest of the
    // gesture. On release it takes whatever performClick reports. Returning true also stops the
    // view's own onTouchEvent from running, which is why the click has to be triggered here.
    boolean consume = true;
    // Branch order matters. ImageButton is a subclass of ImageView and Button is a subclass of
    // TextView, so the more specific types must be tested first, or they would fall into the
    // general branches.
    if (v instanceof ImageButton) {
      ImageButton imageButton = (ImageButton) v;
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        imageButton.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        if (imageButton.getBackground() != null) {
          imageButton.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }
      } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
        || event.getActionMasked() == MotionEvent.ACTION_UP) {
        imageButton.setColorFilter(null);
        if (imageButton.getBackground() != null) {
          imageButton.getBackground().setColorFilter(null);
        }
        // The click fires on every ACTION_UP, with no check of where the finger lifted; a cancel
        // only clears the tint.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          consume = v.performClick();
        }
      }
    } else if (v instanceof Button) {
      Button button = (Button) v;
      // Read again on each event, so on release this is the color that was already faded during
      // the press.
      int color = button.getTextColors().getDefaultColor();
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        if (button.getBackground() != null) {
          button.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }
        if (!keepTextColor) {
          // Masking keeps the RGB bits and caps alpha at 0x66. For example, opaque white
          // 0xffffffff becomes 0x66ffffff, about 40% opacity.
          button.setTextColor(
            (color & 0x66ffffff));
        }
      } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
        || event.getActionMasked() == MotionEvent.ACTION_UP) {
        if (button.getBackground() != null) {
          button.getBackground().setColorFilter(null);
        }
        if (!keepTextColor) {
          // Forcing alpha to 0xff undoes the fade and keeps the RGB, so the text comes back fully
          // opaque, whatever its alpha was before the press.
          button.setTextColor(
            (color | 0xff000000));
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          consume = v.performClick();
        }
      }
    } else if (v instanceof ImageView) {
      ImageView imageView = (ImageView) v;
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        if (imageView.getDrawable() != null) {
          imageView.getDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }
      } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
        || event.getActionMasked() == MotionEvent.ACTION_UP) {
        if (imageView.getDrawable() != null) {
          imageView.getDrawable().setColorFilter(null);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          consume = v.performClick();
        }
      }
    } else if (v instanceof TextView) {
      TextView textView = (TextView) v;
      int color = textView.getTextColors().getDefaultColor();
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        if (!keepTextColor) {
          textView.setTextColor(
            (color & 0x66ffffff));
        }

        // Sides without a compound drawable come back as null, hence the check.
        for (Drawable drawable : textView.getCompoundDrawables()) {
          if (drawable != null) {
            drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
          }
        }
      } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
        || event.getActionMasked() == MotionEvent.ACTION_UP) {
        if (!keepTextColor) {
          textView.setTextColor(
            (color | 0xff000000));
        }

        for (Drawable drawable : textView.getCompoundDrawables()) {
          if (drawable != null) {
            drawable.setColorFilter(null);
          }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          consume = v.performClick();
        }
      }
    } else {
      // Any other kind of view only gets its background tinted.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        if (v.getBackground() != null) {
          v.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        }
      } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
        || event.getActionMasked() == MotionEvent.ACTION_UP) {
        if (v.getBackground() != null) {
          v.getBackground().setColorFilter(null);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          consume = v.performClick();
        }
      }
    }
    return consume;
  }
}
