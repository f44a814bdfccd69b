/*
 * Provides a hyperlink that, when opened, shows the definition of the symbol text it covers. It
 * first tries FindDefinition. If that fails, it asks the project model for a file that holds the
 * symbol, or else for the file of a package with that name, and opens the result in the
 * Mathematica source editor. The editor whose input file gives the project is the one passed to
 * the constructor or, if that is null, the active text editor found when a link is opened; that
 * editor is then kept in the detector.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.actions.FindDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class SymbolHyperlinkDetector implements IHyperlinkDetector 
{
	private ITextEditor editor_;

	/**
	 * The workbench window is read through syncExec so the query runs on the UI thread. A
	 * one-element array lets the anonymous Runnable hand back its result, because captured locals
	 * cannot be reassigned. It then walks from window to page to editor and returns null at the
	 * first missing step.
	 */
	public ITextEditor getActiveTextEditor() 
	{
		IWorkbenchWindow[] window = new IWorkbenchWindow[1];
		Display.getDefault().syncExec(new Runnable() {
		    public void run() {
		    	window[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		    }
		});
		if (window[0] != null) {
			IWorkbenchPage page = window[0].getActivePage();
		    if (page != null) {
		    	IEditorPart editor = page.getActiveEditor();
		    	if (editor != null) {
		    		if (editor instanceof ITextEditor)
		    			return (ITextEditor)editor;
		    		else {
		    			// Editors that are not text editors themselves can still offer one through
		    			// their adapter.
		    			ITextEditor textEditor = editor.getAdapter(ITextEditor.class);
		    			if (textEditor != null)
		    				return textEditor;
		    		}
		    	}
		    }
		}
	    return null;
	}

	/**
	 * A link over a fixed region of the viewer's document; the text in that region is read only
	 * when the link is opened.
	 */
	public class SymbolHyperlink implements IHyperlink
	{
		private IRegion symbolRegion_;
		private ITextViewer textViewer_;
		
		public SymbolHyperlink(ITextViewer textViewer, IRegion symbolRegion)
		{
			textViewer_ = textViewer;
			symbolRegion_ = symbolRegion;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.hyperlink.IHyperlink#getHyperlinkRegion()
		 */
		public IRegion getHyperlinkRegion() 
		{
			return symbolRegion_;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.hyperlink.IHyperlink#getTypeLabel()
		 */
		public String getTypeLabel() {
			return "MathematicaLink";
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.hyperlink.IHyperlink#getHyperlinkText()
		 */
		public String getHyperlinkText() 
		{
			return "Mathematica Link";
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.hyperlink.IHyperlink#open()
		 */
		public void open() 
		{
			try {
				IFile actionFile = null;
				// editor_ belongs to the outer detector, so once it is filled here every link from
				// this detector reuses that editor.
				if (editor_ == null)
					editor_ = getActiveTextEditor();
				if (editor_ != null) {
					IEditorInput input = editor_.getEditorInput();
					// Only editors backed by a workspace file go further, because the file's
					// project is needed for the model lookup; other inputs do nothing.
					if (input instanceof FileEditorInput) {
						FileEditorInput finput = (FileEditorInput)input;
			            actionFile = finput.getFile();
	
		                String selText = textViewer_.getDocument().get(symbolRegion_.getOffset(), symbolRegion_.getLength());
		                // The project model is searched only when FindDefinition reports false.
		                boolean openDefSuccessful = FindDefinition.openDefinitionForSymbol(actionFile, selText);
		                if (!openDefSuccessful) {
		                    MathematicaProjectModel projectModel = MathematicaProjectModelManager.getProjectForIProject(actionFile.getProject());
		                    Object packageFile = null;
		        			MathematicaSourceModel sourceModel = getSourceModel();
		        			// When the viewer's document is a MathematicaDocument, the lookup also
		        			// receives its source model; otherwise only the symbol text is used.
		        			if (sourceModel != null)
		        				packageFile = projectModel.getFileHandleForSymbol(sourceModel, selText);
		        			else
		        				packageFile = projectModel.getFileHandleForSymbol(selText);
		        			// If no file holds the symbol, the same text is tried as a package
		        			// name.
		        			if (packageFile == null) {
		        				packageFile = projectModel.getFileHandleForPackageName(selText);
		        			}
		        			if (packageFile != null) {
		        				IWorkbenchPage wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		        				// The kind of result decides how it opens: an IPath or IFile opens
		        				// as a workspace resource, a java.io.File opens as an external
		        				// file. Any other kind is ignored.
		        				if ((packageFile instanceof IPath) || (packageFile instanceof IFile))
		        					openIFile(packageFile, wp);
		        				else if (packageFile instanceof File)
		        					openFile(packageFile, wp);
		        			}
		                }
					}
				}
			} catch (BadLocationException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
		private void openFile(Object packageFile, IWorkbenchPage wp) {
			if (packageFile instanceof File) {
				File file = (File)packageFile;
				// A file that no longer exists on disk is skipped without a message.
				if (file.exists()) {
					IEditorInput inp = new ExternalFileEditorInput(file);
					try {
						IDE.openEditor(wp, inp, "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor");
					}
					catch (PartInitException e) {
						MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
					}
				}
			}
		}
		private void openIFile(Object packageFile, IWorkbenchPage wp) {
			try {
				IFile theFile = null;
				// The path is treated as a file system location. getFileForLocation returns null
				// when that location is outside the workspace, and that case is logged at INFO
				// below.
				if (packageFile instanceof IPath) {
					IPath filePath = (IPath)packageFile;
					theFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(filePath);
				}
				if (packageFile instanceof IFile) {
					theFile = (IFile)packageFile;
				}
				if (theFile != null)
					IDE.openEditor(wp, theFile, "com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor");
				else
					MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.INFO, "No IFile: " + packageFile.toString()));
			}
			catch (PartInitException e) {
				MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
			}
		}
		/**
		 * Returns null when the viewer's document is not a MathematicaDocument.
		 */
		private MathematicaSourceModel getSourceModel() {
			MathematicaSourceModel sourceModel = null; 
			if (textViewer_.getDocument() instanceof MathematicaDocument) {
				MathematicaDocument mathDoc = (MathematicaDocument)textViewer_.getDocument();
				sourceModel = mathDoc.getSourceModel();
			}
			return sourceModel;
		}
	}
	
	/**
	 * editor may be null; the active editor is then looked up on the first open.
	 */
	public SymbolHyperlinkDetector(ITextEditor editor) 
	{
		editor_ = editor;
	}

	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) 
	{
	    // no hyperlinks are detected here
    	return null;
	}	
	
	private IHyperlink createHyperlink(ITextViewer textViewer, IRegion symbolRegion) 
	{
        return new SymbolHyperlink(textViewer, symbolRegion);
	}
}
