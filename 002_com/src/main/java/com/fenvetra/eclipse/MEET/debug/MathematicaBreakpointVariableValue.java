/*
 * Leaf debug value holding a fixed expression string. The debug UI shows the string as is, the
 * value reports type Expression, and it has no child variables. Launch and debug target come from
 * the owning MscrapbookDebugTarget, and other adapters go to the platform adapter manager.
 */
package com.fenvetra.eclipse.MEET.debug;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class MathematicaBreakpointVariableValue implements IValue {
	
	private MscrapbookDebugTarget debugTarget_;
	private String content_;

	public MathematicaBreakpointVariableValue(MscrapbookDebugTarget debugTarget, String content) {
		debugTarget_ = debugTarget;
		// Returned unchanged by getValueString; nothing here parses or refreshes it.
		content_ = content;
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		return "Expression";
	}

	@Override
	public String getValueString() throws DebugException {
		return content_;
	}

	@Override
	public boolean isAllocated() throws DebugException {
		return true;
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		// Empty, matching hasVariables returning false, so the value has no children to expand.
		return new IVariable[0];
	}

	@Override
	public boolean hasVariables() throws DebugException {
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

  @SuppressWarnings("rawtypes")
  @Override
	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

}
