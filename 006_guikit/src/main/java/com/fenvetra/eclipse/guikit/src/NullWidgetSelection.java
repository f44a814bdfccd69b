/*
 * A property source with no properties: it answers every query with null, false or an empty array,
 * and ignores resets and writes.
 */
package com.fenvetra.eclipse.guikit.src;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The selection of code that is no widget: a property source without properties.
 */
public class NullWidgetSelection implements IPropertySource{
	/**
	 * One empty array per instance, returned on each call to getPropertyDescriptors.
	 */
	IPropertyDescriptor[] zeroDescriptors = new IPropertyDescriptor[0];
	public Object getEditableValue(){
		return null;
	}
	public IPropertyDescriptor[] getPropertyDescriptors(){
		return zeroDescriptors;
	}
	public Object getPropertyValue(Object id){
		return null;
	}
	public boolean isPropertySet(Object id){
		return false;
	}
	public void resetPropertyValue(Object id){
	}
	public void setPropertyValue(Object id, Object value){
	}
}
