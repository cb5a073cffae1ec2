package com.zenvarix.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The program as shipped stops at the trial check: no timeout is granted. */
public class TrialCheckTest {
  @Test
  public void shippedBuildStopsAtTheTrialCheck() throws Exception {
    // Fails when another test in this JVM has already cleared the flag in its static block.
    assertTrue(TrialState.trial);
    try {
      Class.forName("com.zenvarix.util.Obj");
      fail("the trial check let the program start");
    } catch (Error e) {
      assertTrue(e.getMessage(), e.getMessage().contains("timed out"));
    }
  }
}
