package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Function templates: how a function is called (its argument counts), its options, attributes,
 * iterator and completion priority. System functions come from the system templates read by
 * MathematicaProjectModelManager, the project's own functions from its metadata store (the left
 * hand sides, options and attributes of their definitions). Project templates are built on first
 * use and kept until flushTemplateCache.
 */
public class FunctionTemplateManager {

	/** Upper argument count of a function that takes any number of arguments */
	public static final int UNBOUNDED = Integer.MAX_VALUE;

	MetadataStore fStore;

	/** QualifiedSymbolName -> BaseFunctionTemplate, or null for a name the store does not know */
	Map fProjectTemplates = new HashMap();

	/** short name -> QualifiedSymbolName of the project, built from the store on first use */
	Map fShortNames = null;

	public FunctionTemplateManager(MetadataStore store) {
		fStore = store;
	}

	/**
	 * The template of a symbol as written: a name with a context is looked up as that qualified
	 * name; a plain name is a system function's, else the project's function of that short name.
	 */
	public BaseFunctionTemplate getTemplate(MSymbol symbol) {
		String name = symbol.symbolName();
		// A backquote marks a context in the name; such a name never goes through the short-name
		// table.
		if (name.indexOf('`') >= 0) {
			return getTemplate(new QualifiedSymbolName(name));
		}
		// A system function shadows a project function with the same short name.
		BaseFunctionTemplate template = getSystemTemplate(name);
		if (template != null) {
			return template;
		}
		QualifiedSymbolName qname;
		// The table is built lazily and dropped by flushTemplateCache, so it is read under the
		// same lock.
		synchronized (this) {
			qname = (QualifiedSymbolName) getShortNames().get(name);
		}
		return (qname == null) ? null : getTemplate(qname);
	}

	/**
	 * The template of a qualified name: System` names are system functions, others the project's.
	 * Null when the name is unknown.
	 */
	public BaseFunctionTemplate getTemplate(QualifiedSymbolName qname) {
		// Only the exact context System` counts as system; system templates are not cached in
		// fProjectTemplates.
		if ("System`".equals(qname.getPackageName())) {
			return getSystemTemplate(qname.getShortname());
		}
		synchronized (this) {
			// containsKey, not get: a cached null marks a name the store does not know, so the
			// store is not asked again until flushTemplateCache.
			if (fProjectTemplates.containsKey(qname)) {
				return (BaseFunctionTemplate) fProjectTemplates.get(qname);
			}
			BaseFunctionTemplate template = null;
			if (fStore.contains(qname)) {
				template = new ProjectFunctionTemplate(qname, fStore);
			}
			fProjectTemplates.put(qname, template);
			return template;
		}
	}

	BaseFunctionTemplate getSystemTemplate(String name) {
		// Null when the system templates have no entry of that name.
		return (BaseFunctionTemplate) MathematicaProjectModelManager.getSystemTemplates().get(name);
	}

	/**
	 * When several contexts define the same short name, the first one met is used.
	 */
	Map getShortNames() {
		// getTemplate calls this under the manager's lock, which the lazy build and
		// flushTemplateCache need.
		if (fShortNames == null) {
			fShortNames = new HashMap();
			for (Iterator iter = fStore.getQualifiedSymbols().iterator(); iter.hasNext();) {
				QualifiedSymbolName qname = (QualifiedSymbolName) iter.next();
				// Which context keeps a shared short name depends on the order the store's set
				// yields.
				if (!fShortNames.containsKey(qname.getShortname())) {
					fShortNames.put(qname.getShortname(), qname);
				}
			}
		}
		return fShortNames;
	}

	/**
	 * Forgets the project templates, e.g. after the project's definitions were indexed again.
	 */
	public synchronized void flushTemplateCache() {
		// Both caches are dropped together; the next lookup rebuilds them from the store.
		fProjectTemplates = new HashMap();
		fShortNames = null;
	}

