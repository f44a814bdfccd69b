/*
 * Keeps a static registry of named formats declared in files. Per file it records each format's
 * names, auto-completions and keyword docs, and per format name it records the source, heads and
 * left-hand-side heads. registerDSEinFile fills all six maps in one call. The getters read these
 * maps back and answer an empty immutable map or set for unknown keys.
 */
package com.fenvetra.eclipse.MEET.projectmodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FilenameToSymbols {
	private static Map fResourceNameToSetOfFormatNamesAndKeywords = new HashMap();
	private static Map fResourceNameToSetOfAutoCompletions = new HashMap();
	private static Map fResourceNameToDocStrings = new HashMap();
	private static Map fFormatNameToHeads = new HashMap();
	private static Map fFormatNameToLhsHeads = new HashMap();
	private static Map fFormatNameToDSESource = new HashMap();
	
	/**
	 * Each call adds to the per-file entry, so a file keeps every format name registered for it,
	 * while the format-keyed maps accumulate across files.
	 */
	public static void registerDSEinFile(String filename, String formatName, Set names, String src, 
			Set heads, Set lhsHeads, Set autoCompletions, Map keywordToDoc) {
		// Starts a one-entry map and merges it into the file's existing map if there is one, so
		// re-registering a format name for the same file replaces its earlier names while the
		// file's other format names stay.
		Map formatNameToValues;
		formatNameToValues = new HashMap();
		formatNameToValues.put(formatName, Collections.unmodifiableSet(names));
		if (fResourceNameToSetOfFormatNamesAndKeywords.get(filename) != null) {
			Map map = (Map) fResourceNameToSetOfFormatNamesAndKeywords.get(filename);
			map.putAll(formatNameToValues);
			formatNameToValues = map;
		}		
		fResourceNameToSetOfFormatNamesAndKeywords.put(filename, formatNameToValues );
		
		Map formatNameToautoCompletions;
		formatNameToautoCompletions = (Map) fResourceNameToSetOfAutoCompletions.get(filename);
		if (formatNameToautoCompletions == null) formatNameToautoCompletions = new HashMap();
		// Stored sets and maps are unmodifiable views of the caller's collections, so later
		// changes the caller makes still show through.
		formatNameToautoCompletions.put(formatName, Collections.unmodifiableSet(autoCompletions));
		fResourceNameToSetOfAutoCompletions.put(filename, formatNameToautoCompletions );
	
		Map formatNameToDocs;
		formatNameToDocs = (Map) fResourceNameToDocStrings.get(filename);
		if (formatNameToDocs == null) formatNameToDocs = new HashMap();
		formatNameToDocs.put(formatName, Collections.unmodifiableMap(keywordToDoc) );
		fResourceNameToDocStrings.put(filename, formatNameToDocs);
	
		// Format-keyed entries are overwritten, not merged: the same format name registered from a
		// second file replaces the source and heads for all callers, and heads and lhsHeads are
		// stored unwrapped.
		fFormatNameToDSESource.put(formatName, src);
		fFormatNameToHeads.put(formatName, heads);
		fFormatNameToLhsHeads.put(formatName, lhsHeads);
	}
	
	public static Object getDSESourceByName(String formatName) {
		return fFormatNameToDSESource.get(formatName);
	}
	
	/**
	 * Returns the live per-file map, which later registrations for that file keep adding to.
	 */
	public static Map getSymbolsOfDSEsInFile(String fileName) {
		Object set = fResourceNameToSetOfFormatNamesAndKeywords.get(fileName);
		if (set != null) 
			return (Map)set;
		else {
			Map empty = Collections.EMPTY_MAP;
			return empty;
		}
	}
	
	public static Map getAutoCompletionsOfDSEsInFile(String fileName) {
		Object set = fResourceNameToSetOfAutoCompletions.get(fileName);
		if (set != null) 
			return (Map)set;
		else {
			Map empty = Collections.EMPTY_MAP;
			return empty;
		}
	}
	
	public static Map getKeywordDocMapOfDSEsInFile(String fileName) {
		Object set = fResourceNameToDocStrings.get(fileName);
		if (set != null) 
			return (Map)set;
		else {
			Map empty = Collections.EMPTY_MAP;
			return empty;
		}
	}
	
	public static Set getRestrictToHeads(String formatName) {
		Object set = fFormatNameToHeads.get(formatName);
		if (set != null) 
			return (Set)set;
		else {
			Set empty = Collections.EMPTY_SET;
			return empty;
		}
		
	}
	
	public static Set getRestrictToLhsHeads(String formatName) {
		Object set = fFormatNameToLhsHeads.get(formatName);
		if (set != null) 
			return (Set)set;
		else {
			Set empty = Collections.EMPTY_SET;
			return empty;
		}
		
	}
	
	/**
	 * Removes only the file's names map; its auto-completion and doc maps and the format-keyed
	 * entries stay, so only getSymbolsOfDSEsInFile turns empty.
	 */
	public static void resetFile(String filename) {
		fResourceNameToSetOfFormatNamesAndKeywords.remove(filename);
	}
}
