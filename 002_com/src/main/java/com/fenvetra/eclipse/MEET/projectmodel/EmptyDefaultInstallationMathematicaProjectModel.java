/*
 * Acts as a project model with no project data: almost every lookup answers null, false or an
 * empty collection, and updates, registrations and cache flushes do nothing. The one live part is
 * the system-symbol map, which the first isSystemSymbol call fills from the installation's static
 * usage info and which getAllSystemSymbols then reads.
 */
package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.codeindex.DefinitionLocator;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public class EmptyDefaultInstallationMathematicaProjectModel extends BaseMathematicaProjectModel {
	/**
	 * Metadata store with no content: symbol lookups give null, package and symbol listings give
	 * empty collections, contains is false and the symbol count is zero.
	 */
	public class EmptyMetadataStore implements MetadataStore {

		public String getSymbolToUsageMessage(QualifiedSymbolName name) {
			return null;
		}

		public LuceneMetadataExtractor.AttributeDefinition getSymbolToAttributeDefinition(QualifiedSymbolName name) {
			return null;
		}

		public List getSymbolToOptions(QualifiedSymbolName name) {
			return null;
		}

		public List getSymbolToPatterns(QualifiedSymbolName name) {
			return null;
		}

		public List getReferencedPackageNamesForPackageName(String packageName) {
			return Collections.emptyList();
		}

		public boolean contains(QualifiedSymbolName name) {
			return false;
		}

		public int getNumberOfProjectSymbols() {
			return 0;
		}

		public Set getQualifiedSymbols() {
			return Collections.emptySet();
		}

		public Object getFileForPackageName(String packageName) {
			return null;
		}
	}


	/**
	 * Keys are system symbol names. The map starts empty and is replaced whole by the parsed usage
	 * map, so its keys are what isSystemSymbol and getAllSystemSymbols see.
	 */
	Map fSystemSymbols = new HashMap();

	/**
	 * Builds a new manager over a fresh empty store on each call, so no template state carries
	 * over between calls.
	 */
	public FunctionTemplateManager getFunctionTemplateManager() {
		return new FunctionTemplateManager(new EmptyMetadataStore());
	}

	public List getAllDefinedSymbols() {
		return Collections.emptyList();
	}


	public boolean isSystemSymbol(String actionId) {
		// Parses only while the map is empty; if the parse itself yields an empty map, the next
		// call parses again.
		if (fSystemSymbols.size() < 1){
			fSystemSymbols = parseStaticUsageInfo();	
		}
		return fSystemSymbols.containsKey(actionId);

	}

	public List getAllKnownSymbols(MathematicaSourceModel sourceModel) {
		return Collections.emptyList();
	}

	public List getAllSystemSymbols() {
		// Copies the keys at call time, so the list stays empty until an isSystemSymbol call has
		// loaded the map.
		ArrayList retVal = new ArrayList(fSystemSymbols.keySet());
		return retVal;
	}


	/**
	 * The source model is not used; the raw text is wrapped as it is, with no package or context
	 * resolution.
	 */
	public QualifiedSymbolName lookupQualifiedNameForSymbol(
			MathematicaSourceModel sourceModel, String rawSymbol) {
		return new QualifiedSymbolName(rawSymbol);
	}



	public IResource getIResourceForSymbol(String selText) {
		return null;
	}

	public IResource getIResourceForSymbol(MathematicaSourceModel model,
			String symbolName) {
		return null;
	}


	public Set getAllKnownPackageNames() {
		return Collections.emptySet();
	}

	public String getUsageForSymbol(String symbol) {
		return null;
	}



	public String getUsageForSymbol(MathematicaSourceModel sourceModel, String string) {
		return null;
	}




	public MathematicaSourceModel createSourceModelForResource(
			IResource file, boolean b) {
		return null;
	}

	public MathematicaSourceModel createSourceModelForAnyResource(
			IResource file) {
		return null;
	}

	public File getFileForSymbol(String selText) {
		return null;
	}

	public File getFileForSymbol(MathematicaSourceModel model, String selText) {
		return null;
	}

	public Set getAllKnownInstallationMathematicaPackageNames() {
		return Collections.emptySet();
	}

	public File getInstallationPackageNameToFile(String packageName) {
		return null;
	}

	public DefinitionLocator findDefinition(String function, IFile actionFile) {
		return null;
	}

	public Object getFileHandleForSymbol(String symbolName) {
		return null;
	}

	public Collection getFileHandlesForSymbol(String shortname) {
		return null;
	}

	public MathematicaSourceModel getSourceModelForResource(IResource file) {

		return null;
	}

	/**
	 * Discards the model; getSourceModelForResource still returns null afterwards.
	 */
	public void registerSourceModel(IResource file, MathematicaSourceModel model) {
	}

	public List getReferencedPackageNamesForPackageName(String packageName) {
		return Collections.emptyList();
	}

	public Object getFileHandleForSymbol(MathematicaSourceModel model,
			String selText) {
		return null;
	}

	public void flushCaches() {
	}

	/**
	 * Ignores the changed resources and never touches the monitor.
	 */
	public void update(List affectedChildren, IProgressMonitor monitor) {

	}

	public File getFileForPackageName(String symbolName) {

		return null;
	}

	public Object getFileHandleForPackageName(String symbolName) {
		return null;
	}

	/**
	 * Returns false at once without waiting.
	 */
	public boolean waitForProjectData() {
		return false;
	}

	public IResource getIResourceForPackageName(String symbolName) {
		return null;
	}

	public MathematicaSourceModel createSourceModelForResource(IResource file,
			int cutoffSize, boolean cache) {
		return null;
	}

	public String getUsageForSymbol(String packageName, String string) {
		return null;
	}
}