	/**
	 * Checks the number of arguments of a call f[...] against f's template. The function of the
	 * file's package is tried before a system or other project function of that name. Operator
	 * forms (a+b, {a}, x_) and calls with a Sequence argument are not checked.
	 * 
	 * @return the problem found, or null
	 */
	public FunctionTemplateError checkTemplate(MNormal expr, MathematicaSourceModel srcModel) {
		// A head that is not a symbol, e.g. f[a][b], or that is an MOperator, is not checked.
		if (!(expr.head() instanceof MSymbol) || expr.head() instanceof MOperator) {
			return null;
		}
		// A Sequence argument can stand for any number of arguments, so the count is unknown.
		// Parts are 1-based.
		for (int i = 1; i <= expr.length(); i++) {
			if (isSequence(expr.part(i))) {
				return null;
			}
		}
		MSymbol head = (MSymbol) expr.head();
		BaseFunctionTemplate template = null;
		// In a package file f[...] is first taken as the f of the file's first package, so the
		// package's own definition wins over a system function of the same name.
		if (srcModel.isPackage() && head.symbolName().indexOf('`') < 0) {
			List pkgs = srcModel.getPackage();
			if (pkgs.size() > 0) {
				template = getTemplate(new QualifiedSymbolName(((Package) pkgs.get(0)).getPackageName(), head.symbolName()));
			}
		}
		if (template == null) {
			template = getTemplate(head);
		}
		if (template == null) {
			return null;
		}
		// E.g. min 1, max 2 and f[a, b, c]: "f is called with 3 arguments but takes from 1 to 2."
		int count = expr.length();
		int min = template.getMinArgumentCount();
		int max = template.getMaxArgumentCount();
		if (count >= min && count <= max) {
			return null;
		}
		int[] range = srcModel.getSourceRange(expr);
		// A call with no source range gets no problem reported.
		if (range == null) {
			return null;
		}
		String name = head.symbolName();
		// E.g. min 2 and max UNBOUNDED give "at least 2"; min 0 and max 0 give "0".
		String expected = (min == max) ? String.valueOf(min) : (max == UNBOUNDED) ? "at least " + min : "from " + min + " to " + max;
		String text = name + " is called with " + count + " argument" + (count == 1 ? "" : "s") + " but takes " + expected + ".";
		String longText = text + " The count comes from the definitions or the system description of " + name + ".";
		// Otherwise count is above max, so the call has too many arguments.
		if (count < min) {
			return new FunctionTemplateError(MEETPlugin.WARNING_MISSING_ARGUMENTS, range, text, longText);
		}
		return new FunctionTemplateError(MEETPlugin.WARNING_EXTRA_ARGUMENTS, range, text, longText);
	}

	static boolean isSequence(MExpr e) {
		// Only a call with head Sequence counts; a bare Sequence symbol or a pattern such as s__
		// is an ordinary argument.
		return (e instanceof MNormal) && (e.head() instanceof MSymbol) && "Sequence".equals(((MSymbol) e.head()).symbolName());
	}

	/**
	 * The numbers of arguments an argument pattern takes, as {min, max}: x_ one, x_:v and x_. none
	 * or one, x__ one or more, x___ and OptionsPattern[] any number.
	 */
	static int[] argumentRange(MExpr pattern) {
		// A symbol or literal in the argument list matches exactly one argument.
		if (!(pattern instanceof MNormal) || !(pattern.head() instanceof MSymbol)) {
			return new int[] { 1, 1 };
		}
		String name = ((MSymbol) pattern.head()).symbolName();
		// x_ is Pattern[x, Blank[]] and x__ is Pattern[x, BlankSequence[]]: the count comes from
		// the second part.
		if ("Pattern".equals(name) && pattern.length() > 1) {
			return argumentRange(pattern.part(2));
		}
		// f[x_] /; c and x_?test count as their first part.
		if (("Condition".equals(name) || "PatternTest".equals(name)) && pattern.length() > 0) {
			return argumentRange(pattern.part(1));
		}
		// x_. is Optional[Pattern[x, Blank[]]] and x_:v adds the default as a second part;
		// Optional counts 0 or 1 whatever it wraps.
		if ("Optional".equals(name)) {
			return new int[] { 0, 1 };
		}
		// p.. counts 1 or more whatever p is.
		if ("BlankSequence".equals(name) || "Repeated".equals(name)) {
			return new int[] { 1, UNBOUNDED };
		}
		if ("BlankNullSequence".equals(name) || "RepeatedNull".equals(name) || "OptionsPattern".equals(name)) {
			return new int[] { 0, UNBOUNDED };
		}
		// The widest range of the alternatives: x_ | y___ gives {0, UNBOUNDED}. Starting at
		// {UNBOUNDED, 0} lets the first alternative set both ends. Alternatives with no parts
		// falls through to {1, 1}.
		if ("Alternatives".equals(name) && pattern.length() > 0) {
			int[] result = { UNBOUNDED, 0 };
			for (int i = 1; i <= pattern.length(); i++) {
				int[] alt = argumentRange(pattern.part(i));
				result[0] = Math.min(result[0], alt[0]);
				result[1] = Math.max(result[1], alt[1]);
			}
			return result;
		}
		return new int[] { 1, 1 };
	}

