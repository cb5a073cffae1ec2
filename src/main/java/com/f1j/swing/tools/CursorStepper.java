/*
 * Both moves act on the WizardController taken from the context, shifting its position by one.
 * previous first requires cleanUp to succeed and next first requires checkEnabled. Each then
 * resets the navigation buttons from the new position and count. The hooks here do nothing or
 * return true, so overriding them decides when a move is refused.
 */
package com.f1j.swing.tools;

// Wizard page that moves a cursor back and forth over a list of entries
// and updates the navigation buttons accordingly.

public class CursorStepper extends DialogPanel
{
  private WizardContext context;

  public CursorStepper( WizardContext context, int endId )
  {
    this( context, endId, endId );
  }

  public CursorStepper( WizardContext context, int pageId, int endId )
  {
    super( context, pageId, endId );
    this.context = context;
  }

  protected boolean checkEnabled() throws Throwable
  {
    return true;
  }

  protected void onStart() throws Throwable
  {
  }

  protected void onStep( WizardController state ) throws Throwable
  {
  }

  /**
   * Back is disabled at position 0 or below. Forward is disabled only when there are fewer than
   * two entries, for example count 1.
   */
  public boolean previous() throws Throwable
  {
    WizardController current = context.getController();

    if( !cleanUp() )
      return false;

    else
    {
      current.setPosition( current.getPosition() - 1 );
      boolean canBack = true,
              canNext = true;
      
      if( current.getPosition() <= 0 )
        canBack = false;
      
      if( current.getCount() < 2 )
        canNext = false;
      
      current.setNavigation( true, canBack, canNext, true );
    }

    return true;
  }

  public boolean canContinue() throws Throwable
  {
    return checkEnabled();
  }

  /**
   * Steps back page by page from the current page, then lets the page reached clean up. It returns
   * true unless a step throws.
   */
  public boolean completeAll() throws Throwable
  {
    WizardController state = context.getController();

    // The loop ends only when hasPrevious returns false. The result of cleanUp below is ignored.
    while( state.hasPrevious() )
      state.getCurrentPage().previous();

    state.getCurrentPage().cleanUp();
    return true;
  }

  /**
   * With count 3, position 2 becomes 3, and 3 >= 3 disables forward. Back stays enabled after any
   * forward step.
   */
  public boolean next() throws Throwable
  {
    WizardController state = context.getController();
    if( !checkEnabled() )
      return false;

    state.setPosition( state.getPosition() + 1 );
    int value = state.getPosition();
    int value2 = state.getCount();
    boolean canNext = true,
            canPrev = true;
    
    if( value >= value2 )
      canNext = false;
    
    state.setNavigation( true, canPrev, canNext, true );
    return true;
  }
  
  protected boolean cleanUp() throws Throwable
  {
    return true;
  }

  protected void onEnd() throws Throwable
  {
  }
}
