/*
 * Text view that shows one route step: the drawable of its type at the start, followed by its
 * text.
 */
package app.quadetix.routing;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A route step: the icon of its type and its text. */
public class TransitStepView extends AppCompatTextView {
  public TransitStepView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setTransitStepInfo(TransitStepInfo info) {
    // Only the start slot gets an icon; the zeros leave the top, end and bottom slots empty.
    setCompoundDrawablesWithIntrinsicBounds(info.type.getDrawable(), 0, 0, 0);
    setText(info.text);
  }
}
