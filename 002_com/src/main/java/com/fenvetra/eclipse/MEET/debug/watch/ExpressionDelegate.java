/*
 * Supplies the debugger's watch-expression values for Mathematica sessions, choosing the result by
 * the kind of debug element the expression is evaluated in. A stack frame sends the expression to
 * the kernel through the first thread of its debug target. A debug target alone gets an empty
 * value, an invocation thread gets a busy placeholder, and any other context gets an error result.
 * In every case the listener is told exactly once, before evaluateExpression returns.
 */
package com.fenvetra.eclipse.MEET.debug.watch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.debug.InvocationIThread;
import com.fenvetra.eclipse.MEET.debug.MathematicaStackFrame;
import com.fenvetra.eclipse.MEET.debug.MscrapbookDebugTarget;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IWatchExpressionDelegate;
import org.eclipse.debug.core.model.IWatchExpressionListener;

public class ExpressionDelegate implements IWatchExpressionDelegate {

	  public ExpressionDelegate() {
	  }
	  
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IWatchExpressionDelegate#evaluateExpression(java.lang.String, org.eclipse.debug.core.model.IDebugElement, org.eclipse.debug.core.model.IWatchExpressionListener)
	   */
	  public void evaluateExpression(String expression, IDebugElement context, IWatchExpressionListener listener) {
	      ExpressionResult ef = null;
	      if (context instanceof MathematicaStackFrame) {
	          MathematicaStackFrame frame = (MathematicaStackFrame) context;
	          
	          MscrapbookDebugTarget dbgTarget = (MscrapbookDebugTarget)frame.getDebugTarget();
	          // Evaluation goes through the frame's debug target rather than the frame itself, so
	          // each frame of one target sees the same value.
	          String result = getExpressionValue( dbgTarget, expression);
	          if (result == null) {
	        	 // A null answer is shown as an empty value, not as an error.
	        	 result = "";
	          }
	          ef = new ExpressionResult(dbgTarget, expression, result);
	      }
	      
	      else if (context instanceof MscrapbookDebugTarget) {
	      	  ef = new ExpressionResult((MscrapbookDebugTarget)context, expression, "");
	      }
	      else if (context instanceof InvocationIThread) {
	    	  InvocationIThread thread = (InvocationIThread)context;
	    	  MscrapbookDebugTarget dbgTarget = (MscrapbookDebugTarget)thread.getDebugTarget();
	    	  // A thread context means the kernel is running, so no evaluation is attempted and
	    	  // this text is displayed instead.
	    	  String result = "... busy ...";
	    	  ef = new ExpressionResult(dbgTarget, expression, result);
	      }
	      
	      else {
	          // This is the only path that marks the result as an error; its message is empty.
	          ef = new ExpressionResult(expression, "");
	      }
	      
	      listener.watchEvaluationFinished(ef);
	  }
	  
	  private String getExpressionValue(InvocationIThread thread, String expr) {
		  // The expression text is spliced in as the argument, so "x+1" is sent as
		  // MEET`CallKernelAtomic[x+1].
		  return thread.evaluateToStringAtomic("MEET`CallKernelAtomic["+expr+"]");
	  } // getExpressionValue(InvocationIThread, String)
	  
	  private String getExpressionValue(MscrapbookDebugTarget debugTarget, String expr) {
		  try {
			  IThread[] threads = debugTarget.getThreads();
			  // Requires at least one thread, the first being an InvocationIThread; only
			  // DebugException is caught below.
			  InvocationIThread thread = (InvocationIThread)threads[0];
			  return getExpressionValue(thread, expr);
		  }
		  catch (DebugException ex) {
			  // The failure is logged and shown as an empty value rather than reported to the
			  // listener as an error.
			  MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR,ex.getMessage(),ex));
			  return "";
		  }
	} // getExpressionValue(MscrapbookDebugTarget, String)
}
