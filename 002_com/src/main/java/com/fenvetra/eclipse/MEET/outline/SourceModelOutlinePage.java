/*
 * Shows a Mathematica source model as a tree in the Eclipse outline view beside its editor.
 * resetPage binds the page to the editor's model and registers it as a change listener, and
 * createControl fills the tree from the first outline that a plugin contributor supplies, or else
 * from the page's own content and label providers over the model. Each model change reaches
 * modelChanged, which runs update on the display thread; update either refreshes the tree or, with
 * the "outline_speedup" preference on and no contributed outline, relabels only items whose source
 * range touches the edited span. Toolbar actions toggle a name sorter and two filters, each built
 * once and reused, and dispose unregisters from the model and frees the image cache.
 */
package com.fenvetra.eclipse.MEET.outline;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceModelChangeEventListener;
import com.fenvetra.eclipse.MEET.ui.ImageCache;

import java.net.MalformedURLException;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * The single update method serves both as the Observer callback and as the target of modelChanged;
 * getAdapter offers only an IShowInTarget.
 */
public class SourceModelOutlinePage extends ContentOutlinePage implements
		Observer, SourceModelChangeEventListener, IAdaptable {
	
	protected MathematicaSourceEditor fEditor;
	ImageCache imageCache;
	ViewerSorter sortByNameSorter;
	ViewerFilter messageFilter;
	ViewerFilter nonpublicFilter;
	
	private MathematicaSourceModel sourceModel_;
    private ISourceOutline fSourceOutline;
    boolean fDefaultSortOutline = false;
    
    /**
     * Child counts last seen under the exports node and the Begin[] node. Since -1 never equals an
     * array length, the first updateLabels pass that reaches each node refreshes it in full.
     */
    private int fExportCount = -1;
    private int fPrivateCount = -1;
    private int fElementCount = -1;
    
	public SourceModelOutlinePage(MathematicaSourceEditor editor) {
		super();
		// Nulling these fields first makes resetPage fill every one of them, because it only sets
		// fields that are still null.
		fEditor= null;
		fSourceOutline = null;
		sourceModel_ = null;
		imageCache = null;
		resetPage(editor);
	}
	
	/**
	 * Repeated calls keep the first editor, model and image cache, but reread the sort preference
	 * each time. The editor must be non-null while no model is bound; if its adapter is not a
	 * MathematicaSourceModel, no model is bound and no listener is added.
	 */
	public void resetPage(MathematicaSourceEditor editor) {
		if (fEditor == null)
			fEditor= editor;

        if (sourceModel_ == null) {
            Object tempModel = editor.getAdapter(MathematicaSourceModel.class);
            if (tempModel instanceof MathematicaSourceModel) {
                sourceModel_ = (MathematicaSourceModel) tempModel;
                sourceModel_.addChangeEventListener(this);
            }
        }
		if (imageCache == null) {
			// The cache is rooted at the plugin bundle's root entry, so the icon paths in
			// createActions are resolved relative to the plugin root.
			imageCache = new ImageCache(MEETPlugin.getDefault().getBundle().getEntry("/"));
		}
		
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		fDefaultSortOutline = meetPrefs.getBoolean("editor.default.sort.outline");
	}

    /**
     * @see ContentOutlinePage#createControl
     */
    public void createControl(Composite parent) {
        super.createControl(parent);
        
        IContentProvider contProv = null;
        ILabelProvider labelProv = null;
        Object input = null;
        // The first contributor that returns a non-null outline wins; see
        // getSourceOutline(MathematicaSourceModel).
        fSourceOutline = getSourceOutline(sourceModel_);
        if (fSourceOutline != null) {
            contProv = fSourceOutline.getContentProvider();
            labelProv = fSourceOutline.getLabelProvider();
            input = fSourceOutline.getInput();
        }
        // Default model content provider
        if (contProv == null) {
            contProv = new SourceModelContentProvider();
            labelProv = new SourceModelLabelProvider(imageCache);
            input = sourceModel_ ;
        }
        
        TreeViewer viewer = getTreeViewer();
        // With hash lookup the viewer maps elements to tree items through hashCode and equals, and
        // the element-based refresh and update calls in updateLabels find their items this way.
        viewer.setUseHashlookup(true);
        viewer.setContentProvider(contProv);
        viewer.setLabelProvider(labelProv);
        viewer.setInput(input);
        
        Tree tree = viewer.getTree();
        SourceModelOutlineListener listener = 
            new SourceModelOutlineListener(this, fEditor);
        tree.addListener(SWT.MouseDown, listener);
        
        // Actions are created only after the content provider and input are set, because
        // createActions applies the default sorter to this viewer at once.
        createActions();
        
        // Expanding and then collapsing builds items for every element while the tree still opens
        // collapsed.
        viewer.expandAll();
        viewer.collapseAll();
    }

    /*
	 * @see Observer#update
	 */
	public void update(Observable observable, Object arg) {
		
		// always set this back to true
		getControl().setRedraw(false);

		ModelChangeEvent modelChangeEvent = (ModelChangeEvent) arg;
		if (arg != null && arg instanceof ModelChangeEvent)
			modelChangeEvent = (ModelChangeEvent) arg;		
		
		// check preference to see if we should do any fancy updating
		System.currentTimeMillis();
		
		// There are three paths: with the preference off the whole tree is refreshed; with a
		// contributed outline, refresh(true) also updates every label; otherwise the default
		// providers are in use and only the labels affected by the event are updated.
		IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
		boolean outlineSpeedPreference = meetPrefs
				.getBoolean("outline_speedup");
		if (outlineSpeedPreference == false) {
			// take the hit for refresh
			getTreeViewer().refresh();
		} else if (fSourceOutline != null) {
		    getTreeViewer().refresh(true);
		} else {
			IContentProvider contentProv = getTreeViewer().getContentProvider();

			if (contentProv instanceof ITreeContentProvider) {
				if (modelChangeEvent != null)
					updateLabels(modelChangeEvent, contentProv);
				else
					getTreeViewer().refresh();
			}
		}
		
		// Every update leaves the tree fully expanded, unlike the collapsed state that
		// createControl sets.
		getTreeViewer().expandAll();
		getControl().setRedraw(true);
	}
	
	
	/**
	 * The edited span runs from getMinOffset() to minOffset plus getMaxLength(); for example, min
	 * 120 and length 30 give 120..150. A model whose first root element is a package name is
	 * updated node by node; any other model is treated as a flat list of roots.
	 */
	private void updateLabels(ModelChangeEvent modelChangeEvent,
			IContentProvider contentProv) {
		ITreeContentProvider treeContent = (ITreeContentProvider) contentProv;
		int minOffset = modelChangeEvent.getMinOffset();
		int maxOffset = minOffset + modelChangeEvent.getMaxLength();
		
		Object[] elements = treeContent.getElements(sourceModel_);

		// iterate through all root items, and look for modifications
		if (elements != null && elements.length > 0) {
			
			if (elements[0] instanceof OutlineExprFactory.OutlinePackageName) {

				for (int i = 0; i < elements.length; i++) {
					Object object = elements[i];

					// update the package name
					if (object instanceof OutlineExprFactory.OutlinePackageName) {
						OutlineExprFactory.OutlinePackageName packageName = (OutlineExprFactory.OutlinePackageName) object;

						getTreeViewer().refresh(object, true);
						
						// update the first item after refreshing the given object
						// the root item is what shows up the first time
						TreeItem item = getTreeViewer().getTree().getItem(0);
						SourceModelLabelProvider labelProvider = (SourceModelLabelProvider) getTreeViewer().getLabelProvider();

						item.setText(labelProvider.getText(packageName));
					}
					
					// refresh imports
					if (object instanceof OutlineExprFactory.OutlinePackageImports) {
						getTreeViewer().refresh(object);
					}

					// refresh exports
					if (object instanceof OutlineExprFactory.OutlinePackageExports) {
						OutlineExprFactory.OutlinePackageExports packageExports = (OutlineExprFactory.OutlinePackageExports) object;
						
						Object[] outlineExpressions = packageExports.getChildren();
						
						// refresh if the number of children have changed
						if (fExportCount != packageExports.getChildren().length) {
							fExportCount = outlineExpressions.length;
							getTreeViewer().refresh(object);
							return;
						}
						
						// With the child count unchanged, only children whose range overlaps the
						// edit are relabeled.
						updateOutlineExpressions(outlineExpressions, minOffset, maxOffset);
					}
					
					// Begin[] helper block
					if (object instanceof OutlineExprFactory.OutlineBegin) {
						OutlineExprFactory.OutlineBegin privateBlock = (OutlineExprFactory.OutlineBegin) object;

						Object[] outlineExpressions = privateBlock.getChildren();
						
						// refresh if the number of children have changed
						if (fPrivateCount != privateBlock.getChildren().length) {
							fPrivateCount = outlineExpressions.length;
							getTreeViewer().refresh(object);
							return;
						}
						
						updateOutlineExpressions(outlineExpressions, minOffset, maxOffset);
					}
				}
			} else {
				// refresh if the number of children have changed
				if (fElementCount == elements.length)
					updateOutlineExpressions(elements, minOffset, maxOffset);
				else {
					try {
						getTreeViewer().refresh();
					} catch (SWTException e) {
						// whoops looks like we needed to update the entire tree 
						getTreeViewer().setInput(sourceModel_);
					}
				}
			}
		}
	}

	/**
	 * getElementRange() gives [start, end] offsets, and an element matches when either end of the
	 * edited span falls inside it, with both bounds included. For example, range 100..200 with
	 * span 120..150 matches through the minimum offset, but span 50..250 covers the whole range
	 * with neither end inside, so that element is not updated.
	 */
	private void updateOutlineExpressions(Object[] elements, int minOffset,
			int maxOffset) {
		for (int i=0; i<elements.length; i++) {
			Object object = elements[i];
			
			if (object instanceof OutlineExpression) {
				OutlineExpression outlineExpr = (OutlineExpression) object;
				
				int[] sourceRange = outlineExpr.getElementRange();
				
				if (sourceRange != null && sourceRange.length > 0) {
					// check to see if the source ranges match up, then update the label
					if (minOffset >= sourceRange[0] && minOffset <= sourceRange[1] || 
					    maxOffset >= sourceRange[0] && maxOffset <= sourceRange[1]) {
						
						try {
							getTreeViewer().update(outlineExpr, null);
							// The scan stops at the first matched element that ends past the
							// edited span, and later elements in the array are not examined.
							if (sourceRange[1] > maxOffset)
								return;
						} catch (SWTException e) {
							// A failed label update is logged at INFO level and the scan goes on
							// to the next element.
							MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
						}
					}
				}
			}
		}
	}

    public void dispose() {
    	if (imageCache != null) {
    		imageCache.dispose();
    		imageCache = null;
    	}
    	// Removing the listener stops the model from calling modelChanged, which would reach a
    	// disposed control.
    	if (sourceModel_ != null) {
    	    sourceModel_.removeChangeEventListener(this);
    	    sourceModel_ = null;
    	}
    	fEditor = null;
    	fSourceOutline = null;
    	fDefaultSortOutline = false;
    	super.dispose();
    }

    /*
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    public Object getAdapter(Class adapter) {
        // show maps a text selection's offset to its root expression, skips a compound wrapper,
        // and selects a new OutlineExpression wrapping it. It returns false for a non-text
        // selection or when no expression exists at that offset.
        if (IShowInTarget.class.equals(adapter)) {
            return new IShowInTarget() {
                public boolean show(ShowInContext context) {
                    ISelection sel = context.getSelection();
                    if (sel instanceof ITextSelection) {
                        ITextSelection tsel = (ITextSelection) sel;
                        int offset = tsel.getOffset();
                        Expression e = sourceModel_
                                .getRootExpressionForOffset(offset);
                        if (e == null) {
                            return false;
                        }
                        e = ModelElement.skipCompoundExpression(e);
                        OutlineExpression exp = new OutlineExpression(e);
                        IStructuredSelection strucSel = new StructuredSelection(
                                exp);
                        setSelection(strucSel);
                        return true;
                    }
                    return false;
                }
            };
        }

        return null;
    }

    public void modelChanged(final ModelChangeEvent e) {
        System.currentTimeMillis();
        
        // syncExec blocks the notifying thread until update has run on the display thread. The
        // Observable argument is null, and update ignores it.
        getControl().getDisplay().syncExec(new Runnable() {
            public void run() {
                update(null, e);
            }
        });
        
        System.currentTimeMillis();
    }
    
    public String getName() {
        return "SourceModelOutline";
    }
    
    public void setAlphaSort(boolean doSort) {
        if (sortByNameSorter == null) {
            // Only pairs of OutlineExpr are ordered, through compare; any other pair counts as
            // equal.
            sortByNameSorter = new ViewerSorter() {
                public int compare(Viewer viewer, Object e1, Object e2) {
                    if (e1 instanceof OutlineExpr && e2 instanceof OutlineExpr) {
                        OutlineExpr m1 = (OutlineExpr)e1;
                        OutlineExpr m2 = (OutlineExpr)e2;
                        return m1.compare(m2);
                    }
                    return 0;
                }
            };
        }
        // A null sorter brings back the content provider's order.
        getTreeViewer().setSorter(doSort ? sortByNameSorter : null);
    }
    
    public void setFilterMessages(boolean doFilter) {
        // The filter is built once so that removeFilter receives the same instance that addFilter
        // added.
        if (messageFilter == null) {
            messageFilter = new ViewerFilter() {
                public boolean select(Viewer viewer, Object parent, Object e) {
                    // Elements that are not OutlineExpr always stay visible; an OutlineExpr is
                    // hidden when testOutlineExpr(0) is true.
                    if (!(e instanceof OutlineExpr))
                        return true;
                    OutlineExpr m = (OutlineExpr)e;
                    return !m.testOutlineExpr(0);
                }
            };
        }
        if (doFilter) {
            getTreeViewer().addFilter(messageFilter);
        } else {
            getTreeViewer().removeFilter(messageFilter);
        }
    }
    
    public void setFilterNonpublic(boolean doFilter) {
        if (nonpublicFilter == null) {
            nonpublicFilter = new ViewerFilter() {
                public boolean select(Viewer viewer, Object parent, Object e) {
                    if (!(e instanceof OutlineExpr))
                        return true;
                    OutlineExpr m = (OutlineExpr)e;
                    // Same scheme as the message filter, but it hides an OutlineExpr when
                    // testOutlineExpr(1) is true.
                    return !m.testOutlineExpr(1);
                }
            };
        }
        if (doFilter) {
            getTreeViewer().addFilter(nonpublicFilter);
        } else {
            getTreeViewer().removeFilter(nonpublicFilter);
        }
    }
    
    private void createActions() {
        Action sortByName = new Action("Sort by name", IAction.AS_CHECK_BOX) {
            public void run() {
                setAlphaSort(isChecked());
            }
        };
        // The sort action's checked state and the viewer's sorter both start from the preference
        // read in resetPage, so they agree; the two filter actions start unchecked with no filter
        // applied.
        sortByName.setChecked(fDefaultSortOutline);
        setAlphaSort(fDefaultSortOutline);
        sortByName.setToolTipText("Sort by name");
        try {
            sortByName.setImageDescriptor(imageCache
                    .getDescriptor("icons/alphab_sort_co.gif"));
        } catch (MalformedURLException e) {
            // A missing icon is only logged, and the action is still added without an image.
            MEETPlugin.log(IStatus.ERROR, "Missing Icon", e);
        }

        Action filterMessages = new Action("Hide messages", IAction.AS_CHECK_BOX) {
            public void run() {
                setFilterMessages(this.isChecked());
            }
        };
        filterMessages.setToolTipText("Hide message definitions");
        try {
            filterMessages.setImageDescriptor(imageCache
                    .getDescriptor("icons/outline/filtermessages.gif"));
        } catch (MalformedURLException e) {
            MEETPlugin.log(IStatus.ERROR, "Missing Icon", e);
        }
        
        Action filterNonpublic = new Action("Hide non-public functions", IAction.AS_CHECK_BOX) {
            public void run() {
                setFilterNonpublic(this.isChecked());
            }
        };
        filterNonpublic.setToolTipText("Hide general expressions (keeps functions, and messages)");
        try {
            filterNonpublic.setImageDescriptor(imageCache
                    .getDescriptor("icons/outline/nonpublic.gif"));
        } catch (MalformedURLException e) {
            MEETPlugin.log(IStatus.ERROR, "Missing Icon", e);
        }

        
        IToolBarManager toolbarManager = getSite().getActionBars().getToolBarManager();
        toolbarManager.add(sortByName);
        toolbarManager.add(filterMessages);
        toolbarManager.add(filterNonpublic);
    }
    
    /**
     * Returns null before createControl, after dispose, or when the page's own default providers
     * are in use.
     */
    public ISourceOutline getSourceOutline() {
        return fSourceOutline;
    }
    
    /**
     * Contributors are asked in array order and the first non-null outline is returned; the result
     * is null when none supplies one.
     */
    private ISourceOutline getSourceOutline(MathematicaSourceModel model) {
        ISourceOutlineContributer[] outlineContributers = 
            MEETPlugin.getDefault().getSourceOutlineContributers();
        for (int i = 0; i < outlineContributers.length; i++) {
            ISourceOutline outline = outlineContributers[i].getSourceOutline(model);
            if (outline != null) {
                return outline;
            }
        }
        return null;
    }
}
