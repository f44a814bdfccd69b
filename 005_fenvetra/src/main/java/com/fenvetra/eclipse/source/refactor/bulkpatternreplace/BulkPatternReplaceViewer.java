/*
 * Builds a composite that lets the user pick which pattern definitions to apply. A checkbox tree
 * groups definition ids under their category names, a counter shows how many are chosen out of all
 * of them, and two text areas show the pattern and template of the selected definition. The
 * constructor creates the set of chosen ids and hands it to the refactoring. initialize then fills
 * that set with every definition id, and the check-state listener keeps it in step with the tree.
 * The content provider, label provider and listeners all scan the shared pattern collection
 * linearly, matching on category or id. fCategories is rebuilt on each getElements call of the
 * content provider, so the input must be set before anything asks hasChildren or checks a
 * category.
 */
package com.fenvetra.eclipse.source.refactor.bulkpatternreplace;

import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class BulkPatternReplaceViewer extends Composite {

	private Tree tree = null;
	private CheckboxTreeViewer treeViewer;
	
	private final BulkPatternReplaceRefactoring refactoring;
	private Text replacementDetails;
	private Text patternDetails;
	/**
	 * Category names currently shown as top-level tree elements. The content provider replaces
	 * this set on each getElements call, and it is used to tell categories from ids.
	 */
	private Set fCategories;
	/**
	 * Ids of the definitions the user has checked. Insertion order is kept and duplicates are
	 * ignored, so checking an already chosen id leaves the count unchanged.
	 */
	private Set fSelectedMigrations;
	/**
	 * All definitions. Every element is cast to PatternProblemDefinition throughout, so anything
	 * else throws ClassCastException.
	 */
	private final Set fPatterns;
	
	
	public BulkPatternReplaceViewer(Composite parent, int SWT_Flags, IDialogSettings settings, BulkPatternReplaceRefactoring refactoring, Set patterns) {
		super(parent, SWT_Flags);
		
		this.refactoring = refactoring;
		
		this.fPatterns = patterns;
		
		fSelectedMigrations = new LinkedHashSet();
		// The set is passed to the refactoring while still empty. initialize later adds every id
		// to this same object, and the check listener edits it in place.
		refactoring.setMigrationIds(fSelectedMigrations);
		
		fCategories = new LinkedHashSet();
		
		
		initialize();
	}
	

	private void initialize() {
		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumHeight = 250;

		treeViewer = new CheckboxTreeViewer(this);
		treeViewer.getControl().setLayoutData(gridData);
		treeViewer.setContentProvider(new ITreeContentProvider() {

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public Object[] getChildren(Object parentElement) {
				// Only categories have children: the ids of every definition whose category equals
				// the element, in the collection's iteration order. Ids are leaves and get an
				// empty array.
				if(fCategories.contains(parentElement)) {
					Collection allPatternDefs = fPatterns;
					List retValue = new ArrayList();
					Iterator iter = allPatternDefs.iterator();
					while(iter.hasNext()) {
						PatternProblemDefinition currDef = (PatternProblemDefinition)iter.next();
						if(parentElement.equals(currDef.getCategory())) {
							retValue.add(currDef.getId());
						}
					}
					
					return retValue.toArray();
				} else {
					return new Object[0];
				}
			}

			public Object getParent(Object element) {
				return "";
			}

			public boolean hasChildren(Object element) {
				return fCategories.contains(element);
			}

			public Object[] getElements(Object inputElement) {
				// collect the non-empty categories of the pattern definitions
				
				Collection allPatternDefs = fPatterns;
				Set retValue = new LinkedHashSet();
				Iterator iter = allPatternDefs.iterator();
				while(iter.hasNext()) {
					PatternProblemDefinition currDef = (PatternProblemDefinition)iter.next();
					// Definitions with a null or empty category are never shown, yet they still
					// count in the counter's total and are preselected. Example: categories A, A,
					// B and none give elements [A, B] and a counter of 4/4.
					if((currDef.getCategory() != null) && (currDef.getCategory().length() > 0)) {
						retValue.add(currDef.getCategory());
					}
				}
				
				// Replacing the field here is what lets hasChildren, getChildren and the check
				// listener recognise categories.
				fCategories = retValue;
				
				return fCategories.toArray();
			}

		});
		
		// set content provided above
		treeViewer.setInput("Root");
		
		treeViewer.setLabelProvider(new LabelProvider() {

		    @Override
            public String getText(Object element) {
            		// When getText is called on the label provider, it is passed the Object for which the label is required,
		    		// and returns a String for the Object:
		    		// If the Object is a 'Category', we return the category name
		    		// If the Object is a ProblemId, then this cannot pass up a PatternProblemDetector sufficient to generate a
		    		//     message, so we have to find the appropriate PatternProblemDefinition and use getMessage to create
		    		//     a message string
		    		Collection allPatternDefs = fPatterns;
		    		Iterator iter = allPatternDefs.iterator();
		    		while(iter.hasNext()) {
		    			PatternProblemDefinition currDef = (PatternProblemDefinition)iter.next();
		    			// Ids are shown as their definition's message. Anything that matches no
		    			// id, such as a category name, falls back to LabelProvider's default, its
		    			// toString text.
		    			if(currDef.getId().equals(element)) {
		    				return currDef.getMessage();
		    			}
		    		}
		    		
		    		return super.getText(element);
            }
		    
		});
		
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				if(fCategories.contains(event.getSource())) {
					return;
				}
				
				// Every definition whose id equals the first selected element writes its pattern
				// and template into the two text areas. Selecting a category matches no id and
				// leaves them unchanged.
				if(event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection structuredSelection = (IStructuredSelection)event.getSelection();
					// Find the selected pattern definition and add it to the preview panel
		    		Collection allPatternDefs = fPatterns;
		    		Iterator iter = allPatternDefs.iterator();
		    		while(iter.hasNext()) {
		    			PatternProblemDefinition currDef = (PatternProblemDefinition)iter.next();
		    			if(!structuredSelection.isEmpty() && (structuredSelection.getFirstElement().equals(currDef.getId()))) {
		    				patternDetails.setText(currDef.getPattern());
		    				replacementDetails.setText(currDef.getTemplate());
		    			}
		    		}
				}
			}
			
		});
		
		// Empty label filling one cell of the single-column grid between the tree and the counter.
		new Label(this, SWT.NONE);
		
		final Label checkedCount = new Label(this, SWT.NONE);
		
		ITreeContentProvider treeProv = (ITreeContentProvider)treeViewer.getContentProvider();
		// Asks the provider for the top-level categories again, so that each category's whole
		// subtree starts checked.
		Object[] elements = treeProv.getElements("Root");
		for(int i = 0; i < elements.length; i++) {
			treeViewer.setSubtreeChecked(elements[i], true);
		}
		
		// By default, select all of the migrations
		Iterator iter = fPatterns.iterator();
		// Preselects every definition, including those hidden for lacking a category, so the
		// counter starts at N/N.
		while(iter.hasNext()) {
			PatternProblemDefinition def = (PatternProblemDefinition)iter.next();
			fSelectedMigrations.add(def.getId());
		}
		
		checkedCount.setText(fSelectedMigrations.size() + "/" + fPatterns.size());
		
		treeViewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				// From here on, categories and ids are both compared as strings.
				String element = event.getElement().toString();
				
				// The element variable now holds the ID or category of the element that was checked
				if(fCategories.contains(element)) {
					// If the element is a category, then we add or remove all of the elements
					// in the category
					
					Collection allPatternDefs = fPatterns;
		    		Iterator iter = allPatternDefs.iterator();
		    		while(iter.hasNext()) {
		    			PatternProblemDefinition currDef = (PatternProblemDefinition)iter.next();
		    			// For a category, every id in it is added or removed, and then the subtree
		    			// check marks follow. Example: with 3/3 selected, unchecking a category of
		    			// two ids leaves 1/3.
		    			if(element.equals(currDef.getCategory())) {
		    				if(event.getChecked()) {
		    					fSelectedMigrations.add(currDef.getId());
		    				} else {
		    					fSelectedMigrations.remove(currDef.getId());
		    				}
		    			}
		    		}
		    		
		    		// Apply the check state to all of the elements in the subtree
					treeViewer.setSubtreeChecked(element, event.getChecked());
				} else {
					// For a single id, only that id changes. Re-adding an id that is already
					// present leaves the set and the counter as they were.
					if(event.getChecked()) {
						fSelectedMigrations.add(element);
					} else {
						fSelectedMigrations.remove(element);
					}
				}
				
				checkedCount.setText(fSelectedMigrations.size() + "/" + fPatterns.size());
			}
			
		});
		
		// One GridData instance is shared by both text areas: a fixed 50-pixel height, filling
		// horizontally.
		GridData textData = new GridData();
		textData.grabExcessVerticalSpace = false;
		textData.horizontalAlignment = GridData.FILL;
		textData.verticalAlignment = GridData.FILL;
		textData.grabExcessHorizontalSpace = true;
		textData.minimumHeight = 50;
		textData.heightHint = 50;
		
		patternDetails = new Text(this, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		patternDetails.setLayoutData(textData);
		
		replacementDetails = new Text(this, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		replacementDetails.setLayoutData(textData);
		
		// Reuses the tree's GridData as this composite's own layout data, so both grab spare
		// space.
		this.setLayoutData(gridData);
		this.setSize(new Point(600, 500));
		
		// GridLayout defaults to one column, so the children stack top to bottom in creation
		// order: tree, spacer, counter, pattern text, replacement text.
		this.setLayout(new GridLayout());
	}
}
