/*
 * A one-method contract: return true when the back key was consumed.
 */
package app.quadetix.base;

/** A part of a screen that handles the back key first; false leaves it to the screen. */
public interface OnBackPressListener {
  boolean onBackPressed();
}
