package com.fenvetra.eclipse.MEET.launch;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.WorkbenchPage;

/*
 * Workbench components that expect to be called from JLink use this object, 
 * which can run evaluations in the UI thread when asked to. 
 */
public class InterpreterLinkProxy {

	private InterpreterLink fLink;
	
	WorkbenchPage foo; 
	
	public InterpreterLinkProxy(InterpreterLink link) {
		fLink = link; 
	}
	
	/*
	 * evaluate in whatever thread this method gets called in
	 */
	public void evaluate(String cmd) {
		fLink.evaluateVoidAtomic(cmd);
	}
	
	/*
	 * evaluate in the UI thread
	 */
	public void evaluateInUI(String cmd) {
		// asyncExec returns at once; the command runs later on the UI thread, so callers get no
		// result or error from it.
		Display curr = Display.getDefault();
		curr.asyncExec(new LinkProxyRunnable(cmd));
	}
	
	class LinkProxyRunnable implements Runnable {

		String fCmd;
		
		LinkProxyRunnable(String cmd) {
			fCmd = cmd; 
		}
		public void run() {
			fLink.evaluateVoidAtomic(fCmd);
		}
		
	}

}
