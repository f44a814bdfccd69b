/*
 * Gives the Properties view a read-only list of a named widget's properties. On the first call,
 * getPropertyDescriptors asks the project's GUIKit model for the widget's Java class name. It
 * loads that class by reflection and builds one descriptor for each distinct public set method,
 * then caches the array. Property values cannot be read, set or reset.
 */
package com.fenvetra.eclipse.guikit.src;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.guikit.model.GUIKitModel;
import com.fenvetra.eclipse.guikit.model.GUIKitModelManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class WidgetSelection implements IPropertySource{
	MathematicaSourceModel fModel;
	MathematicaSourceEditor fEditor;
	String fWidgetName;
	IPropertyDescriptor[] fPropertyDescriptors;
	/**
	 * Returned when there is no widget name or the descriptors could not be built.
	 */
	IPropertyDescriptor[] zeroDescriptors = new IPropertyDescriptor[0];
	public WidgetSelection(String widgetName, MathematicaSourceEditor editor, MathematicaSourceModel model){
		fEditor = editor;
		fModel = (MathematicaSourceModel) editor.getAdapter(MathematicaSourceModel.class);
		fWidgetName = widgetName;
	}

	public Object getEditableValue(){
		return null;
	}
	public IPropertyDescriptor[] getPropertyDescriptors(){
		if(fWidgetName == null)
			return zeroDescriptors;
		if(fPropertyDescriptors == null)
			buildPropertyDescriptors();
		// A failed build leaves the cache null, so the lookup is tried again on the next call.
		if(fPropertyDescriptors != null)
			return fPropertyDescriptors;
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
	//IStructuredSelection support
	public Object getFirstElement(){
		return null;
	}
	public Iterator iterator(){
		return null;
	}
	public int size(){
		return 0;
	}
	public Object[] toArray(){
		return null;
	}
	public List toList(){
		return null;
	}
	//internal methods
	
	void buildPropertyDescriptors(){
		// The widget type is resolved per project, so this needs the editor's input to be a
		// workspace file.
		IFileEditorInput fileInput = (IFileEditorInput) fEditor.getEditorInput();
		IProject proj = fileInput.getFile().getProject();
		GUIKitModel gModel = GUIKitModelManager.getModelForProject(proj);
		String widgetClass = gModel.getWidgetType(fWidgetName);
		if(widgetClass == null){
			MEETPlugin.log(IStatus.ERROR, "Cannot find Widget class for "+fWidgetName, null);
			return;
		}
		Class classObj = null;
		try{
			classObj = Class.forName(widgetClass);
		}catch(ClassNotFoundException e){
			e.printStackTrace();
			return;
		}
		Set propsList = new HashSet();
		//get the methods and build up the property descriptors
		Set nameSet = new HashSet();
		Method[] methods = classObj.getMethods();
		for(int i=0;i<methods.length;i++){
			String name = methods[i].getName();
			// Names are lowercased after removing "set", so setText, an overload of setText and
			// setTEXT all map to "text"; nameSet keeps only the first, giving one descriptor with
			// the id "myButton:text" for a widget named myButton.
			if(name.startsWith("set")){
				name = name.substring(3);
				name = name.toLowerCase();
				if(nameSet.contains(name))
					continue;
				PropertyDescriptor desc = new PropertyDescriptor(fWidgetName+":"+name, name);
				propsList.add(desc);
				nameSet.add(name);
			}
		}
		// The descriptors come from a HashSet, so their order is not fixed.
		fPropertyDescriptors = (IPropertyDescriptor[]) propsList.toArray(new PropertyDescriptor[propsList.size()]);
	}
}
