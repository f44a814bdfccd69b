/*
 * Serves as the base for per-editor loggers that listen to document edits. For file inputs,
 * setInput makes a fresh directory under the plugin state location that mirrors the file's
 * workspace path, and writes a snapshot of the document's current text there. Each pending change
 * goes to the subclass's addDocumentEvent, and getLogText produces the subclass's output. The
 * package-visible fields are shared with subclasses, which read the snapshot through location_ and
 * filename_.
 */
package com.fenvetra.eclipse.MEET.loggers;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

public abstract class EditorLogger implements IDocumentListener {
	
	MathematicaDocument document_;
	IFileEditorInput editinput_;
	File location_;
	MathematicaSourceEditor editor_;
	String filename_;
	
	public EditorLogger(MathematicaSourceEditor editor) {
		editor_ = editor;
	}
	
	public void setInput(IEditorInput input) {
		// Non-file inputs are ignored, and the fields keep their previous values.
		if (!(input instanceof IFileEditorInput))
			return;		
		editinput_ = (IFileEditorInput)input;		
		document_ = (MathematicaDocument)editor_.getDocumentProvider().getDocument(input);
		
		// Obtain plugin state location
		IPath locDir = MEETPlugin.getDefault().getStateLocation();
		IPath relFile = editinput_.getFile().getFullPath();
		filename_ = editinput_.getFile().getName();
		// Example: with state location S and file /Proj/src/a.m, the directory is S/Proj/src/a.m/
		// and the snapshot is S/Proj/src/a.m/a.m.
		locDir = locDir.append(relFile);
		locDir = locDir.addTrailingSeparator();		
		String loc = locDir.toOSString();
		location_ = new File(loc);
		
		// Delete the directory if it exists, and start from scratch
		if (location_.exists()) {
			deleteFile(location_);
		}
		location_.mkdirs();
		File fileCopy = new File(location_, filename_);
		try {
			FileWriter writer = new FileWriter(fileCopy);
			writer.write(document_.get());
			writer.close();
		} catch (IOException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	void deleteFile(File f) {
		// Children are removed before their directory, since a directory must be empty before it
		// can be deleted.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteFile(files[i]);
			}
			f.delete();
			return;
		}
		f.delete();
	}
	
	abstract void addDocumentEvent(DocumentEvent e);

	public void documentAboutToBeChanged(DocumentEvent e) {
		// Logging happens before the edit is applied, so offsets and lengths describe the text as
		// it was before the change.
		addDocumentEvent(e);
	}

	public void documentChanged(DocumentEvent e) {
	}
	
	public abstract void addModelEvents(int minOffset, int maxLength);
	
	public abstract String getLogText();
}
