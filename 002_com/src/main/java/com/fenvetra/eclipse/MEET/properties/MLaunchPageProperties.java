/*
 * Property page that shows a resource's workspace path and lets the user pick how source files are
 * preloaded on startup (Automatic, Yes or No) and, when notebook mode is on, how a notebook is
 * evaluated (none, all cells or initialization cells). createContents builds the path row, a
 * separator and then the radio groups. The radio groups are set from the resource's persistent
 * properties when they are built. performOk writes the selections back as the string constants
 * under two qualified names. performDefaults only moves the radio selection, so nothing is stored
 * until OK or Apply.
 */
package com.fenvetra.eclipse.MEET.properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Launch property page for a resource.<br>
 * Shows the resource path and lets the user choose how and when the
 * source files are loaded, and optionally how a notebook is evaluated
 * on startup.
 */
public class MLaunchPageProperties extends PropertyPage {

	public static final String PATH_TITLE = "Path:";
	
    /**
     * The ampersand marks the mnemonic character in SWT label text.
     */
    public static final String LOAD_TITLE = "&Load all source files on startup";
    
    /**
     * These three strings are the values stored under PRELOAD_FILES_PROP and are compared in
     * setLoadButtons and performOk.
     */
    public static final String PROJECT_LOAD_YES = "yes";
    public static final String PROJECT_LOAD_AUTO = "auto";
    public static final String PROJECT_LOAD_NO = "no";
    /**
     * Persistent property key on the resource that holds one of the PROJECT_LOAD_* strings.
     */
    public static QualifiedName PRELOAD_FILES_PROP = new QualifiedName("com.fenvetra.eclipse.MEET","Preload_Files");

	public static final String EVAL_TITLE = "&Evaluate notebook on startup";
    
    public static final String DEFAULT_EVAL = "none";
    public static final String ALL_EVAL = "all";
    public static final String INIT_EVAL = "init";
    /**
     * Persistent property key that holds one of DEFAULT_EVAL, ALL_EVAL or INIT_EVAL.
     */
    public static QualifiedName EVAL_NOTEBOOK_PROP = new QualifiedName("com.fenvetra.eclipse.MEET","Eval_Notebook");

    /**
     * Width in characters, converted to pixels when the page lays out a text field.
     */
    private static final int TEXT_FIELD_WIDTH = 50;
    private Button loadCheckButtonAuto;
    private Button loadCheckButtonYes;
    private Button loadCheckButtonNo;

    private Button evalNotebookNoButton_;
    private Button evalNotebookAllButton_;
    private Button evalNotebookInitButton_;
    
    /**
     * When false the eval buttons are never created and stay null, so every use of them is guarded
     * by this flag.
     */
    private boolean fnotebook = false;
    
    /**
     * Constructor
     */
    public MLaunchPageProperties()
    {
    	
    }
    /**
     * Turns on the notebook evaluation group, which the no-argument constructor leaves off.
     */
    public MLaunchPageProperties(boolean notebookQ)
    {
    	fnotebook = true;
    }

    /**
     * Create the path title at the top
     * @param parent - parent composite for the UI
     */
    private void addFirstSection( Composite parent )
    {
        // Two-column composite, so the label and the path text sit side by side.
        Composite composite = createDefaultComposite( parent );
		// Label for selection
		Label pathLabel = new Label( composite, SWT.NONE );
		pathLabel.setText( PATH_TITLE );
		// Text field
		Text pathValueText = new Text( composite, SWT.WRAP | SWT.READ_ONLY );
		// The page element must be an IResource, otherwise this cast throws; the shown value is
		// the workspace-relative full path.
		pathValueText.setText(((IResource) getElement()).getFullPath().toString());
    }
    
