package com.fenvetra.eclipse.paclet.develop.extensions;

import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModel;
import com.fenvetra.eclipse.paclet.develop.infomodel.PacletModelUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a paclet's Extensions list, {"Name", arg -> value, ...}. The arguments an
 * extension kind knows are ExtensionArguments; rules it does not know are kept as they were read
 * and written back after the known ones.
 */
public abstract class PacletExtension {

	protected PacletModel fModel;
	String fName;
	/**
	 * Empty by default: getArgument then finds nothing, and every rule counts as unknown.
	 */
	ExtensionArgument[] fArguments = new ExtensionArgument[0];
	List fUnknownArgs = new ArrayList();

	public PacletExtension(PacletModel model, String name) {
		fModel = model;
		fName = name;
	}

	public String getExtensionName() {
		return fName;
	}

	/**
	 * Sets the arguments this kind knows, in the order they are written.
	 */
	protected void setExtensions(ExtensionArgument[] args) {
		fArguments = args;
	}

	public ExtensionArgument getArgument(String name) {
		for (int i = 0; i < fArguments.length; i++) {
			// Names compare case-sensitively, and the first match wins.
			if (fArguments[i].getName().equals(name)) {
				return fArguments[i];
			}
		}
		return null;
	}

	/**
	 * The value of a known argument, its default when the paclet does not set it; null for a
	 * name the extension does not know.
	 */
	public String getArgumentStringValue(String name) {
		ExtensionArgument arg = getArgument(name);
		if (arg == null) {
			return null;
		}
		return arg.getStringValue();
	}

	/**
	 * Sets a known string argument; the caller writes the paclet source afterwards.
	 */
	void setArgument(String name, String value) {
		ExtensionArgument arg = getArgument(name);
		// An unknown name, or an argument that is not a string argument, is silently ignored.
		if (arg instanceof StringExtensionArgument) {
			((StringExtensionArgument) arg).setValue(value);
		}
	}

	/**
	 * Reads the rules after the name of an extension list. A part that is not a rule, or a value
	 * that a known argument cannot take, makes the whole extension invalid.
	 */
	boolean setArguments(MNormal ext) {
		// Part 1 is the name string, so rules start at part 2. In {"Application", Root -> "x", Foo
		// -> 1}, part 2 sets Root and part 3 is kept as unknown.
		for (int i = 2; i <= ext.length(); i++) {
			MExpr rule = ext.part(i);
			if (!PacletModelUtilities.isValidRule(rule)) {
				return false;
			}
			String argName = PacletModelUtilities.getStringOrSymbolName(rule.part(1));
			// A left side that is neither a string nor a symbol is kept as unknown.
			ExtensionArgument arg = (argName == null) ? null : getArgument(argName);
			if (arg == null) {
				fUnknownArgs.add(rule);
				continue;
			}
			// A failure returns at once. Arguments and unknown rules read before it keep what they
			// took.
			if (!arg.setValue(rule.part(2))) {
				return false;
			}
			// String arguments need no further check. Others go through isValidArgumentSetting,
			// which accepts everything unless a subclass overrides it.
			if (!(arg instanceof StringExtensionArgument) && !isValidArgumentSetting(arg)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The extension list as it is written into the paclet: the name, the arguments that are set
	 * and the unknown rules.
	 */
	public MExpr getExpression() {
		// The example above is written back as {"Application", Root -> "x", Foo -> 1}: known
		// arguments first, in setExtensions order.
		MNormal e = new MNormal(MExpr.LISTexpr, new MString(fName));
		for (int i = 0; i < fArguments.length; i++) {
			if (fArguments[i].isSet()) {
				e.append(fArguments[i].getExpression());
			}
		}
		for (int i = 0; i < fUnknownArgs.size(); i++) {
			e.append((MExpr) fUnknownArgs.get(i));
		}
		return e;
	}

	/**
	 * A new, empty extension of the same kind for the model.
	 */
	public abstract PacletExtension createExtension(PacletModel model);

	/**
	 * Checks an argument that is not a plain string after it has been read.
	 */
	boolean isValidArgumentSetting(ExtensionArgument arg) {
		return true;
	}
}
