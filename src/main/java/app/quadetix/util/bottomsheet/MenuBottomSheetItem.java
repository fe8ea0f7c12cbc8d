/*
 * Pairs a menu title with its tap action. NavMenu makes one row per item and closes the menu
 * before it calls onClick.
 */
package app.quadetix.util.bottomsheet;

/** One option of the main menu: its title and what a tap on it does. */
public class MenuBottomSheetItem {
  public interface OnClickListener {
    void onClick();
  }

  public final String title;
  public final OnClickListener onClickListener;

  public MenuBottomSheetItem(String title, OnClickListener onClickListener) {
    this.title = title;
    this.onClickListener = onClickListener;
  }
}
