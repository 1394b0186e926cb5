package com.norvabex;

/**
 * join blocks the caller until completion and can be interrupted while waiting.
 */
public interface IAsyncResult {

  /**
   * Waits for the asynchronous operation to complete.
   * 
   * @throws InterruptedException
   */
  public void join() throws InterruptedException;
}