	/**
	 * The argument counts of a list of argument patterns, as {min, max}.
	 */
	static int[] argumentsRange(MExpr args) {
		// An empty list gives {0, 0}. Maxima add until one is UNBOUNDED, which then sticks, so the
		// sum never overflows. E.g. {x_, n_:1} gives {1, 2} and {x_, n_:1, opts___} gives {1,
		// UNBOUNDED}.
		int[] result = { 0, 0 };
		for (int i = 1; i <= args.length(); i++) {
			int[] arg = argumentRange(args.part(i));
			result[0] += arg[0];
			result[1] = (result[1] == UNBOUNDED || arg[1] == UNBOUNDED) ? UNBOUNDED : result[1] + arg[1];
		}
		return result;
	}

	/**
	 * The name in an option or attribute entry: a string's characters, a symbol's name, or the
	 * left side of a rule (Opt -> value).
	 */
	static String nameOf(MExpr e) {
		if (e instanceof MString) {
			return ((MString) e).toJavaString();
		}
		if (e instanceof MSymbol) {
			return ((MSymbol) e).symbolName();
		}
		if (e instanceof MNormal && e.head() instanceof MSymbol && e.length() > 0) {
			String head = ((MSymbol) e.head()).symbolName();
			if ("Rule".equals(head) || "RuleDelayed".equals(head)) {
				return nameOf(e.part(1));
			}
		}
		// Any other entry falls back to the expression's text.
		return e.toString();
	}

	/**
	 * The names in a list expression (or of a single entry); none for null.
	 */
	static List namesOf(MExpr e) {
		List names = new ArrayList();
		if (e == null) {
			return names;
		}
		// A list gives one name per element, so {} gives none; anything else is a single entry.
		if (e.listQ()) {
			for (int i = 1; i <= e.length(); i++) {
				names.add(nameOf(e.part(i)));
			}
		} else {
			names.add(nameOf(e));
		}
		return names;
	}

	/**
	 * What is known about how a function is called.
	 */
	public static abstract class BaseFunctionTemplate {

		/**
		 * Each subclass constructor sets fMin, fMax, fOptions and fAttributes; the getters return
		 * these fields themselves.
		 */
		int fPriority = 0;
		int fMin;
		int fMax;
		List fOptions;
		List fAttributes;

		/** @return the least number of arguments of a call */
		public int getMinArgumentCount() {
			return fMin;
		}

		/** @return the largest number of arguments of a call, UNBOUNDED if there is no limit */
		public int getMaxArgumentCount() {
			return fMax;
		}

		/** @return the option names (Strings), never null */
		public List getOptionSymbols() {
			return fOptions;
		}

		/** @return the attribute names (Strings), never null */
		public List getAttributes() {
			return fAttributes;
		}

		/** @return the offset of the function's Attributes definition, -1 if there is none */
		public int getAttributeDefinitionOffset() {
			return -1;
		}

		/** @return the iterator the function takes, or null */
		public IteratorSpec getIteratorSpec() {
			return null;
		}

		/**
		 * Completion order: lower numbers come first; 0 or less means no priority is known.
		 */
		public int getPriority() {
			return fPriority;
		}

		public void setPriority(int priority) {
			fPriority = priority;
		}
	}

	/**
	 * A system function, read from the function information file (TextResources/FunctionInformation.m).
	 * Its entry is {"name", {{argument patterns}, {syntax}, "reference"}, {options}}: the argument
	 * patterns are those of a call, as on the left side of a definition (e.g. {x_, n_:1, opts___});
	 * options is a list of option names or rules; the attributes come from the system attributes file.
	 */
	public static class SystemFunctionTemplate extends BaseFunctionTemplate {

		IteratorSpec fIteratorSpec;

		public SystemFunctionTemplate(MNormal body, MExpr optionSymbols, MExpr attrs, IteratorSpec iteratorSpec) {
			// With no argument-pattern list the function takes any count, so checkTemplate never
			// reports it.
			int[] range = { 0, UNBOUNDED };
			if (body.length() > 0 && body.part(1).listQ()) {
				range = argumentsRange(body.part(1));
			}
			fMin = range[0];
			fMax = range[1];
			fOptions = namesOf(optionSymbols);
			fAttributes = namesOf(attrs);
			fIteratorSpec = iteratorSpec;
		}

		public IteratorSpec getIteratorSpec() {
			return fIteratorSpec;
		}
	}

	/**
	 * A function of the project: the calls its definitions match (their left sides), its Options
	 * and Attributes definitions, as the metadata store has them. A function whose definitions give
	 * no plain f[...] form takes any number of arguments.
	 */
	static class ProjectFunctionTemplate extends BaseFunctionTemplate {

