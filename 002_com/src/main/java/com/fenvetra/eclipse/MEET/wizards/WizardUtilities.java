/*
 * Helpers for new-file wizards: static methods fill a container text field from a workbench
 * selection, and instance methods build starting file contents as in-memory streams and write them
 * into a workspace container. A caller passes a stream from one of the get...Stream methods to
 * createFile. createFile creates or replaces the file using the progress monitor given at
 * construction, closes the stream, and turns an IOException into a CoreException.
 */
package com.fenvetra.eclipse.MEET.wizards;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Text;

public class WizardUtilities {
	
	/**
	 * Accepts a resource directly or anything adaptable to one; any other selection, or an
	 * adaptable without a resource adapter, leaves the text field unchanged.
	 */
	public static void setContainerTextValueFromSelection(Text containerTextField, Object obj)
	{
		if (obj instanceof IResource)
		    setContainerNameFromIResource(containerTextField, obj);
		else if (obj instanceof IAdaptable) {
		    IAdaptable currAdaptable = (IAdaptable) obj;
		    IResource currResource = 
		            currAdaptable.getAdapter(IResource.class);
		    if (currResource != null)
		        setContainerNameFromIResource(containerTextField, currResource);
		}
	}

	private static void setContainerNameFromIResource(Text containerTextField, Object obj) {
		IContainer container;
		// A selected folder or project is used as is, while a selected file contributes its
		// parent, so selecting /proj/src/a.m puts /proj/src in the field.
		if (obj instanceof IContainer)
			container = (IContainer)obj;
		else
			container = ((IResource)obj).getParent();
		containerTextField.setText(container.getFullPath().toString());
	}
    
	
	/**
	 * Shared by every createFile call on this instance for the workspace create and setContents
	 * calls.
	 */
	IProgressMonitor monitor;
	
	
	public WizardUtilities( IProgressMonitor monitor ) 
	{
		this.monitor = monitor;
	}
	

	public InputStream getPackageStream(String packageName) {
		return getPackageStream(packageName, null);
	}
	/**
	 * With no package name, or an empty one, only the header comment is written. Otherwise imports
	 * become a quoted list joined by " ,", so package P` with imports A` and B` gives
	 * BeginPackage["P`", {"A`" ,"B`"}] followed by the Begin/End skeleton.
	 */
	public InputStream getPackageStream(String packageName, String[] importArray) {
		StringBuffer buff = new StringBuffer(60);
		buff.append("(* Wolfram Language Package *)\n\n");
		buff.append("(* Created by the Wolfram Workbench ");
		// The date stamp uses the default locale's date format, so the header text differs between
		// locales.
		buff.append(DateFormat.getDateInstance().format(new Date()));
		buff.append(" *)\n\n");
		if( packageName != null && packageName.equals("") == false ) {
			buff.append("BeginPackage[\"");
			buff.append(packageName);
			buff.append("\"");
			if( importArray != null && importArray.length > 0 ) {
				buff.append(", {");
				for(int i=0; i<importArray.length; ++i) {
					if( i != 0 ) {
						buff.append(" ,");
					}
					buff.append("\"" + importArray[i] + "\"");
				}
				buff.append("}");
			}
			buff.append("]\n");
			buff.append("(* Exported symbols added here with SymbolName::usage *) \n\n");

			buff.append("Begin[\"`Private`\"]\n");
			buff.append("(* Implementation of the package *)\n\n");
			
			buff.append("\n\nEnd[]\n");
			buff.append("\nEndPackage[]\n\n");
		}
		
		// getBytes() encodes with the platform default charset; the whole text is held in memory.
		return new ByteArrayInputStream(buff.toString().getBytes());
	}

	
	public InputStream getInitStream(String appName) {
		StringBuffer buff = new StringBuffer(60);
		buff.append("(* Wolfram Language Init File *)\n\n");
		// For appName Foo this produces Get[ "Foo`Foo`"], repeating the name as both parts of the
		// context.
		buff.append("Get[ \"");
		buff.append(appName);
		buff.append("`");
		buff.append(appName);
		buff.append("`\"]");
		return new ByteArrayInputStream(buff.toString().getBytes());
	}
	
	public InputStream getBasicCodeStream(String appName) {
		StringBuffer buff = new StringBuffer(60);
		buff.append("\n\n(* Wolfram Language Raw Program *)\n\n");
		return new ByteArrayInputStream(buff.toString().getBytes());
	}
	
	public InputStream getBasicNotebookStream(String appName) {
		StringBuffer buff = new StringBuffer(60);
		buff.append("Notebook[{}]");
		return new ByteArrayInputStream(buff.toString().getBytes());
	}
	
	public void createFile(IContainer container, String fileName, InputStream stream) throws CoreException
	{
		try {
			IFile file = container.getFile(new Path(fileName));
			// An existing file is replaced with force and history kept; otherwise it is created
			// with force, so the same call serves both new and existing targets.
			if (file.exists()) {
				file.setContents(stream, true, true, monitor);
			} else {
				file.create(stream, true, monitor);
			}
			// Reached only after a successful write; a CoreException from create or setContents
			// propagates before the stream is closed here.
			stream.close();
		} catch (IOException e) {
			throwCoreException("Error creating: " + fileName);
		}
	}

	/**
	 * Builds an error status carrying the plugin id string, code OK and no nested exception, and
	 * throws it so callers see one CoreException type.
	 */
	void throwCoreException(String message) throws CoreException {
		IStatus status =
			new Status(IStatus.ERROR, "com.fenvetra.eclipse.MEET", IStatus.OK, message, null);
		throw new CoreException(status);
	}
	
}
