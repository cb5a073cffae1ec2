package com.f1j.addin;

/**
 * What an add-in function is called with: its arguments, argument 0 first.
 */
public interface FuncContext {
  /**
   * Argument 0 is the first; indices run below getArgumentCount.
   */
  Value getArgument(int index);

  int getArgumentCount();
}
