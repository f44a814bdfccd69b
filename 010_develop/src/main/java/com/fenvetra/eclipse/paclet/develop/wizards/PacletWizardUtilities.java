/*
 * Builds Mathematica source text for new paclet info and submission info files and returns it as
 * an in-memory byte stream. Both texts start with a comment header holding a title and the
 * creation date from appendNameAndDate. In the submission text every value goes through
 * MathematicaDebug.toMathematicaInput, while the paclet text puts the paclet name and root
 * straight between quotes. Bytes come from String.getBytes, so they use the platform default
 * charset.
 */
package com.fenvetra.eclipse.paclet.develop.wizards;

import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public class PacletWizardUtilities {
	
	IProgressMonitor monitor;

	public PacletWizardUtilities(IProgressMonitor progressMonitor) {
		this.monitor = progressMonitor;
	}
	
	/**
	 * Shortcut with no Root entry and the application extensions included.
	 */
	public InputStream getPacletInfoStream(String pacletName, boolean functionPaclet) {
		return getPacletInfoStream(pacletName, null, functionPaclet, true);
	}
	
	/**
	 * Writes a titled comment and then a created comment with today's date in yyyy.MM.dd form,
	 * each followed by a blank line.
	 */
	void appendNameAndDate(StringBuffer buff, String txt) {
		buff.append("(* ");
		buff.append(txt);
		buff.append(" *)\n\n");
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		
		buff.append("(* created " + format.format(date));
		buff.append("*)\n\n");
	}
	
	/**
	 * functionPaclet false sets isVersion6, giving WolframVersion "6+" and no Loading rule.
	 * functionPaclet true gives Loading "Automatic", "7+", and a Kernel extension; for name "Foo"
	 * that is Name -> "Foo" and Context -> "Foo`". Root appears only when non-null, and createApp
	 * false leaves the Extensions list empty.
	 */
	public InputStream getPacletInfoStream(String pacletName, String pacletRoot, boolean functionPaclet, boolean createApp) {
		boolean isVersion6 = !functionPaclet;
		StringBuffer buff = new StringBuffer(60);
		String pacletNameString = "\"" + pacletName + "\"";
		String pacletContext = "\"" + pacletName + "`\"";
		appendNameAndDate(buff, "Paclet Info File");
		buff.append("Paclet[\n");
		buff.append("  Name -> " + pacletNameString + ",\n");	
		buff.append("  Version -> \"0.0.1\",\n");	
		if (!isVersion6) {
			buff.append("  Loading -> \"Automatic\",\n");
		}
		buff.append("  WolframVersion -> \"" + (isVersion6 ? "6" : "7") + "+\",\n");
		if (pacletRoot != null) {
			buff.append("  Root -> \"" + pacletRoot + "\",\n");
		}
		buff.append("  Extensions -> {\n");
		if (createApp) {
			if (functionPaclet) {
				buff.append("    {\"Kernel\",  Context -> " + pacletContext + "},\n");
			}
			buff.append("    {\"Documentation\", Language -> \"English\"}\n");
		}
		buff.append("}]");
		return new ByteArrayInputStream(buff.toString().getBytes());
	}
	
	/**
	 * The array must be non-null. Each element is converted by toMathematicaInput and joined with
	 * " ,", inside braces; an empty array gives {}.
	 */
	void appendArray(StringBuffer buff, String[] array) {
		buff.append("{");
		for (int i = 0; i < array.length; i++) {
			if (i != 0) buff.append(" ,");
			buff.append(MathematicaDebug.toMathematicaInput(array[i]));
		}
		buff.append("}");
	}
	
	/**
	 * Writes the keys in a fixed order with no Encode rule, so SubmissionModel reads such a file
	 * with Encode false.
	 */
	public InputStream getSubmissionInfoStream(String additionalRequirements, String keyFeatures, String newInVersion, String price, String[] searchTerms, String description) {
		StringBuffer buff = new StringBuffer(60);
		appendNameAndDate(buff, "Submission Info File");
		buff.append("SubmissionInfo[\n");
		buff.append("  \"AdditionalRequirements\" -> " + MathematicaDebug.toMathematicaInput(additionalRequirements) + ",\n");
		buff.append("  \"KeyFeatures\" -> " + MathematicaDebug.toMathematicaInput(keyFeatures) + ",\n");
		buff.append("  \"NewInVersion\" -> " + MathematicaDebug.toMathematicaInput(newInVersion) + ",\n");
		buff.append("  \"Price\" -> " + MathematicaDebug.toMathematicaInput(price) + ",\n");
		buff.append("  \"Description\" -> " + MathematicaDebug.toMathematicaInput(description) + ",\n");
		buff.append("  \"SearchTerms\" -> ");
		appendArray(buff, searchTerms);
		buff.append("\n]");
		return new ByteArrayInputStream(buff.toString().getBytes());
	}
	
		
}
