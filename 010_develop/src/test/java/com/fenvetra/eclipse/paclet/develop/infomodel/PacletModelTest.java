/*
 * Tests PacletModel reading PacletInfo text into name, version, Wolfram version and extensions,
 * and writing its contents back after edits. Each model is made with allocateInstance, which runs
 * no constructor, and then set up with setupModel over a source model built from a string. The
 * round-trip test reads the written text again to check that the edit survives and the extensions
 * keep their order; the other tests cover a single extension given without an outer list, and
 * where a newly set guide page goes in Resources.
 */
package com.fenvetra.eclipse.paclet.develop.infomodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.paclet.develop.extensions.DocumentationExtension;
import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * The paclet model over the text of a PacletInfo.m. Its environment needs a running workspace,
 * so the model is made without its constructor and set up on the source model alone, as its
 * constructors do before they make the environment.
 */
class PacletModelTest {

	static final String PACLET_INFO = "Paclet[\n"
			+ "    Name -> \"PacletDemo\",\n"
			+ "    Version -> \"0.0.1\",\n"
			+ "    WolframVersion -> \"6+\",\n"
			+ "    Extensions -> {\n"
			+ "        {\"Kernel\", Context -> \"PacletDemo`\"},\n"
			+ "        {\"Documentation\", Language -> \"English\"}\n"
			+ "    }\n"
			+ "]\n";

	static PacletModel read(String text) throws Exception {
		// The JDK's internal Unsafe singleton is read by reflection because its field is private.
		Class unsafeClass = Class.forName("sun.misc.Unsafe");
		Field f = unsafeClass.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		// allocateInstance makes a PacletModel with every field at its default and no constructor
		// run, so only what setupModel fills is set.
		PacletModel model = (PacletModel) unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, PacletModel.class);
		// The source model parses the given text; setupModel reads the paclet fields from it.
		model.setupModel(new MathematicaSourceModel(new StringSourceBufferImpl(text)));
		return model;
	}

	static String names(PacletExtension[] exts) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < exts.length; i++) {
			// Each name is followed by a semicolon, so a Kernel and a Documentation extension give
			// "Kernel;Documentation;".
			buff.append(exts[i].getExtensionName() + ";");
		}
		return buff.toString();
	}

	@Test
	void readsPacletInfoAndWritesItBackAfterAnEdit() throws Exception {
		PacletModel model = read(PACLET_INFO);
		assertEquals("PacletDemo", model.getName());
		assertEquals("0.0.1", model.getVersion());
		// A WolframVersion of "6+" makes isVersion6 true here.
		assertTrue(model.isVersion6());
		assertEquals("Kernel;Documentation;", names(model.getExtensions()));
		assertEquals("English", ((DocumentationExtension) model.getExtension("Documentation")).getLanguage());

		model.setVersion("0.0.2");
		String written = model.getModelContents();
		assertTrue(written.startsWith("(* Paclet Info File *)"));
		assertTrue(written.contains("    Version -> \"0.0.2\",\n"));
		// The eight-space indent and trailing comma show each extension written on a line of its
		// own.
		assertTrue(written.contains("        {\"Kernel\", Context -> \"PacletDemo`\"},\n"));

		// Reading the written text back checks that the output parses to the same fields.
		PacletModel again = read(written);
		assertEquals("PacletDemo", again.getName());
		assertEquals("0.0.2", again.getVersion());
		assertEquals("6+", again.getWolframVersion());
		assertEquals("Kernel;Documentation;", names(again.getExtensions()));
	}

	@Test
	void singleExtensionGivenDirectlyIsOneExtension() throws Exception {
		// Extensions -> {"Kernel", Root -> "k"} is one extension list rather than a list of lists,
		// and is read as a single Kernel extension.
		PacletModel model = read("Paclet[Name -> \"A\", Version -> \"1\", Extensions -> {\"Kernel\", Root -> \"k\"}]");
		assertEquals("Kernel;", names(model.getExtensions()));
	}

	@Test
	void settingTheGuidePageOfAVersion6PacletPutsItFirstInResources() throws Exception {
		PacletModel model = read("Paclet[Name -> \"A\", Version -> \"1\", WolframVersion -> \"6+\", "
				+ "Extensions -> {{\"Documentation\", Resources -> {\"Tutorials/T\", \"Guides/Old\"}}}]");
		// The guide page name is taken from the "Guides/Old" resource, without its folder.
		assertEquals("Old", ((DocumentationExtension) model.getExtension("Documentation")).getPacletGuidePage());
		model.setPacletGuidePage("New");
		assertEquals("New", ((DocumentationExtension) model.getExtension("Documentation")).getPacletGuidePage());
		// The new guide goes first in Resources and the old entries stay behind it in their order.
		assertTrue(model.getModelContents().contains("Resources -> {\"Guides/New\", \"Tutorials/T\", \"Guides/Old\"}"));
	}
}
