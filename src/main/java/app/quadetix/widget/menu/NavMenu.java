/*
 * Builds one text row per item at construction, then toggles the frame's visibility. Every open or
 * close tells the size listener, including the close a row tap makes before running its action.
 */
package app.quadetix.widget.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.quadetix.util.bottomsheet.MenuBottomSheetItem;

/** The main menu at the bottom of the map: one row per option; opening or closing it resizes it. */
public class NavMenu {
  public interface OnMenuSizeChangedListener {
    void OnMenuSizeChange();
  }

  private final ViewGroup mFrame;
  private final OnMenuSizeChangedListener mListener;

  public NavMenu(ViewGroup frame, List<MenuBottomSheetItem> items, OnMenuSizeChangedListener listener) {
    mFrame = frame;
    mListener = listener;
    // Rows are added after whatever the frame already holds. Text size is in scaled sp and padding
    // in raw pixels.
    for (MenuBottomSheetItem item : items) {
      TextView row = new TextView(frame.getContext());
      row.setText(item.title);
      row.setTextSize(18);
      row.setPadding(48, 32, 48, 32);
      row.setOnClickListener(v -> {
        // Closing first means the action runs with the menu already hidden.
        close();
        item.onClickListener.onClick();
      });
      frame.addView(row);
    }
  }

  public boolean isOpen() {
    return mFrame.getVisibility() == View.VISIBLE;
  }

  public void open() {
    // open and close notify the listener even when the visibility does not change, such as close
    // on a closed menu.
    mFrame.setVisibility(View.VISIBLE);
    mListener.OnMenuSizeChange();
  }

  public void close() {
    mFrame.setVisibility(View.GONE);
    mListener.OnMenuSizeChange();
  }
}
