/*
 * Adapts the Mathematica source editor so that it can serve as a page of a form editor. It keeps
 * the page bookkeeping the form editor asks for in plain fields: editor, id, tab title, index and
 * active flag. The page has no managed form, never refuses to be left, and reveals no objects. Its
 * control is taken from the widgets the source editor builds.
 */
package com.fenvetra.eclipse.paclet.develop.editors;

import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * The source page of the PacletInfo editor: the Mathematica source editor on PacletInfo.m, as a
 * page of the form editor with its own id and tab title.
 */
public class PacletSourceEditor extends MathematicaSourceEditor implements IFormPage {

	FormEditor fEditor;
	String fId;
	String fTitle;
	/**
	 * Stays -1 until the form editor gives the page its position through setIndex.
	 */
	int fIndex = -1;
	boolean fActive = false;
	Control fControl;

	public PacletSourceEditor(FormEditor editor, String id) {
		this(editor, id, "PacletInfo.m");
	}

	PacletSourceEditor(FormEditor editor, String id, String title) {
		fEditor = editor;
		fId = id;
		fTitle = title;
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// The source editor adds its widgets to parent, and the first child becomes the page
		// control. When nothing was added, parent itself is used.
		Control[] children = parent.getChildren();
		fControl = children.length > 0 ? children[0] : parent;
	}

	public String getTitle() {
		return fTitle;
	}

	public void initialize(FormEditor editor) {
		fEditor = editor;
	}

	public FormEditor getEditor() {
		return fEditor;
	}

	public IManagedForm getManagedForm() {
		return null;
	}

	public void setActive(boolean active) {
		fActive = active;
	}

	public boolean isActive() {
		return fActive;
	}

	public boolean canLeaveThePage() {
		return true;
	}

	public Control getPartControl() {
		return fControl;
	}

	public String getId() {
		return fId;
	}

	public int getIndex() {
		return fIndex;
	}

	public void setIndex(int index) {
		fIndex = index;
	}

	public boolean isEditor() {
		return true;
	}

	public boolean selectReveal(Object object) {
		return false;
	}
}
