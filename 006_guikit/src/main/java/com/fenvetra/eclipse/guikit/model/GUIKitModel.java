/*
 * Looks up a widget by name to get its defining file path and type.
 */
package com.fenvetra.eclipse.guikit.model;

public interface GUIKitModel {
	public String getWidgetSource(String widgetName);
	public String getWidgetType(String widgetName);
}
