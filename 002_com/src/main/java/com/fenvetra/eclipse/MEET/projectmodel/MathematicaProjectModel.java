package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.codeindex.DefinitionLocator;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MEnvironment;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Primary interface that needs to be implemented for non-local information
 */
public interface MathematicaProjectModel extends MEnvironment {

	/**
	 * Get the usage message for the function
	 * 
	 * @param functionName
	 *            the name of the function to get usage message
	 * @return String containing usage message or null
	 */
	public String getUsageForSymbol(String functionName);

	/**
	 * get the usage for the function name in the passed in package name
	 * 
	 * @param functionName
	 *            the name of the function to look up to get usage message
	 * @param packageName
	 *            the package namespace to look up the function
	 * @return String usage message or null
	 */
	public String getUsageForSymbol(String functionName, String packageName);

	/**
	 * Get system symbols
	 * 
	 * @return the symbols that are part of the core system
	 */
	public List getAllSystemSymbols();

	/**
	 * Get a listing of the package names that are referenced by the passed in package name
	 * 
	 * @param packageName
	 *            the name of the package to get the referenced package names for
	 * @return the list of referenced package names
	 */
	public List getReferencedPackageNamesForPackageName(String packageName);

	/**
	 * Get the list of defined symbols
	 * 
	 * @return a list representing the defined symbols
	 */
	public List getAllDefinedSymbols();

	/**
	 * Get all known symbols from the perspective of the passed in source model
	 * 
	 * @param sourceSm
	 *            the source model that determines the point of references for symbols
	 * @return a List of the known symbols
	 */
	public List getAllKnownSymbols(MathematicaSourceModel sourceSm);

	/**
	 * @param function
	 *            the symbol name
	 * @return the file containing the symbol
	 */
	public File getFileForSymbol(String function);
	/**
	 * Same lookup as getFileForSymbol(String), returned as a workspace IResource instead of a
	 * java.io.File.
	 */
	public IResource getIResourceForSymbol(String function);
	
	/**
	 * Declared as Object, so the handle type is left to the implementation; callers must check it
	 * before casting.
	 */
	public Object getFileHandleForSymbol(String function);

	/**
	 * Gets the file of this project containing the passed in function name.
	 * 
	 * @param sourceSm
	 *            the source model that determines the point of references
	 * @param function
	 *            the symbol name
	 * @return return the file containing the symbol
	 */
	public File getFileForSymbol(MathematicaSourceModel sourceSm, String function);
	/**
	 * Like getFileForSymbol(sourceSm, function), resolving the symbol from the point of reference
	 * of sourceSm. The result type is left to the implementation.
	 */
	public Object getFileHandleForSymbol(MathematicaSourceModel sourceSm, String function);
	/**
	 * IResource form of the same lookup, made from the perspective of sourceSm.
	 */
	public IResource getIResourceForSymbol(MathematicaSourceModel sourceSm, String function);
	
	

	/**
	 * Look up the correct qualified name for the given symbol, with given context
	 * 
	 * @param sourceSm
	 *            the source model that determines the point of references for symbol
	 * @param symbol
	 *            the symbol to get the fully qualified name for
	 * @return the qualified name for the symbol given the context
	 */
	public QualifiedSymbolName lookupQualifiedNameForSymbol(MathematicaSourceModel sourceSm, String symbol);

	/**
	 * Gets the file of this project containing the passed in package name.
	 * 
	 * @param packageName
	 *            the package name to get the file for
	 * @return the file containing the package name can be null
	 */
	public File getFileForPackageName(String packageName);
	/**
	 * Object form of getFileForPackageName; callers must check the type before casting.
	 */
	public Object getFileHandleForPackageName(String packageName);
	
	/**
	 * Return a collection of file handles that contain the symbol
	 * @param symbol
	 * @return a collection of file handles
	 */
	public Collection getFileHandlesForSymbol(String symbol);
	/**
	 * IResource form of getFileForPackageName.
	 */
	public IResource getIResourceForPackageName(String packageName);
	

	/**
	 * Gets the usage message for the symbol from the perspective of the passed in source model
	 * 
	 * @param sourceSm
	 *            the source model that determines the point of references for symbol
	 * @param symbol
	 *            the symbol name to retrieve usage for
	 * @return the usage message or null if not found
	 */
	public String getUsageForSymbol(MathematicaSourceModel sourceSm, String symbol);

	/**
	 * Called when we should update our project model.
	 */
	public void update(List inputSources, IProgressMonitor monitor);

	/**
	 * @return listing of package names in the project
	 */
	public Set getAllKnownPackageNames();

	/**
	 * @return true if the passed is a mathematica system symbol, otherwise false
	 */
	public boolean isSystemSymbol(String symbol);

	/**
	 * Get the source model for the passed in resource
	 * 
	 * @param resource
	 *            the resource to get the source model for
	 */
	public MathematicaSourceModel getSourceModelForResource(IResource resource);

	/**
	 * Unlike the overloads below, this takes no flag saying whether the resource belongs to this
	 * project.
	 */
	public MathematicaSourceModel createSourceModelForAnyResource(IResource resource);
	public MathematicaSourceModel createSourceModelForResource(IResource resource, boolean isInThisProject);
	/**
	 * addModelToProjectModel chooses whether the created model is also added to this project
	 * model.
	 */
	public MathematicaSourceModel createSourceModelForResource(IResource resource, int cursorPosition,
			boolean addModelToProjectModel);

	/**
	 * Register a source model with the project model. The primary purpose is to cause the project model to register the file
	 * and be notified when it changes. The project model should register the source model against the file so we can easily
	 * retrieve it from there.
	 * 
	 * @param resource
	 *            the resource the source model is registering
	 * @param sm
	 *            the source model to register
	 */
	public void registerSourceModel(IResource resource, MathematicaSourceModel sm);

	public FunctionTemplateManager getFunctionTemplateManager();

	/**
	 * @param function
	 *            the symbol to find the definition of
	 * @param file
	 *            the file the lookup is made from
	 * @return the definition locator
	 */
	public DefinitionLocator findDefinition(String function, IFile file);

	/**
	 * Spelled with a lowercase "i" in installation. Implementations and callers must use this
	 * exact casing, since Java names are case sensitive.
	 */
	public String getMathematicainstallationDirectory();

	/**
	 * Wait for the project data
	 * 
	 * @return true if initialized correctly, otherwise false
	 */
	public boolean waitForProjectData();


	/**
	 * Clears out the loaded caches for this project model.
	 */
	public void flushCaches();

	/**
	 * Package names from the Mathematica installation, kept apart from getAllKnownPackageNames.
	 */
	public Set getAllKnownInstallationMathematicaPackageNames();

	/**
	 * Maps an installation package name to its file.
	 */
	public File getInstallationPackageNameToFile(String packageName);

}
