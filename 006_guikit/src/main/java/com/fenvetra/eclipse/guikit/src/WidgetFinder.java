/*
 * Jumps from a Widget, GUIRun, GUIRunModal or GUILoad call at the text cursor to the source of the
 * widget it names. find checks the editor and the expression at the selection offset, then
 * findWidget looks the name up in the project's GUIKit model and passes the path to openMFile or
 * openXMLFile according to its extension. find stores the editor in fEditor and findWidget stores
 * the project in fProject, so the open methods rely on being reached through find.
 */
package com.fenvetra.eclipse.guikit.src;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.actions.IDefinitionFinder;
import com.fenvetra.eclipse.MEET.editors.FileStorage;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.RemoteFileEditorInput;
import com.fenvetra.eclipse.MEET.editors.RemoteFileInput;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.guikit.model.GUIKitModel;
import com.fenvetra.eclipse.guikit.model.GUIKitModelManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public class WidgetFinder implements IDefinitionFinder{
	/**
	 * Set on each call to find, even when it then returns false, and read by findWidget.
	 */
	IEditorPart fEditor;
	IProject fProject;
	public boolean find(IEditorPart editor, ITextSelection selection){
		this.fEditor = editor;
		if(selection == null)
			return false;
		if(!(editor instanceof MathematicaSourceEditor))
			return false;
		MathematicaSourceModel model = editor.getAdapter(MathematicaSourceModel.class);
		if(model==null)
			return false;
		int offset = selection.getOffset();
		Expression e = model.getExpressionForOffset(offset);
		if(e==null)
			return false;
		// A cursor inside the string argument, as in Widget["myButton"], lands on the string, so
		// step up to the enclosing call before checking its head.
		if(e.stringQ())
			e = e.getParent();
		String head = e.getHead().toString();
		if(!("Widget".equals(head)||"GUIRun".equals(head)||"GUIRunModal".equals(head)||"GUILoad".equals(head)))
			return false;
		// part(1) is the first argument, so a call with no arguments has no name to look up.
		if(e.length()==0)
			return false;
		Expression e1 = e.part(1);
		// Only a literal string can be looked up; a symbol or computed name returns false.
		if(!e1.stringQ())
			return false;
		String widgetName = e1.toJavaString();
		return findWidget(widgetName);
	}
	boolean findWidget(String widgetName){
		IEditorInput inp = fEditor.getEditorInput();
		if(!(inp instanceof IFileEditorInput))
			return false;
		IFileEditorInput fileInput = (IFileEditorInput) inp;
		fProject = fileInput.getFile().getProject();
		GUIKitModel gModel = GUIKitModelManager.getModelForProject(fProject);
		String widgetPath = gModel.getWidgetSource(widgetName);
		// Null means the GUIKit model knows no source for this name.
		if(widgetPath==null)
			return false;
		if(widgetPath.endsWith(".m")){
			openMFile(widgetPath, widgetName);
			return true;
		}
		if(widgetPath.endsWith(".xml")){
			openXMLFile(widgetPath, widgetName);
			return true;
		}
		// A source path with any other extension is not opened and the lookup reports false.
		return false;
	}
	void openMFile(String widgetPath, String widgetName){
		// The project file is only a placeholder name; the real contents come from widgetPath
		// set on the remote input.
		IFile fileNew = fProject.getFile(new Path(widgetName+".m"));
		FileEditorInput input = new FileEditorInput(fileNew);
		RemoteFileEditorInput remInput = new RemoteFileEditorInput(input);
		remInput.setFilename(widgetPath);
		IWorkbenchPage wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try{
			IDE.openEditor(wp, remInput, "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor");
		}catch(PartInitException e){
			MEETPlugin.log(IStatus.ERROR, "Widget path is "+widgetPath, e);
		}
	}
	void openXMLFile(String widgetPath, String widgetName){
		String edID = null;
		IWorkbenchPage wp = null;
		RemoteFileInput input = null;
		try{	
			// The project file serves only to pick an editor by its extension; the shown content
			// is read from widgetPath through FileStorage.
			IFile fileNew = fProject.getFile(new Path(widgetName+".xml"));
			IEditorDescriptor desc = IDE.getEditorDescriptor(fileNew);
			edID = desc.getId();
			IStorage fileStorage = new FileStorage(widgetPath);
			input = new RemoteFileInput(fileStorage, widgetName+".xml");
			wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
			wp.openEditor(input, edID);	
		}catch(PartInitException e){
			// If the chosen editor fails to open, retry once with the default text editor; if the
			// default text editor was the one that failed, just log the error.
			if(!"org.eclipse.ui.DefaultTextEditor".equals(edID)){
				try{
					wp.openEditor(input, "org.eclipse.ui.DefaultTextEditor");
				}catch(Exception e1){
					MEETPlugin.log(IStatus.ERROR, "Widget path is "+widgetPath, e1);
				}
				return;
			}
			MEETPlugin.log(IStatus.ERROR, "Widget path is "+widgetPath, e);
		}	
	}
	
}
