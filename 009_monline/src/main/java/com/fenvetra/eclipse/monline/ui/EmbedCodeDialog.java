/*
 * Lets the user pick one UUID from a list and shows details fetched for it: a tree of argument
 * types and return type, a return-type text field and a source text field. Selecting a list entry
 * starts a background thread. That thread runs a ServerQuery for the UUID, builds an
 * InstantAPIInfo from the received text and passes it to updateInstantAPIDetails.
 * updateInstantAPIDetails moves back to the display thread with syncExec before it touches any
 * widget. The nested EmbedTreeContent supplies both the content and the labels of that tree.
 */
package com.fenvetra.eclipse.monline.ui;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.monline.instantapi.InstantAPIBindingUtility;
import com.fenvetra.eclipse.monline.instantapi.InstantAPIBindingUtility.InstantAPIInfo;
import com.fenvetra.eclipse.monline.ui.ServerView.ServerQuery;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class EmbedCodeDialog extends TrayDialog implements Listener {


	/**
	 * Tree shape: an InstantAPIInfo input gives two top-level nodes, its argument-type List and
	 * its return-type String. The List expands to its elements, which are labelled as name:type
	 * pairs when they are String arrays. One instance can serve as both content and label
	 * provider.
	 */
	public static class EmbedTreeContent implements  ITreeContentProvider, ILabelProvider
	{

		//The labels
		
		public void addListener(ILabelProviderListener listener) {
			
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
			
		}

		public Image getImage(Object element) {
			return null;
		}

		/**
		 * Picks a label by runtime type, testing List first, then InstantAPIInfo, String[] and
		 * String. A String[] must have at least two entries; for example {"x","Integer"} shows as
		 * x:Integer. Any other type gets a null label.
		 */
		public String getText(Object element) {
			if ( element instanceof List)
			{
				return "Argument types";
			}
			else if (element instanceof InstantAPIInfo)
			{
				InstantAPIInfo info = (InstantAPIInfo) element;
				return info.getUUID();
			}
			else if (element instanceof String[])
			{
				String[] nameType = (String[]) element;
				return nameType[0] + ":" + nameType[1];
			}
			else if (element instanceof String)
			{
				String rt = (String) element;
				return "Return type:" + rt;
			}
			return null;
		}
		
		//The contents
		public void dispose() {
			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}

		/**
		 * Only an InstantAPIInfo input produces roots; any other input, including null before the
		 * first selection, yields null.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof InstantAPIInfo)
			{
				InstantAPIInfo info = (InstantAPIInfo) inputElement;
				return new Object[]{info.getTypes(),info.getReturnType()};
			}
			return null;
		}

		/**
		 * Repeats getElements for an InstantAPIInfo and flattens a List into its elements;
		 * hasChildren reports false for every other type, so Strings and String arrays show as
		 * leaves.
		 */
		public Object[] getChildren(Object parentElement) {

			if (parentElement instanceof InstantAPIInfo)
			{
				InstantAPIInfo info = (InstantAPIInfo) parentElement;
				return new Object[]{info.getTypes(),info.getReturnType()};
			}
			if (parentElement instanceof List)
			{
				List types = (List) parentElement;
				return types.toArray();
			}
			return null;
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			if (element instanceof List)
			{
				return true;
			}
			if (element instanceof InstantAPIInfo)
			{
				return true;
			}
			return false;
		}
			
	}
	
	/**
	 * Keeps the given list as is; createDialogArea iterates it, so it must be non-null by the time
	 * the dialog area is built.
	 */
	@SuppressWarnings("unchecked")
	public EmbedCodeDialog(Shell shell, List<String> uuids) {
		super(shell);
		fUUIDs = uuids;
	}

	TreeViewer fInstantAPITreeViewer;
	Button fDestinationBrowseButton;
	
	
	
	/**
	 * Used as the tree's first input in createDialogArea; while it is null getElements yields no
	 * roots and the tree starts empty.
	 */
	private InstantAPIBindingUtility.InstantAPIInfo fInfo;
	private List<String> fUUIDs;
	private Text fSource;
	private Text fReturnValue;


	protected Control createDialogArea(Composite parent)
	{
		// Adds one entry per UUID, in list order, using each item's toString.
		org.eclipse.swt.widgets.List tmp =new  org.eclipse.swt.widgets.List(parent, SWT.DEFAULT);
		Iterator iterator = fUUIDs.iterator();
		while (iterator.hasNext()) {
			Object currUUID = iterator.next();
			tmp.add(currUUID.toString());
		}
		tmp.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e) {
				try
				{
					// Reads the first selected entry; with nothing selected getSelection returns
					// an empty array, the index throws, and the outer catch logs it.
					final String uuid = ((org.eclipse.swt.widgets.List) e.getSource()).getSelection()[0];
					final ServerQuery resourceContent = new ServerView.ServerQuery(uuid.toString(), null);
					
					// Fetch the API contents off the UI thread
					Thread t = new Thread("Fetching API Contents")
					{
						public void run() {
							try {
								// run completes before create reads receivedText, so the query and
								// the parse happen in order on this worker thread; the
								// NullProgressMonitor gives no way to cancel it from the dialog.
								resourceContent.run(new NullProgressMonitor());
								// The first argument is the selected uuid string captured above.
								InstantAPIInfo info = InstantAPIBindingUtility.create(uuid, resourceContent.receivedText);
								updateInstantAPIDetails(info);
							} catch (Exception e) {
								// A failure in the query or the parse is only logged, and the
								// detail widgets keep what they showed before.
								MEETPlugin.log(e);
							}
						}
					};
					t.start();
				} catch (Exception e1) {
					MEETPlugin.log(e1);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		
		});
		// Gives parent a three-column grid and the list a 200 by 250 hint; the later call for
		// fSource replaces parent's layout with an identical fresh one.
		setLayoutData(parent, tmp);
		Composite c = new Composite(parent,  SWT.NONE);
		fInstantAPITreeViewer = createInstaAPIDetailsControl(c, fInfo);
		fReturnValue =  new Text(c, SWT.MULTI | SWT.WRAP);
		setLayoutData(c, fInstantAPITreeViewer.getControl());

		// Replaces the three-column layout that setLayoutData just put on c with a single column,
		// so the tree composite and the return-type text stack vertically; doing this before that
		// call would be overwritten.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		c.setLayout(gridLayout);

		fSource =  new Text(parent, SWT.MULTI | SWT.WRAP);
		setLayoutData(parent, fSource);
		return null;
	}
	

	/**
	 * Called from the worker thread: syncExec runs the body on the display thread and blocks the
	 * worker until it ends. Only OperationCanceledException is swallowed here; other exceptions
	 * reach the worker's catch and are logged.
	 */
	private void updateInstantAPIDetails(final InstantAPIInfo info) {
		try
		{

			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
			{

				public void run() {
					fSource.setText(info.getSource());
					fReturnValue.setText(info.getReturnType());
					// setInput rebuilds the tree from the new info, and expandAll then opens the
					// argument list node.
					fInstantAPITreeViewer.setInput(info);
					fInstantAPITreeViewer.expandAll();

				}
			
			});
		}
		catch (OperationCanceledException e2)
		{
			/* do nothing */
			
		}
	}
	
	/**
	 * Builds the argument and return-type tree inside a new child composite of parent, with one
	 * EmbedTreeContent as both providers; a null info gives an empty tree until setInput is called
	 * again.
	 */
	public static TreeViewer createInstaAPIDetailsControl(Composite parent, InstantAPIInfo info)
	{
		Composite treeComposite= new Composite(parent, SWT.LEFT);
		TreeViewer fEmbedInfoTreeViewer;
		fEmbedInfoTreeViewer = new TreeViewer(treeComposite);
		EmbedTreeContent cont = new EmbedTreeContent();
		fEmbedInfoTreeViewer.setContentProvider(cont);
		fEmbedInfoTreeViewer.setLabelProvider(cont);
		setLayoutData(treeComposite, fEmbedInfoTreeViewer.getControl());
		fEmbedInfoTreeViewer.setInput(info);
		return fEmbedInfoTreeViewer;
	}

	/**
	 * Sets a fresh three-column grid on comp and gives cont a 200 by 250 hint, a 200 by 220
	 * minimum and extra width; each call replaces comp's layout, so calling it twice on one
	 * composite keeps only the last.
	 */
	static void setLayoutData(Composite comp, Control cont)
	{
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = false;
		comp.setLayout(gridLayout);
		
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.minimumWidth = 200;
		data.minimumHeight = 220;
		data.widthHint = 200;
		data.heightHint = 250;
		cont.setLayoutData(data);
	}
	
	public void handleEvent(Event event)
	{
	}
}
