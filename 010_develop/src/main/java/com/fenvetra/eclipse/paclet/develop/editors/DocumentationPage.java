/*
 * Provides the Documentation tab of a paclet form editor: a two-level tree of documentation groups
 * and their pages, buttons to add, remove, rename and set the main page, and two buttons that
 * build symbol pages or an overview by evaluating a command string through the front end link. The
 * tree's content and label providers read the DocumentationModel taken from the paclet model in
 * setPacletModel. Both models call back through modelChanged, which queues updateDocumentationTree
 * on the UI thread. Tree selection decides which buttons are enabled, and each button listener
 * reads that same selection. Choosing a main page marks the page dirty until doSave clears it.
 */
package com.fenvetra.eclipse.paclet.develop.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.mathlink.IFrontEndLink;
import com.fenvetra.eclipse.MEET.ui.ImageCache;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.documentation.AddDocumentationDialog;
import com.fenvetra.eclipse.paclet.develop.documentation.CheckSymbolPages;
import com.fenvetra.eclipse.paclet.develop.documentation.CreateFileDialog;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationChangeEvent;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationChangeEventListener;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationElement;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationGroup;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationItem;
import com.fenvetra.eclipse.paclet.develop.documentation.DocumentationModel;
import com.fenvetra.eclipse.paclet.develop.documentation.RenameDocumentationDialog;
import com.fenvetra.eclipse.paclet.develop.editors.dialogs.CollectOverviewNotebooks;
import com.fenvetra.eclipse.paclet.develop.editors.dialogs.GetReferencePages;
import com.fenvetra.eclipse.paclet.develop.extensions.DocumentationExtension;
import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelChangeEvent;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public class DocumentationPage extends PacletInfoEditorPage implements PacletModelChangeEventListener, DocumentationChangeEventListener {

	/**
	 * Taken from the paclet model in setPacletModel; it is the tree's input and receives every
	 * page-creation and path lookup call made here.
	 */
	DocumentationModel fDocumentationModel;
	Text nameText;
	Text versionText;
	Button addButton;
	Button removeButton;
	Button mainGuideButton;
	Button renameButton;
	Button createReferencesButton;
	Button createOverviewButton;
	/**
	 * Set only when the editor input is a FileEditorInput; otherwise it stays null.
	 */
	IFile fFilePacletInfo;
	TreeViewer documentationTree;

	/**
	 * Rooted at the plugin bundle's root entry, so the icon paths used by the label provider are
	 * relative to the bundle; disposed with the page.
	 */
	ImageCache fImageCache;
	/**
	 * Captured in createFormContent and used by the double-click handler; each button listener
	 * keeps its own shell field instead.
	 */
	Shell fShell;
	boolean fDirty = false; //set when the main guide page is chosen, cleared on save
	Label textLabel;
	/**
	 * The label texts below are chosen by updateDocumentationTree in order of priority: no
	 * extension, then no main page, then this default.
	 */
	static final String noWarningText = "This section describes the documentation in your paclet";
	static final String noExtensionText = "No documentation extension is present for your paclet";
	static final String noMainGuideText = "No main page has been set for your paclet";
	static final String fErrorTitle = "Documentation Tools";
	static final String fErrorText = "The Workbench is not set for documentation development.\nPlease use the preferences to set paclet documentation development.";
	static final String fDocsFolder = "The documentation folder could not be created.";
	static final String fManualSetting = "The documentation system cannot create symbol pages or an overview when Set Manual Documentation Tools is enabled. Please use the Paclet Development Preferences to disable manual documentation tools.";
	
	public DocumentationPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
		IEditorInput input = editor.getEditorInput();
		if(input instanceof FileEditorInput){
			fFilePacletInfo = ((FileEditorInput)input).getFile();
		}
		fImageCache = new ImageCache(PacletDevelopPlugin.getDefault().getBundle().getEntry("/"));
	}
	
	/**
	 * Registers the page with both the documentation model and the paclet model, so changes to
	 * either refresh the tree.
	 */
	public void setPacletModel(PacletModel model) {
		super.setPacletModel(model);
		fDocumentationModel = model.getDocumentationModel();
		fDocumentationModel.addChangeEventListener(this);
		model.addChangeEventListener(this);
		// The tree exists only after createFormContent; until then updateDocumentationTree sets
		// the input when the tree is first filled.
		if(documentationTree != null) documentationTree.setInput(fDocumentationModel);
	}
	
	
	/**
	 * Builds a one-column form: the status label, a two-column group holding the tree and a column
	 * of buttons, and the build link placed between two empty labels.
	 */
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();
		
		fShell = parent.getShell();
		textLabel = toolkit.createLabel(parent, noWarningText);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);

		form.setText("Documentation");
		
		Composite group = new Composite(parent, SWT.LEFT);
		group.setBackground(parent.getBackground());
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
		layout.horizontalSpacing = 20;
		group.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.grabExcessVerticalSpace = true;
		group.setLayoutData(data);

		Tree tree = toolkit.createTree(group, SWT.BORDER);
		documentationTree = new TreeViewer(tree);
		documentationTree.setContentProvider(new DocumentationContentProvider());
		documentationTree.setLabelProvider(new DocumentationLabelProvider(fImageCache));
		documentationTree.addDoubleClickListener(new TreeClickListener());
		documentationTree.addSelectionChangedListener(new TreeSelectionListener());
		
		// Fills the tree and status label right away; it does nothing if the page is not yet
		// active, in which case setActive(true) repeats it.
		updateDocumentationTree();

		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 300;
		data.heightHint = 300;
		data.grabExcessVerticalSpace = true;
		tree.setLayoutData(data);
		

		Composite buttonGroup = new Composite(group, SWT.LEFT);
		buttonGroup.setBackground(group.getBackground());
		layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		layout.horizontalSpacing = 20;
		buttonGroup.setLayout(layout);
		buttonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		// Both creation buttons share one CallMathematicaButtonListener, which tells them apart by
		// the event's widget.
		Listener argListener = new AddButtonListener(group.getShell());
		Listener mainListener = new GuideButtonListener(group.getShell());
		Listener removeListener = new RemoveButtonListener(group.getShell());
		Listener renameListener = new RenameButtonListener(group.getShell());
		Listener callMathematicaListener = new CallMathematicaButtonListener(group.getShell());

		// The four selection-dependent buttons start disabled; TreeSelectionListener enables them
		// as the selection changes.
		addButton = createButton(toolkit, buttonGroup, "Add Page", argListener, "Add a documentation page");
		addButton.setEnabled(false);
		mainGuideButton = createButton(toolkit, buttonGroup, "Set Main", mainListener, "Set the main page");
		mainGuideButton.setEnabled(false);
		removeButton = createButton(toolkit, buttonGroup, "Remove Page", removeListener, "Removes a documentation page");
		removeButton.setEnabled(false);
		renameButton = createButton(toolkit, buttonGroup, "Rename Page", renameListener, "Renames a documentation page");
		renameButton.setEnabled(false);
		createOverviewButton = createButton(toolkit, buttonGroup, "Create Overview", callMathematicaListener, "Creates an overview page for the application");
		createOverviewButton.setEnabled(true);
		createReferencesButton = createButton(toolkit, buttonGroup, "Create Symbol Pages", callMathematicaListener, "Creates symbol pages for the application");
		createReferencesButton.setEnabled(true);

		//spacer labels around the build link
		new Label(parent, SWT.NONE);
		addOpenBuildLink(parent);
		new Label(parent, SWT.NONE);
	}
	
	/**
	 * A null listener or tooltip is simply skipped, so a button can be created without either.
	 */
	Button createButton(FormToolkit toolkit, Composite group, String name, Listener listener, String tooltip) {
		Button button = toolkit.createButton(group, name, SWT.FLAT);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		button.setLayoutData(data);
		if(listener != null) button.addListener(SWT.Selection, listener);
		if(tooltip != null) button.setToolTipText(tooltip);
		return button;
	}
	
	/**
	 * Refreshes on activation because updateDocumentationTree returns early while the page is
	 * inactive.
	 */
	public void setActive(boolean active) {
		super.setActive(active);
		if(active){
			updateDocumentationTree();
		}
	}
	
	public void dispose(){
		if(fImageCache != null) fImageCache.dispose();
		super.dispose();
	}
	
	/**
	 * The refresh is posted with asyncExec so the widget calls run on the UI thread whichever
	 * thread fires the model event.
	 */
	public void modelChanged(PacletModelChangeEvent e) {
		Display curr = Display.getDefault();
		curr.asyncExec(new Runnable(){
			public void run(){
				updateDocumentationTree();
			}
		});
	}

	/**
	 * Documentation model changes are handled exactly like paclet model changes: a queued full
	 * tree refresh.
	 */
	public void modelChanged(DocumentationChangeEvent e) {
		Display curr = Display.getDefault();
		curr.asyncExec(new Runnable(){
			public void run(){
				updateDocumentationTree();
			}
		});
	}

	
	/**
	 * Handles both creation buttons. The order is: check that documentation development is set up,
	 * pick the mode from the clicked widget, refuse under the manual setting, make the
	 * documentation folder, run the mode's dialog, assemble the command, evaluate it in a notebook
	 * through the front end link, and refresh the project.
	 */
	class CallMathematicaButtonListener implements Listener {
		Shell fShell;
		
		CallMathematicaButtonListener(Shell shell){
			fShell = shell;
		}

		public void handleEvent(Event event) {
			if (!PacletDevelopPlugin.getSetupDocumentationDevelopment()) {
				MEETDialogs.errorDialog(fErrorTitle, fErrorText);
				return;
			}
			// Any widget other than the two creation buttons makes the handler return without
			// action.
			boolean createRefs = true;
			if(event.widget == createReferencesButton){
				createRefs = true;
			}
			else if(event.widget == createOverviewButton){
				createRefs = false;
			}
			else{
				return;
			}
			if (PacletDevelopPlugin.isManualDocumentationSetting()) {
				MEETDialogs.errorDialog(fErrorTitle, fManualSetting);
			} else {
				// The project is needed twice: to obtain its front end link and to refresh its
				// resources afterwards.
				IProject proj = fModel.getEnvironment().getProject();

				//create the directory that the documentation goes into if necessary
				IFolder docFolder = fDocumentationModel.getDocumentationFolder(true);
				if(docFolder == null){
					MEETDialogs.errorDialog(fErrorTitle, fDocsFolder);				
					return;
				}
				String input = "";
				if(createRefs){
					//create the directory that the symbol pages go into if necessary
					fDocumentationModel.getDocumentationSymbolPageFolder(true);
					//get the location for adding .nb
					IPath symbolPageDirPath = docFolder.getLocation();
					// Example: a documentation folder located at /w/p/Doc gives
					// /w/p/Doc/ReferencePages/Symbols as the directory handed to the command.
					symbolPageDirPath = symbolPageDirPath.append("ReferencePages");
					symbolPageDirPath = symbolPageDirPath.append("Symbols");
					//call the dialog
					GetReferencePages dialog = new GetReferencePages(fShell, fModel, fDocumentationModel);
					// Cancelling the dialog ends the handler before anything is sent to the front
					// end.
					if(dialog.open() != Window.OK) return;
					// A null result means the symbol-page check rejected the selection, so nothing
					// is evaluated.
					String symbolList = getSymbolList(dialog, docFolder);
					if(symbolList == null) return;

					// The finished string has the form Needs[...] followed by
					// WorkbenchCreateSymbolPages[symbols, workingDir, symbolDir], with both paths
					// converted by toMathematicaInput.
					input = "Needs[\"WorkbenchDocumentation`\"];\n";
					
					String symbolPathDirStr = symbolPageDirPath.toOSString();
					symbolPathDirStr = MathematicaDebug.toMathematicaInput(symbolPathDirStr);

					// A null working directory has already been logged; the handler stops before
					// building the call.
					String workingDirStr = getDocBuildWorkingDirectory();
					if(workingDirStr == null) return;
					workingDirStr = MathematicaDebug.toMathematicaInput(workingDirStr);
					input += "WorkbenchDocumentation`WorkbenchCreateSymbolPages[";
					input += symbolList + ", ";
					input += workingDirStr + ", ";
					input += symbolPathDirStr + "]";

				}
				else{
					//create the directory that the tutorial goes into if necessary
					fDocumentationModel.getDocumentationTutorialFolder(true);
					//call the dialog
					input = "Needs[\"DocumentationTools`\"];DocumentationTools`DocuToolsLoader[];";
					CollectOverviewNotebooks dialog = new CollectOverviewNotebooks(fShell, fModel, fDocumentationModel);
					if(dialog.open() != Window.OK) return;
					input += dialog.getMInput();
				}
				
				IFrontEndLink feLink = FrontEndLink.getFrontEndLink(proj, true);
				// Without a link the failure is logged and nothing is evaluated or refreshed.
				if(feLink == null)
				{
					PacletDevelopPlugin.log(IStatus.ERROR, "Error starting the Front End",null);
					return; //not allowed to communicate with the FE
				}
				
				feLink.evaluateInNotebook(input, true);
				try {
					// Refreshes the whole project tree so files the evaluation created on disk
					// become visible as workspace resources.
					proj.refreshLocal(IResource.DEPTH_INFINITE, null);
				} catch (CoreException e) {
					PacletDevelopPlugin.log(IStatus.ERROR, "Error refreshing the project",e);
				}
			}
		}

		/**
		 * Resolves a working directory named DocumentationBuildWorkingDir under the plugin's state
		 * location, creating it on first use, and returns its canonical path. Either caught
		 * exception is logged and yields null, which the caller treats as an abort.
		 */
		String getDocBuildWorkingDirectory(){
			try {
				IPath path = PacletDevelopPlugin.getDefault().getStateLocation();
				path = path.append("DocumentationBuildWorkingDir");
				File file = new File(path.toOSString());
				if(file.exists()) return file.getCanonicalPath();
				file.mkdir();
				return file.getCanonicalPath();
			} catch (IllegalStateException e) {
				PacletDevelopPlugin.log(IStatus.ERROR, "Error creating working directory",e);
			} catch (IOException e) {
				PacletDevelopPlugin.log(IStatus.ERROR, "Error creating working directory",e);
			}
			return null;
		}
		
		/**
		 * Returns null when CheckSymbolPages.testDocs fails, the literal All when the dialog asks
		 * to create pages from the package, and otherwise a brace list of item names. Each name
		 * goes through toMathematicaInput and every item after the first is preceded by " ,", so
		 * items A and B give {A ,B} in converted form; an empty selection gives {}.
		 */
		String getSymbolList(GetReferencePages dialog, IFolder docFolder){
			List symbolsSelected = dialog.getSelectedSymbols();
			boolean createFromPackage = dialog.getCreateFromPackage();
			
			CheckSymbolPages checker = new CheckSymbolPages(docFolder, symbolsSelected, createFromPackage);
			if(!checker.testDocs()) return null;
	
			if(createFromPackage) return "All";
	
			StringBuffer symList = new StringBuffer();
			symList.append("{");
			for(int i = 0; i < symbolsSelected.size(); i++){
				if(i != 0) symList.append(" ,");
				// The dialog's list is raw, and each entry is cast to DocumentationItem.
				DocumentationItem item = (DocumentationItem)symbolsSelected.get(i);
				String name = item.getName();
				symList.append(MathematicaDebug.toMathematicaInput(name));
			}
			symList.append("}");
			return symList.toString();
		}
		
	}

	class RenameButtonListener implements Listener {
		Shell fShell;
			
		RenameButtonListener(Shell shell){
			fShell = shell;
		}

		/**
		 * Acts only when the first selected element is a page; the dialog carries out the rename.
		 */
		public void handleEvent(Event event) {
			ISelection select = documentationTree.getSelection();
			Object elem = getSelectedObject(select);
			if(!(elem instanceof DocumentationItem)) return;
			
			RenameDocumentationDialog d = new RenameDocumentationDialog(fShell, (DocumentationItem)elem);
			d.open();
		}
	}
	
	class RemoveButtonListener implements Listener {
		Shell fShell;
		
		RemoveButtonListener(Shell shell){
			fShell = shell;
		}

		/**
		 * Acts only on a single selected path of exactly two segments, a group followed by an
		 * item, so only pages directly under a top-level group can be removed.
		 */
		public void handleEvent(Event event) {
			ISelection select = documentationTree.getSelection();
			if(!(select instanceof TreeSelection)) return;
			TreePath[] paths = ((TreeSelection)select).getPaths();
			if(paths.length == 1 && paths[0].getSegmentCount() == 2){
				Object g = paths[0].getSegment(0);
				Object elem = paths[0].getSegment(1);
				if((g instanceof DocumentationGroup) && (elem instanceof DocumentationItem)){
					DocumentationGroup group = (DocumentationGroup)g;
					DocumentationItem item = (DocumentationItem)elem;
					String[] strPaths = fDocumentationModel.getDocumentationPath(group, item);
					String txt = "Do you wish to delete the page ";
					String name = "  ";
					// Joins the model's path segments with "/" after two leading spaces; for
					// example {"Guides", "Main.nb"} shows as "  Guides/Main.nb" in the prompt.
					for(int i = 0; i < strPaths.length; i++){
						name = name + strPaths[i];
						if(i < strPaths.length - 1) name += "/";
					}
					txt = txt + name + " ?";
					boolean confirm = MessageDialog.openConfirm(fShell,"Documentation Page Delete Confirm",txt);
					if(confirm){
						IFile file = item.getFile();
						try {
							// Deletes with force set to true; a CoreException is logged through
							// the MEET plugin and otherwise ignored.
							file.delete(true, null);
						} catch (CoreException e) {
							MEETPlugin.log(IStatus.ERROR, "Error removing documentation file.", e);
						}
					}
				}
			}
		}
	}
	
	
	class AddButtonListener implements Listener {
		Shell fShell;
		
		AddButtonListener(Shell shell){
			fShell = shell;
		}

		/**
		 * A selected group opens the add dialog for that group; a selected page whose file is
		 * missing gets its symbol page created; a page that exists leaves the handler without
		 * action.
		 */
		public void handleEvent(Event event) {
			ISelection select = documentationTree.getSelection();
			Object elem = getSelectedObject(select);
			if(elem instanceof DocumentationGroup){
				AddDocumentationDialog d = new AddDocumentationDialog(fShell, (DocumentationGroup)elem, fDocumentationModel);
				d.open();
				return;
			}
			if(elem instanceof DocumentationItem){
				if(((DocumentationItem)elem).getMissing()){
					String name = ((DocumentationItem)elem).getName();
					fDocumentationModel.createSymbolPage(name, true);
				}
				return;
			}
		}
	}

	
	class GuideButtonListener implements Listener {
		Shell fShell;
		
		GuideButtonListener(Shell shell){
			fShell = shell;
		}

		/**
		 * For version-6 models only items of type 1 are accepted and the guide page name is the
		 * item name. Otherwise the item's path segments are joined into an IPath and the file
		 * extension is stripped, so {"Guides", "Main.nb"} becomes Guides/Main. The change then
		 * marks the page dirty and notifies the managed form.
		 */
		public void handleEvent(Event event) {
			ISelection select = documentationTree.getSelection();
			Object elem = getSelectedObject(select);
			if(!(elem instanceof DocumentationItem)) return;
			DocumentationItem docItem = (DocumentationItem)elem;
			if(fModel.isVersion6() && docItem.getType() != 1) return;
			String name;
			if(!fModel.isVersion6()){
				String[] pathArr = docItem.getPath();
				IPath path = new Path(pathArr[0]);
				for(int i = 1; i < pathArr.length; i++){
					path = path.append(pathArr[i]);
				}
				path = path.removeFileExtension();
				name = path.toString();
			}
			else{
				name = docItem.getName();
			}
			fModel.setPacletGuidePage(name);
			fDirty = true;
			IManagedForm form = getManagedForm();
			if(form != null) form.dirtyStateChanged();
		}

	}

	/**
	 * Reads the Documentation extension first, treating an empty guide page string as no main
	 * page. It stops if the page is inactive or its widgets are not yet built, then updates the
	 * status label. The tree is cleared when there is no extension, given the model as input the
	 * first time, and refreshed on later calls.
	 */
	void updateDocumentationTree(){
		PacletExtension ext = fModel.getExtension("Documentation");
		boolean docsPresent = ext != null;
		String mainPage = null;
		if(ext instanceof DocumentationExtension){
			mainPage = ((DocumentationExtension)ext).getPacletGuidePage();
			if(mainPage != null && mainPage.length() == 0) mainPage = null;
		}
		if(!isActive()) return;
		if(textLabel == null) return;
		if(!docsPresent){
			textLabel.setText(noExtensionText);
		}
		else if(mainPage == null){
			textLabel.setText(noMainGuideText);
		}
		else textLabel.setText(noWarningText);
		// The content provider is checked too, because the label may exist before the viewer is
		// fully configured.
		if(documentationTree == null || documentationTree.getContentProvider() == null) return;
		if(!docsPresent){
			documentationTree.setInput(null);
		}
		else{
			if(documentationTree.getInput() == null){
				documentationTree.setInput(fDocumentationModel);
			}
			else documentationTree.refresh(fDocumentationModel);
		}
	}
	
	/**
	 * Gives the tree two levels: the model's groups, then each group's items; items are leaves.
	 * getParent returns null, so the viewer cannot walk upward from an item.
	 */
	class DocumentationContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() { }

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

		public Object[] getChildren(Object parentElement) {
			if(parentElement instanceof DocumentationModel){
				return ((DocumentationModel)parentElement).getDocumentationGroups();
			}
			if(parentElement instanceof DocumentationGroup){
				return ((DocumentationGroup)parentElement).getItems();
			}
			return new Object[0];
		}

		public Object getParent(Object element) { return null; }

		public boolean hasChildren(Object element) {
			// The model always reports children, even when it has no groups; a group reports
			// children only when hasItems is true.
			if(element instanceof DocumentationModel) return true;
			if(element instanceof DocumentationGroup){
				return ((DocumentationGroup)element).hasItems();
			}
			return false;
		}
	}

	class DocumentationLabelProvider implements ILabelProvider {
		ImageCache fImageCache;
		
		DocumentationLabelProvider(ImageCache imageCache){
			fImageCache = imageCache;
		}

		/**
		 * Pages with a missing file get the error icon, and other pages get the editor icon;
		 * groups show a different folder icon depending on whether they have items.
		 */
		public Image getImage(Object element) {
			if(element instanceof DocumentationItem){
				DocumentationItem item = (DocumentationItem)element;
				if(item.getMissing()){
					return fImageCache.get("icons/error1.gif");
				}
				return fImageCache.get("icons/MathematicaEditorIcon.png");
			}
			if(element instanceof DocumentationGroup){
				DocumentationGroup group = (DocumentationGroup)element;
				if(group.hasItems()){
					return fImageCache.get("icons/folderbasic.gif");
				}
				return fImageCache.get("icons/folderclosed.gif");
			}
			return null;

		}

		public String getText(Object element) {
			if(element instanceof DocumentationItem){
				DocumentationItem item = (DocumentationItem)element;
				String label = item.getName();
				// A missing page's label carries the " :: missing file" suffix, matching its error
				// icon.
				if(item.getMissing()) label = label + " :: missing file";
				return label;
			}
			// Any other documentation element is labelled by its name alone; objects of other
			// types get no text.
			if(element instanceof DocumentationElement){
				return ((DocumentationElement)element).getName();
			}
			return null;
		}

		public void addListener(ILabelProviderListener listener) { }

		public void dispose() { }

		public boolean isLabelProperty(Object element, String property) {return false; }

		public void removeListener(ILabelProviderListener listener) { }
	}

	/**
	 * Only the first element of a structured selection counts; any other selection gives null, and
	 * an empty one gives null from getFirstElement.
	 */
	Object getSelectedObject(ISelection select){
		if(!(select instanceof StructuredSelection)) return null;
		StructuredSelection sel = (StructuredSelection)select;
		Object elem = sel.getFirstElement();
		return elem;
	}
	
	class TreeClickListener implements IDoubleClickListener {

		/**
		 * For a page whose file is missing, the user is asked to confirm creating it; cancelling
		 * stops here. Once the page is created, the tree is refreshed and the file is then opened
		 * in the active workbench page's default editor, as an existing page's file is.
		 */
		public void doubleClick(DoubleClickEvent event) {
			ISelection select = event.getSelection();
			Object elem = getSelectedObject(select);
			if(!(elem instanceof DocumentationItem)) return;
			DocumentationItem item = (DocumentationItem)elem;
			if(item.getMissing()){
				CreateFileDialog dialog = new CreateFileDialog(fShell, fModel);
				dialog.setTitle("Create File");
				dialog.setDescription("The function home page for " + item.getName() + "\ndoes not exist. Should it be created?");
				if(dialog.open() != Window.OK) return;
				fDocumentationModel.createSymbolPage(item);
				updateDocumentationTree();
			}
			IFile file = item.getFile();
			IWorkbenchPage wp = PacletDevelopPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				IDE.openEditor( wp, file );
			} catch (PartInitException e) {
				// A failure to open the editor is only printed to the error stream.
				e.printStackTrace();
			}
		}

	}

	class TreeSelectionListener implements ISelectionChangedListener {

		/**
		 * Disables all four selection-dependent buttons first so that nothing stays enabled from
		 * an earlier selection, then enables them by element type.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			ISelection select = event.getSelection();
			Object elem = getSelectedObject(select);
			addButton.setEnabled(false);
			mainGuideButton.setEnabled(false);
			removeButton.setEnabled(false);
			renameButton.setEnabled(false);
			if(elem instanceof DocumentationGroup){
				addButton.setEnabled(true);
			}
			if(elem instanceof DocumentationItem){
				DocumentationItem docItem = (DocumentationItem)elem;
				// Mirrors the check in GuideButtonListener: Set Main is enabled for type-1 items,
				// or for any item when the model is not version 6.
				mainGuideButton.setEnabled(docItem.getType() == 1 || !fModel.isVersion6());
				// Add stays enabled for a page only when its file is missing, matching what
				// AddButtonListener can do for an item.
				if(docItem.getMissing()) addButton.setEnabled(true);
				removeButton.setEnabled(true);
				renameButton.setEnabled(true);
			}
		}

	}
	
	
	/**
	 * Dirty state reflects only a pending main page choice made through Set Main.
	 */
	public boolean isDirty(){
		return fDirty;
	}

	/**
	 * Clears the flag and notifies the form so the editor's dirty marker updates; this method
	 * writes nothing itself.
	 */
	public void doSave(IProgressMonitor monitor){
		fDirty = false;
		IManagedForm form = getManagedForm();
		if(form != null) form.dirtyStateChanged();
	}
	
}
