/*
 * Finds the .m package files of an installation, runs a metadata extraction pass over them, and
 * keeps three maps: package name to file, qualified symbol to package name, and qualified symbol
 * to usage message. runExtraction finds the AddOns directory and its known sub-directories, takes
 * each of their immediate sub-directories as a package directory, and passes the .m files there to
 * MetadataExtractor, whose collector fills the maps. persistCache and loadFromCache save and
 * restore those maps as tab-separated text files in a per-installation cache directory. That
 * directory is found through a properties index keyed by the installation root path. The getters
 * return the map objects themselves.
 */
package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.FileInputSourceIterator;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.InputSource;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.MetadataExtractor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.MetadataCollector;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.PackageNameToFilenameHandler;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.QualifiedSymbolToPackageNameHandler;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction.modelhandlers.UsageHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class InstallationMetadataExtractor
	{
	/**
	 * Matches on the name suffix only and is case-sensitive, so "a.m" passes and "a.M" or "a.mat"
	 * do not; dir is ignored.
	 */
	public class DotMFilenameFilter implements FilenameFilter
		{
		public boolean accept(File dir, String name)
			{
			return name.endsWith(".m");
			}
		}
	
	/**
	 * One instance is shared by every directory listing in runAnalysis.
	 */
	private final FilenameFilter DOT_M_FILENAME_FILTER = new DotMFilenameFilter();
	private File installationRoot_;
	/**
	 * Ends each record in symbols.map, so a usage message may run over several lines before the
	 * reader reaches this marker.
	 */
	private static final String DELIMITER = "<<EntryDelimiter>>"; //$NON-NLS-1$
	
	/**
	  * Map qualified symbol name (String) to package name (String)
	  */
	Map qualifiedSymbolToPackageName_ = new HashMap();
	
	/**
	  * Map qualified symbol name (String) to usage message (String)
	  */
	Map qualifiedSymbolToUsageMessage_ = new HashMap();
	/**
	 * Package name to package file. Values read from the cache are File objects; during extraction
	 * they are whatever handle the collector receives.
	 */
	Map packageNameToFile_ = new HashMap();
	
	
	/**
	 * The root is used both to find package directories and, through its toString(), as the key in
	 * the cache index.
	 */
	public InstallationMetadataExtractor(File installationRoot)
		{
		installationRoot_ = installationRoot;
		}
	
	/**
	 * Returns the immediate sub-directories of every root, in root order, without the roots
	 * themselves. With roots [AddOns, AddOns/StandardPackages], AddOns/StandardPackages appears
	 * once as a child of AddOns and its own children appear after it.
	 */
	private List collectPackageDirs(List roots)
		{
		List retValue = new ArrayList();
		
		if (roots.size() > 0)
			{
			// List of package directories
			// Each directory can potentially contain multiple package files
			Iterator iter = roots.iterator();
			
			while (iter.hasNext())
				{
				File currDir = (File)iter.next();
				File[] packageDirs = currDir.listFiles(new FileFilter() {
					public boolean accept(File pathname)
						{
						return pathname.isDirectory();
						}					
				});
				
				// listFiles gives null when the path can't be listed; such roots add nothing.
				if ((packageDirs != null) && (packageDirs.length > 0))
					retValue.addAll(Arrays.asList(packageDirs));
				}
			
			return retValue;
			}
		
		return retValue;
		}
	
	/**
	 * Replaces all three maps with new results. If no AddOns directory is found the roots list is
	 * empty and the pass runs over zero files.
	 */
	public void runExtraction(IProgressMonitor monitor)
		{
		List roots = collectRoots(installationRoot_);
		List packageDirs = collectPackageDirs(roots);
		runAnalysis(packageDirs, monitor);
		}
	
	/**
	 * Returns false with the maps left untouched when the index has no entry for this
	 * installation. Any read or format failure logs at INFO, clears all three maps and returns
	 * false. Only a full read of all three files returns true.
	 */
	public boolean loadFromCache(String root)
		{
		File rootDir = new File(root);
		File index = new File(rootDir, "source_to_cache_map.props"); //$NON-NLS-1$
		
		try
			{
			Properties installationDirToCache = new Properties();
			FileInputStream fis = new FileInputStream(index);
			installationDirToCache.load(fis);
			fis.close();
			
			String cacheDir = null;
			// The lookup uses the root's string form, so it must match the path string
			// persistCache stored for the same installation.
			if ((cacheDir = installationDirToCache.getProperty(installationRoot_.toString())) == null)
				return false;
			
			File fileCacheDir = new File(cacheDir);
			File filePackageMap = new File(fileCacheDir, "packages.map"); //$NON-NLS-1$
			File fileSymbolMap = new File(fileCacheDir, "symbols.map"); //$NON-NLS-1$
			File fileSymbolToPackageMap = new File(fileCacheDir, "symbol_to_package.map"); //$NON-NLS-1$
			
			readPackageMap(filePackageMap);
			readSymbolMap(fileSymbolMap);
			readSymbolToPackageMap(fileSymbolToPackageMap);
			
			return true;
			}
		catch (IOException e)
			{
			MEETPlugin.log(IStatus.INFO, "No metadata cache found; it will be regenerated from source.", e); //$NON-NLS-1$
			}
		catch (Exception e)
			{
			MEETPlugin.log(IStatus.INFO, "No metadata cache found; it will be regenerated from source.", e); //$NON-NLS-1$
			}
		
		// Something went wrong
		packageNameToFile_.clear();
		qualifiedSymbolToPackageName_.clear();
		qualifiedSymbolToUsageMessage_.clear();
		
		return false;			
		}
	
	/**
	 * Each line is "symbol<TAB>package", split at the first tab, so "a.b\tpkg" maps "a.b" to "pkg"
	 * and any later tabs stay in the package name. An empty line, or one with no tab or a leading
	 * tab, throws and aborts the whole load.
	 */
	private void readSymbolToPackageMap(File fileSymbolToPackageMap) throws Exception
		{
		BufferedReader br = null;
			
		try
			{
			br = new BufferedReader(new FileReader(fileSymbolToPackageMap));
			String currLine;
			
			while ((currLine = br.readLine()) != null)
				{
				int tabIndex = currLine.indexOf('\t');
				
				if ((currLine.length() > 0) && (tabIndex > 0))
					{
					String symbol = currLine.substring(0, tabIndex);
					String packageName = currLine.substring(tabIndex + 1);
					qualifiedSymbolToPackageName_.put(symbol, packageName);
					}
				else
					throw new Exception("File format problem"); //$NON-NLS-1$
				}
			}
		finally
			{
			if (br != null)
				br.close();
			}			
		}

	/**
	 * A record starts on a line with a tab after position 0: the symbol comes before the tab and
	 * the start of the message after it. Following lines are appended until a line starts with
	 * DELIMITER. For "x.f\tUsage: f()" then the delimiter line, x.f maps to "Usage: f()". Lines
	 * with no tab between records are skipped instead of rejected. A record that reaches end of
	 * file without a delimiter is not stored.
	 */
	private void readSymbolMap(File fileSymbolMap) throws Exception
		{
		BufferedReader br = null;
		
		try
			{
			br = new BufferedReader(new FileReader(fileSymbolMap));
			String currLine;
			
			while ((currLine = br.readLine()) != null)
				{
				int tabIndex = currLine.indexOf('\t');
				
				if (tabIndex > 0)
					{
					String symbolName = currLine.substring(0, tabIndex);
					StringBuffer buf = new StringBuffer(currLine.substring(tabIndex + 1));
					
					while ((currLine = br.readLine()) != null)
						{
						// startsWith means any text after the marker on that line is ignored.
						if (currLine.startsWith(DELIMITER))
							{
							qualifiedSymbolToUsageMessage_.put(symbolName, buf.toString());
							break;
							}

						buf.append(currLine);
						}
					}
				}
			}
		finally
			{
			if (br != null)
				br.close();
			}
		}
	
	/**
	 * Same line format as the symbol-to-package file, but the substring keeps the tab. trim()
	 * removes it along with any leading or trailing spaces of the path: "Foo\t/opt/a/Foo.m" gives
	 * the file "/opt/a/Foo.m".
	 */
	private void readPackageMap(File filePackageMap) throws Exception
		{
		BufferedReader br = null;
			
		try
			{
			br = new BufferedReader(new FileReader(filePackageMap));
			String currLine;
			
			while ((currLine = br.readLine()) != null)
				{
				int tabIndex = currLine.indexOf('\t');
				
				if ((currLine.length() > 0) && (tabIndex > 0))
					{
					String packageName = currLine.substring(0, tabIndex);
					String packageFile = currLine.substring(tabIndex);
					packageNameToFile_.put(packageName, new File(packageFile.trim()));
					}
				else
					throw new Exception("File format problem"); //$NON-NLS-1$
				}
			}
		finally
			{
			if (br != null)
				br.close();
			}
		}

	/**
	 * Creates the root with mkdir, so its parent must already exist. An empty index is created
	 * when none exists. On first use for an installation, a new cache directory is registered and
	 * the index rewritten before the maps are written. Index errors are logged as ERROR. Errors in
	 * each writer are logged there and do not stop the other writers.
	 */
	public void persistCache(String root)
		{
		File rootDir = new File(root);
		
		if (!rootDir.exists())
			rootDir.mkdir();
		
		File index = new File(rootDir, "source_to_cache_map.props"); //$NON-NLS-1$

		try
			{
			if (!index.exists())
				index.createNewFile();
			
			Properties installationDirToCache = new Properties();
			FileInputStream fis = new FileInputStream(index);
			installationDirToCache.load(fis);
			fis.close();
			
			String cacheDir = null;			
			if ((cacheDir = installationDirToCache.getProperty(installationRoot_.toString())) == null)
				{
				// No cache entry for this installation - register one with a new sub-dir
				cacheDir = new File(rootDir, "cache_" + System.currentTimeMillis()).toString(); //$NON-NLS-1$
				installationDirToCache.put(installationRoot_.toString(), cacheDir);
				FileOutputStream fos = new FileOutputStream(index);
				installationDirToCache.store(fos, "Installation directory -> metadata cache"); //$NON-NLS-1$
				fos.close();
				}
			
			File fileCacheDir = new File(cacheDir);
			// An existing cache directory is reused, and FileWriter replaces the old contents of
			// each map file.
			fileCacheDir.mkdir();

			File filePackageMap = new File(fileCacheDir, "packages.map"); //$NON-NLS-1$
			File fileSymbolMap = new File(fileCacheDir, "symbols.map"); //$NON-NLS-1$
			File fileSymbolToPackageMap = new File(fileCacheDir, "symbol_to_package.map"); //$NON-NLS-1$
	
			writePackageMap(filePackageMap);
			writeSymbolMap(fileSymbolMap);
			writeSymbolToPackageMap(fileSymbolToPackageMap);
			}
		catch (IOException e)
			{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		}
	
	/**
	 * Writes one "symbol<TAB>package" line per entry in HashMap order, the format
	 * readSymbolToPackageMap parses.
	 */
	private void writeSymbolToPackageMap(File fileSymbolToPackageMap)
		{
		BufferedWriter fos = null;
		
		try
			{
			fileSymbolToPackageMap.createNewFile();
			fos = new BufferedWriter(new FileWriter(fileSymbolToPackageMap));
			
			// Iterate over the keys
			Iterator iter = qualifiedSymbolToPackageName_.keySet().iterator();
			
			while (iter.hasNext())
				{
				String symbol = (String)iter.next();
				String packageName = (String)qualifiedSymbolToPackageName_.get(symbol);
				fos.write(symbol);
				fos.write("\t"); //$NON-NLS-1$
				fos.write(packageName.toString());
				fos.newLine();
				}
			}
		catch (FileNotFoundException e)
			{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		catch (IOException e)
			{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		finally
			{
			try
				{
				if (fos != null)
					fos.close();
				}
			catch (IOException e)
				{
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}
			}
		}

	/**
	 * Each entry is written as symbol, tab and message, then a line holding DELIMITER, which is
	 * how readSymbolMap finds where the message ends.
	 */
	private void writeSymbolMap(File fileSymbolMap)
		{
		BufferedWriter fos = null;
		
		try
			{
			fileSymbolMap.createNewFile();
			fos = new BufferedWriter(new FileWriter(fileSymbolMap));
			
			// Iterate over the keys
			Iterator iter = qualifiedSymbolToUsageMessage_.keySet().iterator();
			
			while (iter.hasNext())
				{
				String symbol = (String)iter.next();
				String usageMsg = (String)qualifiedSymbolToUsageMessage_.get(symbol);
				fos.write(symbol);
				fos.write("\t"); //$NON-NLS-1$
				fos.write(usageMsg);
				fos.newLine();
				fos.write(DELIMITER);
				fos.newLine();
				}
			}
		catch (FileNotFoundException e)
			{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		catch (IOException e)
			{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		finally
			{
			try
				{
				if (fos != null)
					fos.close();
				}
			catch (IOException e)
				{
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}
			}
		}
	
	/**
	 * Writes "name<TAB>path" per entry using the File's toString(); readPackageMap trims the path
	 * back out.
	 */
	private void writePackageMap(File filePackageMap)
		{
		BufferedWriter fos = null;
		
		try
			{
			filePackageMap.createNewFile();
			fos = new BufferedWriter(new FileWriter(filePackageMap));
			
			// Iterate over the keys
			Iterator iter = packageNameToFile_.keySet().iterator();
			
			while (iter.hasNext())
				{
				String name = (String)iter.next();
				File packageFile = (File)packageNameToFile_.get(name);
				fos.write(name);
				fos.write("\t"); //$NON-NLS-1$
				fos.write(packageFile.toString());
				fos.newLine();
				}
			}
		catch (FileNotFoundException e)
			{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		catch (IOException e)
			{
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			}
		finally
			{
			try
				{
				if (fos != null)
					fos.close();
				}
			catch (IOException e)
				{
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}
			}
		}
	
	/**
	 * 
	 * @param packageDirs Directories to scan for .m package files
	 * @param monitor Progress monitor for the extraction pass
	 * @return List of input files used for the analysis
	 */
	private List runAnalysis(List packageDirs, IProgressMonitor monitor)
		{
		// New map objects replace the old ones rather than being cleared, so a map a caller got
		// from a getter before this call keeps its old contents.
		qualifiedSymbolToUsageMessage_ = new HashMap();
		packageNameToFile_ = new HashMap();
		qualifiedSymbolToPackageName_ = new HashMap();
		
		List modelHandlers = new ArrayList();
		modelHandlers.add(new PackageNameToFilenameHandler());
		modelHandlers.add(new UsageHandler());
		modelHandlers.add(new QualifiedSymbolToPackageNameHandler());
		
		List inputFiles = new ArrayList();
		
		// Only .m files directly inside each package directory are taken; sub-directories are not
		// searched, and unlistable directories are skipped.
		for (Iterator iter = packageDirs.iterator(); iter.hasNext();)
			{
			File currDir = (File) iter.next();
			File packageFiles[] = currDir.listFiles(DOT_M_FILENAME_FILTER);
			if (packageFiles != null)
				inputFiles.addAll(Arrays.asList(packageFiles));
			}
		
		// The preference value is passed unchanged to FileInputSourceIterator together with the
		// file list.
		int size = MEETPlugin.getDefault().getPreferenceStore().getInt("com.fenvetra.metadata.filesize_limit"); //$NON-NLS-1$
		Iterator inputIterator = new FileInputSourceIterator(inputFiles, size);
		// The collector is the only route by which extraction results reach this object's maps.
		MetadataExtractor x = new MetadataExtractor(inputIterator, inputFiles.size(), new MapMetadataCollector());
		x.startExtractionPass(modelHandlers, monitor);
		
		// Returns the .m files that were handed to the extraction pass.
		return inputFiles;
		}
	
	/**
	 * Being an inner class, it reads the enclosing fields on every call, so it writes into
	 * whichever maps runAnalysis installed. Custom mappings and input-source begin/end notices are
	 * ignored.
	 */
	private class MapMetadataCollector implements MetadataCollector
		{
		public void addSymbolToUsage(String symbol, String usageMsg)
			{
			qualifiedSymbolToUsageMessage_.put(symbol, usageMsg);
			}

		public void addSymbolToPackage(String symbol, String pack)
			{
			qualifiedSymbolToPackageName_.put(symbol, pack);
			}

		public void addPackageNameToFileHandle(String packageName, Object fileInputHandle)
			{
			// The handle is stored as given, with no conversion to File.
			packageNameToFile_.put(packageName, fileInputHandle);
			}
		
		public void addCustomMapping(Object key, Object value)
			{}

		public void beginInputSource(InputSource inp)
			{}

		public void endInputSource(InputSource inp)
			{}
		}

	/**
	 * 
	 * @param tst The string to test
	 * @return true if the string describes an MAC OS/X instance, false otherwise
	 *         Note this can be "Darwin" for MAC
	 */
	static boolean isMacOSX(String tst)
		{
		// Case-sensitive: "Darwin" must match exactly, while "MacOSX10" matches by prefix;
		// "darwin" is false, and a null argument throws NullPointerException.
		if (tst.equals("Darwin") || tst.startsWith("MacOSX"))
			return true;
	    
	    return false;
		}

	/**
	 * @param installationRoots The java.io.File specifying the installation root
	 * @return Cleaned up list of roots
	 * The list contains the AddOns directory, found at either
	 * installationRoot/AddOns
	 * or
	 * installationRoot/Contents/AddOns,
	 * followed by whichever of its Applications, ExtraPackages,
	 * StandardPackages and LegacyPackages sub-directories exist.
	 * <br>
	 * Empty list indicates nothing suitable was found
	 */
	private List collectRoots(File installationRoots)
		{
		List retValue = new ArrayList();
		
		if (installationRoots.isDirectory())
			{
			File addOns = new File(installationRoots, "AddOns");
			
			// Contents/AddOns is tried only when AddOns is absent. If AddOns exists as a plain
			// file there is no fallback and the result is empty.
			if (!addOns.exists())
				addOns = new File(installationRoots, "Contents/AddOns");
			
			if (addOns.exists() && addOns.isDirectory())
				{
				// AddOns itself comes first, followed by its known sub-directories in the fixed
				// order below.
				retValue.add(addOns);
				
				// If any of the other roots is present, add it too
				addDirectoryIfExists(addOns, retValue, "Applications");
				addDirectoryIfExists(addOns, retValue, "ExtraPackages");
				addDirectoryIfExists(addOns, retValue, "StandardPackages");
				addDirectoryIfExists(addOns, retValue, "LegacyPackages");
				}			
			}
		
		return retValue;
		}
	
	/**
	 * Despite the parameter name, the callers pass the AddOns directory. The child is added only
	 * when it exists and is a directory.
	 */
	private void addDirectoryIfExists(File installationRoots, List retValue, String dirName)
		{
		File standardPackages = new File(installationRoots, dirName);
		
		if (standardPackages.exists() && standardPackages.isDirectory())
			retValue.add(standardPackages);
		}
	
	/**
	 * Map package name (String) to package file (java.io.File), populated after a call to {@link #runExtraction(IProgressMonitor)}
	 */
	public Map getPackageNameToFile()
		{
		// Each getter returns the current map object. runAnalysis swaps in new maps, so call the
		// getter again after an extraction to see its results.
		return packageNameToFile_;
		}
	
	/**
	 * Map qualified symbol name (String) to package name (String), populated after a call to {@link #runExtraction(IProgressMonitor)}
	 */
	public Map getQualifiedSymbolToPackageName()
		{
		return qualifiedSymbolToPackageName_;
		}
	
	/**
	 * Map qualified symbol name (String) to usage message (String), populated after a call to {@link #runExtraction(IProgressMonitor)}
	 */
	public Map getQualifiedSymbolToUsageMessage()
		{
		return qualifiedSymbolToUsageMessage_;
		}

	}
