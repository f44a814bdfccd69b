/*
 * Holds shared MExpr symbols whose heads are compared with sameQ, as DefaultGUIKitModel does with
 * symWidget; the fields are public, static and non-final.
 */
package com.fenvetra.eclipse.guikit;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

/**
 * common symbols used for GUIKit
 */
public class GUIKitdefs {
    public static MExpr symWidget = new MSymbol("Widget");
    public static MExpr symWidgetRoot = new MSymbol("WidgetRoot");
    public static MExpr symWidgetGroup = new MSymbol("WidgetGroup");
    public static MExpr symBindEvent = new MSymbol("BindEvent");
    public static MExpr symScript = new MSymbol("Script");
}
