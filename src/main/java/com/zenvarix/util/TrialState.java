package com.zenvarix.util;

/**
 * Trial state read by Obj's static block. The shipped program is a trial with no timeout granted,
 * so it stops at that check. Not an Obj, and trial is not a constant, so that a test's setup can
 * set it before any other class of the project loads.
 */
public class TrialState {
  public static boolean trial = true;
  /**
   * Zero grants no time, so a trial build stops at Obj's check.
   */
  public static long timeout = 0;
}
