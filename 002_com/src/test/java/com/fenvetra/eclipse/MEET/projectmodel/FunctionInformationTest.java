/*
 * Reads the shipped function-information resources from the classpath as source models and merges
 * them into one template map keyed by symbol name, then checks argument counts and option symbols
 * of a few built-ins. Both files go into the same map, the patched file first, each call getting a
 * fresh map as its third argument. A second test feeds usage lines one at a time to addAboutSymbol
 * and checks that a usage string spanning two lines does not stop the next usage from being read.
 */
package com.fenvetra.eclipse.MEET.projectmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager.BaseFunctionTemplate;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The function information the plug-in ships (TextResources/), read as the project model manager
 * reads it into the system function templates that content assist, hover and the problem
 * detectors use.
 */
class FunctionInformationTest {

	/**
	 * Loads a resource under /TextResources/ as UTF-8 text and parses it with the flag false; the
	 * finally block closes the stream even if parsing throws.
	 */
	static MathematicaSourceModel read(String name) throws Exception {
		InputStream in = FunctionInformationTest.class.getResourceAsStream("/TextResources/" + name);
		try {
			return new MathematicaSourceModel(new StringSourceBufferImpl(new String(in.readAllBytes(), "UTF-8")), false);
		} finally {
			in.close();
		}
	}

	@Test
	void builtInsGetTheirArgumentCountsAndOptions() throws Exception {
		Map templates = new HashMap();
		// Both calls write into the same templates map, so lookups below see entries from either
		// file.
		MathematicaProjectModelManager.addSourceModelToTemplates(templates, read("PatchedFunctionInformation.m"), new HashMap());
		MathematicaProjectModelManager.addSourceModelToTemplates(templates, read("FunctionInformation.m"), new HashMap());
		BaseFunctionTemplate length = (BaseFunctionTemplate) templates.get("Length");
		assertEquals(1, length.getMinArgumentCount());
		assertEquals(1, length.getMaxArgumentCount());
		BaseFunctionTemplate plot = (BaseFunctionTemplate) templates.get("Plot");
		assertEquals(2, plot.getMinArgumentCount());
		// Plot's maximum is the UNBOUNDED constant rather than a count, with at least two
		// arguments required.
		assertEquals(FunctionTemplateManager.UNBOUNDED, plot.getMaxArgumentCount());
		assertTrue(plot.getOptionSymbols().contains("PlotRange"));
		BaseFunctionTemplate ifTemplate = (BaseFunctionTemplate) templates.get("If");
		assertEquals(2, ifTemplate.getMinArgumentCount());
		// If accepts from two to four arguments.
		assertEquals(4, ifTemplate.getMaxArgumentCount());
		assertEquals(2, ((BaseFunctionTemplate) templates.get("KeyValueMap")).getMinArgumentCount());
	}

	@Test
	void usageLinesAfterAMultiLineUsageAreStillRead() {
		Map usage = new HashMap();
		// The first line opens a quoted usage that is closed only on the following line.
		MathematicaProjectModelManager.addAboutSymbol(usage, "Foo::usage = \"Foo[x] spans");
		MathematicaProjectModelManager.addAboutSymbol(usage, "two lines.\"");
		MathematicaProjectModelManager.addAboutSymbol(usage, "Bar::usage = \"Bar[x] fits on one line.\"");
		// The stored usage is the text between the quotes, keyed by the symbol name before
		// ::usage.
		assertEquals("Bar[x] fits on one line.", usage.get("Bar"));
	}
}
