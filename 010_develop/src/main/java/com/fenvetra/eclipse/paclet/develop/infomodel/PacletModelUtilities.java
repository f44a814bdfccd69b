package com.fenvetra.eclipse.paclet.develop.infomodel;

import com.fenvetra.dse.formatchecker.DSEFormat;
import com.fenvetra.dse.formatchecker.DSESpec;
import com.fenvetra.eclipse.paclet.develop.PacletDevelopPlugin;
import com.fenvetra.eclipse.paclet.develop.extensions.ApplicationExtension;
import com.fenvetra.eclipse.paclet.develop.extensions.PacletExtension;
import com.fenvetra.eclipse.source.utils.MExprUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for defining common symbols used in the paclet model.
 *
 */
public class PacletModelUtilities {
	// Common symbols used in the paclet implementation
	
	public static MExpr PacletExpr = new MSymbol("Paclet");
	public static MExpr ApplicationExpr = new MString("Application");
	public static MExpr RootExpr = new MSymbol("Root");
	public static MExpr ContextExpr = new MSymbol("Context");
	public static MExpr TrueExpr = new MSymbol("True");
	public static MExpr FalseExpr = new MSymbol("False");
	

	// Parts of the paclet info
	public static MExpr NameExpr = new MSymbol("Name");
	public static MExpr VersionExpr = new MSymbol("Version");
	public static MExpr MathematicaVersionExpr = new MSymbol("MathematicaVersion");
	public static MExpr WolframVersionExpr = new MSymbol("WolframVersion");
	public static MExpr CreatorExpr = new MSymbol("Creator");
	public static MExpr ThumbnailExpr = new MSymbol("Thumbnail");
	public static MExpr LoadingExpr = new MSymbol("Loading");
	public static MExpr DescriptionExpr = new MSymbol("Description");
	public static MExpr InstallFromDocRequestExpr = new MSymbol("InstallFromDocRequest");
	public static MExpr ExtensionsExpr = new MSymbol("Extensions");

	/**
	 * Returns the root directory for the paclet, if there is one.
	 * @param model the paclet model to search for an application extension
	 * @return the root of the first application extension, or null if there is none
	 */
	public static String getPacletRoot(PacletModel model) {
		PacletExtension[] exts = model.getExtensions();
		for(int i = 0;i < exts.length; i++) {
			if(exts[i] instanceof ApplicationExtension) {
				ApplicationExtension app = (ApplicationExtension)exts[i];
				return app.getRoot();
			}
		}
		return null;
	}

