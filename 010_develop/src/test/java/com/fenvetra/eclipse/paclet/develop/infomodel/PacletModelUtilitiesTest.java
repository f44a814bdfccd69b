/*
 * Tests the checks of PacletInfo and submission element values against the format files of the
 * plug-in. Before any test the plug-in is started with a BundleContext proxy whose bundle answers
 * getEntry with the class-path resource of the same name, so the format files are read from the
 * test class path; every other call on either proxy returns null.
 */
package com.fenvetra.eclipse.paclet.develop.infomodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Checks element values against the format files the plug-in ships (TextResources), read
 * through the plug-in's bundle; the bundle is a stand-in whose entries are the built plug-in's
 * files.
 */
class PacletModelUtilitiesTest {

	@BeforeAll
	static void startPlugin() throws Exception {
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getEntry") ? PacletModelUtilitiesTest.class.getResource("/" + args[0]) : null);
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
		new PacletDevelopPlugin().start(context);
	}

	@Test
	void pacletNameMustStartWithALetterAndHoldOnlyLettersAndDigits() {
		assertTrue(PacletModelUtilities.isValidPacletInfoElement("PacletName", "PacletDemo2"));
		// A leading digit and, below, an inner space each break the PacletName rule.
		assertFalse(PacletModelUtilities.isValidPacletInfoElement("PacletName", "2Demo"));
		assertFalse(PacletModelUtilities.isValidPacletInfoElement("PacletName", "Paclet Demo"));
		assertEquals("The paclet name must start with a letter and hold only letters and digits.",
				PacletModelUtilities.getPacletErrorMessageForRule("PacletName"));
	}

	@Test
	void submissionNeedsADescriptionAndANumericPrice() {
		// A description of only a space fails, and a price passes only as a number, "19.95" but
		// not "cheap".
		assertFalse(PacletModelUtilities.isValidSubmissionInfoElement("SubmissionDescription", " "));
		assertTrue(PacletModelUtilities.isValidSubmissionInfoElement("Price", "19.95"));
		assertFalse(PacletModelUtilities.isValidSubmissionInfoElement("Price", "cheap"));
	}
}
