/*
 * A preference widget for editing pattern problem definitions. It shows them in a checkbox tree
 * grouped under category roots and edits the selected one through text fields; buttons add,
 * remove, import and export definitions. setPatternData must be called with a mutable list before
 * the tree shows anything. That list is held by reference, so check toggles, field edits,
 * additions, removals and imports all change it in place, and collectData hands it back. Category
 * roots are rebuilt from the list on every setPatternData call. Export writes the preference
 * store's saved "patternList" string, not the in-memory list.
 */
package com.fenvetra.eclipse.source.preferences;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A component for updating a list of pattern definitions.
 */
public class PatternProblemConfigurationComponent extends Composite {

	/**
	 * The live list from setPatternData, null until then; the content provider, every listener and
	 * collectData read or modify this same list object.
	 */
	private List fPatternDefinitions;

	private CheckboxTreeViewer fTreeViewer;

	/**
	 * Root elements of the tree, in insertion order. The content provider uses membership in this
	 * set to tell category strings from definitions. The set starts empty, so no roots appear
	 * until setPatternData fills it.
	 */
	Set fCategories = new LinkedHashSet();
	
	/**
	 * Root that collects definitions whose category is null or blank.
	 */
	final String DEFAULT_CATEGORY = "Default";

	/**
	 * Constructor from superclass.
	 * 
	 * @param parent
	 *            the parent of this widget.
	 * @param style
	 *            the style this the class.
	 * @param store
	 *            the preference store, read from on export.
	 */
	public PatternProblemConfigurationComponent(Composite parent, int style,
			IPreferenceStore store) {
		super(parent, style);
		// Kept only so the Export button can read the saved pattern list.
		fPreferenceStore = store;

		// Builds every widget, so fTreeViewer exists before any setPatternData call.
		initialize();
	}

	/**
	 * Pass in a list of pattern definitions.
	 * 
	 * @param patternDefinitions
	 *            the list of pattern definitions.
	 */
	public void setPatternData(List patternDefinitions) {
		fPatternDefinitions = patternDefinitions;
		Collection allPatternDefs = fPatternDefinitions;
		
		// Categories are gathered into a fresh set and then swapped in whole. Default is added
		// first, then each non-empty category in list order, with duplicates dropped. For example,
		// categories "A", null, "A", "B" give the roots Default, A, B.
		Set tmpCategories = new LinkedHashSet();
		
		tmpCategories.add(DEFAULT_CATEGORY);
		
		for(Iterator iter = allPatternDefs.iterator(); iter.hasNext();){
			PatternProblemDefinition currDef = (PatternProblemDefinition) iter.next();
			if( currDef.getCategory()!= null && currDef.getCategory().length() > 0 ){
				tmpCategories.add(currDef.getCategory());
			}
		}
		
		fCategories = tmpCategories;
		
		// Input, refresh and expandAll come first so that the child TreeItems exist; the loop
		// below sets their check marks directly on those items.
		fTreeViewer.setInput(fPatternDefinitions);
		fTreeViewer.refresh();
		fTreeViewer.expandAll();
		
		TreeItem[] rootItems = fTreeViewer.getTree().getItems();
		
		for(int i = 0; i < rootItems.length; i++){
			//Will make the category enabled only if all the contained pattern definitions are enabled
			TreeItem currRootItem = rootItems[i];
			
			// Starts true, so a category with no definitions shows as checked. With two enabled
			// definitions and one disabled, the category ends up unchecked.
			boolean categoryEnabled = true;
			
			TreeItem[] defs = currRootItem.getItems();
			
			for(int j = 0; j < defs.length; j ++ ){
				TreeItem currDefItem = defs[j];
				PatternProblemDefinition currDef = (PatternProblemDefinition) currDefItem.getData();
				// Items without a definition as data are skipped and do not affect the category
				// state.
				if( currDef != null){
					boolean enabled = currDef.isEnabled();
					currDefItem.setChecked(enabled);
					
					categoryEnabled = enabled && categoryEnabled;
				}
			}
			
			//Make the category checked state whether all the items are checked
			currRootItem.setChecked(categoryEnabled);
			
		}
		// A second refresh and expand after the check states have been set on the items.
		fTreeViewer.refresh();
		fTreeViewer.expandAll();
	}

