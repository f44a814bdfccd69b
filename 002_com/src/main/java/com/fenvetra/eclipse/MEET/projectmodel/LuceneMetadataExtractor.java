package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.codeindex.DefinitionLocator;
import com.fenvetra.eclipse.MEET.codeindex.IndexSearcher;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexprparser.MExprParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Per-project MetadataStore that reads symbol and package metadata from the shared code index and
 * keeps it in memory. The caches load lazily on the first lookup, and runExtraction rebuilds them.
 */
public class LuceneMetadataExtractor implements MetadataStore {
	/** The current project */
	private IProject fProject;

	/** Useful cache of elements stored as a map of symbolName to CacheElements */
	private Map fSymbolToMetadataCache;

	/** Map of short function names to set of possible fully qualified names */
	private Map fSymbolToFullNameCache;

	/**
	 * Internally used class for storing the options/attributes/patterns that we come across Also can be extended to store
	 * other metadata information so we don't need to just use strings as the final key to look up data.
	 */
	private class CacheElement {
		public String usageMessage;

		public AttributeDefinition attrs;

		public List opts;

		/**
		 * Starts empty, so a symbol that only has patterns needs no allocation; loadCaches still
		 * guards against null.
		 */
		public List patterns = new ArrayList();

		public QualifiedSymbolName qname;

		public CacheElement() {
		}
	}

	/**
	 * Set at the start of loadCaches, so a load that throws is not retried until flushCaches
	 * clears it.
	 */
	private boolean fInitialized = false;

	// we always want to have the QualifiedSymbols cache initialized so it's a separate flag
	private boolean fSymbolToFullNameCacheInit = false;

	/** Map of Package names to a List of the names of packages that it references */
	private Map fPackageNametoReferencesCache;

	/**
	 * Default Constructor
	 */
	public LuceneMetadataExtractor(DefaultMathematicaProjectModel model) {
		fProject = model.getProject();
		fSymbolToMetadataCache = new HashMap();
		fPackageNametoReferencesCache = new HashMap();
		fSymbolToFullNameCache = new HashMap();
	}

	/**
	 * Flushes the caches and reloads them from the index for fProject.
	 */
	public void runExtraction(List inputSources, IProgressMonitor monitor, int size) {
		// The flush must come first: it clears fInitialized, and loadCaches then refills both
		// metadata maps from the index.
		flushCaches();
		loadCaches();
	}

	/**
	 * Looks up a QualifiedSymbol name in the symbol cache and returns the relevant cache element
	 * 
	 * @param qname
	 *            the qualified symbol name
	 * @return return the symbol cache for the given qualified symbol name or null if not found
	 */
	private Object lookup(QualifiedSymbolName qname) {
		// first check to see if caches are loaded
		ensureCachesAreLoaded();

		Object object = fSymbolToMetadataCache.get(qname);
		return object;
	}

	/**
	 * Loads the caches if they're not already loaded
	 */
	private void ensureCachesAreLoaded() {
		if (!fInitialized) {
			loadCaches();
		}
	}

