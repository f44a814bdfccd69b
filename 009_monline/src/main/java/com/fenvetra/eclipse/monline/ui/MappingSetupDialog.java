/*
 * Lets the user pair an online folder, picked in a tree over the remote file model's root, with a
 * project folder. The project folder is typed into a combo or chosen in a container selection
 * dialog. The dialog is itself the SWT Listener for the combo and the Browse button. handleEvent
 * acts only on the button, so combo events arrive but change nothing. fProject is the container
 * the browse dialog starts from; the IShellProvider constructor leaves it null.
 */
package com.fenvetra.eclipse.monline.ui;

import com.fenvetra.eclipse.monline.filemodel.RemoteFilesModel;
import com.fenvetra.eclipse.monline.filemodel.Root;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class MappingSetupDialog extends TrayDialog implements Listener {

	public MappingSetupDialog(IShellProvider parentShell) {
		super(parentShell);
	}
	
	public MappingSetupDialog(Shell parentShell, IProject proj) {
		super(parentShell);
		fProject = proj;
	}
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Setup Mapping From Server");
	}

	IProject fProject;
	
	TreeViewer fRemoteFilesTreeViewer;
	Combo fDestinationNameField;

	Button fDestinationBrowseButton;
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		//Create Top text
		Font font = parent.getFont();
		Label textLabel = new Label(parent, SWT.NONE);
		textLabel.setText("Choose an Online Folder and a Project Folder");
		textLabel.setFont(font);
		
		
		Composite treeComposite= new Composite(parent, SWT.LEFT);

		Label destinationLabel = new Label(treeComposite, SWT.NONE);
		destinationLabel.setText("Online Folder:");
		destinationLabel.setFont(font);
		
		fRemoteFilesTreeViewer = new TreeViewer(treeComposite);
		// ServerTreeContent is built with false here, where RemoteFilesDialog passes true; the
		// same object is set as both providers.
		ServerTreeContent cont = new ServerTreeContent(false);
		fRemoteFilesTreeViewer.setContentProvider(cont);
		fRemoteFilesTreeViewer.setLabelProvider(cont);
		setLayoutData(treeComposite, fRemoteFilesTreeViewer.getControl());
		
		// The input is set once here from the shared model instance.
		Root root = RemoteFilesModel.getInstance().getRoot(false);
		fRemoteFilesTreeViewer.setInput(root);
		
		
		//Create Destination group
		createDestinationGroup(parent);
		
		return null;
	}
	
	protected static final int SIZING_TEXT_FIELD_WIDTH = 250;

	/**
     * Create a label and text entry field for the new container value.
     *
     * @param parent the parent composite
     */
    protected void createDestinationGroup(Composite parent) {
        Font font = parent.getFont();
        Composite destinationSelectionGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        destinationSelectionGroup.setLayout(layout);
        // The group fills its cell in parent, and its three columns hold the label, combo and
        // Browse button in one row.
        destinationSelectionGroup.setLayoutData(new GridData(
                GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        destinationSelectionGroup.setFont(font);

        Label destinationLabel = new Label(destinationSelectionGroup, SWT.NONE);
        destinationLabel.setText("Project Folder:");
        destinationLabel.setFont(font);

        // destination name entry field
        fDestinationNameField = new Combo(destinationSelectionGroup, SWT.DROP_DOWN | SWT.BORDER);
        // Both listeners lead to handleEvent, which ignores the combo, so edits take effect only
        // when a caller reads getDestinationValue.
        fDestinationNameField.addListener(SWT.Modify,  this);
        fDestinationNameField.addListener(SWT.Selection,  this);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        fDestinationNameField.setLayoutData(data);
        fDestinationNameField.setFont(font);

        // destination browse button
        fDestinationBrowseButton = new Button(destinationSelectionGroup, SWT.PUSH);
        fDestinationBrowseButton.setText("Browse");
        fDestinationBrowseButton.addListener(SWT.Selection, this);
        fDestinationBrowseButton.setFont(font);
        // Dialog's setButtonLayoutData gives the button the dialog's standard button sizing.
        setButtonLayoutData(fDestinationBrowseButton);
    }

	/**
	 * Unlike the static helpers in the other dialogs, this one uses two columns, so the Online
	 * Folder label and tree sit side by side, with a 500 by 220 hint on the tree.
	 */
	void setLayoutData(Composite comp, Control cont)
	{
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;
		comp.setLayout(gridLayout);
		
		GridData data = new GridData();
		data.widthHint =  500;
		data.heightHint =  220;
		cont.setLayoutData(data);
	}
	@SuppressWarnings("unchecked")
	protected void handleDestinationBrowseButtonPressed() {
        ContainerSelectionDialog dialog =
            new ContainerSelectionDialog(getShell(),
            		                     fProject,
                    false, "Select a folder to download into");
        // Only OK with exactly one IPath result updates the combo, to the container's full path as
        // a string, such as /MyProject/data; a cancel or any other result leaves the text
        // unchanged.
        if (dialog.open() == ContainerSelectionDialog.OK) {
			Object[] result = dialog.getResult();
			if (result.length == 1 && result[0] instanceof IPath) {
				IPath path = (IPath) result[0];
				setDestinationValue(path.toString());
			}
        }
    }
	/**
	 * Trims surrounding spaces, so " /P/src " yields "/P/src"; the combo must still exist, that
	 * is, the dialog area must not yet be disposed.
	 */
	protected String getDestinationValue() {
        return fDestinationNameField.getText().trim();
    }
    protected void setDestinationValue(String value) {
    	try
    	{
    		// A RuntimeException from setText, such as one from a disposed combo, is printed and
    		// the old text stays.
    		fDestinationNameField.setText(value);
    	}
    	catch (RuntimeException e)
    	{
    		e.printStackTrace();
    	}
    }

	/**
	 * Dispatches by comparing the event's widget with the Browse button; every other source is
	 * ignored.
	 */
	public void handleEvent(Event event) {
		Widget source = event.widget;
			if (source == fDestinationBrowseButton) {
				handleDestinationBrowseButtonPressed();
			}
	}
}