	/**
	 * Return an array of pattern messages for list labels.
	 * @param patternDefinitions the list of pattern definitions.
	 * @return an array of pattern messages for list labels.
	 */
	protected String[] createListLabels(List patternDefinitions) {
		// Array sized to the list, each message at its definition's index; an empty list yields an
		// empty array.
		String[] retVal = new String[patternDefinitions.size()];
		Iterator iter = null;
		int i = 0;
		for (iter = patternDefinitions.iterator(); iter.hasNext();) {
			PatternProblemDefinition def = (PatternProblemDefinition) iter.next();
			retVal[i] = def.getMessage();
			i++;
		}
		return retVal;
	}
	
	/**
	 * Get access to the current model data here.
	 * 
	 * @return a list of pattern def objects.
	 */
	public List collectData() {
		// Not a copy: the result is the list given to setPatternData, with every edit made in this
		// component already applied.
		return fPatternDefinitions;
	}

	private Text fMessageTextField = null;

	private Text fPatternTextField = null;

	private Composite fTextFieldComposite = null;

	private Composite fButtonComposite = null;

	private Button fAddButton = null;

	private Button fRemoveButton = null;

	/**
	 * The definition most recently selected in the tree; the text field listeners write into it.
	 * It is null until a definition is selected, and selecting a category leaves it unchanged.
	 */
	private PatternProblemDefinition fCurrentPatternProblemDefinition;

	private Text fTemplateTextField;

	private Text fRestrictTo;

	private Button fExportButton;

	private final IPreferenceStore fPreferenceStore;

	private Button fImportButton;

