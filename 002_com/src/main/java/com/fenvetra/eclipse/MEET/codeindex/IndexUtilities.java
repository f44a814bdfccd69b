package com.fenvetra.eclipse.MEET.codeindex;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/***
 *
 * Utility methods for indexing
 */
public class IndexUtilities
{
	
	// Index key names
	public static final String PROJECT_KEY = "PROJECT_KEY"; // full project name
	/**
	 * Present only on the per-file document written by indexFile, together with FULLFILENAME_KEY.
	 */
	public static final String TIMESTAMP_KEY = "TIMESTAMP_KEY";
	public static final String FILENAME_KEY = "FILENAME_KEY"; // project relative source path
	public static final String FULLFILENAME_KEY = "FULLFILENAME_KEY"; // full source path and file
	public static final String FUNCTIONNAME_KEY = "FUNCTIONNAME_KEY";
	public static final String MESSAGENAME_KEY = "MESSAGENAME_KEY";
	public static final String POSITION_KEY = "POSITION_KEY";
	public static final String USAGEMESSAGE_KEY = "USAGEMESSAGE_KEY";
	public static final String PACKAGENAME_KEY = "PACKAGENAME_KEY";
	/**
	 * These three values differ from their constant names. Code that reads fields by literal
	 * string must use the values, not the names.
	 */
	public static final String FUNCTION_TEMPLATE_KEY = "FUNCTION_TEMPLATE";
	public static final String RIGHT_HANDSIDE_KEY = "RIGHT_HAND_SIDE";
	public static final String PACKAGE_REFERENCES_KEY = "PACKAGE_REFERENCES";
	
	
	/**
	 * Returns the project name for the file
	 * @param file The IFile of which the project name is wanted
	 * @return the project name
	 */
	public static String getProjectName(IFile file)
	{
		return file.getProject().getName();
	}
	
	/**
	 * Returns the name of the file. The filenames are relative to the project directories. 
	 * @param file The IFile for which the name is wanted
	 * @return the name for index queries
	 */
	public static String getName(IFile file)
	{
		// Relative to the project, e.g. "src/Foo.m", whereas getFullName gives
		// "/Project/src/Foo.m". Definition documents are found through this name.
		return file.getProjectRelativePath().toString();
	}

	/**
	 * Returns the complete name of the file. The filenames are full workspace paths.
	 * @param file The IFile for which the name is wanted
	 * @return the full name for index queries
	 */
	public static String getFullName(IFile file)
	{
		// Includes the project segment, so it is unique across the workspace; the timestamp
		// documents are keyed by it.
		return file.getFullPath().toString();
	}
	
	/**
	 * Returns the last change timestamp of the file
	 * @param file The IFile for which the timestamp is wanted
	 * @return the last change timestamp
	 */
	public static long getTimeStamp(IFile file)
	{
		// The local file system modification time; reindexing happens when this exceeds the stored
		// value.
		return file.getLocalTimeStamp();
	}
	
	/**
	 * Returns the location of the index file in OS format
	 * @return the file system location of the index file
	 */
	public static String getIndexLocation()
	{
		IPath indexDir = MEETPlugin.getDefault().getStateLocation();
		// The index lives under the plugin state location, so each workspace has its own index.
		indexDir = indexDir.append("DefinitionFileIndex/");
		return indexDir.toOSString();
	}
	
	/**
	 * creates a CoreException from the Throwable object
	 * @param e The Throwable object 
	 * @return The CoreException
	 */
	public static CoreException createException(Throwable e)
	{
		return new CoreException(new Status(IStatus.ERROR, "com.fenvetra.eclipse.MEET",
			IStatus.ERROR, "Indexing error", e));
	}
	
}
