package com.fenvetra.eclipse.testing.views;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.utilities.StripByHead;
import com.fenvetra.mexprparser.MExprParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ExpressionComparator extends Window {
    MessageDialog messageDialog;
    String fTitle;
	MExpr eExpected;
	MExpr eActual;
    MExprParser fParser;
    TreeViewer treeExpected;
    TreeViewer treeActual;
    
	public static MSymbol rootSym = new MSymbol("Comparator`rootExpr");
	public static MSymbol errorSym = new MSymbol("Comparator`errorExpr");
	public static MSymbol baseSym = new MSymbol("Comparator`baseExpr");
    
	public ExpressionComparator(String title, Shell parentShell, String expected, String actual) {
		super(parentShell);

		StripByHead stripper = new StripByHead(MExpr.PARENexpr);
	    fParser = new MExprParser();	
	    eExpected = fParser.generate(expected);
	    eActual = fParser.generate(actual);
	    
	    // strip off the extra parentheses
	    eExpected = stripper.strip(eExpected);
	    eActual = stripper.strip(eActual);
	    
        // The comparison may rewrite both expressions, so the results are read back from it rather
        // than kept from parsing.
        ExprCompare comparison = new ExprCompare(eExpected, eActual);
        comparison.runCompare();
        eExpected = comparison.getFirstExpr();
        eActual = comparison.getSecondExpr();

	    // Each expression is wrapped in a rootExpr node so both trees have one matching top-level
	    // item for the parallel walk.
	    eExpected = new MNormal(rootSym, eExpected);
	    eActual = new MNormal(rootSym, eActual);
	    
	    fTitle = title;
	}

	/*
	 * Overrides method from Window, sets the title of the dialog.
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (fTitle != null)
			shell.setText(fTitle);
	}

	/**
	 * Creates the contents of the window.
	 * This area shows the expected and actual expressions side by side.
	 */
	protected Control createContents(Composite parent) {
		// This colour is created here and not disposed in this method.
		Color whiteColor = new Color(parent.getDisplay(), new RGB(255, 255, 255));


	 // create the top level composite for the dialog area
	    Composite composite = new Composite(parent, SWT.NONE);
	    // The outer composite is 600 wide and holds the two 300-wide groups side by side in its
	    // two columns.
	    setLayout(composite, 600, 300);
	

	    // create two groups to contain the trees
	    Group group1 = new Group(composite, SWT.NONE);
	    Group group2 = new Group(composite, SWT.NONE);
	    setLayout(group1, 300, 300);
	    setLayout(group2, 300, 300);
	    
	    composite.setBackground(whiteColor);
	    group1.setBackground(whiteColor);
	    group2.setBackground(whiteColor);
	    
	    group1.setText("Expected Expr");
	    group2.setText("Actual Expr");


	    treeExpected = buildTree(group1, eExpected);
	    treeActual = buildTree(group2, eActual);
	    
	    // Each tree gets its own listener that mirrors into the other tree; the listeners are
	    // linked so each can mute the other while it updates.
	    MatchingTreeListener listener1 = new MatchingTreeListener(treeExpected,treeActual);
	    MatchingTreeListener listener2 = new MatchingTreeListener(treeActual,treeExpected);
	    listener1.setOtherListener(listener2);
	    listener2.setOtherListener(listener1);
	    
	    treeExpected.addTreeListener(listener1);
	    treeActual.addTreeListener(listener2);
	    
	    return composite;
	}
	

	void setLayout(Composite comp, int width, int height) {
	    GridLayout gridLayout = new GridLayout();
	    gridLayout.marginWidth = 0;
	    gridLayout.marginHeight = 0;
	    gridLayout.numColumns = 2;

	    GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
	    | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);

	    data.widthHint = width;
	    data.heightHint = height;
	    comp.setLayout(gridLayout);
	    comp.setLayoutData(data);	
	}

	
	TreeViewer buildTree(Composite comp, MExpr expr) {
	    // Expansion state is read from TreeItems, which exist only for nodes the viewer has
	    // created, so collapsed, unrealised subtrees add nothing to the walk.
	    TreeViewer viewer = new TreeViewer(comp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
	    
	    ComparatorTreeProvider provider = new ComparatorTreeProvider();
	    viewer.setContentProvider(provider);
	    viewer.setLabelProvider(provider);
	    viewer.setInput(expr);

	    GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
	    | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
	    data.horizontalAlignment = GridData.FILL;
	    data.verticalAlignment = GridData.FILL;
	    Tree tree = viewer.getTree();
	    tree.setLayoutData(data);
 
	    return viewer;
	}
	

	class MatchingTreeListener implements ITreeViewerListener {
		TreeViewer tree;
		TreeViewer treeOther;
		boolean fDisable;
        MatchingTreeListener fOtherListener;

		MatchingTreeListener(TreeViewer tree1, TreeViewer tree2) {
			tree = tree1;
			treeOther = tree2;
			fDisable = false;
		}
		
		void setOtherListener(MatchingTreeListener listener) {
			fOtherListener = listener;
		}
		
		void setDisabled(boolean disable) {
			fDisable = disable;
		}

		/**
		 * The tree collapsed.  Correspondingly collapse the other tree.
		 */
		public void treeCollapsed(final TreeExpansionEvent event) {
			if (fDisable)
				return;
			
			Object obj = event.getElement();
			setTreeMatchingExpand(obj, false);
		}

		/**
		 * The tree expanded.  Correspondingly expand the other tree.
		 */
		public void treeExpanded(final TreeExpansionEvent event) {
			if (fDisable)
				return;
			
			Object obj = event.getElement();
			setTreeMatchingExpand(obj, true);
		}
		
		/**
		 * Expand out the other tree in a manner which matches this one
		 * @param obj : the object in this tree that triggered the expand/collapse event
		 * @param expandObj : if true then this object was expanded,  otherwise collapsed
		 */
		void setTreeMatchingExpand(Object obj, boolean expandObj) {
			// don't need to respond to the tree events generated
			// by setting the expanded elements of the other tree
			fOtherListener.setDisabled(true);
			
			// Both trees are walked from their first top-level item; the input is wrapped in a
			// single rootExpr node, so item 0 is expected to exist in each tree.
			TreeItem item = tree.getTree().getItem(0); 
			TreeItem itemOther = treeOther.getTree().getItem(0);
			
			// Walk down the graph finding all expanded elements
			// except when object is reached, then it may be expanded or collapsed
			List expandedElements = new ArrayList();
			walkItems(expandedElements, item, itemOther, obj, expandObj);
			
			Object[] elems = expandedElements.toArray();
			// Collapsing first makes the other tree's expansion state exactly the collected list,
			// so nodes collapsed here also end up collapsed there.
			treeOther.collapseAll();
			treeOther.setExpandedElements(elems);

			// Re-enabled only after setExpandedElements so the expand and collapse events it fires
			// are not mirrored back, which would bounce between the two listeners.
			fOtherListener.setDisabled(false);
		}
		
		/**
		 * Walks down both trees in parallel collecting all expanded objects
		 * @param list : collection of expanded object
		 * @param item : subtree of the first tree
		 * @param itemOther : subtree of the second tree
		 * @param obj : specific expression in the first tree to expand/collapse
		 * @param expandObj : whether the specific object is to be expanded or collapsed
		 */
		void walkItems(List list, TreeItem item, TreeItem itemOther, Object obj, boolean expandObj) {
			Object data = item.getData();
			Object dataOther = itemOther.getData();
			
			// Identity comparison is used; the event element is the same object the content
			// provider handed to this tree, not merely an equal expression.
			if (data == obj) { 
				if (expandObj) 
					list.add(dataOther);
			}
			else if (item.getExpanded()) {
				list.add(dataOther);
			}
						
			// if either of the current items are error expressions, we are done
			if (isBaseErrorExpr(data) || isBaseErrorExpr(dataOther))
				return;
			
			// The walk pairs children by index and goes only as far as the shorter child list;
			// extra children on either side are never expanded.
			int len = item.getItemCount();
			if (len > itemOther.getItemCount())
				len = itemOther.getItemCount();			

			for (int i = 0; i < len; ++i)
				walkItems(list, item.getItem(i), itemOther.getItem(i), obj, expandObj);	
		}
		
		/**
		 * Tests whether an object is an expression with head "Comparator`errorExpr" and two arguments
		 */
		boolean isBaseErrorExpr(Object obj)
		{
			if (!(obj instanceof MExpr))
				return false;
			MExpr e = (MExpr)obj;
			MExpr h = e.head();
			// The two-argument check matches the shape produced for mismatches; an errorExpr head
			// with any other argument count is not treated as a stop point.
			if (h.sameQ(errorSym) && e.length() == 2)
				return true;
			return false;
		}
	}	

}
