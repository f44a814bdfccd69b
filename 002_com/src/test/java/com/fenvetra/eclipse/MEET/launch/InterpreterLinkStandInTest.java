package com.fenvetra.eclipse.MEET.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkFactory;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Opens a kernel link the way InterpreterLink launches a kernel directly, and drives it through
 * InterpreterLink's own loop; the stand-in kernel behind it answers every evaluation unevaluated.
 */
class InterpreterLinkStandInTest {

	@Test
	void launchedKernelAnswersEachEvaluationUnevaluated() throws Exception {
		String quote = InterpreterLink.getSystemQuote();
		KernelLink link = MathLinkFactory.createKernelLink(new String[] { "-linkmode", "launch", "-linkname",
				quote + "/opt/none/MathKernel" + quote + " -mathlink" });
		try {
			link.connect(5000);
			link.discardAnswer();	// the kernel's first prompt
			InterpreterLink.evaluateMainLoop(link, "1");
			assertEquals("True", link.evaluateToOutputForm("True", 0));
			assertTrue(link.evaluateToOutputForm("$Version", 0).startsWith("Stand-in kernel"));
			String file = InterpreterLink.toMathematicaInput("/tmp/Launch Test.m");
			assertEquals("FileType[" + file + "]", link.evaluateToInputForm("FileType[" + file + "]", 0));
			link.evaluate("{\"a\", f[b]}");
			link.waitForAnswer();
			assertEquals(Arrays.asList(new String[] { "\"a\"", "f[b]" }), InterpreterLink.exprToStringList(link.getExpr()));
		} finally {
			link.close();
		}
	}
}
