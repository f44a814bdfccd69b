/*
 * Drives the break of one invocation thread. In dialog mode breakNow only fires a breakpoint
 * suspend event. Otherwise it also blocks the calling thread until resume or a step. The blocking
 * loop waits on conditionVar and leaves when the thread is no longer suspended or sleepOn becomes
 * false. The step methods clear sleepOn and record which step to take. endBreakpoint then sets the
 * kernel's debug handle for that step and fires a resume event, and kernel evaluations are
 * serialized on the same conditionVar monitor.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.InterpreterLink;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;

public class InvocationIThreadBreakState {
  /**
   * Cleared by the step methods to release the sleep loop, and reset to true whenever a sleep
   * begins.
   */
  private boolean sleepOn = true;
  /**
   * The step kind passed to endBreakpoint once the loop ends; it holds one of the STEP_ constants.
   */
  private int wakeUpState = STEP_CONTINUE;

  public static final int STEP_CONTINUE= 0;
  public static final int STEP_OVER = 1;
  public static final int STEP_RETURN = 2;
  public static final int STEP_INTO = 3;

  private InterpreterLink fLink;
  /**
   * Monitor used both for the wait/notify handshake with resume and to serialize kernel
   * evaluations through the link.
   */
  private Object conditionVar = new Object();
  boolean fUseDialog;

  /**
   * Invocation thread currently operating.
   */
  InvocationIThread fThread;

  public InvocationIThreadBreakState(InvocationIThread thread, InterpreterLink link) {
    fLink = link;
    fThread = thread;

  }

  /**
   * Enters the break state, either through a dialog or by blocking until resumed or stepped.
   */
  public void breakNow(boolean useDialog) {
    fUseDialog = useDialog;
    if (useDialog)
      this.startBreakpoint();
    else
      this.runBreakpointSleep();
  }

  /**
   * Leaves the break state and lets the kernel continue.
   */
  public void resume() throws DebugException {
    // In dialog mode no Java thread is blocked, so leaving means exiting the kernel dialog and
    // firing the resume event directly.
    if (fUseDialog) {
      evaluateVoidAtomic("ExitDialog[]");
      endBreakpoint(STEP_CONTINUE);
    } else {
      // The thread's resume clears its suspended flag before calling here, so the woken loop sees
      // it and exits.
      synchronized (conditionVar) {
        conditionVar.notifyAll();
      }
    }
  }

  public void endBreakpoint(int state) {
    switch (state) {
      case STEP_OVER:
        this.evaluateVoidAtomic("RuntimeTools`DebugHandle = RuntimeTools`DebugNext;");
      break;
      case STEP_RETURN:
        this.evaluateVoidAtomic("RuntimeTools`DebugHandle = RuntimeTools`DebugFinish;");
      break;
      case STEP_INTO:
        this.evaluateVoidAtomic("RuntimeTools`DebugHandle = RuntimeTools`DebugStep;");
      break;
      default:
        break;
    }

    DebugEvent continueEvent = new DebugEvent(
            fThread, DebugEvent.RESUME, DebugEvent.UNSPECIFIED);
    this.fireEvent(continueEvent);
  }

  /**
   * Notifies listeners that the thread has suspended at a breakpoint.
   */
  public void startBreakpoint() {
  
  	DebugEvent event = new DebugEvent(fThread, DebugEvent.SUSPEND, 
  			DebugEvent.BREAKPOINT);
    this.fireEvent(event);
  }  
  
  public void runBreakpointSleep() {
    DebugEvent event = new DebugEvent(fThread, DebugEvent.SUSPEND, 
        DebugEvent.BREAKPOINT);
    this.fireEvent(event);
    
    try {
      boolean running = true;
      setSleepOn(true, STEP_CONTINUE);
      while (running) {
        
        synchronized (conditionVar) {
          if (fThread.isSuspended()) {
            // Times out after one second, so a step, which only clears sleepOn without notifying,
            // is noticed within about that long. While waiting, the monitor is released so
            // evaluations can run.
            conditionVar.wait(1000);
            running = getSleepOn();
          } else {
            running = false;
          }
        }
      }
    } catch (InterruptedException e1) {
      MEETPlugin.getDefault().getLog()
          .log(new MathematicaStatus(IStatus.ERROR, e1.getMessage(), e1));
    }
    // A plain resume leaves wakeUpState at STEP_CONTINUE, so no handle is set. After stepOver it
    // is STEP_OVER and the kernel gets DebugNext.
    endBreakpoint(getWakeUpState());
  }
    
  synchronized void setSleepOn(boolean value, int wakeUpState) {
    this.sleepOn = value;
    this.wakeUpState = wakeUpState;
  }
  
  synchronized boolean getSleepOn() {
    return this.sleepOn;
  }
  
  synchronized int getWakeUpState() {
    return this.wakeUpState;
  }
  
  protected void fireEvent(DebugEvent event) {
    DebugPlugin manager = DebugPlugin.getDefault();
    if (manager != null) {
      manager.fireDebugEventSet(new DebugEvent[] { event });
    }
  }

  public void stepInto() throws DebugException {
    setSleepOn(false, STEP_INTO);
  }

  public void stepOver() throws DebugException {
    setSleepOn(false, STEP_OVER);
  }

  public void stepReturn() throws DebugException {
    setSleepOn(false, STEP_RETURN);
  }

  public void evaluateVoidAtomic(String expr) {
    synchronized (conditionVar) {
      fLink.evaluateVoidAtomic(expr);
    }
  }

  public String evaluateToStringAtomic(String expr) {
    synchronized (conditionVar) {
      return fLink.evaluateToStringAtomic(expr);
    }
  }
}