	/**
	 * Loads the metadata of fProject from the index into the caches
	 */
	private void loadCaches() {

		try {

			MEETPlugin.log(IStatus.INFO, "Starting Project Metadata loadCaches", null);

			// set flag immediately so we don't do this twice
			fInitialized = true;

			// setup query to search the index
			QueryParser queryParser = new QueryParser("PROJECT_KEY", new StandardAnalyzer());
			Query query = queryParser.parse("PROJECT_KEY:" + fProject.getName());

			// get the caches
			IndexSearcher searcher = getSearcher();
			// Results go into fresh maps that replace the fields only after the whole loop
			// finishes, so readers never see a half-filled cache and a failed load keeps the
			// previous maps.
			Map tempCache = new HashMap();
			Map tempPackageNametoReferencesCache = new HashMap();

			if (searcher != null) {
				Hits hits = searcher.queryIndex(query);
				// An empty or null result leaves both caches empty.
				if ((hits != null) && (hits.length() > 0)) {
					for (int i = 0; i < hits.length(); i++) {
						Document document = hits.doc(i);

						// get the package references
						String references = document.get("PACKAGE_REFERENCES");
						String packageName = document.get("PACKAGENAME_KEY");

						// check to see if package insert
						if ((references != null) && (packageName != null)) {

							// "A,B" gives [A, B]. "," gives zero elements because String.split
							// drops trailing empties, which is the EMPTY_LIST case. An empty
							// string gives one empty entry.
							String[] refs = references.split(",");

							// Overwrites any empty placeholder that a symbol document stored
							// earlier for the same package.
							tempPackageNametoReferencesCache.put(packageName,
									(refs.length < 1) ? Collections.EMPTY_LIST : Arrays.asList(refs));
						} else {
							String name = document.get("FUNCTIONNAME_KEY");

							// Symbol documents make their package known with no references, but
							// never replace a list a package document already stored.
							if (packageName != null) {
								// check to ensure it isn't in the package references cache
								if (!tempPackageNametoReferencesCache.containsKey(packageName)) {
									tempPackageNametoReferencesCache.put(packageName, Collections.EMPTY_LIST);
								}
							}

							// look for the key in the temp cache
							QualifiedSymbolName qname = new QualifiedSymbolName(packageName, name);

							// get the CacheElement
							CacheElement ce;
							// Several documents can share one qualified name. They merge into a
							// single CacheElement, and later documents overwrite the usage
							// message, options and attributes.
							if ((ce = (CacheElement) tempCache.get(qname)) == null) {
								ce = new CacheElement();
								ce.qname = qname;
							}

							// check for usage message
							String usageMessage;
							if ((usageMessage = document.get("USAGEMESSAGE_KEY")) != null) {
								ce.usageMessage = usageMessage;
							}

							// check for right hand sides
							String rhs = document.get("RIGHT_HAND_SIDE");
							String functionTemplate;
							if ((functionTemplate = document.get("FUNCTION_TEMPLATE")) != null) {
								// get the rhs and then add it to the cache figuring out what to do with it
								if ((rhs == null) || (rhs.length() < 1)) {
									// must be a pattern
									if (ce.patterns == null) {
										ce.patterns = new ArrayList();
									}

									MNormal pattern = getPattern(functionTemplate);
									if (pattern != null) {
										ce.patterns.add(pattern);
									}

								} else {

									// have to convert string to int
									String positionString = document.get("POSITION_KEY");
									// A missing or non-numeric POSITION_KEY throws here,
									// Integer.parseInt(null) included. Only this document's rhs is
									// skipped and the loop continues.
									try {
										int pos = Integer.parseInt(positionString);

										addRhsToCacheElement(ce, rhs, functionTemplate, pos);
									} catch (NumberFormatException e) {
										MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
									}

								}
							}

							// put it in the tempCache
							tempCache.put(qname, ce);

						}
					}
				}
			}

			// set the cache now
			fSymbolToMetadataCache = tempCache;
			fPackageNametoReferencesCache = tempPackageNametoReferencesCache;

		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (IOException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		} catch (ParseException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
		}
		MEETPlugin.log(IStatus.INFO, "Finished Project Metadata loadCaches", null);

	}

	/**
	 * Parses the right hand side and puts it in the appropriate place in the passed in CacheElement
	 * 
	 * @param ce
	 *            the cache element to fill
	 * @param rhs
	 *            right hand side of the definition
	 * @param functionTemplate
	 *            the left hand side, used to tell options from attributes
	 * @param startPos
	 *            start position of the definition
	 */
	private void addRhsToCacheElement(CacheElement ce, String rhs, String functionTemplate, int startPos) {

		// Blank or whitespace-only right hand sides add nothing.
		if ((rhs != null) && (rhs.length() > 0) && (rhs.trim().length() > 0)) {

			if (functionTemplate.startsWith("Options[")) {
				MExprParser parser = new MExprParser();
				// Wrapped in braces so a comma-separated rhs such as "a -> 1, b -> 2" parses as
				// one list with two parts.
				MExpr options = parser.generate("{" + rhs + "}");

				List opts = convertOptions(options);
				ce.opts = opts;
			} else if (functionTemplate.startsWith("Attributes[")) {
				MExprParser parser = new MExprParser();
				// Not wrapped, because convertAttributes accepts either a list or a single symbol.
				MExpr attributes = parser.generate(rhs);

				List attributeList = convertAttributes(attributes);
				// A later Attributes definition replaces an earlier one, together with its start
				// position.
				ce.attrs = new AttributeDefinition(attributeList, startPos);
			}

		}

	}

	/**
	 * Clears the caches
	 */
	protected void flushCaches() {
		// New maps are assigned instead of clearing the old ones, so key sets handed out earlier
		// keep their old contents.
		fSymbolToMetadataCache = new HashMap();
		fPackageNametoReferencesCache = new HashMap();
		fInitialized = false;

		fSymbolToFullNameCache = new HashMap();
		fSymbolToFullNameCacheInit = false;
	}

	/** @return the file of fProject that defines the package, or null if not found */
	public Object getFileForPackageName(String packageName) {
		if (packageName == null)
			packageName = "";

		QueryParser queryParser = new QueryParser("PROJECT_KEY", new StandardAnalyzer());
		try {
			Query query = queryParser.parse("PACKAGENAME_KEY:" + packageName + " AND "
					+ "PROJECT_KEY" + ":" + fProject.getName());

			IndexSearcher searcher = getSearcher();

			if (searcher == null) {
				return null;
			}
			Hits hits = searcher.queryIndex(query);

			// Only the first hit is used when several files declare the same package.
			if (hits.length() > 0) {
				Document document = hits.doc(0);
				String filename = document.get("FILENAME_KEY");

				return fProject.getFile(filename);
			} else {
				return null;
			}

		} catch (CoreException e) {
			MEETPlugin.log(IStatus.ERROR, "Problem looking up usage Message", e);
			return null;
		} catch (IOException e) {
			MEETPlugin.log(IStatus.ERROR, "Problem looking up usage Message", e);
			return null;
		} catch (ParseException e) {
			MEETPlugin.log(IStatus.ERROR, "Problem looking up usage Message", e);
			return null;
		}

	}

	/**
	 * Converts the passed in Monolithic symbol name to a QualifiedSymbolName set
	 * 
	 * @param symbol
	 *            the string of the symbol name which should be short
	 * @return the QualifiedSymbolName set which may be empty but will not be null
	 */
	public Set getSymbolToQualifiedSymbolNames(String symbol) {
		// first check to see if caches are loaded and load the short name set
		if (!fSymbolToFullNameCacheInit) {
			Map symbolCache = new HashMap();
			Set qualifiedSymbols = getQualifiedSymbols();
			for (Iterator iterator = qualifiedSymbols.iterator(); iterator.hasNext();) {
				QualifiedSymbolName currName = (QualifiedSymbolName) iterator.next();
				String shortname = currName.getShortname();
				Set entry = (Set) symbolCache.get(shortname);
				if (entry == null) {
					entry = new HashSet();
					symbolCache.put(shortname, entry);
				}
				entry.add(currName);
			}
			fSymbolToFullNameCacheInit = true;
			fSymbolToFullNameCache = symbolCache;

		}

		// The returned set is the cached set itself, not a copy.
		Set retVal = (Set) fSymbolToFullNameCache.get(symbol);
		if (retVal == null) {
			return Collections.EMPTY_SET;
		} else {
			return retVal;
		}
	}

	/**
	 * Get the Usage message for the qualified symbol name object
	 * 
	 * @param qname
	 *            the qualified symbol to look up the usage message for
	 * @return the String of the Usage message
	 */
	public String getSymbolToUsageMessage(QualifiedSymbolName qname) {
		Object object = lookup(qname);
		if (object != null) {
			CacheElement ce = (CacheElement) object;
			return ce.usageMessage;
		} else {
			return null;
		}
	}

	/**
	 * Get a listing of the package names that are referenced by the passed in package name
	 * 
	 * @param packageName
	 *            the name of the package to get the referenced package names for
	 * @return the list of referenced package names, never null
	 */
	public List getReferencedPackageNamesForPackageName(String packageName) {
		ensureCachesAreLoaded();
		List refs = (List) fPackageNametoReferencesCache.get(packageName);
		return (refs != null) ? refs : Collections.EMPTY_LIST;
	}

	/** @return the created IndexSearch object */
	private IndexSearcher getSearcher() throws CoreException {
		return IndexSearcher.getIndexSearcher();
	}

	/**
	 * Returns a Set of QualifiedSymbolNames
	 */
	public Set getQualifiedSymbols() {
		ensureCachesAreLoaded();
		if (fSymbolToMetadataCache != null) {
			// A live view of the current map, not a copy.
			return fSymbolToMetadataCache.keySet();
		} else {
			return new HashSet();
		}
	}

	/**
	 * Returns all package names that are in the project or references by the project
	 * 
	 * @return a set of package names
	 */
	public Set getAllPackageNames() {
		ensureCachesAreLoaded();
		Map tmpPackageMap = fPackageNametoReferencesCache;
		if (tmpPackageMap != null) {
			return Collections.unmodifiableSet(tmpPackageMap.keySet());
		} else {
			return Collections.EMPTY_SET;
		}
	}

	/**
	 * Not cached: each call queries the index. Returns an empty set when no searcher is available.
	 */
	public Collection findDefinitions(String function) throws CoreException {
		IndexSearcher searcher = getSearcher();
		if (searcher != null) {
			return searcher.findDefinitions(function, fProject);
		}
		return Collections.EMPTY_SET;
	}

	public DefinitionLocator findDefinition(String function) throws CoreException {
		IndexSearcher searcher = getSearcher();
		if (searcher != null) {
			DefinitionLocator locator = searcher.findDefinition(function, fProject);
			return locator;
		}

		return null;
	}

	/**
	 * Gets the pattern for the passed in string
	 * 
	 * @param functionTemplate
	 *            an expression to be parsed and then converted to MNormal as long as it does not reduce to MSymbol
	 * @return MNormal pattern or null
	 */
	private MNormal getPattern(String functionTemplate) {
		MNormal pattern = null;
		if ((functionTemplate != null) && (functionTemplate.trim().length() > 0)) {
			MExprParser parser = new MExprParser();
			MExpr expr = parser.generate(functionTemplate);
			// Anything that does not parse to an MNormal, such as a bare symbol, yields null.
			if (expr instanceof MNormal) {
				pattern = (MNormal) expr;
			}
		}
		return pattern;
	}

	/**
	 * A way to take in an MExpr list of options and convert that to text
	 * 
	 * @param options
	 *            the some form of options list
	 * @return a List containing strings of all the options in human readable form
	 */
	private List convertOptions(MExpr options) {
		List opts = new ArrayList();

		if (options != null) {
			// Parts are numbered from 1 to length().
			for (int i = 1; i <= options.length(); i++) {
				MExpr currOptionExpr = options.part(i);

				String currOption = null;

				// if Rule, then take first part
				if ("Rule".equals(currOptionExpr.head().toString()) && (currOptionExpr.length() > 0)) {
					currOption = currOptionExpr.part(1).toString();

				} else {
					// otherwise take whole
					currOption = currOptionExpr.toString();
				}
				// skip options containing "Null"
				if (currOption.indexOf("Null") < 0) {
					opts.add(StringUtilities.stripQuotes(currOption));
				}
			}
			return opts;
		} else {
			return opts;
		}
	}

	/**
	 * A way to take in MExpr attributes like {Protected,ReadProtected} and convert that to text
	 * 
	 * @param attributes
	 *            a list of attributes or a single attribute symbol
	 * @return a list containing strings of all the attributes in human readable form
	 */
	private List convertAttributes(MExpr attributes) {
		List attrList = new ArrayList();

		if (attributes != null) {
			// {Protected, ReadProtected} gives two entries; a bare Protected symbol gives one.
			if (!(attributes instanceof MSymbol)) {
				for (int i = 1; i <= attributes.length(); i++) {
					String currAttribute = StringUtilities.stripQuotes(attributes.part(i).toString());
					attrList.add(currAttribute);
				}
				return attrList;

			} else {
				MSymbol attr = (MSymbol) attributes;
				attrList.add(attr.toString());
			}

		}
		return attrList;
	}

	public AttributeDefinition getSymbolToAttributeDefinition(QualifiedSymbolName qname) {
		Object object = lookup(qname);
		// The instanceof check also covers a null lookup result.
		if (object instanceof CacheElement) {
			CacheElement ce = (CacheElement) object;
			return ce.attrs;
		} else {
			return null;
		}
	}

	public List getSymbolToOptions(QualifiedSymbolName qname) {
		Object object = lookup(qname);
		if (object instanceof CacheElement) {
			CacheElement ce = (CacheElement) object;
			return (ce.opts == null) ? Collections.EMPTY_LIST : ce.opts;
		} else {
			return Collections.EMPTY_LIST;
		}
	}

	public List getSymbolToPatterns(QualifiedSymbolName qname) {
		Object object = lookup(qname);
		if (object instanceof CacheElement) {
			CacheElement ce = (CacheElement) object;
			return (ce.patterns == null) ? Collections.EMPTY_LIST : ce.patterns;
		} else {
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Define an AttributeDefinition class that will be put in the cacheElement
	 */
	public class AttributeDefinition {
		private final List fAttributes;

		private final int fStartPos;

		public AttributeDefinition(List attributes, int startPos) {
			fAttributes = attributes;
			fStartPos = startPos;
		}

		public List getAttributes() {
			return fAttributes;
		}

		public int getStartPos() {
			return fStartPos;
		}
	}

	/**
	 * Check to see if the metadata store has this symbol
	 * 
	 * @param qname
	 *            the symbol to lookup
	 * @return true if has metadata for symbol, otherwise false
	 */
	public boolean contains(QualifiedSymbolName qname) {
		if (lookup(qname) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the number of symbols
	 */
	public int getNumberOfProjectSymbols() {
		// Triggers a cache load if one is needed.
		Set qualifiedSymbols = getQualifiedSymbols();
		return qualifiedSymbols.size();
	}

}
