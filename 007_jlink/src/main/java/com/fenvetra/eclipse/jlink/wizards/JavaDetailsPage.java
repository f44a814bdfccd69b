/*
 * Builds a two-column wizard page with text fields for the Java source and output folder names,
 * which default to javaSource and javaOutput, and a checkbox for adding JLink.jar to the
 * classpath. Each edit to either field reruns dialogChanged. That method checks the source name,
 * then the output name, against workspace naming rules, sets the error message and stops at the
 * first failure, and marks the page complete only when every check passes. The getters read the
 * widgets directly, so they work only after createControl has created them.
 */
package com.fenvetra.eclipse.jlink.wizards;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

 /**
     * Wizard page that collects the Java source and output folders
     * for the new project.
     */
    public class JavaDetailsPage extends WizardPage {
        private Text       javaSourceFolder;
        private Text       javaOutputFolder;
        boolean			   appNameSet = false;
        boolean            createContents = false;
        Button			   createContentsButton;
        Button			   fAddJLinkJarButton;
        static final String noJavaSourceFolder = "The Java Source Folder has not been set.";
        static final String invalidJavaSourceFolder = "The Java Source Folder is not valid.";
        static final String noJavaOutputFolder = "The Java Output Folder has not been set.";
        static final String invalidJavaOutputFolder = "The Java Output Folder is not valid.";
        static final String fAddJLinkTooltip = "Check this if you want to write directly to the J/Link API.";

        public JavaDetailsPage() {
            super("wizardPage"); 
            setTitle("Java details.");
            setDescription("Enter details needed for the Java source.");
            // The page starts incomplete; only the one-shot paint listener or a fully passing
            // dialogChanged marks it complete.
            setPageComplete(false);
        }

        public void createControl(Composite parent) {
            Composite container = new Composite(parent, SWT.NULL);
            GridLayout layout = new GridLayout();
            container.setLayout(layout);
            // Setting numColumns after setLayout still takes effect, because the layout reads its
            // fields when it lays out; each label pairs with its text field on one row, and the
            // checkbox starts a third row.
            layout.numColumns = 2;
            layout.verticalSpacing = 9;
            Label label = new Label(container, SWT.NULL);
            label.setText("&Java Source Folder:");

            javaSourceFolder = new Text(container, SWT.BORDER | SWT.SINGLE);
            javaSourceFolder.setText("javaSource");
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            javaSourceFolder.setLayoutData(gd);
            javaSourceFolder.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                	dialogChanged();
                }
            });
            label = new Label(container, SWT.NULL);
            label.setText("&Java Output Folder:");

            javaOutputFolder = new Text(container, SWT.BORDER | SWT.SINGLE);
            javaOutputFolder.setText("javaOutput");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            javaOutputFolder.setLayoutData(gd);
            javaOutputFolder.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                	dialogChanged();
                }
            });
            // The first paint marks the page complete; from then on dialogChanged decides.
            container.addListener(SWT.Paint, new Listener() {
                public void handleEvent(Event event) {
                	setPageComplete(true);
                	// Removing the listener after the first paint stops later repaints from
                	// marking complete a page that dialogChanged has since marked incomplete.
                	container.removeListener(SWT.Paint, this);
                }
            });
            
            fAddJLinkJarButton = new Button(container, SWT.CHECK);
            fAddJLinkJarButton.setText("Add JLink.jar to classpath");
            fAddJLinkJarButton.setSelection(false);
            fAddJLinkJarButton.setToolTipText(fAddJLinkTooltip);
  
            setControl(container);
        }
    	/**
    	 * Returns false for an empty name whatever the status says; otherwise the result is
    	 * whether the workspace accepts the name for the given resource type, folder or file.
    	 */
    	boolean validateName(IWorkspace workspace, String name, int type) {
    		IStatus nameStatus = workspace.validateName(name, type);
    		if ("".equals(name)) {
    			return false;
    		}
    		return nameStatus.isOK();
   		
    	}

        void dialogChanged() {
        	// Clearing completion first means every early return below leaves the page incomplete,
        	// with only the newest error shown.
        	setPageComplete(false);   	
        	IWorkspace workspace = ResourcesPlugin.getWorkspace();
        	// Check src name
        	String name = javaSourceFolder.getText();
        	if ("".equals(name)) {
        		setErrorMessage(noJavaSourceFolder);
        		return;
        	}
        	if (!validateName(workspace, name, IResource.FOLDER)) {
        		setErrorMessage(invalidJavaSourceFolder);
        		return;
        	}
        	name = javaOutputFolder.getText();
        	if ("".equals(name)) {
        		setErrorMessage(noJavaOutputFolder);
        		return;
        	}
        	if (!validateName(workspace, name, IResource.FOLDER)) {
        		setErrorMessage(invalidJavaOutputFolder);
        		return;
        	}       	
        	// The output name, already valid as a folder, must also be valid as a file name and
        	// not end in .xml; for example "javaOutput" completes the page, while "out.xml" falls
        	// through to the invalid-output error.
        	if (validateName(workspace, name, IResource.FILE) &&
        		! name.endsWith(".xml")) {
        		// an output folder ending in .xml is rejected
        		setErrorMessage(null);
        		setPageComplete(true);        		
        		return;
        	}
    		setErrorMessage(invalidJavaOutputFolder);
        }
        /**
         * Reads the live widget text, so the value reflects the last edit even if the page was
         * never completed.
         */
        public String getJavaSourceFolder() {
            return this.javaSourceFolder.getText();
        }
        public String getOutputFolder() {
            return this.javaOutputFolder.getText();
        }
        /**
         * Unchecked unless the user ticks it, since createControl clears the selection.
         */
        public boolean getAddJLinkJar() {
        	return this.fAddJLinkJarButton.getSelection();
        }
    }