    /**
     * Create the horizontal rule 
     * @param parent - parent composite for the UI
     */
	private void addSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);

		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);
	}

    /**
     * Main UI for launch page
     * @param parent - parent composite for the UI
     */
    private void addSecondSection( Composite parent )
    {
        Composite composite = createDefaultComposite( parent );
        //for preloading files
        Group note_composite = new Group(composite, SWT.NULL);
        note_composite.setText(LOAD_TITLE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        note_composite.setLayout(layout);
        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        note_composite.setLayoutData(data);
        loadCheckButtonAuto = new Button(note_composite,SWT.RADIO);
        loadCheckButtonYes = new Button(note_composite, SWT.RADIO );
        loadCheckButtonNo = new Button(note_composite, SWT.RADIO );
        loadCheckButtonAuto.setText("Automatic");
        loadCheckButtonYes .setText("Yes");
        loadCheckButtonNo .setText("No");

        //for evaluating notebook
        if (fnotebook) {
            note_composite = new Group(composite, SWT.NULL);
            note_composite.setText(EVAL_TITLE);
            layout = new GridLayout();
            layout.numColumns = 1;
            note_composite.setLayout(layout);
            data = new GridData();
            data.verticalAlignment = GridData.FILL;
            data.horizontalAlignment = GridData.FILL;
            note_composite.setLayoutData(data);
            evalNotebookNoButton_ = new Button(note_composite, SWT.RADIO);
            evalNotebookAllButton_ = new Button(note_composite, SWT.RADIO);
            evalNotebookInitButton_ = new Button(note_composite, SWT.RADIO);
            evalNotebookNoButton_  .setText("Do not evaluate");
            evalNotebookAllButton_   .setText("Evaluate all cells");
            evalNotebookInitButton_ .setText("Evaluate initialization cells");
        }
        
		GridData gd = new GridData();
		gd.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);

        try {
        	String loadProp = getLoadProperty(PRELOAD_FILES_PROP, PROJECT_LOAD_AUTO);
        	setLoadButtons(loadProp);
        	if (fnotebook) {
            	loadProp = getLoadProperty(EVAL_NOTEBOOK_PROP, DEFAULT_EVAL);
            	setEvalButtons(loadProp);
        	}
        } catch ( CoreException e ) {
            // Runs if reading either property throws; when the first read fails the eval group is
            // never read and keeps no selection, which performOk then saves as DEFAULT_EVAL.
            loadCheckButtonYes.setSelection(true); //default
        }
    }
    void setLoadButtons(String value) {
        loadCheckButtonAuto.setSelection(false);
        loadCheckButtonYes.setSelection(false);
        loadCheckButtonNo.setSelection(false);
        // value.equals needs a non-null argument, which getLoadProperty ensures by returning its
        // default; any string other than auto or no, including yes, selects Yes. The buttons are
        // cleared first because selecting one from code does not clear its siblings.
        if (value.equals(PROJECT_LOAD_AUTO))
            loadCheckButtonAuto.setSelection(true);
        else if (value.equals(PROJECT_LOAD_NO))
            loadCheckButtonNo.setSelection(true);
        else
            loadCheckButtonYes.setSelection(true);
    }
    
    void setEvalButtons(String value) {
    	// Null or unrecognised values select Do not evaluate; calling equals on the constants lets
    	// a null value through. SWT does not clear sibling radio buttons when one is selected from
    	// code, so all three are cleared first.
    	evalNotebookNoButton_.setSelection(false);
    	evalNotebookAllButton_.setSelection(false);
    	evalNotebookInitButton_.setSelection(false);
    	if (ALL_EVAL.equals(value))
    		evalNotebookAllButton_.setSelection(true);
    	else if (INIT_EVAL.equals(value))
    		evalNotebookInitButton_.setSelection(true);
    	else evalNotebookNoButton_.setSelection(true);
    }    
    
    /**
     * A stored "true" gives true, any other stored string gives false (for example "yes"), and a
     * missing property gives defval.
     */
    boolean getLoadProperty(QualifiedName name, boolean defval) throws CoreException {
        IAdaptable resource = getElement();
        String load = ((IResource)resource).getPersistentProperty(name);
        if (load != null)
        	return "true".equals(load);
        return defval;
    }


    /**
     * Returns the stored string unchanged, without checking it against the known constants; it
     * returns defval only when the property is absent.
     */
    String getLoadProperty(QualifiedName name, String defval) throws CoreException {
        IAdaptable resource = getElement();
        String load = ((IResource)resource).getPersistentProperty(name);
        if (load != null)
        	return load;
        return defval;
    }
    
    /**
     * Actually fill out the controls
     */
    protected Control createContents( Composite parent )
    {
        // The sections are added in order (path, separator, radio groups) because the
        // single-column grid stacks its children vertically.
        Composite composite = new Composite( parent, SWT.NULL );
        GridLayout layout = new GridLayout();
        composite.setLayout( layout );

        GridData data = new GridData( GridData.FILL );
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData( data );

        addFirstSection( composite );
        addSeparator( composite );
        addSecondSection( composite );
        return composite;
    }

    private Composite createDefaultComposite( Composite parent )
    {
        Composite composite = new Composite( parent, SWT.NULL );
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout( layout );

        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData( data );

        return composite;
    }

    @Override
    protected void performDefaults() {
    	// Resets only the controls; the stored properties stay as they are until performOk.
    	setLoadButtons(PROJECT_LOAD_AUTO);
        if (fnotebook)
            setEvalButtons(DEFAULT_EVAL);
    }

    /**
     * performOk - called when the Ok or Apply button is hit
     */
    @Override
    public boolean performOk() {
        try {
            IResource thisElem = (IResource) getElement();
            // If no load button is selected, the value stays PROJECT_LOAD_AUTO, the same as the
            // default used when reading.
            String value = PROJECT_LOAD_AUTO;
            if (loadCheckButtonAuto.getSelection())
                value = PROJECT_LOAD_AUTO;
            else if (loadCheckButtonYes.getSelection())
                value = PROJECT_LOAD_YES;
            else if (loadCheckButtonNo.getSelection())
                value = PROJECT_LOAD_NO;
            // The preload value is written first; if this throws, the eval value is not written
            // and false keeps the dialog open.
            thisElem.setPersistentProperty(PRELOAD_FILES_PROP, value);
            if (fnotebook) {
                // Starts from "none", so "none" is stored both when Do not evaluate is selected
                // and when no eval button is selected.
                value = DEFAULT_EVAL;
            	if (evalNotebookAllButton_.getSelection())
            		value = ALL_EVAL;
            	else if (evalNotebookInitButton_.getSelection())
            		value = INIT_EVAL; 
                thisElem.setPersistentProperty(EVAL_NOTEBOOK_PROP, value);
            }
            return true;
        } catch ( CoreException e ) {
            return false;
        }
    }
}