	public static String getStringOrSymbolName(MExpr arg) {
		if(arg instanceof MString) {
			return ((MString)arg).toJavaString();
		} else if(arg instanceof MSymbol) {
			return ((MSymbol)arg).symbolName();
		} else {
			return null;
		}
	}

	
	/**
	 * Only the head and the argument count are checked. The kind of the left-hand side is left to
	 * the caller.
	 */
	public static boolean isValidRule(MExpr e) {
		if(!e.head().sameQ(MExpr.RULEexpr) && !e.head().sameQ(MExpr.RULEDELAYEDexpr)) {
			return false;
		}
		
		if(e.length() == 2) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * The String overload wraps the value in MString, and the boolean overload writes the symbol
	 * True or False.
	 */
	public static MNormal makeRule(MExpr arg1, MExpr arg2) {
		return new MNormal(MExpr.RULEexpr, arg1, arg2); 	
	}
	
	public static MNormal makeRule(MExpr arg1, String arg2) {
		return new MNormal(MExpr.RULEexpr, arg1, new MString(arg2)); 	
	}

	public static MNormal makeRule(MExpr arg1, boolean arg2) {
		return new MNormal(MExpr.RULEexpr, arg1, arg2 ? PacletModelUtilities.TrueExpr : PacletModelUtilities.FalseExpr);
	}
	
	/**
	 * The date depends on the default time zone and locale at the moment of the call.
	 */
	public static String getPacletHeader() {										
		StringBuffer buff = new StringBuffer();
		buff.append("(* Paclet Info File *)\n\n");
		Date  date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		buff.append("(* created " + format.format(date));
		buff.append("*)\n\n");
		
		return buff.toString();										
	}
	
	/**
	 * Converts a full version string of a paclet to its short form.
	 * @param longVersion something of the form %d.%d.%d...etc
	 * @return the first two segments of the string in quotes, like "%d.%d";
	 * or null if there are fewer than two segments
	 */
	public static String getShortVersionString(String longVersion) {
		// With a limit of 4, at most the first three dots split the string, which is enough to
		// read the first two segments. For example, "1.2.3" gives {"1","2","3"} and the result
		// "\"1.2\"", with the quote marks included. A version with no dot gives null. A null
		// argument throws.
		String[] segments = longVersion.split("\\.", 4);
		if(segments.length < 2) {
			return null;
		}
		
		return "\"" + segments[0] + "." + segments[1] + "\"";
	}
	
	/**
	 * Returns if the Mathematica version is some sort of 6.0 version
	 * For Paclet book only.  Do not use for registration
	 * @param val version to be checked
	 * @return true if the text "6" is present in the version 
	 */
	public static boolean looksLike6(String val) {
		if(val.indexOf("6") >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Answer back if a element name and specified value are correct according to the given resource.
	 * This method is useful for checking format correctness (i.e. a name must be exactly alphanumeric and
	 * start with a letter) for any paclet development related element name.
	 * 
	 * @param formatElementName
	 * @param newName
	 * @param resourceName
	 * @return true if the formatElementName is an element name of the resource and newName is the correct format;
	 * false, otherwise.
	 */
	public static boolean isValidInfoElement(String formatElementName, String newName, String resourceName) {
		// If the format resource cannot be found, every value is accepted.
		InputStream stm = MExprUtilities.getBuildFileStream(PacletDevelopPlugin.getDefault().getBundle(), resourceName);
		if(stm == null) {
			//can't check so, should assume value is correct
			return true;
		}
		
		DSEFormat format = new DSEFormat(MExprUtilities.getInputStreamAsString(stm));

		return checkFormat(format, formatElementName, newName);
	}
	
	/**
	 * Checks specified paclet-related element name against specified value according to the format template
	 * specified in the pacletFormat.m resource.
	 * 
	 * @param formatElementName
	 * @param newName
	 */
	public static boolean isValidPacletInfoElement(String formatElementName, String newName) {
		return isValidInfoElement(formatElementName, newName, "TextResources/pacletFormat.m");
	}
	
	/**
	 * Checks specified submission-related element name against specified value according to the format template
	 * specified in the pacletSubmissionFormat.m resource.
	 *  
	 * @param formatElementName
	 * @param newName
	 */
	public static boolean isValidSubmissionInfoElement(String formatElementName, String newName) {
		return isValidInfoElement(formatElementName, newName, "TextResources/pacletSubmissionFormat.m");
	}
	
	/**
	 * Answer back if a element name and specified value are correct according to the given resource.
	 * This method is useful for checking format correctness (i.e. a name must be exactly alphanumeric and
	 * start with a letter) for any paclet development related element name.
	 * 
	 * @param format - file that contains format rules for expressions
	 * @param formatElementName - name of the format element that we're checking
	 * @param newName - name of the value to test against the format element that we're checking
	 * @return true if the formatElementName is an element name of the resource and newName is the correct format;
	 * false, otherwise.
	 */
	private static boolean checkFormat(DSEFormat format,
			String formatElementName, String newName) {
		
		DSESpec exprSpec = format.getExpressionSpec();
		if (formatElementName != null) {
			// The value is wrapped in quotes so it is checked as a string literal. For example,
			// abc is checked as "abc". A null element name always gives false.
			return exprSpec.check(formatElementName, "\"" + newName + "\"").isCorrect();
		}

		return false;
	}
	
	public static String getPacletErrorMessageForRule(String formatElementName) {
		// Unlike isValidInfoElement, there is no check here for a missing resource stream.
		DSEFormat format = new DSEFormat(MExprUtilities.getInputStreamAsString

		(MExprUtilities.getBuildFileStream
		(PacletDevelopPlugin
		.getDefault()
		.getBundle(), "TextResources/pacletFormat.m")));
		return format.errorMessageForRule(formatElementName);
	}
	
	public static String getSubmissionErrorMessageForRule(String formatElementName) {
		DSEFormat format = new DSEFormat(MExprUtilities.getInputStreamAsString
		(MExprUtilities.getBuildFileStream
		(PacletDevelopPlugin
		.getDefault()
		.getBundle(), "TextResources/pacletSubmissionFormat.m")));
		return format.errorMessageForRule(formatElementName);
	}
}