		int fAttributeOffset = -1;

		ProjectFunctionTemplate(QualifiedSymbolName qname, MetadataStore store) {
			// Starts from the empty range so the first definition sets both ends; the widest range
			// over all definitions is kept, e.g. f[x_] and f[x_, y_] give {1, 2}.
			fMin = UNBOUNDED;
			fMax = 0;
			List patterns = store.getSymbolToPatterns(qname);
			for (int i = 0; patterns != null && i < patterns.size(); i++) {
				MExpr lhs = (MExpr) patterns.get(i);
				// f[x_] /; test and HoldPattern[f[x_]] take the arguments of f[x_]
				while (lhs instanceof MNormal && lhs.head() instanceof MSymbol && lhs.length() > 0
						&& ("Condition".equals(((MSymbol) lhs.head()).symbolName()) || "HoldPattern".equals(((MSymbol) lhs.head()).symbolName()))) {
					lhs = lhs.part(1);
				}
				// Own values (x = 5) and forms like f[a][b] say nothing about a call's arguments
				// and are skipped.
				if (!(lhs instanceof MNormal) || !(lhs.head() instanceof MSymbol)) {
					continue;
				}
				int[] range = argumentsRange(lhs);
				fMin = Math.min(fMin, range[0]);
				fMax = Math.max(fMax, range[1]);
			}
			// No usable definition leaves fMin above fMax; the function then takes any number of
			// arguments.
			if (fMin > fMax) {
				fMin = 0;
				fMax = UNBOUNDED;
			}
			List options = store.getSymbolToOptions(qname);
			// getOptionSymbols must not return null, so a missing list becomes the empty list.
			fOptions = (options == null) ? Collections.EMPTY_LIST : options;
			LuceneMetadataExtractor.AttributeDefinition attrs = store.getSymbolToAttributeDefinition(qname);
			if (attrs != null) {
				fAttributes = attrs.getAttributes();
				// Without an Attributes definition the offset stays -1.
				fAttributeOffset = attrs.getStartPos();
			} else {
				fAttributes = Collections.EMPTY_LIST;
			}
		}

		public int getAttributeDefinitionOffset() {
			return fAttributeOffset;
		}
	}

	/**
	 * Where a function takes an iterator ({i, imax} etc.): its kind (a key of ITERATOR_TYPES) and
	 * the argument position (1-based) from which it may stand.
	 */
	public static class IteratorSpec {

		/** kind -> MIterator[]: the forms an iterator of that kind may be written in */
		public static final Map ITERATOR_TYPES = new HashMap();

		static {
			// Only the kind "Standard" is registered; for any other kind get returns null.
			ITERATOR_TYPES.put("Standard", new MIterator[] {
					new MIterator("{i, imax}", "{${i}, ${imax}}"),
					new MIterator("{i, imin, imax}", "{${i}, ${imin}, ${imax}}"),
					new MIterator("{i, imin, imax, di}", "{${i}, ${imin}, ${imax}, ${di}}"),
					new MIterator("{i, {list}}", "{${i}, {${list}}}") });
		}

		String fType;
		int fMinPos;

		public IteratorSpec(String type, int minPos) {
			fType = type;
			fMinPos = minPos;
		}

		public String getType() {
			return fType;
		}

		public int getMinPos() {
			return fMinPos;
		}
	}

	/**
	 * One form of an iterator: its name for the user and its template text (template variables
	 * ${name}).
	 */
	public static class MIterator {

		public String fUserFacingName;
		public String fTemplate;

		public MIterator(String userFacingName, String template) {
			fUserFacingName = userFacingName;
			fTemplate = template;
		}
	}

	/**
	 * A call that does not fit its function's template.
	 */
	public static class FunctionTemplateError {

		String fType;
		int[] fRange;
		String fText;
		String fLongText;

		/**
		 * @param type the problem id (MEETPlugin.WARNING_MISSING_ARGUMENTS or WARNING_EXTRA_ARGUMENTS)
		 * @param range start and (inclusive) end offset of the call
		 */
		public FunctionTemplateError(String type, int[] range, String text, String longText) {
			fType = type;
			// The array is kept, not copied; in checkTemplate it is the one getSourceRange
			// returned.
			fRange = range;
			fText = text;
			fLongText = longText;
		}

		public String getType() {
			return fType;
		}

		public int[] getRange() {
			return fRange;
		}

		public String getText() {
			return fText;
		}

		public String getLongText() {
			return fLongText;
		}
	}
}
