package com.fenvetra.eclipse.source.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.junit.jupiter.api.Test;

/**
 * Commenting a selection and uncommenting the comment at the caret, as the editor's Add Comment
 * and Remove Comment actions do. (Toggle Comment makes its edits as a refactoring document change,
 * which needs the file buffers of a running workspace, so it is left to the workbench.)
 */
public class CommentTest {

	/** A document whose source model needs no running workbench. */
	public static class Doc extends MathematicaDocument {
		/**
		 * Built on the first request, then reused.
		 */
		MathematicaSourceModel model;

		public Doc(String text) {
			super(text);
		}

		public MathematicaSourceModel getSourceModel() {
			if (model == null) {
				model = new MathematicaSourceModel(new SourceBuffer(this), true);
			}
			return model;
		}
	}

	/**
	 * The editor, as far as the actions read it: its document and selection. It is made without its
	 * constructor, which needs the running core plug-in.
	 */
	static class Editor extends MathematicaSourceEditor {
		/**
		 * Set by editor(). Since no constructor or field initializer runs, these fields are null
		 * until then.
		 */
		Doc fDoc;
		TextSelection fSelection;

		public IDocumentProvider getDocumentProvider() {
			// The proxy returns fDoc from every method, so getDocument yields the test document.
			// Only calls whose return type fits the answer can succeed.
			return (IDocumentProvider) fake(IDocumentProvider.class, fDoc);
		}

		public ISelectionProvider getSelectionProvider() {
			return (ISelectionProvider) fake(ISelectionProvider.class, fSelection);
		}

		public IEditorSite getEditorSite() {
			// Every site method returns the fake selection provider.
			return (IEditorSite) fake(IEditorSite.class, getSelectionProvider());
		}
	}

	/**
	 * Every method of the proxy returns answer, whatever its name or arguments.
	 */
	static Object fake(Class type, final Object answer) {
		return Proxy.newProxyInstance(CommentTest.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return answer;
			}
		});
	}

	static Editor editor(String text, TextSelection selection) throws Exception {
		// allocateInstance makes the editor without running any of its constructors or field
		// initializers.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object u = unsafe.get(null);
		Editor editor = (Editor) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, Editor.class);
		editor.fDoc = new Doc(text);
		editor.fSelection = selection;
		return editor;
	}

	@Test
	void aSelectionIsCommentedAndTheCommentAtTheCaretUncommented() throws Exception {
		// Offset 9 with length 5 covers "x + 1" after "g[x_] := ".
		Editor editor = editor("g[x_] := x + 1\n", new TextSelection(9, 5));
		AddComment add = new AddComment();
		add.setActiveEditor(null, editor);
		// Handed the selection directly, since no workbench sends selection events.
		add.selectionChanged(null, editor.fSelection);
		add.run(null);
		assertEquals("g[x_] := (*x + 1*)\n", editor.fDoc.get());

		// Caret at 12 lies inside the comment, just after "(*x".
		editor = editor("g[x_] := (*x + 1*)\n", new TextSelection(12, 0));
		RemoveComment remove = new RemoveComment();
		remove.setActiveEditor(null, editor);
		remove.run(null);
		assertEquals("g[x_] := x + 1\n", editor.fDoc.get());
	}
}
