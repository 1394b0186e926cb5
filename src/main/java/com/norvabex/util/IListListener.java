package com.norvabex.util;

import java.util.EventListener;

/**
 * Both callbacks get a ListEvent carrying the list, the index and the element.
 */
public interface IListListener extends EventListener {
  /**
   * Fires when an object is added to a <code>List</code>.
   */
  public void added(ListEvent e);

  /**
   * Fires when an object is removed from a <code>List</code>.
   */
  public void removed(ListEvent e);
}
