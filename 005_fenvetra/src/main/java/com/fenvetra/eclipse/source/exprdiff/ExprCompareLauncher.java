/*
 * Opens the expression compare view when needed and passes it two expression strings.
 * showCompareView runs both steps on the default Display through syncExec, so it blocks until they
 * finish. CompareViewOpener shows the view by its id and caches it in fCompareView, and this runs
 * only when no view is cached or the cached one was disposed. CompareViewSetter then reads the
 * same field and does nothing if opening failed.
 */
package com.fenvetra.eclipse.source.exprdiff;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.IWorkbenchCallProvider;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class ExprCompareLauncher implements IWorkbenchCallProvider {

	ExprCompareView fCompareView = null;
	public static String CompareViewID = 
		"com.fenvetra.eclipse.SourcePlugin.views.ExprCompareView";

	public ExprCompareLauncher() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.eclipse.MEET.launch.IWorkbenchCallProvider#getName()
	 */
	public String getName() {
		return "ExprCompareLauncher";
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.eclipse.MEET.launch.IWorkbenchCallProvider#getObject()
	 */
	public Object getObject() {
		return this;
	}

	public void showCompareView(String e1, String e2) {
		Display curr = Display.getDefault();
		if (fCompareView == null || fCompareView.getDisposed()) {
			curr.syncExec(new CompareViewOpener());
		}
		// This runs as a second syncExec, so the opener has already updated fCompareView.
		curr.syncExec(new CompareViewSetter(e1, e2));
	}
	
	/**
	 * class designed to run code on UI thread
	 */
	class CompareViewOpener implements Runnable {
		public void run() {
			// The field is cleared first, so that a swallowed PartInitException or a part of
			// another type leaves it null.
			fCompareView = null;
			IWorkbench wb = MEETPlugin.getDefault().getWorkbench();
			IWorkbenchWindow wind = wb.getActiveWorkbenchWindow();
			IWorkbenchPage page = wind.getActivePage();
			try {
				IViewPart part = page.showView(CompareViewID);
				if (part instanceof ExprCompareView) {
					fCompareView = (ExprCompareView) part;
				}
			} catch (PartInitException ex) {
			}
		}
	}
	
	/**
	 * UI Thread
	 */
	class CompareViewSetter implements Runnable {
		String fE1;
		String fE2;
		
		CompareViewSetter(String e1, String e2) {
			fE1 = e1;
			fE2 = e2;
		}
		
		public void run() {
			if (fCompareView == null) return;
			fCompareView.setExprs(fE1, fE2);
		}
	}

}
