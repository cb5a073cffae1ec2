package com.f1j.spreadsheet;

/**
 * Read-only view of the enabled, locked and hidden states.
 */
interface SettingsView
{
    boolean isEnabled();
    
    boolean isLocked();
    
    boolean isHidden();
}
