package com.norvabex;

/**
 * Implemented by wrappers that expose what they wrap. Callers must handle a null adaptee.
 */
public interface IAdapter {
  /**
   * Returns the adaptee. if any.
   * 
   * @return object or null
   */
  Object getAdaptee();
}
