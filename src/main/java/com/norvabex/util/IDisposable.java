/*
 * Contract for objects that release their resources through one dispose call.
 */
package com.norvabex.util;

public interface IDisposable {
  public void dispose();
}
