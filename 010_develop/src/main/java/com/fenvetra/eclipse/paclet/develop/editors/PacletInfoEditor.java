/*
 * Hosts a multi-page form editor for a paclet's PacletInfo.m and, when one exists at the project
 * root, its SubmissionInfo.m. addPages first resolves both files from the editor input, then adds
 * the overview, extensions, documentation and source pages. It builds one PacletModel from the
 * source editor's MathematicaSourceModel, and the three form pages share it. Submission pages and
 * their SubmissionModel are added the same way, either at startup or later through
 * setupSubmission. Because the editor listens to the paclet model, a change of paclet name leads
 * to an offer to delete the project's build file.
 */
package com.fenvetra.eclipse.paclet.develop.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.paclet.develop.buildtools.BuildFileTools;
import com.fenvetra.eclipse.paclet.develop.exprmodel.ExprModelException;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelChangeEvent;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelChangeEventListener;
import com.fenvetra.eclipse.paclet.develop.models.SubmissionModel;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.part.FileEditorInput;

public class PacletInfoEditor extends FormEditor implements PacletModelChangeEventListener {
	/**
	 * Page ids, passed to the page constructors when addPages creates them.
	 */
	public static final String OVERVIEW_ID = "com.fenvetra.eclipse.paclets.develop.overviewpage"; //$NON-NLS-1$
	public static final String EXTENSIONS_ID = "com.fenvetra.eclipse.paclets.develop.extensionspage"; //$NON-NLS-1$
	public static final String DEPENDENCIES_ID = "com.fenvetra.eclipse.paclets.develop.dependenciespage"; //$NON-NLS-1$
	public static final String DOCUMENTATION_ID = "com.fenvetra.eclipse.paclets.develop.documentation"; //$NON-NLS-1$
	public static final String SOURCE_ID = "com.fenvetra.eclipse.paclets.develop.sourcepage"; //$NON-NLS-1$
	public static final String SUBMISSIONS_ID = "com.fenvetra.eclipse.paclets.develop.submissions"; //$NON-NLS-1$
	public static final String SUBMISSIONS_SOURCE_ID="com.fenvetra.eclipse.paclets.develop.submissions.source"; //$NON-NLS-1$
	
	/**
	 * Title and text of the confirmation dialog that modelChanged shows.
	 */
	private static final String fDeleteBuildTitle = "Paclet Name Change"; //$NON-NLS-1$
	private static final String fDeleteBuildText1 = "Changing the Paclet name can make the build file invalid. \nCan the build file be deleted?\n\n(It will be automatically recreated.)";//$NON-NLS-1$
	
	PacletSourceEditor fSrcEditor;
	OverviewPage fOverviewPage;
	ExtensionsPage fExtensionsPage;
	DocumentationPage fDocumentationPage;	
	SubmissionSourceEditor fSubmissionSrcEditor;
	SubmissionsPage fSubmissionsPage;
	
	/**
	 * Set by fixFiles from whichever of the two files was opened; the submission file and its
	 * input stay null when no SubmissionInfo.m is found.
	 */
	IFile fPacletInfoFile;
	IFile fSubmissionInfoFile;

	IEditorInput fPacletInfoInput;
	IEditorInput fSubmissionInfoInput;
	
	/**
	 * Last paclet name seen; modelChanged compares against it so that only a real rename prompts
	 * the user.
	 */
	String fLastName;

