/*
 * Swing component showing a row of integer tick positions held in a RulerModel, with painting and
 * mouse handling done by the RulerUI delegate that updateUI installs. Pixel x maps to a tick index
 * by adding the left-edge offset and half a tick width, then dividing by the tick width. Edits go
 * through the model and fire a "value" property change, and model change events trigger a repaint.
 */
package com.f1j.swing.tools;

import com.zenvarix.util.Mapper;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColumnRuler extends JComponent implements ChangeListener
{
    RulerModel   m_model;
    /**
     * Pixels per tick index, default 10; every pixel-to-index conversion divides by it, so it must
     * stay positive.
     */
    private int     m_tickWidth = 10;
    /**
     * Horizontal scroll offset in pixels, added to x before conversion and subtracted when
     * painting.
     */
    private int     m_leftOffset;
    private Insets  m_insets;

    public ColumnRuler()
    {
      init( new RulerModel());
    }

    public ColumnRuler( RulerModel model)
    {
      init( model);
    }

    public ColumnRuler( int[] aiValues)
    {
      init( new RulerModel(aiValues));
    }

    public void add( int val)
    {
      m_model.add( val);
      firePropertyChange("value", null, null);
    }

    public boolean find( int val)
    {
      return m_model.contains( val);
    }

    public Insets getInsets()
    {
      return m_insets;
    }

    public int getLeftEdge()
    {
      return m_leftOffset;
    }

    protected RulerModel getModel()
    {
      return m_model;
    }

    public int getTickWidth()
    {
      return m_tickWidth;
    }

    public String getUIClassID()
    {
      return Mapper.m_strMap[57];
    }

    public int[] getValues()
    {
        return m_model.getValues();
    }

    /**
     * Creates m_insets before updateUI installs the delegate, since the delegate's paint reads
     * getInsets.
     */
    protected void init(RulerModel model)
    {
        m_model = model;
        m_leftOffset = 0;
        m_model.addChangeListener(this);

        setMinimumSize( new Dimension( 200, 30));
        setPreferredSize( new Dimension( 4000, 30));

        m_insets = new Insets( 0, 0, 0, 0);
        updateUI(); //needed to inject UI delegate
    }

    public void remove(int val)
    {
        m_model.remove(val);
        firePropertyChange("value", null, null);
    }

    public void setInsets( int top, int left, int bottom, int right)
    {
        m_insets.top = top;
        m_insets.left = left;
        m_insets.bottom = bottom;
        m_insets.right = right;

        repaint();
    }

    /**
     * Fires a change only when the offset differs, but repaints in either case.
     */
    public void setLeftEdge( int pos)
    {
        int old;

        old = getLeftEdge();
        if ( pos != old)
        {
            m_leftOffset = pos;
            firePropertyChange("leftEdgeOffset", old, pos);
        }
        repaint();
    }

    public void setModel( RulerModel model)
    {
        RulerModel old = m_model;

        if( model == null)
            m_model = new RulerModel();
        else
            m_model = model;
        firePropertyChange( "model", old, m_model);
    }

    public void setTickWidth( int tick)
    {
        m_tickWidth = tick;
    }

    public void setUI( RulerUI ui)
    {
        super.setUI( ui);
    }

    /**
     * Stores the nearest tick index for the point: with tick width 10 and offset 30, x=44 gives
     * (44+30+5)/10=7.
     */
    public void setValue( Point pt)
    {
        m_model.setValue( (pt.x + m_leftOffset + m_tickWidth/2) / m_tickWidth);
        firePropertyChange( "value", null, null);
    }

    /**
     * A null array is ignored, keeping the current values and firing nothing.
     */
    public void setValues( int[] aiValues)
    {
        if (aiValues != null)
        {
            m_model.setValues( aiValues);
            firePropertyChange("value", null, null);
        }
    }

    public void stateChanged( ChangeEvent e)
    {
        repaint();
    }

    public void updateUI()
    {
      RulerUI.register();
      setUI( (RulerUI)UIManager.getUI( this));
      invalidate();
    }
}
