/*
 * No-op implementation of ITreeEventListener, so subclasses override only the callbacks they need.
 */
package com.norvabex.ui.treeview;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Non-abstract implementation of {@link ITreeEventListener}.
 */
public class TreeEventAdapter implements ITreeEventListener {
  public TreeEventAdapter() {
  }

  /**
   * Ignores the press; override to react to it.
   */
  @Override
  public void mouseDown(MouseButton button, Point point) {
  }

  @Override
  public void showContextMenu(Control control, Point point) {
  }
}
