package com.fenvetra.eclipse.MEET.builders.markerupdaters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The TODO scanner: each TODO in a comment becomes a task marker from the TODO to the end of its
 * line (or of the comment), on the line where the TODO stands. The file is a minimal fake that
 * records the markers created on it.
 */
class TodoMarkerUpdaterTest {

	List markers = new ArrayList();

	/**
	 * Every call on the returned object goes to the handler, so a fake needs to answer only the
	 * methods the code under test uses.
	 */
	Object fake(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, handler);
	}

	IResource file() {
		// The workspace runs any ICoreRunnable handed to run at once, with a null monitor. Work
		// the updater does through the workspace is therefore finished when update returns.
		final IWorkspace workspace = (IWorkspace) fake(IWorkspace.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if ("run".equals(method.getName())) {
					((ICoreRunnable) args[0]).run(null);
				}
				return null;
			}
		});
		return (IResource) fake(IResource.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if ("getWorkspace".equals(method.getName())) {
					return workspace;
				}
				// Each marker must be created as a task marker. Only the one-argument
				// setAttributes, the Map form, is recorded; the two-array form and single
				// setAttribute calls are ignored.
				if ("createMarker".equals(method.getName())) {
					assertEquals(IMarker.TASK, args[0]);
					return fake(IMarker.class, new InvocationHandler() {
						public Object invoke(Object marker, Method m, Object[] a) {
							if ("setAttributes".equals(m.getName()) && a.length == 1) {
								markers.add(a[0]);
							}
							return null;
						}
					});
				}
				// Any other call on the file returns null.
				return null;
			}
		});
	}

	@Test
	void eachTodoGetsATaskMarkerOnItsOwnLine() {
		String text = "(* notes\n   TODO: one\n   TODO: two*)\nx = 1 (*TODO three*)\n";
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
		new TodoMarkerUpdater().update(file(), model, null, new ProblemDetectorEvent(-1, -1, true, true), null);
		assertEquals(3, markers.size());
		String[] messages = { "TODO: one", "TODO: two", "TODO three" };
		int[] lines = { 2, 3, 4 };
		for (int i = 0; i < 3; i++) {
			Map attributes = (Map) markers.get(i);
			assertEquals(messages[i], attributes.get(IMarker.MESSAGE));
			assertEquals(Integer.valueOf(lines[i]), attributes.get(IMarker.LINE_NUMBER));
			// CHAR_START is an offset into the whole text, not into the line, so indexOf over the
			// full string gives the expected value.
			assertEquals(Integer.valueOf(text.indexOf(messages[i])), attributes.get(IMarker.CHAR_START));
		}
	}
}
