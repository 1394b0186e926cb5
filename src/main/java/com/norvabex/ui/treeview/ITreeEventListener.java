/*
 * Callback contract for mouse input on a tree: button presses with their point, and requests to
 * show a context menu on a control.
 */
package com.norvabex.ui.treeview;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public interface ITreeEventListener {
  /**
   * Tells mouseDown which button was pressed.
   */
  public static enum MouseButton {
    LEFT, RIGHT, MIDDLE
  };

  /**
   * Called on mouse down.
   */
  public void mouseDown(MouseButton button, Point point);

  /**
   * Show context menu.
   */
  public void showContextMenu(Control control, Point point);
}
