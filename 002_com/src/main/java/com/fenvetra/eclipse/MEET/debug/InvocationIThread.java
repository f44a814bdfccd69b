package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.launch.InterpreterLink;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * Debug thread for an evaluation running in the kernel, backed by an interpreter link.
 * When a breakpoint is hit, the thread is suspended with the stack frames sent by the kernel.
 */
public class InvocationIThread implements IThread {

	/**
	 * Starts out neither suspended nor terminated; terminate() sets both flags to true, so
	 * canResume() and canSuspend() both return false afterwards.
	 */
	private boolean suspended_ = false, terminated_ = false;
	
	private String name_;
	private IStackFrame[] emptyStackFrames_ = new IStackFrame[0];
	private IStackFrame[] stackFrames_ = new IStackFrame[0];

	private MscrapbookDebugTarget debugTarget_;
	private InterpreterLink link_;

	private InvocationIThreadBreakState breakState_;

	public InvocationIThread(MscrapbookDebugTarget target, String name, InterpreterLink link) {

		this.debugTarget_ = target;
		// A single placeholder frame, labelled "...", takes the place of an empty array, so that a
		// resumed thread still has a top frame to show.
		this.emptyStackFrames_ = new IStackFrame[1];
		this.emptyStackFrames_[0] = new MathematicaStackFrame(this.debugTarget_, this, "...");
		this.stackFrames_ = this.emptyStackFrames_;

		this.name_ = name;
		this.link_ = link;
			
		this.suspended_ = false;
		this.terminated_ = false;
		
		this.breakState_ = new InvocationIThreadBreakState(this, link);
	}

  /**
   * Suspends the thread with the given stack frames and enters the break state.
   */
	public void breakNow(MathematicaStackFrame[] frames, boolean useDialog) {
		// The suspended flag and the frames are set before entering the break state, because
		// breakNow without a dialog blocks until the thread is resumed or stepped.
		this.setSuspended(true);
		this.setStackFrames(frames);
		
		this.breakState_.breakNow(useDialog);
	}

	public IStackFrame[] getStackFrames() throws DebugException {
		// Callers see no frames unless the thread is suspended and not terminated, even though
		// stackFrames_ keeps the placeholder.
		if (this.terminated_ || (!this.suspended_)) {
			return new IStackFrame[0];
		} else {
			return this.stackFrames_;
		}
	}

	public boolean hasStackFrames() throws DebugException { 
		if (this.terminated_ || (!this.suspended_)) {
			return false;
		} else {
			return (this.stackFrames_ != null);
		}
	}

	public int getPriority() throws DebugException {
		return 0;
	}

	public IStackFrame getTopStackFrame() throws DebugException {
		// Unlike getStackFrames, this ignores the suspended flag, so it returns the placeholder
		// frame while the thread is running.
		if ((this.stackFrames_ == null) || (this.stackFrames_.length <= 0)) {
			return null;
		} else {
			return this.stackFrames_[0];
		}
	}

	public String getName() throws DebugException {
		return this.name_;
	}

	public IBreakpoint[] getBreakpoints() {
		return this.debugTarget_.getBreakpoints(this);
	}

	@Override
	public String getModelIdentifier() {
		return "com.fenvetra.eclipse.MEET";
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this.debugTarget_;
	}

	@Override
	public ILaunch getLaunch() {
		return this.debugTarget_.getLaunch();
	}

	@Override
	public boolean canResume() {
		if (this.terminated_) {
			return false;
		}
		
		return this.suspended_;
	}
	
	@Override
	public boolean canSuspend() {
		if (this.suspended_ || this.terminated_) {
			return false;
		}

		return true;
	}

	@Override
	public boolean isSuspended() {
		return this.suspended_;
	}

	/**
   * Sets the suspended state of the thread.
   */
	public void setSuspended(boolean suspended) {
		this.suspended_ = suspended;
	}