	private void initialize() {
		// Fills and grabs space in both directions; used for the multi-line pattern and
		// replacement fields.
		GridData textFieldLayouts = new GridData();
		textFieldLayouts.grabExcessHorizontalSpace = true;
		textFieldLayouts.verticalAlignment = GridData.FILL;
		textFieldLayouts.grabExcessVerticalSpace = true;
		textFieldLayouts.horizontalAlignment = GridData.FILL;

		GridData messageTextFieldLayout = new GridData();
		messageTextFieldLayout.horizontalAlignment = GridData.FILL;
		messageTextFieldLayout.grabExcessHorizontalSpace = true;
		messageTextFieldLayout.verticalAlignment = 16;

		GridLayout basicLayout = new GridLayout();
		// Children take cells in creation order: the tree, the button panel, an empty label, then
		// the edit-field composite.
		basicLayout.numColumns = 3;
		basicLayout.makeColumnsEqualWidth = false;
		setLayout(basicLayout);

		fTreeViewer = new CheckboxTreeViewer(this, SWT.BORDER);

		GridData treeData = new GridData();
		treeData.horizontalAlignment = GridData.FILL;
		treeData.verticalAlignment = GridData.FILL;
		treeData.grabExcessHorizontalSpace = true;
		treeData.grabExcessVerticalSpace = true;
		treeData.minimumHeight = 150;
		treeData.heightHint = 150;
		fTreeViewer.getTree().setLayoutData(treeData);
		// Level 2 shows each category together with its definitions; hash lookup speeds up finding
		// the tree item for an element.
		fTreeViewer.setAutoExpandLevel(2);
		fTreeViewer.expandAll();
		fTreeViewer.setUseHashlookup(true);
		
		fTreeViewer.setContentProvider(new ITreeContentProvider() {

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public Object[] getChildren(Object parentElement) {
				// Only category strings have children. A definition is listed under the root equal
				// to its category, and under Default when its category is null or blank. For
				// example, a definition with category "" appears under Default, while one with "X"
				// appears only under "X".
				if( !fCategories.contains(parentElement) ){
					return new Object[0];
				}
			        
				Collection allPatternDefs = fPatternDefinitions;
				List retValue = new ArrayList();
				
				for(Iterator iter = allPatternDefs.iterator(); iter.hasNext();){
					PatternProblemDefinition currDef = (PatternProblemDefinition) iter.next();
					String defCategoryName = currDef.getCategory();
					if( parentElement.equals( defCategoryName ) ){
						retValue.add(currDef);
					} else if( parentElement.equals(DEFAULT_CATEGORY)){
						if( defCategoryName == null || defCategoryName.trim().length() < 1){
							retValue.add(currDef);
						}
					}
				}
				
				return retValue.toArray();
			}

			public Object getParent(Object element) {
				// Returns a definition's category as it is whenever it is non-null, and Default
				// otherwise, including for non-definition elements.
				if( element instanceof PatternProblemDefinition){
					PatternProblemDefinition def = (PatternProblemDefinition) element;
					if( def.getCategory()!= null ){
						return def.getCategory();
					}
				}
				
				return DEFAULT_CATEGORY;
			}

			public boolean hasChildren(Object element) {
				//Returns true only if it is one of our categories
				return fCategories.contains(element);
			}

			// Ignores the input and returns the current category set, so the roots come from
			// fCategories, not from the list passed to setInput.
			public Object[] getElements(Object inputElement) {
				return fCategories.toArray();
			}
			
		});
		
		fTreeViewer.setLabelProvider(new LabelProvider() {

			/*
			 * Append "(readonly)" to the end of name if it is a contributed pattern warning
			 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
			 */
			public String getText(Object element) {
				// A contributed definition gets "(readonly)" after its message; category strings
				// are shown as they are.
				if( element instanceof PatternProblemDefinition){
					PatternProblemDefinition def = (PatternProblemDefinition) element;
					if( def.isContributed() ){
						return def.getMessage() + "(readonly)";
					}
					return def.getMessage();
				} else if( element instanceof String){
					return element.toString();
				}
				
				return "Undefined";
			}
			
		});

		fTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			private Object firstElement;

			public void selectionChanged(SelectionChangedEvent e) {
				// Reads the viewer's selection rather than the event. An empty or unstructured
				// selection is ignored, and the structured one is cast to TreeSelection.
				ISelection selection = fTreeViewer.getSelection();
				if (!(selection instanceof IStructuredSelection)
						|| selection.isEmpty()) {
					return;
				}
				TreeSelection theSelection = (TreeSelection) selection;
				firstElement = theSelection.getFirstElement();
				// Selecting a category does not change the current definition, so the fields keep
				// showing the previous one.
				if (firstElement instanceof PatternProblemDefinition) {
					fCurrentPatternProblemDefinition = (PatternProblemDefinition) firstElement;
					// Update the edit fields here
					updateEditFields(fCurrentPatternProblemDefinition);
				}

			}

		});

		fTreeViewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				boolean newCheckedState = event.getChecked();
				// A definition's check sets its enabled flag. A category's check sets the flag on
				// each definition in that category, with Default covering null or blank
				// categories. Only the model changes here; the child items' check marks stay as
				// they are until setPatternData sets them again.
				if( event.getElement() instanceof PatternProblemDefinition){
					PatternProblemDefinition element = (PatternProblemDefinition)event.getElement();
					element.setEnabled(newCheckedState);
				} else if( event.getElement() instanceof String ){
					//This was a category, let's go through and change the state for all the children meeting this criteria
					for(Iterator iterator = fPatternDefinitions.iterator(); iterator.hasNext();){
						PatternProblemDefinition currDef = (PatternProblemDefinition) iterator.next();
						if( event.getElement().toString().equals(currDef.getCategory())
								|| (DEFAULT_CATEGORY.equals(event.getElement()) && (currDef.getCategory() == null || currDef.getCategory().trim().length() < 1)) ){
							currDef.setEnabled(newCheckedState);
						}
					}
				}
				
			}
			
		});

		// At construction the list field is still null; real content and check states arrive
		// through setPatternData.
		fTreeViewer.setInput(fPatternDefinitions);
		
		fTreeViewer.setAllChecked(false);
		createButtonPanel();

		// Initial size only; the parent's layout can override it.
		setSize(new Point(150, 180));

		// This empty label fills the third cell of the first row, which pushes the edit composite
		// onto the next row.
		Label label = new Label(this, SWT.NONE);

		Composite textFieldComponents = createComposite();
		
		fMessageTextField = new Text(
				textFieldComponents, SWT.BORDER);
		fMessageTextField.setLayoutData(messageTextFieldLayout);
		fMessageTextField.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// On each key release the whole message text is copied into the current
				// definition, and the tree is refreshed so its label shows the new text.
				if (fCurrentPatternProblemDefinition != null) {
					String text = fMessageTextField.getText();
					fCurrentPatternProblemDefinition.setMessage(text);
					fTreeViewer.refresh();
				}
			}

		});

		label = new Label(textFieldComponents, SWT.NONE);
		label.setText("Pattern:");
		fPatternTextField = new Text(textFieldComponents, SWT.MULTI | SWT.V_SCROLL
				| SWT.WRAP | SWT.BORDER);
		fPatternTextField.setLayoutData(textFieldLayouts);
		fPatternTextField.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// The pattern and replacement listeners skip the refresh because tree labels show
				// only the message.
				if (fCurrentPatternProblemDefinition != null) {
					fCurrentPatternProblemDefinition
							.setPattern(fPatternTextField.getText());
				}
			}

		});

		Label template = new Label(textFieldComponents, SWT.NONE);
		template.setText("Replacement:");
		fTemplateTextField = new Text(textFieldComponents, SWT.MULTI | SWT.V_SCROLL
				| SWT.WRAP | SWT.BORDER);
		fTemplateTextField.setLayoutData(textFieldLayouts);
		fTemplateTextField.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {

			}

			public void keyReleased(KeyEvent e) {
				if (fCurrentPatternProblemDefinition != null) {
					fCurrentPatternProblemDefinition
							.setTemplate(fTemplateTextField.getText());
				}
			}

		});
		
		GridData restrictToLayout = new GridData();
		restrictToLayout.grabExcessHorizontalSpace = true;
		restrictToLayout.grabExcessVerticalSpace = false;
		restrictToLayout.horizontalAlignment = GridData.FILL;
		
		Label restrictToLabel = new Label(textFieldComponents, SWT.NONE);
		restrictToLabel.setToolTipText("Restrict the warning to this named pattern element");
		restrictToLabel.setText("Restrict warning to pattern element with name:");
		//Add in a text line for receiving the element to restrict to
		fRestrictTo = new Text(textFieldComponents, SWT.BORDER);
		fRestrictTo.setLayoutData(restrictToLayout);
		fRestrictTo.setToolTipText("Restrict the warning to this named pattern element");
		
		fRestrictTo.addKeyListener(new KeyListener(){

			public void keyPressed(KeyEvent e) {
				
			}

			public void keyReleased(KeyEvent e) {
				if (fCurrentPatternProblemDefinition != null) {
					fCurrentPatternProblemDefinition.setRestrictTo(fRestrictTo.getText());
				}
			}
			
		});
		
		Label categoryId = new Label(textFieldComponents, SWT.NONE);
		categoryId.setText("Category:");
		fCategoryId = new Text(textFieldComponents, SWT.BORDER);
		fCategoryId.setToolTipText("Category");
		// Shares its layout data with the restrict-to field.
		fCategoryId.setLayoutData(restrictToLayout);
		
		fCategoryId.addKeyListener(new KeyListener(){

			public void keyPressed(KeyEvent e) {
				
			}

			public void keyReleased(KeyEvent e) {
				// After the category is stored, setPatternData rebuilds the roots from scratch so
				// the definition moves under its new category. Because of this, typing "ab" first
				// creates a root "a" and then replaces it with "ab".
				if (fCurrentPatternProblemDefinition != null) {
					fCurrentPatternProblemDefinition.setCategoryId(fCategoryId.getText());
					fTreeViewer.reveal(fCurrentPatternProblemDefinition);
					setPatternData(fPatternDefinitions);
				}
			}
			
		});
		

	}

	private Text fCategoryId;

	/**
	 * Update the edit fields, based on the current selection.
	 * 
	 * @param patternDef
	 *            the current selected pattern definition object.
	 */
	protected void updateEditFields(PatternProblemDefinition patternDef) {
		// Returns quietly when there is no definition or the fields are not built yet.
		if (patternDef == null || fMessageTextField == null
				|| fPatternTextField == null) {
			return;
		}
		
		//Read only if the pattern is contributed
		fMessageTextField.setEditable(patternDef.isContributed() == false);
		fPatternTextField.setEditable(patternDef.isContributed() == false);
				
		fMessageTextField.setText(patternDef.getMessage());
		fPatternTextField.setText(patternDef.getPattern());
		
		// The category, replacement and restrict-to fields are updated only when the value is
		// non-null. When it is null, the field keeps the previous definition's text and
		// editability.
		if( patternDef.getCategory() != null ){
			fCategoryId.setText(patternDef.getCategory());
			fCategoryId.setEditable(patternDef.isContributed() == false);
		}
		
		if( patternDef.getTemplate() != null ){
			fTemplateTextField.setText(patternDef.getTemplate());
			fTemplateTextField.setEditable(patternDef.isContributed() == false);
		}
		
		if( patternDef.getRestrictTo() != null ){
			fRestrictTo.setText(patternDef.getRestrictTo());
			fRestrictTo.setEditable(patternDef.isContributed() == false);
		}
	}

	/**
	 * Builds the column holding the edit fields, with a preferred height of 320 and a minimum of
	 * 240.
	 */
	private Composite createComposite() {
		GridData compositeLayout = new GridData();
		compositeLayout.grabExcessVerticalSpace = true;
		compositeLayout.verticalAlignment = GridData.FILL;
		compositeLayout.horizontalAlignment = GridData.FILL;
		compositeLayout.heightHint = 320;
		compositeLayout.minimumHeight = 240;
		fTextFieldComposite = new Composite(this, SWT.NONE);
		fTextFieldComposite.setLayout(new GridLayout());
		fTextFieldComposite.setLayoutData(compositeLayout);

		return fTextFieldComposite;
	}

	/**
	 * Builds the stacked Add, Remove, Export and Import buttons in the second grid column.
	 */
	private void createButtonPanel() {
		GridData addButtonLayout = new GridData();
		addButtonLayout.horizontalAlignment = GridData.FILL;
		addButtonLayout.verticalAlignment = GridData.CENTER;
		GridData buttonPanelLayout = new GridData();
		buttonPanelLayout.horizontalAlignment = GridData.FILL;
		buttonPanelLayout.grabExcessVerticalSpace = true;
		buttonPanelLayout.verticalAlignment = GridData.FILL;
		fButtonComposite = new Composite(this, SWT.NONE);
		fButtonComposite.setLayout(new GridLayout());
		fButtonComposite.setLayoutData(buttonPanelLayout);
		fAddButton = new Button(fButtonComposite, SWT.NONE);
		fAddButton.setText("Add");
		fAddButton.setLayoutData(addButtonLayout);
		fAddButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// The empty definition is appended to the end of the list. After the rebuild, the
				// last list element, which is the new definition, is selected; that fires the
				// selection listener, making it current and loading it into the fields.
				PatternProblemDefinition definition = PatternProblemDefinition
						.createEmptyPatternProblemDefinition();
				fPatternDefinitions.add(definition);
				setPatternData(fPatternDefinitions);
				updateEditFields(fCurrentPatternProblemDefinition);
				fTreeViewer.setSelection(new StructuredSelection(fPatternDefinitions.get(fPatternDefinitions.size() -1)), true);
				fTreeViewer.reveal(definition);
			}

		});

		fRemoveButton = new Button(fButtonComposite, SWT.NONE);
		fRemoveButton.setText("Remove");
		fRemoveButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Removes the last occurrence of the first selected element. A selected category
				// string is not in the list, so its index is -1 and nothing is removed.
				ISelection selection = fTreeViewer.getSelection();
				int indexOfRemoved = -1;
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection theSelection = (IStructuredSelection) selection;
					Object firstElement = theSelection.getFirstElement();
					indexOfRemoved = fPatternDefinitions.lastIndexOf(firstElement);
					if (indexOfRemoved >= 0) {
						fPatternDefinitions.remove(indexOfRemoved);
					}
				}
				setPatternData(fPatternDefinitions);
				// Selects whatever now sits at the removed index, or the new last element if the
				// removed one was last. For example, removing index 2 from three definitions
				// leaves two and selects index 1.
				if( indexOfRemoved >= 0 && fPatternDefinitions.size() > 0 ){
				    indexOfRemoved = indexOfRemoved >= fPatternDefinitions.size() ? fPatternDefinitions.size() - 1 : indexOfRemoved;
				    fTreeViewer.setSelection(new StructuredSelection(fPatternDefinitions.get(indexOfRemoved)), true);
				}
			}

		});
		
		fExportButton = new Button(fButtonComposite, SWT.NONE);
		fExportButton.setText("Export...");
		fExportButton.addSelectionListener(new SelectionAdapter(){

			public void widgetSelected(SelectionEvent e) {
				// A cancelled dialog returns null and nothing is written.
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				String fileName = dialog.open();
				if( fileName != null ){
					File file = new File(fileName);
					FileWriter fw = null;
					//Write out the current preferences to a file
					try{
						fw = new FileWriter(file);
						// A header line with the export date is written first, followed by the
						// store's saved "patternList" value, so edits not yet stored are not
						// included. Write failures are logged as errors and close failures as
						// warnings.
						fw.write("(* Exported on " + new Date().toString() + "*)\n");
						fw.write(fPreferenceStore.getString("patternList"));
					} catch( IOException ioe ){
						MEETPlugin.log(IStatus.ERROR, ioe.getMessage(), ioe);
					} finally {
						if( fw != null ){
							try{
								fw.close();
							} catch( IOException ioe ){
								MEETPlugin.log(IStatus.WARNING, ioe.getMessage(), ioe);
							}
						}
					}
				}
			}
			
		});
		
		fImportButton = new Button(fButtonComposite, SWT.NONE);
		fImportButton.setText("Import...");
		fImportButton.addSelectionListener(new SelectionAdapter(){

			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell());
				String fileName = dialog.open();
				if( fileName != null ){
					File file = new File(fileName);
					//Import the pattern definitions
					FileInputStream fis = null;
					try{
						fis = new FileInputStream(file);
						// The whole file is read as one string and parsed into definitions. These
						// are appended to the current list without removing or checking against
						// existing ones, then the tree is rebuilt.
						String newDefs = Utils.getInputStreamAsString(fis);
						List patternProblemDefinitionsFromString = PatternProblemFixesPage.getPatternProblemDefinitionsFromString(newDefs);
						fPatternDefinitions.addAll(patternProblemDefinitionsFromString);
						setPatternData(fPatternDefinitions);
					} catch (IOException ioe ){
						MEETPlugin.log(IStatus.ERROR, ioe.getMessage(), ioe);
					} finally{
						if( fis != null ){
							try{
							    fis.close();
							} catch( IOException ioe){
								MEETPlugin.log(IStatus.WARNING, ioe.getMessage(), ioe);
							}
						}
					}
					
				}
			}
			
		});
	}

}
