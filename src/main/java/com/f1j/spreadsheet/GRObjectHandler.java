/*
 * Callbacks for a GR object handler: start and end, selecting or deselecting an object, update and
 * refresh.
 */
package com.f1j.spreadsheet;

public interface GRObjectHandler extends Constants
{
    public void onStart();

    public void onEnd();


    public abstract void onObjectSelected(GRObject object);


    public abstract void onObjectDeselected(GRObject object);


    public abstract void onUpdate();


    public abstract void onRefresh();
}
