/*
 * Provides a placeholder workbench view that serves as the target of a Show In request: the view
 * shows two fixed labels, and its adapter hands out an IShowInTarget. When shown, that target
 * hides this view again. It then takes the file from a FileEditorInput and the offset from a text
 * selection, and passes both to ShowInFrontEnd.doShow.
 */
package com.fenvetra.eclipse.MEET.frontend;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.part.ViewPart;

/** NotebookView is a hidden plug-in view that exists to
 * support the "Show In Notebook" features.  
 * A Show In operation needs a view to be open
 * as a destination, even though we remove the view once
 * the show in is dispatched.
 */
public class NotebookView extends ViewPart {
	CellWithCellID fCellTester;
	
	public NotebookView() {
		super();
		fCellTester = new CellWithCellID();
	}
	
	/**
	 * View id that findView looks up when the view hides itself; it must match the id under which
	 * the view is registered.
	 */
	public static String NotebookViewName = "MEETPlugin.views.MathematicaNotebookView";
	public void createPartControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		comp.setLayout(layout);
		Label label = new Label(comp, SWT.NONE);
		label.setText(fNotebookViewText1);
		label = new Label(comp, SWT.NONE);
		label.setText(fNotebookViewText2);	
	}
	
	public void setFocus() {
		// Do nothing when setting focus.
	}
	
	MExpr symCell = new MSymbol("Cell");
	MExpr symCellGroupData = new MSymbol("CellGroupData");
	
	public static final String fNotebookViewText1 = "This view exists to support the Show In Notebook feature.";
	public static final String fNotebookViewText2 = "It does not show any real content.";

	class NBViewShowInFrontEnd implements IShowInTarget {
		public boolean show(ShowInContext context) {
			// The view is hidden before the input is checked, so it is removed even when the
			// checks below reject the request.
			IWorkbenchPage page = this.getActivePage();
			// Try to hide the view.
			IViewPart part = page.findView(NotebookView.NotebookViewName);
			page.hideView(part);
			
			Object o = context.getInput();
			// Only file editor inputs with a text selection are handled; anything else returns
			// false without showing anything.
			if(!(o instanceof FileEditorInput)) 
				return false;
			IFile file = ((FileEditorInput)o).getFile();
			// Get the offset from the selection.
			ISelection sel = context.getSelection();
			if(!(sel instanceof ITextSelection)) 
				return false;
			ITextSelection tsel;
			tsel = (ITextSelection)sel;
			// Only the selection's start offset is passed on; its length is not used.
			int offset = tsel.getOffset();
			ShowInFrontEnd show = new ShowInFrontEnd();			
			return show.doShow(file, offset);
		}
		
		private IWorkbenchPage getActivePage() {
			IWorkbenchWindow activeWorkbenchWindow= getActiveWorkbenchWindow();
			if (activeWorkbenchWindow == null)
				return null;
			return activeWorkbenchWindow.getActivePage();
		}
		
		public IWorkbenchWindow getActiveWorkbenchWindow() {
			// Either step can give null: with no workbench or no active window, getActivePage
			// returns null.
			IWorkbench workBench= MEETPlugin.getDefault().getWorkbench();
			if(workBench == null) 
				return null;
			return workBench.getActiveWorkbenchWindow();
		}
	}
	
	
	/**
	 * Each request for IShowInTarget gets a new target object; any other adapter type gets null.
	 */
	public Object getAdapter(Class adapter) {
		if (IShowInTarget.class.equals(adapter))
		  return new NBViewShowInFrontEnd();
		return null;
	}
}
