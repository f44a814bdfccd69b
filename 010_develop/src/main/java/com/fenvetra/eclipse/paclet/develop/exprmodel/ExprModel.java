package com.fenvetra.eclipse.paclet.develop.exprmodel;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelChangeEvent;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceModelChangeEventListener;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.visitors.ToStringBufferVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Model of a file that holds one expression head[...]. The subclass reads its fields from the
 * expression in updateModelImpl and builds the expression from them in createExpression; the
 * arguments it does not know are kept and written back after its own.
 */
public abstract class ExprModel implements SourceModelChangeEventListener {

	protected MathematicaSourceModel fModel;
	/**
	 * Arguments that updateModelImpl passes to storeUnknown. Rebuilt on each read and appended
	 * after the known fields on write.
	 */
	List fUnknownArgs = new ArrayList();
	/**
	 * Set in updateSourceModel, so the change event from fModel.set does not read back the text
	 * just written.
	 */
	boolean fUpdateLock = false;

	public ExprModel(IFile sourceFile) throws ExprModelException {
		String contents;
		try {
			contents = Utils.getInputStreamAsString(sourceFile.getContents());
		} catch (CoreException e) {
			// Read failures become an ExprModelException carrying the cause's message.
			throw new ExprModelException(e.getMessage());
		} catch (IOException e) {
			throw new ExprModelException(e.getMessage());
		}
		setupModel(new MathematicaSourceModel(new StringSourceBufferImpl(contents)));
	}

	public ExprModel(MathematicaSourceModel model, IFile file) {
		setupModel(model);
	}

	void setupModel(MathematicaSourceModel model) {
		fModel = model;
		model.addChangeEventListener(this);
		// Fields are read once here and again on every change of the source.
		updateModel();
	}

	/**
	 * Reads the fields from the expression; false if it is not the expression of this model.
	 */
	protected abstract boolean updateModelImpl(MNormal e);

	protected abstract MNormal createExpression();

	/**
	 * The comment written above the expression.
	 */
	public abstract String getHeader();

	public String getModelContents() {
		return fModel.getContents();
	}

	public void modelChanged(ModelChangeEvent e) {
		updateModel();
	}

	public String getName() {
		return getClass().getName();
	}

	/**
	 * The fields are read only from a source that holds exactly one normal expression. The lock
	 * keeps the change event of updateSourceModel from reading the text back.
	 */
	synchronized void updateModel() {
		if (fUpdateLock) {
			return;
		}
		fUpdateLock = true;
		try {
			fModel.forceReparse(true);
			// Cleared before each read, so unknown arguments do not pile up across reads.
			fUnknownArgs = new ArrayList();
			List roots = fModel.getAllRootExpressions();
			// An empty source, several roots, or a root that is not normal leaves the fields as
			// they were, with no unknown arguments.
			if (roots.size() == 1) {
				MExpr e = ((Expression) roots.get(0)).getRootNode();
				if (e instanceof MNormal) {
					updateModelImpl((MNormal) e);
				}
			}
		} finally {
			fUpdateLock = false;
		}
	}

	/**
	 * Writes the header and the expression of the fields, with the unknown arguments after them,
	 * into the source.
	 */
	protected void updateSourceModel() {
		MNormal e = createExpression();
		// Unknown arguments always go after the known fields, in the order they were read.
		for (int i = 0; i < fUnknownArgs.size(); i++) {
			e.append((MExpr) fUnknownArgs.get(i));
		}
		ToStringBufferVisitor visitor = new ToStringBufferVisitor();
		e.accept(visitor);
		fUpdateLock = true;
		try {
			// The header, the expression and a newline become the whole text; anything else in the
			// file is replaced.
			fModel.set(getHeader() + visitor.getStringBuffer().toString() + "\n");
		} finally {
			fUpdateLock = false;
		}
	}

	protected void storeUnknown(MExpr e) {
		fUnknownArgs.add(e);
	}

	protected String getString(MExpr e) {
		if (e instanceof MString) {
			return ((MString) e).toJavaString();
		}
		return null;
	}

	/**
	 * True for the symbol True and for the string "True", which is how the subclasses write it.
	 */
	protected boolean getBoolean(MExpr e) {
		if (e instanceof MSymbol) {
			return ((MSymbol) e).symbolName().equals("True");
		}
		// Any other expression, including False, gives false.
		return "True".equals(getString(e));
	}

	/**
	 * A list of strings as an array; null if e is not a list of strings.
	 */
	protected String[] getStringArray(MExpr e) {
		if (!e.listQ()) {
			return null;
		}
		// Parts are 1-based: {"a", "b"} gives res[0] = "a" and res[1] = "b". An empty list gives
		// an empty array, and any part that is not a string makes the result null.
		String[] res = new String[e.length()];
		for (int i = 1; i <= e.length(); i++) {
			res[i - 1] = getString(e.part(i));
			if (res[i - 1] == null) {
				return null;
			}
		}
		return res;
	}

	/**
	 * A list of the strings; null gives an empty list.
	 */
	protected MExpr fromStringArray(String[] strs) {
		MNormal list = new MNormal(MExpr.LISTexpr);
		if (strs != null) {
			for (int i = 0; i < strs.length; i++) {
				list.append(new MString(strs[i]));
			}
		}
		return list;
	}
}
