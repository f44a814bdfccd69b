/*
 * Stack frame for the debug views, built from frame text, a numeric tag, name/value pairs for its
 * variables and a file location. Step, resume and suspend calls go to the frame's invocation
 * thread, and termination calls go to the debug target. Both must be set before those calls,
 * either by the first constructor or by setThread and setDebugTarget. The frame is also the
 * Comparator that sorts its own variables by name when the plugin asks for sorting.
 * checkTagInformation supplies a location later for a frame created without one.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

public class MathematicaStackFrame implements IStackFrame, Comparator {

	private MscrapbookDebugTarget debugTarget_;
	private InvocationIThread thread_;
	/**
	 * Text returned as the frame's name.
	 */
	private String content_;	
	private MathematicaStackVariable[] varList_;

	/**
	 * Tag kept as text; getTagNumber parses it.
	 */
	private String tag_;
	/**
	 * An empty string means no location is known yet; checkTagInformation fills it only in that
	 * state.
	 */
	private String fileName_;
	private int lineCount_;
	
	public MathematicaStackFrame(MscrapbookDebugTarget debugTarget,
			InvocationIThread thread, String content) {
		this.debugTarget_ = debugTarget;
		this.thread_ = thread;
		this.content_ = content;
		// The frame starts with no variables, tag "0" and no location.
		this.varList_ = new MathematicaStackVariable[0];
		this.tag_ = "0";		
		this.fileName_ = "";
		this.lineCount_ = 0;
	}

	/**
	 * Each inner array of vars becomes one variable. Only arrays of length 2 give a name and a
	 * value. The thread and the debug target are not set here, so setThread and setDebugTarget
	 * supply them.
	 */
	public MathematicaStackFrame(String content, String tag, String[][] vars, String fName, int lineCount, int charCount) {
		this.content_ = content;
		this.tag_ = tag;		

		if (vars != null) {
			this.varList_ = new MathematicaStackVariable[vars.length];
			for (int i = 0; i < vars.length; i++) {
				this.varList_[i] = new MathematicaStackVariable(
						this.debugTarget_, vars[i]);
			}
		} else {
			this.varList_ = new MathematicaStackVariable[0];
		}
		
		// When enabled, the variables are sorted in place using this frame's compare.
		if (MEETPlugin.shouldSortVariablesView())
			Arrays.sort(this.varList_, this); 		

		this.fileName_ = fName;
		this.lineCount_ = lineCount;
	}

	/***
	 * Orders stack variables by name, ignoring case first. 
	 */
	@Override
	public int compare(Object o1, Object o2) {
		// - we care only if we sort on MathematicaStackVariables
		if (!(o1 instanceof MathematicaStackVariable && o1 instanceof MathematicaStackVariable)) return 0;
		
		MathematicaStackVariable v1,v2;
		v1 = (MathematicaStackVariable) o1;
		v2 = (MathematicaStackVariable) o2;
		
		String name1, name2;
		try {
			name1 = v1.getName();
			name2 = v2.getName();
		} catch (DebugException e) {
			MEETPlugin.log(e);
			return 0;
		}
		
		// Case-insensitive order comes first, with case-sensitive order as the tie-breaker. For
		// example, "X" sorts before "x", because uppercase letters have lower character codes.
		int res = name1.compareToIgnoreCase(name2);
		if (res == 0)
			return name1.compareTo(name2);
		else
			return res;
	}


	/***
	 * Fills in the file name and line number when the frame has no file name yet. 
	 */
	public void checkTagInformation(int line, String file) {
	
		// Only the first known location is kept, and a null file is ignored.
		if (this.fileName_.length() == 0) {
			if (file != null) {
				this.fileName_ = file;
				this.lineCount_ = line;
			}
		}

	}

	
	@Override
	public IThread getThread() {
		return this.thread_;
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		return this.varList_;
	}

	@Override
	public boolean hasVariables() throws DebugException {
		// Reports variables even when the list is empty.
		return true;
	}

	@Override
	public int getLineNumber() throws DebugException {
		return this.lineCount_;
	}

	public String getFileName() throws DebugException {
		return this.fileName_;
	}

	@Override
	public int getCharStart() throws DebugException {
		// -1 for both character positions tells the debug framework that no character range is
		// known.
		return -1;
	}

	@Override
	public int getCharEnd() throws DebugException {
		return -1;
	}

	@Override
	public String getName() throws DebugException {
		return this.content_;
	}

	@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return new IRegisterGroup[0];
	}

	@Override
	public boolean hasRegisterGroups() throws DebugException {
		return false;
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
	public boolean canStepInto() {
		return this.thread_.canStepInto();
	}

	@Override
	public boolean canStepOver() {
		return this.thread_.canStepOver();
	}

	@Override
	public boolean canStepReturn() {
		return this.thread_.canStepReturn();
	}

	@Override
	public boolean isStepping() {
		return false;
	}

	@Override
	public void stepInto() throws DebugException {
		this.thread_.stepInto();
	}

	@Override
	public void stepOver() throws DebugException {
		this.thread_.stepOver();
	}

	@Override
	public void stepReturn() throws DebugException {
		this.thread_.stepReturn();

	}

	@Override
	public boolean canResume() {
		return this.thread_.canResume();
	}

	@Override
	public boolean canSuspend() {
		return this.thread_.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return this.thread_.isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		this.thread_.resume();
	}

	@Override
	public void suspend() throws DebugException {
		this.thread_.suspend();
	}

	@Override
	public boolean canTerminate() {
		return this.debugTarget_.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return this.debugTarget_.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		this.debugTarget_.terminate();
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Adapters come from the platform adapter manager.
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public void setThread(IThread thread) {
		// The argument must be an InvocationIThread, as the cast requires.
		this.thread_ = (InvocationIThread) thread;
	}

	public void setDebugTarget(MscrapbookDebugTarget debugTarget) {
		this.debugTarget_ = debugTarget;
	}

	public String getTag() {
		return this.tag_;
	}
	
	public int getTagNumber() {
		// A null or empty tag counts as 0. Otherwise the tag must be a decimal integer, so "12"
		// gives 12, and any other text throws NumberFormatException.
		if(this.tag_ == null || this.tag_.equals(""))
			return 0;
			
		return Integer.parseInt(this.tag_);
	}

}
