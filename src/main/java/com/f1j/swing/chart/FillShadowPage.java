package com.f1j.swing.chart;

import com.f1j.paint.Brush;
import com.f1j.swing.tools.PatternPanel;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

/**
 * The pattern editor exists only after createComponent has seen a descriptor of kind 65, and
 * saveValues and loadValues both depend on it.
 */
class FillShadowPage extends ChartPageBase
{
  /** Pattern editor component. */
  private PatternPanel fillEditor;
  /** Initial pattern. */
  private Brush paintSource;
  /** Flag passed to the pattern editor. */
  private boolean useFillShadow;

  /**
  * Constructs this object which creates a fill page.
  * @param parent  parent dialog for this page.
  * @param isTrans  flag passed to the pattern editor.
  */
  FillShadowPage(ChartDialogBase parent, boolean isTrans)
  {
    // Title id 112 is used for both title ids.
    super(parent, 112);
    useFillShadow = isTrans;
  }
  /**
  * Constructs this object which creates a fill page.
  * @param parent  parent dialog for this page.
  * @param isTrans  flag passed to the pattern editor.
  * @param paint  initial pattern.
  */
  FillShadowPage(ChartDialogBase parent, boolean isTrans, Brush paint)
  {
    this(parent, isTrans);
    paintSource = paint;
  }
  /**
  * Create editor component.
  * @param desc  element descriptor.
  * @return component.
  */
  public JComponent createComponent(LocalizedText2 desc)
  {
    if (desc.id == 65)
    {
      fillEditor = dialog.createOptionalPanel(useFillShadow);
      return fillEditor;
    }
    return super.createComponent(desc);
  }

  protected void createControls()
  {
    super.createControls();
    // Made through the factory too, for a form whose resources leave the editor out.
    controls.getControl(65);
  }

  /**
  * Set initial values.
  *
  */
  protected void loadValues() throws Throwable
  {
    // Order matters. The format is loaded first; then an initial pattern, when given, replaces the
    // format's pattern. The shadow flag comes from the format either way.
    fillEditor.load(super.format);
    if (paintSource != null)
    {
      fillEditor.setPattern(paintSource);
    }
    fillEditor.setShadowed(super.format.isFillShadow());
  }

  /**
  * Stores the values entered by user in the format.
   *
  */
  protected void saveValues() throws Throwable
  {
    // Writes into the Format shared by all pages of the dialog.
    fillEditor.save(super.format);
    super.format.setFillShadow(fillEditor.isShadowed());
  }

}
