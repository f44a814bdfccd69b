/*
 * Finds the unused locals of a file with two definitions and hands their source ranges to the
 * refactoring. The test then checks that the composite change holds one text change whose edit
 * removes them all when applied to a fresh copy of the same text. The editors' extension registry
 * is replaced by proxies so the refactoring can look the file up without a workspace.
 */
package com.fenvetra.eclipse.source.refactor.unusedlocals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocumentProvider;
import com.fenvetra.eclipse.MEET.editors.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.source.problemdetectors.UnusedLocalVariableProblemDetector;
import com.fenvetra.eclipse.source.search.Fakes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * Mathematica Refactor > Remove Unused Locals: the deletions of a file, all with offsets into its
 * stored text, make one change.
 */
class UnusedLocalsRefactoringTest {

	@Test
	void theUnusedLocalsOfAFileAreRemovedInOneChange() throws Exception {
		// Three locals are unused: q and r in ul, and m in ul2. n is used, so removing m leaves "{
		// n}" with the space after its comma.
		String text = "ul[x_] := Module[{p, q, r}, p = x; p]\nul2[y_] := Module[{m, n}, n = y; n]\n";
		MathematicaSourceModel model = new MathematicaSourceModel(new SourceBuffer(new Document(text)), true);
		List positions = new ArrayList();
		for (Iterator iter = new UnusedLocalVariableProblemDetector().detect(null, model, null, new ProblemDetectorEvent(-1, -1, true, true)).iterator(); iter.hasNext();) {
			positions.add(((IProblem) iter.next()).getSourceRange());
		}
		assertEquals(3, positions.size());
		// The refactoring asks the editors' registry whether the file is a Mathematica source file;
		// the provider is made without its constructor, which needs the workspace.
		Map element = new HashMap();
		// Every getAttribute call on the configuration element answers "m", the same string the
		// file proxy gives as its extension.
		element.put("getAttribute", "m");
		// The serialization constructor runs only Object's no-argument constructor, so the
		// provider's own fields keep their default values.
		element.put("createExecutableExtension", ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(MathematicaDocumentProvider.class, Object.class.getConstructor()).newInstance());
		Map point = new HashMap();
		point.put("getConfigurationElements", new IConfigurationElement[] { (IConfigurationElement) Fakes.fake(IConfigurationElement.class, element) });
		Map registry = new HashMap();
		registry.put("getExtensionPoint", Fakes.fake(IExtensionPoint.class, point));
		final IExtensionRegistry editors = (IExtensionRegistry) Fakes.fake(IExtensionRegistry.class, registry);
		// This is a static registry setting, so it holds for any later code in the same JVM.
		RegistryFactory.setDefaultRegistryProvider(() -> editors);
		Change[] changes = ((CompositeChange) new UnusedLocalsRefactoring(Fakes.file(Fakes.project(), "ul.m", text), positions)
				.createChange(new NullProgressMonitor())).getChildren();
		assertEquals(1, changes.length);
		// The edit's offsets are into the stored text, so it is applied to a new document built
		// from that text.
		Document doc = new Document(text);
		((TextFileChange) changes[0]).getEdit().apply(doc);
		assertEquals("ul[x_] := Module[{p}, p = x; p]\nul2[y_] := Module[{ n}, n = y; n]\n", doc.get());
	}
}