	@Override
	public void resume() throws DebugException {
		// The suspended flag is cleared before the break state is resumed; the sleeping loop in
		// the break state checks this flag to decide whether to stop waiting.
		this.suspended_ = false;
		this.clearStackFrames();
		
		this.breakState_.resume();

		// Only a SimpleSourceLocator holds a front-end tag for this target; other locators are
		// left alone.
		ISourceLocator locator = this.debugTarget_.getLaunch().getSourceLocator();
		if (locator instanceof SimpleSourceLocator) {
			SimpleSourceLocator mLocator = (SimpleSourceLocator) locator;
			mLocator.clearFrontEndTag(this.debugTarget_);
		}
	}

	@Override
	public void suspend() throws DebugException {
		if (this.terminated_ || this.suspended_) {
			return;
		}

		// The kernel is asked to break, and the thread only becomes suspended when the kernel
		// reports the break back through breakNow.
		this.evaluateVoidAtomic("MathLink`MainThreadExecute[RuntimeTools`BreakNow[ True]]");
	}

	public boolean canStepInto() {
		return this.suspended_;
	}

	public boolean canStepOver() {
		return this.suspended_;
	}
	
	public boolean canStepReturn() {
		return this.suspended_;
	}

	public boolean isStepping() {
		return false;
	}

	public void stepInto() throws DebugException {
		this.breakState_.stepInto();
	}

	public void stepOver() throws DebugException {
		this.breakState_.stepOver();
	}

	public void stepReturn() throws DebugException {
		this.breakState_.stepReturn();
	}

	@Override
	public boolean canTerminate() {
		return !this.terminated_;
	}

	@Override
	public boolean isTerminated() {
		return this.terminated_;
	}

	@Override
	public void terminate() throws DebugException {
		// Resuming first releases a blocked break loop or dialog, so that shutting down the link
		// does not leave a waiting thread.
		this.resume();

		// Locks on the link so that the shutdown does not interleave with other users that
		// synchronize on the same link.
		synchronized (this.link_) {
			this.link_.shutdownLink();
		}

		this.terminated_ = true;
		// Marked suspended as well as terminated, so that suspend() and abortComputation() do
		// nothing from now on.
		this.suspended_ = true;
	}
	
  /**
   * Aborts the computation running in the kernel.
   */
  public void abortComputation() throws DebugException {
    // An abort is only sent while the kernel is running; a suspended or terminated thread ignores
    // it.
    if (this.terminated_ || this.suspended_) {
      return;
    }
    
    this.evaluateVoidAtomic("MathLink`MainThreadExecute[Abort[]]");
  }

	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		if (adapter.equals(ILaunch.class)) {
			return this.debugTarget_.getLaunch();
		}

		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public void setStackFrames(IStackFrame[] frames) {
		this.stackFrames_ = frames;
	}

	public void clearStackFrames() {
		this.stackFrames_ = this.emptyStackFrames_;
	}
  
  public void setMultiLink() {
    link_.setMultiLink();
  }

  public boolean getBlockBreakpoints() {
    return link_.getBlockBreakpoints();
  }
  
  /**
   * <p>
   * Evaluates string like a query in the kernels link (from the frontend), but waits for the evaluation to
   * finish before returning.
   * </p>
   * 
   * @param expr String
   */
  public void evaluateVoidAtomic(String expr) {
    breakState_.evaluateVoidAtomic(expr);
  }

  /**
   * <p>
   * Evaluates string like a query in the kernels link (from the frontend), but waits for the evaluation to
   * finish before returning.
   * </p>
   * 
   * @param expr String
   * @return the result as a string
   */
  public String evaluateToStringAtomic(String expr) {
    return breakState_.evaluateToStringAtomic(expr);
  }
  
  /**
   * Sends an object to the given function over the link.
   * 
   * @param func String
   * @param obj Object
   */
  public void evaluateSendObject(String func, Object obj) {
    link_.evaluateSendObject(func, obj);
  }

  public void evaluateMainLoop(String expr) {
    link_.evaluateMainLoop(expr);
  }
}
