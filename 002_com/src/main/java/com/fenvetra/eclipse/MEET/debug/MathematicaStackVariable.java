/*
 * One local variable of a stack frame, holding its name and value text as received. getValue
 * creates the value object on first use and reuses it after that; the object wraps the text for
 * detail display. Modification is not supported: both setters do nothing, and both verify methods
 * return false.
 */
package com.fenvetra.eclipse.MEET.debug;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class MathematicaStackVariable implements IVariable {

	private MscrapbookDebugTarget debugTarget_;
	private String value_;
	private String name_;
	private IValue valueObject_;

	public MathematicaStackVariable(MscrapbookDebugTarget debugTarget,
			String[] content) {
		this.debugTarget_ = debugTarget;
		// Only a two-element array fills the name and the value; any other input leaves both null.
		if (content != null && content.length == 2) {
			this.name_ = content[0];
			this.value_ = content[1];

		}
	}

	@Override
	public IValue getValue() throws DebugException {
		// Created once and cached, so repeated calls return the same instance.
		if (valueObject_ == null) { 
			valueObject_ = new MathematicaBreakpointVariableValue(
					this.debugTarget_, this.value_);
		} 
		return this.valueObject_;
	}

	@Override
	public String getName() throws DebugException {
		return this.name_;
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		// The same type name is reported for every variable.
		return "Local Reference Type";
	}

	@Override
	public boolean hasValueChanged() throws DebugException {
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
	public void setValue(String expression) throws DebugException {
		// value modification is not supported
	}

	@Override
	public void setValue(IValue value) throws DebugException {
		// value modification is not supported
	}

	@Override
	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}

	@Override
	public boolean verifyValue(IValue value) throws DebugException {
		return false;
	}

	@Override
	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

}
