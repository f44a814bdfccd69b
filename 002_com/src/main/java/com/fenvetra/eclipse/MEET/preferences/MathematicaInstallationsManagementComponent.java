/*
 * Builds a panel that lists Mathematica installations in a checkbox table and lets the user add,
 * edit and remove them. The one checked row marks the default installation. All edits go straight
 * to the shared MathematicaInstallationsStore list, and they reach the preferences only when
 * commitChanges is called. Version labels come from a background VersionFetchThread, which reads
 * each installation's .VersionID file, swaps in a new name-to-version map and then refreshes the
 * table on the display thread. dispose nulls the store so that a fetch finishing later skips that
 * refresh.
 */
package com.fenvetra.eclipse.MEET.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.Utils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class MathematicaInstallationsManagementComponent {

	/**
	 * The checkbox table viewer showing the Mathematica installations
	 */
	private CheckboxTableViewer fTableViewer;
    private Button fAddButton;
    private Button fRemoveButton;
    
	/**
	 * Maps installation name to version text; VersionFetchThread fills it and the label provider
	 * reads it. Because it is keyed by name, installations that share a name also share one
	 * version entry.
	 */
	Map<String,String> fNameToVersion = new HashMap<String,String>();

    
    /**
     * Source of the installation list and the default. dispose sets it to null, and the fetch
     * thread checks for that before it touches the table.
     */
    MathematicaInstallationsStore fStore;
    
    /**
     * Computes the versions of every installation on its own thread, then hands the table refresh
     * to the display thread through syncExec.
     */
    class VersionFetchThread extends Thread {

		/**
		 * Returns the whole text of the .VersionID file, or "10+" when the directory is usable but
		 * has no such file. A missing, unreadable or non-directory path, an unreadable file or a
		 * read error gives "", which the label provider leaves out of the label.
		 */
		protected String getInstallationVersion(IMathematicaInstallation def) {
			String installationPath = def.getInstallationPath();
			File path = new File(installationPath);
			if (path.exists() && path.canRead() && path.isDirectory()) {
				File versionFile = new File(path,".VersionID");
				
				if (!versionFile.exists()) {
					//installations without a .VersionID file are reported as version 10 or later
					return "10+";
				}
				
				if (versionFile.canRead()) {
					try {
						return Utils.getInputStreamAsString(new FileInputStream(versionFile));
					} catch (IOException ex) {
						MEETPlugin.log(IStatus.ERROR,ex.getMessage(),ex);
						return "";
					} catch (Exception e) {
						MEETPlugin.log(IStatus.ERROR,e.getMessage(),e);
						return "";
						
					}
				}
			}
			return "";
		}
    	
    	@Override
    	public void run() {
    		// With no store there is nothing to read, and no refresh is scheduled.
    		if (fStore != null) {
    			List<IMathematicaInstallation> installationDescriptors = fStore.getInstallationDescriptors();
    			HashMap<String, String> tempMap = new HashMap<String,String>();
    			for (Iterator<IMathematicaInstallation> iterator = installationDescriptors.iterator(); iterator.hasNext();) {
    				IMathematicaInstallation currDef = iterator.next();
    				tempMap.put(currDef.getName(), getInstallationVersion(currDef));
    			}
    			// The map is built separately and assigned in one step, so the label provider sees
    			// either the complete old map or the complete new one.
    			fNameToVersion = tempMap;
    			
    			// syncExec runs the refresh on the display thread, where SWT widgets must be
    			// touched, and blocks this thread until the refresh is done.
    			Display.getDefault().syncExec(new Runnable() {
   
					public void run() {
	    				// Reads fStore again inside the runnable; dispose() sets it to null, so a
	    				// fetch that finishes after disposal leaves the view alone.
	    				MathematicaInstallationsStore store = fStore;
	    				if (store == null || fTableViewer.getTable().isDisposed()) {
	    					return;
	    				}
	    				// Setting the input again relabels every row with the new versions.
	    				updateListView(store.getInstallationDescriptors());
					}
    			});
    		}
    	}
    }
    
	private Button fEditButton;
   
    
    /**
     * The store must be assigned before initialize, which reads it while building the table and
     * its labels.
     */
    public MathematicaInstallationsManagementComponent(Composite parent, int style,MathematicaInstallationsStore store) {
    	super();
    	fStore = store;
    	initialize(parent);
    }

 
    /**
     * Creates the composite
     * @param parent the parent composite
     */
    private void initialize(Composite parent) {
    	
        Composite root = new Composite(parent, SWT.NONE);
        
        GridData rootData = new GridData();
    	rootData.horizontalAlignment = GridData.FILL;
	    rootData.verticalAlignment = GridData.FILL;
	    rootData.grabExcessHorizontalSpace = true;
	    rootData.grabExcessVerticalSpace = true;
	    rootData.minimumWidth = 350;
	    rootData.minimumHeight = 200;
        root.setLayoutData(rootData);

        GridLayout gridLayout = new GridLayout ();
        // Uses two columns: the table goes on the left and the button column on the right, while
        // the labels span both.
        gridLayout.numColumns = 2;
        gridLayout.makeColumnsEqualWidth = false;
        root.setLayout(gridLayout);
        
        createLabel(root, MEETMathematicaInstallationsPreferencePage.fMessage1, 2, 200);
 	    // The empty label spans both columns and acts as a blank spacer row between the two
 	    // messages.
 	    createLabel(root, "", 2, 200);
 	    createLabel(root, MEETMathematicaInstallationsPreferencePage.fMessage2, 2, 200);
	   
 	    fTableViewer = CheckboxTableViewer.newCheckList(root, SWT.BORDER);
        // Set default to unchecked on all items
		fTableViewer.setAllChecked(false);
				    			
		GridData tableData = new GridData();
		tableData.horizontalAlignment = GridData.FILL;
		tableData.verticalAlignment = GridData.FILL;
		tableData.grabExcessHorizontalSpace = true;
		tableData.grabExcessVerticalSpace = true;
		tableData.minimumWidth = 350;
		tableData.minimumHeight = 200;
		fTableViewer.getTable().setLayoutData(tableData);
		
		// Makes the viewer find an element's row through a hash table keyed by the element rather
		// than by scanning rows. This serves setChecked, setSelection and reveal.
		fTableViewer.setUseHashlookup(true);
		fTableViewer.setContentProvider(new IStructuredContentProvider() {

			public void dispose() {

			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {

			}

			// Only a List input yields rows; any other input, null included, shows an empty table.
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof List) {
					List input = (List) inputElement;
					return input.toArray();
				} else
					return new Object[] {};

			}

		});
		
		fTableViewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				if(element instanceof IMathematicaInstallation) {
					
					IMathematicaInstallation def = (IMathematicaInstallation) element;
					
					// For example, name "M", path "/opt/m", being the default and version "12.0\n"
					// give "M - /opt/m (Default) [12.0]".
					String label = def.getName() + " - " + def.getInstallationPath();
					
					// The default is found with equals against the store's default, which the
					// store takes from this same list.
					if(def.equals(fStore.getDefaultInstallation())) {
						label += " (Default)";						
					}
					
					String version = fNameToVersion.get(def.getName());
					if(version != null && version.length() > 0) {
						label += " [" + version.trim() + "]";						
					}
					
					return label;
				} else {
					return element.toString();
				}
			}

		});
		
		fTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			private Object firstElement;

			public void selectionChanged(SelectionChangedEvent e) {
				
				ISelection selection = fTableViewer.getSelection();
				
				if(selection instanceof IStructuredSelection && !selection.isEmpty()) {
					IStructuredSelection theSelection = (IStructuredSelection) selection;
					firstElement = theSelection.getFirstElement();
				}
				
			}
			
		});

        // Makes the checkboxes act like radio buttons. Whatever box is clicked, even a checked one
        // being unchecked, ends up as the only checked row and becomes the store's default.
        fTableViewer.addCheckStateListener(new ICheckStateListener() {
        	
        	public void checkStateChanged(CheckStateChangedEvent event) {
        	    	        		
        		IMathematicaInstallation element = (IMathematicaInstallation) event.getElement();
        		
        		fTableViewer.setAllChecked(false);
    			fTableViewer.setChecked(element, true);
    			
    			fStore.setDefault(element);
    			
    			// Setting the input again moves "(Default)" in the labels to the new default and
    			// reapplies the check state.
    			updateListView(fStore.getInstallationDescriptors());
    			
			}
		});
        
      
        // The buttons must exist before updateListView runs, because it enables or disables the
        // Remove button.
        createEditButtons(root);

        List installationDescriptors = fStore.getInstallationDescriptors();
        updateListView(installationDescriptors);
        
        if(installationDescriptors.size() < 1) {
        	fRemoveButton.setEnabled(false);
        }

        // Checks the store's default row; if that element has no row, setChecked finds nothing to
        // check.
        fTableViewer.setAllChecked(false);
		fTableViewer.setChecked(fStore.getDefaultInstallation(), true);
		
		// Selecting the first row gives Edit and Remove a target before the user clicks anything.
		if(fStore.getInstallationDescriptors().size() > 0)
			fTableViewer.getTable().select(0);
		
		
	   if (fStore != null) {

		   updateVersionNumbers();
	   }
		
}

    /**
     * Each call starts a new daemon thread, which does not keep the JVM from exiting. Calls can
     * overlap, and whichever thread assigns its map last leaves that map in place.
     */
    private void updateVersionNumbers() {
	    Thread thread = new VersionFetchThread();
	    thread.setDaemon(true);
		thread .start();
		
	}

	/**
     * Creates the Add, Edit and Remove buttons for the list of
     * Mathematica installations
     * 
     * @param parent the composite to create the contents in
     */
    private void createEditButtons(Composite parent) {
    	
    	// Layout data for all three buttons, so each fills the column width and the buttons line
    	// up at equal width.
    	GridData buttonData = new GridData();
    	buttonData.horizontalAlignment = GridData.FILL;
	    buttonData.verticalAlignment = GridData.CENTER;
	    
	    GridData compositeData = new GridData();
	    compositeData.horizontalAlignment = SWT.FILL;
	    compositeData.grabExcessVerticalSpace = true;
	    compositeData.verticalAlignment = SWT.FILL;
	    
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayout(new GridLayout());
        buttonComposite.setLayoutData(compositeData);
        
        fAddButton = new Button(buttonComposite, SWT.NONE);
        fAddButton.setText("Add");
        fAddButton.setLayoutData(buttonData);
        fAddButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		        	
        		// The new installation starts at the default install location and is appended to
        		// the store before the dialog opens, so it stays in the list even if the dialog is
        		// cancelled.
        		IMathematicaInstallation definition = new MathematicaInstallation(fStore);
        		
        		definition.setInstallationPath(MEETPreferencePage.getDefaultMathematicaInstallationLocation());
        		
        		fStore.add(definition);
        	
        		List<IMathematicaInstallation> descriptors = fStore.getInstallationDescriptors();
				updateListView(descriptors);

				// The last element is the one just added, because add appends to the list.
				fTableViewer.setSelection(new StructuredSelection(descriptors.get(descriptors.size() - 1)), true);
				
				fTableViewer.reveal(definition);
        		editInstallation(definition);
        		
        		// Refetches versions so the new entry's version is read from its path.
        		updateVersionNumbers();
        		
        	}
		});
        
        fEditButton = new Button(buttonComposite, SWT.NONE);
        fEditButton.setLayoutData(buttonData);
        fEditButton.setText("Edit...");
        fEditButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {

        		ISelection selection = fTableViewer.getSelection();
        		
				if(selection instanceof IStructuredSelection) {
					IStructuredSelection theSelection = (IStructuredSelection) selection;
					IMathematicaInstallation mathematicaInstallation = (IMathematicaInstallation) theSelection.getFirstElement();
					
        			editInstallation(mathematicaInstallation);
                    
        			updateVersionNumbers();		
				}
        	}

        });
    
        fRemoveButton = new Button(buttonComposite, SWT.NONE);
        fRemoveButton.setLayoutData(buttonData);
        fRemoveButton.setText("Remove");
        fRemoveButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
  
        		ISelection selection = fTableViewer.getSelection();
        		// -1 marks that nothing was removed, which skips the reselection below.
        		int indexOfRemoved = -1;
				if(selection instanceof IStructuredSelection) {
					IStructuredSelection theSelection = (IStructuredSelection) selection;
	        		Object firstElement = theSelection.getFirstElement();
	        		// The index is taken before removal so that the row moving into that slot can
	        		// be selected afterwards.
	        		indexOfRemoved = fStore.getInstallationDescriptors().lastIndexOf(firstElement);
	        		fStore.remove((IMathematicaInstallation) firstElement);
				} 
				
        		updateListView(fStore.getInstallationDescriptors());  
        	
        		if(indexOfRemoved >= 0 && fStore.getInstallationDescriptors().size() > 0) {
        			int size = fStore.getInstallationDescriptors().size();
        			// Clamps to the last row when the removed row was last. For example, removing
        			// index 2 of 3 leaves size 2, so index 1 is selected.
        			indexOfRemoved = indexOfRemoved >= size ? size - 1 : indexOfRemoved;
        			fTableViewer.setSelection(new StructuredSelection(fStore.getInstallationDescriptors().get(indexOfRemoved)),true);
        		}
        		
        	}

        });
      
    }
    
    
	/**
	 * Opens the edit dialog for the given installation and refreshes the
	 * list if the user confirmed the changes.
	 */
	private void editInstallation(IMathematicaInstallation mathematicaInstallation) {
		// Uses the Edit button's shell as the dialog's parent.
		EditMathematicaInstallationDialog editDialog = new EditMathematicaInstallationDialog(fEditButton.getShell(),mathematicaInstallation); 
		editDialog.setTitle("Edit Mathematica Installation");
		int result = editDialog.open();
		
		//if user cancelled, just return
		if(result != Window.OK)
			return;
	
		//otherwise update the list view, and the default Mathematica
		updateListView(fStore.getInstallationDescriptors());
		fTableViewer.refresh();
    	
	}
	
	private void updateListView(List installationDescriptors) {
		
		fTableViewer.setInput(installationDescriptors);
		
		// Remove is offered only with two or more entries, so the Remove button cannot empty the
		// list.
		if(installationDescriptors.size() <= 1) {
			fRemoveButton.setEnabled(false);
		} else {
			fRemoveButton.setEnabled(true);
		}

		fTableViewer.setAllChecked(false);
		IMathematicaInstallation defaultInstallation = fStore.getDefaultInstallation();
		
		// If the store's default is not in the list, the first row is checked instead; the store's
		// default itself stays unchanged.
		if(installationDescriptors.contains(defaultInstallation)) {
			fTableViewer.setChecked(defaultInstallation, true);
		} else if ( installationDescriptors.size() > 0 ) {
			fTableViewer.setChecked(installationDescriptors.get(0), true);
		}   
	}

    /**
     * SWT.WRAP together with widthHint makes the text wrap at wrapwidth pixels, and hspan sets how
     * many grid columns the label spans.
     */
    Label createLabel(Composite parent, String text, int hspan, int wrapwidth) {
    	Label label = new Label(parent, SWT.WRAP);
    	label.setFont(parent.getFont());
    	label.setText(text);
    	GridData gd= new GridData(GridData.FILL_HORIZONTAL);
    	gd.horizontalSpan= hspan;
    	gd.widthHint= wrapwidth;
    	label.setLayoutData(gd);
    	
    	return label;
    }




	public void dispose() {
		// Cleared first so that a running VersionFetchThread skips its table refresh.
		fStore = null;
	
        // The three buttons are created together, so a set fAddButton means all three exist.
        if(fAddButton != null) {
            
            fAddButton.dispose();
            fEditButton.dispose();
            fRemoveButton.dispose();
            fNameToVersion = Collections.emptyMap();
        	
        }
	}
	
	public void commitChanges() {
		// Writes the list and the default to the preference store; until this call every change
		// lives only in the store object's memory.
		fStore.commit();
	}
	

}
