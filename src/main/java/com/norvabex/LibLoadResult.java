package com.norvabex;

/**
 * loadLibrary returns only SUCCESS or FAILURE. It never produces UNDEFINED.
 */
public enum LibLoadResult {

  /** Loading failed. Something went wrong terribly. */
  FAILURE,

  /** Loading succeeded. */
  SUCCESS,

  /** Undefined. */
  UNDEFINED,
}
