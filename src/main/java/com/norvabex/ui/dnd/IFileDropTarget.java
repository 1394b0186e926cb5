package com.norvabex.ui.dnd;

import com.norvabex.io.IFilenameFilter;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Control;

/**
 * Interface for drop targets for arbitrary {@link Control}.
 */
public interface IFileDropTarget extends IFilenameFilter {
  /**
   * Returns the {@link Control} associated with this drop target.
   */
  public Control control();

  /**
   * Called if the user dropped on the {@link #control()}.
   */
  public void dropped(DropTargetEvent event);

  /**
   * Returns the {@link DropTargetListener} to register for this drop target.
   */
  public DropTargetListener dropTargetListener();
}
