package com.norvabex.util;

import java.util.EventObject;
import java.util.List;

/**
 * Identifies an observable change on a <code>List</code>.
 * 
 */
public class ListEvent extends EventObject {
  /**
   * A fixed value keeps serialized events compatible as long as the fields do not change.
   */
  private static final long serialVersionUID = 3258135738968519993L;

  private Object element;

  private int index;

  /**
   * Constructs a <code>ListEvent</code>.
   * 
   * @param list
   *          the list that generated the event
   * @param index
   *          the index of the changed element
   * @param element
   *          the changed element
   */
  public ListEvent(List list, int index, Object element) {
    // The list becomes the event source. EventObject rejects a null source, so list must not be
    // null.
    super(list);
    this.index = index;
    this.element = element;
  }

  /**
   * @return the changed element.
   */
  public Object getElement() {
    return element;
  }

  /**
   * @return the index of the changed element.
   */
  public int getIndex() {
    return index;
  }

  /**
   * @return the list that generated the event
   */
  public List getList() {
    // The cast holds because the constructor only accepts a List as the source.
    return (List) getSource();
  }
}
