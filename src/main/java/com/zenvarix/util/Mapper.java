package com.zenvarix.util;

/**
 * Stores the class names that are looked up by index.
 */
public class Mapper
{
    /**
     * Each name's position in this array is its lookup key. Inserting or removing an entry shifts
     * every later index, so new names can only be appended. Empty strings keep their positions but
     * name no class. The order stays fixed even where names repeat a prefix.
     */
    public static String[] m_strMap =
    {
        "com.f1j.awt.ia",
        "com.f1j.awt.JDKAdapter_2_0",
        "com.f1j.ss.Cache",
        "com.f1j.awt.jm",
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
        "com.f1j.ss.hh",
        "com.f1j.ss.hi",
        "com.f1j.ss.GRChart",
        "com.f1j.ss.hp",
        "com.f1j.ss.hq",
        "com.f1j.ss.hr",
        "com.f1j.ss.ht",
        "com.f1j.ss.hw",
        "com.f1j.ss.hx",
        "com.f1j.ss.hy",
        "com.f1j.swing.JChart",
        "com.f1j.mvc.Model",
        "com.f1j.mvc.ey",
        "com.f1j.calc.a9",
        "com.f1j.calc.ba",
        "com.f1j.calc.bc",
        "com.f1j.ss.hz",
        "com.f1j.ss.h0",
        "com.f1j.ss.h1",
        "com.f1j.swing.chart.wizard.l2",
        "com.f1j.swing.ss.FormatObjectDlg",
        "com.f1j.ss.GRObject",
        "com.f1j.ss.fk",
        "com.f1j.swing.ss.nb",
        "",
        "",
        "",
        "",
        "",
        "",
        "com.f1j.swing.ss.UIFactory",
        "com.f1j.data.handler.b7",
        "com.f1j.data.bf",
        "com.f1j.data.adapter.b8",
        "",
        "com.f1j.calc.bb",
        "com.f1j.util.LocaleInfoFactoryImpl_2",
        "com.f1j.xml.xslt.h6",
        "com.f1j.swing.tools.RulerUI",
        "com.f1j.swing.tools.BasicRulerUI",
        "",
        "",
        "com.f1j.swing.tools.TreeTableModel",
        "com.f1j.data.source.DOM",
        "com.f1j.swing.JBook",
        "com.f1j.xml.parsers.h7"
    };
}
