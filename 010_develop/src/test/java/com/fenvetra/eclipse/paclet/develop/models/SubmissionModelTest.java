/*
 * Reads a submission-info text into a SubmissionModel and checks two fields. It then turns
 * encoding on, writes the model out, and reads that output back to check that Encode, Price,
 * Description and the Homepage rule all survive the round trip.
 */
package com.fenvetra.eclipse.paclet.develop.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

/**
 * The submission model over the text of a SubmissionInfo.m, as the new submission info wizard
 * writes it; the file is a stand-in, since the model only asks it for its project.
 */
class SubmissionModelTest {

	static final String SUBMISSION_INFO = "SubmissionInfo[\n"
			+ "  \"AdditionalRequirements\" -> \"\",\n"
			+ "  \"KeyFeatures\" -> \"Fast\",\n"
			+ "  \"NewInVersion\" -> \"\",\n"
			+ "  \"Price\" -> \"19.95\",\n"
			+ "  \"Description\" -> \"Demo\",\n"
			+ "  \"SearchTerms\" -> {\"demo\" ,\"doubling\"},\n"
			+ "  \"Homepage\" -> \"none\"\n"
			+ "]";

	static SubmissionModel read(String text) {
		// Every IFile method of this proxy returns null, so only methods with object results can
		// be called on it without a NullPointerException.
		IFile file = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class[] { IFile.class }, (proxy, method, args) -> null);
		return new SubmissionModel(new MathematicaSourceModel(new StringSourceBufferImpl(text)), file);
	}

	@Test
	void editedFieldsAndUnknownRulesAreWrittenBack() {
		SubmissionModel model = read(SUBMISSION_INFO);
		assertEquals("Fast", model.getKeyFeatures());
		// The list's two terms come back joined by a comma and a space; the source's space before
		// the comma is not kept.
		assertEquals("demo, doubling", model.getSearchTermsString());

		model.setEncode(true);
		String written = model.getModelContents();
		assertTrue(written.startsWith("(* Submission Info File *)"));
		assertTrue(written.contains("\"Homepage\" -> \"none\""));

		SubmissionModel again = read(written);
		assertTrue(again.getEncode());
		assertEquals("19.95", again.getPrice());
		assertEquals("Demo", again.getDescription());
	}
}
