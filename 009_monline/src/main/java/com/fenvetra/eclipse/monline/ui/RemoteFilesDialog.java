/*
 * Shows the given Root in a tree whose content and labels come from one ServerTreeContent.
 * createRemoteViewControl is public and static and needs only a parent and a root, so the tree can
 * be built outside this dialog too. The dialog keeps the viewer it returns. handleEvent is empty,
 * so registering this dialog as a listener has no effect.
 */
package com.fenvetra.eclipse.monline.ui;

import com.fenvetra.eclipse.monline.filemodel.Root;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class  RemoteFilesDialog extends TrayDialog implements Listener {

	public RemoteFilesDialog(IShellProvider parentShell,  Root root) {
		super(parentShell);
		fRoot = root;
	}
	public RemoteFilesDialog(Shell parentShell, Root root) {
		super(parentShell);
		fRoot = root;
	}

	TreeViewer fRemoteFilesTreeViewer;
	Combo fDestinationNameField;

	Button fDestinationBrowseButton;
	Root fRoot;
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		
		fRemoteFilesTreeViewer = createRemoteViewControl(parent, fRoot);
		
		
		return null;
	}
	
	public static TreeViewer createRemoteViewControl(Composite parent, Root root)
	{
		Composite treeComposite= new Composite(parent, SWT.LEFT);
		
		TreeViewer remoteFilesTreeViewer = new TreeViewer(treeComposite);
		// Passes true to ServerTreeContent, where MappingSetupDialog passes false; one object
		// serves as both providers.
		ServerTreeContent cont = new ServerTreeContent(true);
		remoteFilesTreeViewer.setContentProvider(cont);
		remoteFilesTreeViewer.setLabelProvider(cont);
		setLayoutData(treeComposite, remoteFilesTreeViewer.getControl());
		remoteFilesTreeViewer.setInput(root);
		return remoteFilesTreeViewer;
	}

	static void setLayoutData(Composite comp, Control cont)
	{
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.makeColumnsEqualWidth = false;
		comp.setLayout(gridLayout);
		
		GridData data = new GridData(32, SWT.FILL, true, true);
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.minimumWidth = 200;
		data.widthHint =  400;
		data.minimumHeight = 220;
		cont.setLayoutData(data);
		// The same GridData object goes on both cont and comp, so the tree and its wrapping
		// composite share hints: both grab extra space in their grids, with a 400 width hint and a
		// 200 by 220 minimum, and changing it for one changes it for both.
		comp.setLayoutData(data);
	}
	
	protected static final int SIZING_TEXT_FIELD_WIDTH = 250;


	public void handleEvent(Event event) {
	}
	
	

}
