/*
 * First wizard page, showing the server's folder tree so the user can choose the server folder to
 * map. The tree uses a ServerTreeContent that lists containers only, with the remote model's root
 * as input. A selection present when the wizard opened is applied to the tree and, if it is a
 * Folder, stored in the wizard. Later changes reach selectionChanged, which keeps the wizard's
 * folder and this page's error state in step. Completion is read from the wizard, so the page
 * counts as complete exactly when a server folder is held there.
 */
package com.fenvetra.eclipse.monline.ui.mappingwizard;

import com.fenvetra.eclipse.monline.filemodel.Folder;
import com.fenvetra.eclipse.monline.filemodel.RemoteFilesModel;
import com.fenvetra.eclipse.monline.filemodel.Root;
import com.fenvetra.eclipse.monline.ui.ServerTreeContent;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page for choosing a place in the server file model
 */
public class ServerFolderWizardPage extends WizardPage implements ISelectionChangedListener  {
	TreeViewer fRemoteFilesTreeViewer;
	MappingWizard fWizard;
	private Text folderTextField;
	private ISelection fSelection;
	
	public ServerFolderWizardPage(MappingWizard wizard, ISelection selection) {
		super("Wolfram Cloud ServerServer Folder");
		fSelection = selection;
		fWizard = wizard;
		setTitle("Wolfram Cloud Folder Selection");
		// Starts in the error state until a folder is chosen, either from the initial selection or
		// by the user.
		setErrorMessage("No folder selected");
		IProject proj  = fWizard.getProject();
		String name = "";
		if (proj != null) {
			name = proj.getFullPath().toString();
		}
		setMessage("Project: " + name);
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite treeComposite = new Composite(parent, SWT.LEFT);
		Font font = parent.getFont();
		Label label = new Label(treeComposite, SWT.NONE);
		label.setText("Folders found on the Wolfram Cloud Server");
		label.setFont(font);
	
		
		fRemoteFilesTreeViewer = new TreeViewer(treeComposite);
		// Passing false limits the tree to folders; the same instance serves as both content and
		// label provider.
		ServerTreeContent cont = new ServerTreeContent(false);
		fRemoteFilesTreeViewer.setContentProvider(cont);
		fRemoteFilesTreeViewer.setLabelProvider(cont);
		
		final Control treeControl = fRemoteFilesTreeViewer.getControl();
				
		this.setLayoutData(treeComposite,treeControl);
		Root root = RemoteFilesModel.getInstance().getRoot(false);
		fRemoteFilesTreeViewer.setInput(root);
	
		new Label(treeComposite, SWT.WRAP);
		
		
		setControl(treeComposite);
		
	    // Set initial selection from whatever was in the window at the time of invoking the wizard
		if (fSelection != null) {
			// The initial selection is applied before the listener is added at the end, so it does
			// not trigger selectionChanged; the wizard is updated directly, without refreshing the
			// summary. The error is cleared for any initial selection.
			fRemoteFilesTreeViewer.setSelection(fSelection, true);
			setErrorMessage(null);
			Object elem = getSelectedObject(fSelection);
			
			if (elem instanceof Folder) {
				fWizard.setServerFolder((Folder)elem, false);
				if (folderTextField != null) {
					folderTextField.setText(((Folder)elem).getPath());
				}
			}
			if (elem != null) {
				// reveal expands the ancestors so the selected element is visible.
				fRemoteFilesTreeViewer.reveal(elem);
			}
		}
		fRemoteFilesTreeViewer.addSelectionChangedListener(this);
	}	
	
	void setLayoutData(Composite comp, Control cont) {
		    final GridLayout gridLayout = new GridLayout();
		    gridLayout.numColumns = 1;
		    gridLayout.makeColumnsEqualWidth = false;
		    comp.setLayout(gridLayout);
		    // Only the tree gets layout data, a preferred size of 500 by 220 pixels; the heading
		    // label keeps its default.
		    final GridData data = new GridData();
		    data.widthHint = 500;
		    data.heightHint = 220;
		    cont.setLayoutData(data);
	}
	
	/**
	 * Returns the first object in a tree selection
	 * @param select
	 * @return
	 */
	Object getSelectedObject(ISelection select) {
		// Other selection types give null, and so does an empty selection, whose first element is
		// null.
		if (!(select instanceof StructuredSelection)) return null;
		StructuredSelection sel = (StructuredSelection)select;
		Object elem = sel.getFirstElement();
		return elem;
		
	}
	/**
	 * Make sure that the wizard's knowledge of the selected folder matches that in the UI,
	 * and update the folder text field as well
	 * 
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection select = event.getSelection();
		Object elem = getSelectedObject(select);
		// Selecting a folder stores it and refreshes the summary. Any other selection, including
		// an empty one, clears the wizard's folder, which keeps finish disabled.
		if (elem instanceof Folder) {
			fWizard.setServerFolder((Folder)elem, true);
			setErrorMessage(null);
			setPageComplete(true);
			if (folderTextField != null) {
				folderTextField.setText(((Folder)elem).getPath());
			}
		}
		else {
			fWizard.setServerFolder(null, true);
			setErrorMessage("No folder selected");
			setPageComplete(false);
		}
		
		
	}
	
	@Override
	public boolean isPageComplete() {
		// Completion follows the wizard's stored folder rather than this page's own flag.
		if (fWizard.getServerFolder() != null) {
			return true;
		}
		return false;
		
	}

}
