/*
 * Runs the class-locate detector over a parsed text for one call head and checks the problems it
 * reports. The Java project is a proxy whose findType knows only the listed class names. Problems
 * gather in a field shared by the detect calls of one test.
 */
package com.fenvetra.eclipse.jlink.problemdetectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * The class-locate rule: a JavaNew or LoadJavaClass call whose class the Java project cannot find
 * is a problem at the call. The Java project is a minimal fake that knows the classes given.
 */
class ClassLocateProblemDetectorTest {

	List problems = new ArrayList();

	void detect(String text, String head, final String... classes) throws Exception {
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
		IJavaProject project = (IJavaProject) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IJavaProject.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("findType".equals(method.getName()) && Arrays.asList(classes).contains(args[0])) {
							// A found class is an IType proxy built on this same handler; any
							// other lookup gets null, which the detector counts as not found.
							return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IType.class }, this);
						}
						return null;
					}
				});
		new ClassLocateProblemDetector().getAllProblems(model, project, head, problems);
	}

	@Test
	void onlyTheCallNamingAnAbsentClassIsAProblem() throws Exception {
		String text = "LoadJavaClass[\"demo.Hello\"]\nLoadJavaClass[\"demo.Missing\"]\n";
		detect(text, "LoadJavaClass", "demo.Hello");

		assertEquals(1, problems.size());
		IProblem problem = (IProblem) problems.get(0);
		assertEquals("com.fenvetra.eclipse.jlink.classlocator", problem.getProblemId());
		assertEquals("Class not found", problem.getMessage());
		assertEquals("The class demo.Missing cannot be found.", problem.getLongText());
		assertEquals(1, problem.getLineNumber());
		int start = text.indexOf("LoadJavaClass[\"demo.Missing");
		// The problem's range starts at the call head, not at the class string.
		assertEquals(start, problem.getSourceRange()[0]);
	}

	@Test
	void arrayDescriptorsAreCheckedByTheirElementTypeAndNestedClassesByTheirDottedName() throws Exception {
		// "[I" passes although no listed name matches it. "[[Ljava.lang.String;" is looked up as
		// java.lang.String and "a.Outer$Inner" as a.Outer.Inner. Only "[Lno.Such;" fails, and its
		// message keeps the name as written.
		detect("JavaNew[\"[I\"]; JavaNew[\"[[Ljava.lang.String;\"]; JavaNew[\"a.Outer$Inner\"]; JavaNew[\"[Lno.Such;\"]",
				"JavaNew", "java.lang.String", "a.Outer.Inner");

		assertEquals(1, problems.size());
		assertEquals("The class [Lno.Such; cannot be found.", ((IProblem) problems.get(0)).getLongText());
	}
}