	protected void addPages() {
		
		// Must run before the pages are added, because the source page is added with
		// fPacletInfoInput.
		fixFiles();
		try {
			fSrcEditor = new PacletSourceEditor(this, SOURCE_ID);
			fOverviewPage = new OverviewPage(this, OVERVIEW_ID, "Overview"); //$NON-NLS-1$
			fExtensionsPage = new ExtensionsPage(this, EXTENSIONS_ID, "Extensions"); //$NON-NLS-1$
			fDocumentationPage = new DocumentationPage(this, DOCUMENTATION_ID, "Documentation"); //$NON-NLS-1$
			fSubmissionsPage = null;
			fSubmissionSrcEditor = null;
			addPage(fOverviewPage);
			addPage(fExtensionsPage);
			addPage(fDocumentationPage);
			// When the editor was opened on SubmissionInfo.m, this input is a new FileEditorInput
			// for PacletInfo.m rather than the editor's own input.
			addPage(fSrcEditor, fPacletInfoInput);			
			addSubmissionPages();
			
		} catch (PartInitException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		// The model is built only after the source page exists, since it wraps that page's source
		// model.
		MathematicaSourceModel srcModel = (MathematicaSourceModel)fSrcEditor.getAdapter(MathematicaSourceModel.class);
		IFile file = null;
		IEditorInput input = getEditorInput();
		if (input instanceof FileEditorInput)
			file = ((FileEditorInput) input).getFile();
		PacletModel pacletModel = new PacletModel(srcModel, file);
		fOverviewPage.setPacletModel(pacletModel);
		fExtensionsPage.setPacletModel(pacletModel);
		fDocumentationPage.setPacletModel(pacletModel);
		setPartName("PacletInfo.m " + "(" + pacletModel.getName() + ")");
		pacletModel.addChangeEventListener(this);
		
		setupSubmissionModel();
		
		// Recorded last, so the first rename is compared against the name loaded here.
		fLastName = pacletModel.getName();
	}
	
	void addSubmissionPages() throws PartInitException {
		// Without a SubmissionInfo.m no submission pages are added and fSubmissionSrcEditor stays
		// null, which the save methods and setupSubmissionModel check.
		if(fSubmissionInfoFile==null) return;
		
		try {
			fSubmissionsPage = new SubmissionsPage(this, fSubmissionInfoFile, SUBMISSIONS_ID, "Submissions");
			addPage(fSubmissionsPage);

			// Assigned only after the submissions page was added, so a non-null
			// fSubmissionSrcEditor implies fSubmissionsPage is set too.
			fSubmissionSrcEditor=new SubmissionSourceEditor(this, SUBMISSIONS_SOURCE_ID);
			addPage(fSubmissionSrcEditor, fSubmissionInfoInput);
			
		} catch (ExprModelException e) {
			e.printStackTrace();
		}
	}
	
	void setupSubmissionModel() {
		// Returns when no submission pages were added; otherwise builds the SubmissionModel the
		// same way addPages builds the paclet model.
		if(fSubmissionSrcEditor==null) return;
		MathematicaSourceModel srcModel = (MathematicaSourceModel)fSubmissionSrcEditor.getAdapter(MathematicaSourceModel.class);
		IFile file = null;
		if (fSubmissionInfoInput instanceof FileEditorInput)
			file = ((FileEditorInput) fSubmissionInfoInput).getFile();
				
		SubmissionModel subModel = new SubmissionModel(srcModel,file);		
		fSubmissionsPage.setSubmissionModel(subModel);
	}
	
	public void doSave(IProgressMonitor monitor) {
		// The source editor is saved first, then the pages clear their own dirty state.
		fSrcEditor.doSave(monitor);		
		fOverviewPage.doSave(monitor);	
		fDocumentationPage.doSave(monitor);
		if(fSubmissionSrcEditor!=null) {
			fSubmissionSrcEditor.doSave(monitor);
			fSubmissionsPage.doSave(monitor);
		}
	}
	
	public void doSaveAs() {
		fSrcEditor.doSaveAs();
		if(fSubmissionSrcEditor!=null) {
			fSubmissionSrcEditor.doSaveAs();
			fSubmissionsPage.doSaveAs();
		}
	}
	
	public boolean isSaveAsAllowed() {
		return true;
	}

	public void modelChanged(PacletModelChangeEvent e) {
		String newName = e.getModel().getName();
		// Example: a rename from A to B sets fLastName to B and prompts once; later events still
		// reporting B return here.
		if (newName.equals(fLastName)) return;
		fLastName = newName;
		BuildFileTools creator = new BuildFileTools();
		IProject proj = getProject();
		if (proj == null) return;
		IFile buildFile = creator.getBuildFile(proj);
		// No prompt is shown when the project has no build file.
		if (!buildFile.exists()) return;
		String txt = fDeleteBuildText1;
		boolean delete = MEETDialogs.confirmDialog(fDeleteBuildTitle, txt);
		
		try {
			if (delete) {
				// Deletes with force set to true and no progress monitor; a failure is logged and
				// the file is left in place.
				buildFile.delete(true, null);
			}
		} catch (CoreException e1) {
			MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
		}
	}
	
	IProject getProject() {
		IEditorInput input = getEditorInput();
		// Returns null for inputs that are not workspace files, which makes modelChanged skip the
		// build file check.
		if (!(input instanceof IFileEditorInput)) return null;
		IFileEditorInput fileInput = (IFileEditorInput) input;
		IFile file = fileInput.getFile();
		return file.getProject();
	}
	
	/** 
	 * if we are editing the submission info, 
	 * and there is a paclet info file, open that up too
	 */
	void fixFiles() {
		IEditorInput input = getEditorInput();
		// Non-file inputs leave all four fields as they were.
		if (!(input instanceof IFileEditorInput)) return;
		
		fPacletInfoFile = null;
		fPacletInfoInput = null;
		fSubmissionInfoFile = null;
		fSubmissionInfoInput = null;
		
		IFileEditorInput fileInput = (IFileEditorInput) input;
		IFile file = fileInput.getFile();
		IContainer container = file.getProject();// note, actually is IProject
		
		// Opened on PacletInfo.m: the submission file is looked up at the project root and kept
		// only if it exists.
		if (file.getName().equals("PacletInfo.m")) {
			fPacletInfoFile = file;
			fPacletInfoInput = fileInput;
			fSubmissionInfoFile = container.getFile(new Path("SubmissionInfo.m"));
			if (!fSubmissionInfoFile.exists()) {
				fSubmissionInfoFile = null;
			} else {
				fSubmissionInfoInput = new FileEditorInput(fSubmissionInfoFile);
			}
		} else if (file.getName().equals("SubmissionInfo.m")) {
			fSubmissionInfoFile = file;
			fSubmissionInfoInput = fileInput;
			fPacletInfoFile = container.getFile(new Path("PacletInfo.m"));
			fPacletInfoInput = new FileEditorInput(fPacletInfoFile);
		}
	}
	
	/**
	 * for example, after the submission info file has been created 
	 */
	public void setupSubmission() {
		// Requires fPacletInfoFile to be set by fixFiles. Returns quietly while SubmissionInfo.m
		// is still missing, and skips model setup if adding the pages fails.
		IContainer container = fPacletInfoFile.getProject();
		IFile file = container.getFile(new Path("SubmissionInfo.m"));
		if (!file.exists()) return;
		fSubmissionInfoFile = file;		
		fSubmissionInfoInput = new FileEditorInput(fSubmissionInfoFile);
		try {
			addSubmissionPages();
		} catch (PartInitException e) {
			e.printStackTrace();
			return;
		}
		setupSubmissionModel();
	}
	
	/**
	 * Captures a name at construction and applies it as this editor's part name when run.
	 */
	class PartRunner implements Runnable {
		String fName;
		
		PartRunner(String name) {
			fName = name;
		}
		
		public void run() {
			setPartName(fName);
		}
		
	}
	
}
