/*
 * Holds the fields of a submission info expression tied to one workspace file, and converts
 * between those fields and an expression tree headed by the SubmissionInfo symbol. Reading goes
 * through updateModelImpl, which walks the string-keyed rules and fills the fields. Writing goes
 * through createExpression, which rebuilds the whole expression from the fields in a fixed order.
 * Each setter changes one field and then calls the inherited updateSourceModel. Both constructors
 * pass the file to the superclass first and then record the file and its project, which getName
 * and buildModel rely on.
 */
package com.fenvetra.eclipse.paclet.develop.models;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.paclet.develop.create.IBuildTools;
import com.fenvetra.eclipse.paclet.develop.exprmodel.ExprModel;
import com.fenvetra.eclipse.paclet.develop.exprmodel.ExprModelException;
import com.fenvetra.eclipse.paclet.develop.exprmodel.ExprModelUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class SubmissionModel extends ExprModel {
	
	/**
	 * Project and file are set once by setupSubmission; the string fields stay null until a
	 * matching rule is read or a setter runs.
	 */
	IProject fProject;
	IFile fFile;
	String fAdditionalRequirements;
	String fKeyFeatures;
	String fNewInVersion;
	String fPrice;
	String fDescription;
	String[] fSearchTerms;
	boolean fEncode;

	/* make a Expr model that we can talk about */
	public static MExpr SubmissionInfoExpr = new MSymbol("SubmissionInfo");
	/**
	 * Rule keys are string expressions rather than symbols, matching the MString check in
	 * updateModelImpl; only SubmissionInfoExpr is a symbol, and it serves as the head.
	 */
	public static MExpr AdditionalRequirementsExpr = new MString("AdditionalRequirements");
	public static MExpr KeyFeaturesExpr = new MString("KeyFeatures");
	public static MExpr NewInVersionExpr = new MString("NewInVersion");
	public static MExpr PriceExpr = new MString("Price");
	public static MExpr SearchTermsExpr = new MString("SearchTerms");
	public static MExpr DescriptionExpr = new MString("Description");
	public static MExpr EncodeExpr = new MString("Encode");

	public SubmissionModel(IFile sourceFile) throws ExprModelException {
		super(sourceFile);
		setupSubmission(sourceFile);
	}
	
	public SubmissionModel(MathematicaSourceModel model, IFile file) {
		super(model, file);
		setupSubmission(file);
	}

	/**
	 * The project is derived from the file, so a null file fails here, and getName later needs
	 * this project.
	 */
	void setupSubmission(IFile file) {
		fFile = file;
		fProject = file.getProject();
	}
	
	public IProject getProject() {
		return fProject;
	}
	
	public IFile getFile() {
		return fFile;
	}
	
	public String getAdditionalRequirements() {
		return fAdditionalRequirements;
	}

	public String getKeyFeatures() {
		return fKeyFeatures;
	}
	
	public boolean getEncode() {
		return fEncode;
	}

	public String getNewInVersion() {
		return fNewInVersion;
	}

	public String getPrice() {
		return fPrice;
	}

	public String getDescription() {
		return fDescription;
	}

	
	public String[] getSearchTerms() {
		return fSearchTerms;
	}
	
	/**
	 * Joins the terms with a comma and a space, for example {"a","b"} gives "a, b", which
	 * setSearchTerms splits back into the same array; null gives an empty string.
	 */
	public String getSearchTermsString() {
		StringBuffer buff = new StringBuffer();
		if (fSearchTerms == null) return buff.toString();
		for (int i = 0; i < fSearchTerms.length; i++) {
			if (i != 0) buff.append(", ");
			buff.append(fSearchTerms[i]);
		}
		return buff.toString();
	}

	public void setAdditionalRequirements(String name) {
		fAdditionalRequirements = name;
		updateSourceModel();
	}
	
	public void setKeyFeatures(String name) {
		fKeyFeatures = name;
		updateSourceModel();
	}
	
	public void setEncode(boolean value) {
		fEncode = value;
		updateSourceModel();
	}

	public void setPrice(String name) {
		fPrice = name;
		updateSourceModel();
	}

	public void setNewInVersion(String name) {
		fNewInVersion = name;
		updateSourceModel();
	}
	public void setDescription(String name) {
		fDescription = name;
		updateSourceModel();
	}
	/**
	 * Expects non-null text: " x , y " becomes {"x","y"}; blank text gives an empty array rather
	 * than null; "a,,b" keeps an empty middle term, while String.split drops trailing empties, so
	 * "a," gives {"a"}.
	 */
	public void setSearchTerms(String terms) {
		terms = terms.trim();
		if (terms.length() != 0) {
			String[] termsArray = terms.split(",");
			for (int i = 0; i < termsArray.length; i++) {
				termsArray[i] = termsArray[i].trim();
			}
			fSearchTerms = termsArray;		
		} else {
			fSearchTerms = new String[0];
		}
		updateSourceModel();
	}

	/**
	 * Returns false when the head is not SubmissionInfo, when any argument is not a valid rule, or
	 * when a known string or array value cannot be read; unknown or repeated keys are kept through
	 * storeUnknown instead.
	 */
	@Override
	protected boolean updateModelImpl(MNormal e) {
		MExpr head = e.head();
		if (!head.sameQ(SubmissionInfoExpr)) return false;
		// Encode is reset so an expression without an Encode rule reads as false; the other fields
		// are not reset and keep earlier values when their rule is absent.
		fEncode = false;

		// Names already read go here, so a second rule with the same key goes to storeUnknown and
		// the first value wins.
		Set argsFound = new HashSet();
		// Parts are numbered from 1 up to length; part 0 would be the head.
		for (int i = 1; i <= e.length(); i++) {
			MExpr ei = e.part(i);
			if (!ExprModelUtilities.isValidRule(ei)) return false;
			MExpr name = ei.part(1);
			MExpr arg2 = ei.part(2);
			// A rule whose key is not a string, such as a symbol, is preserved as unknown rather
			// than rejected.
			if (!(name instanceof MString)) {
				storeUnknown(ei);
			} else {
				String argName = ((MString)name).toJavaString();
				if (argsFound.contains(argName)) {
					storeUnknown(ei);
				} else if (argName.equals("AdditionalRequirements")) {
					argsFound.add(argName);
					fAdditionalRequirements = getString(arg2);
					if (fAdditionalRequirements == null) return false;
				} else if (argName.equals("KeyFeatures")) {
					argsFound.add(argName);
					fKeyFeatures = getString(arg2);
					if (fKeyFeatures == null) return false;
				} else if (argName.equals("Encode")) {
					argsFound.add(argName);
					// Encode has no null check, unlike the string fields, because getBoolean
					// returns a primitive.
					fEncode = getBoolean(arg2);
				} else if (argName.equals("NewInVersion")) {
					argsFound.add(argName);
					fNewInVersion = getString(arg2);
					if (fNewInVersion == null) return false;
				} else if (argName.equals("Price")) {
					argsFound.add(argName);
					fPrice = getString(arg2);
					if (fPrice == null) return false;
				} else if (argName.equals("Description")) {
					argsFound.add(argName);
					fDescription = getString(arg2);
					if (fDescription == null) return false;
				} else if (argName.equals("SearchTerms")) {
					argsFound.add(argName);
					fSearchTerms = getStringArray(arg2);
					if (fSearchTerms == null) return false;
				} else {
					storeUnknown(ei);
				}
			}
		}
		if (argsFound.size() != 5) {
			// Unexpected arguments
		}
		return true;
	}
	

	/**
	 * For a project named "Foo" this gives "Foo-SubmissionInfo.m".
	 */
	public String getName() {
		return fProject.getName()+"-SubmissionInfo.m";
	}
	

	/**
	 * A null field is written as an empty string, so createExpression always emits every rule.
	 */
	MNormal makeArg(MExpr name, String value) {
		return ExprModelUtilities.makeRule(name, (value == null ? "" : value));
	}
	
	/**
	 * The boolean is passed to makeRule as the text "True" or "False".
	 */
	MNormal makeArg(MExpr name, boolean value) {
		return ExprModelUtilities.makeRule(name, value ? "True" : "False");
	}

	/**
	 * Emits all seven rules in a fixed order: Description, AdditionalRequirements, KeyFeatures,
	 * Encode, NewInVersion, Price, SearchTerms; reading matches by key, so the order does not
	 * matter on the way back.
	 */
	@Override
	protected MNormal createExpression() {
		MNormal expr = new MNormal(SubmissionInfoExpr);
		expr.append(makeArg(DescriptionExpr, fDescription));
		expr.append(makeArg(AdditionalRequirementsExpr, fAdditionalRequirements));
		expr.append(makeArg(KeyFeaturesExpr, fKeyFeatures));
		expr.append(makeArg(EncodeExpr, fEncode));
		expr.append(makeArg(NewInVersionExpr, fNewInVersion));
		expr.append(makeArg(PriceExpr, fPrice));
		expr.append(ExprModelUtilities.makeRule(SearchTermsExpr, fromStringArray(fSearchTerms)));
		return expr;
	}
	
	/**
	 * The date is taken anew on each call and uses slashes, yyyy/MM/dd, unlike the dotted pattern
	 * in PacletWizardUtilities.
	 */
	@Override
	public String getHeader() {
		StringBuffer buff = new StringBuffer();		
		buff.append("(* Submission Info File *)\n\n");
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd");		
		buff.append("(* created " + format.format(date));
		buff.append("*)\n\n");		
		return buff.toString();
	}

	/**
	 * Registers only this file with the build tools, under an empty relative path, and always
	 * reports success unless collectPaths throws.
	 */
	public boolean buildModel(IBuildTools tools) throws CoreException {
		tools.collectPaths(getFile(), new Path(""));	
		return true;
	}

	
}
