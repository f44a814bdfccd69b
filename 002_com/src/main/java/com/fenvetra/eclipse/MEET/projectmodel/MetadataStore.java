package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;

import java.util.List;
import java.util.Set;

/**
 * Symbol and package metadata of a project: usage messages, attributes, options and definition
 * patterns per qualified symbol, and the packages each package references.
 */
public interface MetadataStore {

	/** @return the usage message, or null if none is known */
	public String getSymbolToUsageMessage(QualifiedSymbolName name);

	/** @return the attributes definition, or null if none is known */
	public LuceneMetadataExtractor.AttributeDefinition getSymbolToAttributeDefinition(QualifiedSymbolName name);

	/** @return the option names as Strings */
	public List getSymbolToOptions(QualifiedSymbolName name);

	/** @return the left hand sides (MNormal) of the symbol's definitions */
	public List getSymbolToPatterns(QualifiedSymbolName name);

	/** @return the names of the packages the package references, never null */
	public List getReferencedPackageNamesForPackageName(String packageName);

	/**
	 * Whether the store knows the name. FunctionTemplateManager builds a project template only for
	 * known names and caches the others as null, so a name added later is seen only after
	 * flushTemplateCache.
	 */
	public boolean contains(QualifiedSymbolName name);

	public int getNumberOfProjectSymbols();

	/** @return the QualifiedSymbolNames known to the store */
	public Set getQualifiedSymbols();

	/** @return the file that defines the package, or null */
	public Object getFileForPackageName(String packageName);
}
