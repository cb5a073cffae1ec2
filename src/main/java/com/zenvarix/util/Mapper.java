/*
 * Holds one shared, public table of fully qualified class names, some of them empty, where each
 * name is identified by its position in the array.
 */
package com.zenvarix.util;

/**
 * Stores the class names that are looked up by index.
 */
public class Mapper
{
    /**
     * Positions are significant: adding or removing an entry shifts every later index, and empty
     * strings still occupy their index. The field is static and not final, so any code can replace
     * or edit the array at run time. The names are plain strings, so renaming a listed class is
     * not caught at compile time. LocaleInfoFactoryImpl_2 from this package is one of the entries.
     */
    public static String[] m_strMap =
    {
        "com.f1j.awt.ia",
        "com.f1j.awt.JDKAdapter_2_0",
        "com.f1j.spreadsheet.Cache",
        "com.f1j.awt.FontCache",
        "com.f1j.awt.tp",
        "com.f1j.calc.a6",
        "com.f1j.calc.a7",
        "com.f1j.calc.DistributionFuncs",
        "com.f1j.calc.a8",
        "com.f1j.swing.chart.UIFactory",
        "com.f1j.calc.aa",
        "com.f1j.calc.bd",
        "com.f1j.calc.pro.CalcEngine",
        "com.f1j.calc.CalcEngine",
        "com.f1j.calc.px",
        "com.f1j.calc.pro.qt",
        "com.f1j.calc.pro.qs",
        "com.f1j.calc.pro.ra",
        "",
        "com.f1j.spreadsheet.LineObject",
        "com.f1j.spreadsheet.ButtonObject",
        "com.f1j.spreadsheet.GRChart",
        "com.f1j.spreadsheet.ArrowLine",
        "com.f1j.spreadsheet.PictureObject",
        "com.f1j.spreadsheet.CheckBoxObject",
        "com.f1j.spreadsheet.DropDownObject",
        "com.f1j.spreadsheet.ArrowObject",
        "com.f1j.spreadsheet.LineObject2",
        "com.f1j.spreadsheet.Polyline",
        "com.f1j.swing.JChart",
        "com.grid.mvc.Model",
        "com.grid.mvc.Controller2",
        "com.f1j.calc.a9",
        "com.f1j.calc.ba",
        "com.f1j.calc.bc",
        "com.f1j.spreadsheet.ListBox",
        "com.f1j.spreadsheet.ObjectGroup",
        "com.f1j.spreadsheet.RadioButtonObject",
        "com.f1j.swing.chart.wizard.ChartWizard",
        "com.f1j.swing.spreadsheet.FormatObjectDlg",
        "com.f1j.spreadsheet.GRObject",
        "com.f1j.spreadsheet.TextObject",
        "com.f1j.swing.spreadsheet.ChartSheetPanel",
        "",
        "",
        "",
        "",
        "",
        "",
        "com.f1j.swing.spreadsheet.UIFactory",
        "com.f1j.data.handler.XmlRefresher",
        "com.f1j.data.bf",
        "com.f1j.data.adapter.CellRefreshFanout",
        "",
        "com.f1j.calc.bb",
        "com.zenvarix.util.LocaleInfoFactoryImpl_2",
        "com.f1j.xml.xslt.JaxpXmlTransformer",
        "com.f1j.swing.tools.RulerUI",
        "com.f1j.swing.tools.BasicRulerUI",
        "",
        "",
        "com.f1j.swing.tools.TreeTableModel",
        "com.f1j.data.source.DOM",
        "com.f1j.swing.JBook",
        "com.f1j.xml.parsers.JaxpDocumentFactory"
    };
}
