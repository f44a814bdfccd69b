package com.fenvetra.eclipse.MEET.utilities;

import com.fenvetra.eclipse.MEET.editors.MathematicaDocumentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.osgi.framework.Bundle;

public class ResourceTools {
	
    /**
     * Is a file in one of the resources given by baseResources,
     * judged by the full workspace paths.
     * @param file test file
     * @param baseResources resources holding the base paths
     * @return whether the given file lies in the resources.
     */
    public static boolean fileInBase(IFile file, IResource[] baseResources) {
		return fileInBase(file.getFullPath(), baseResources);
    }

    /**
     * Compares whole segments, so base /p/src matches /p/src/a.m but not /p/srcx/a.m; a base with
     * no segments matches every path.
     */
    public static boolean fileInBase(IPath file, IResource[] baseResources) {

		IPath filePath=file;
		for(int i=0;i<baseResources.length; i++) {
			IPath resPath=baseResources[i].getFullPath();
			int resPathLen=resPath.segmentCount();
			if (resPathLen==0) 
				return true;
			filePath=file.uptoSegment(resPathLen);
			if(resPath.equals(filePath))
				return true;
		}
		return false;
    }
    
    /**
     * see if a path can be located in the project, first as a folder
     * and then as a file; the path "~" stands for the project itself.
     * @param project target location to look in
     * @param path the path to search for
     * @return a valid IResource that exists or null if none
     */
    public static IResource pathToResource(IProject project, IPath path) {
       IResource res = null;

          // getFolder and getFile return handles whether or not the resource exists, so only
          // exists() decides.
          res=project.getFolder(path);
          if(res==null || !res.exists()) {
              res=project.getFile(path);
          }
       
       if (res!=null && res.exists()) return res;
       
       // if unsuccessful so far, see if the path is ~ and use the project resource
       if (path.equals(new Path("~"))) 
          return project;
       return null;
      }

    /**
     * see if a path can be located in the file system
     * 
     * @param workRoot target location to look in
     * @param path the path to search for
     * @return a valid IResource that exists or null if none
     */
    public static IResource pathToResource(IWorkspaceRoot workRoot, IPath path) {
       IResource res=null;
       // Only projects sit directly under the workspace root, so a one-segment path is looked up
       // as a project; longer paths as a folder, then as a file.
       if (path.segmentCount()>1) {
          res=workRoot.getFolder(path);
       }
       else {
          res=workRoot.getProject(path.toString());
       }
       
          if(res==null || (!res.exists() && path.segmentCount()>1)) {
                res=workRoot.getFile(path);
          }
       
       
       
       if (res!=null && res.exists()) return res;
       return null;
      }
       
    
    /**
     * given a resource, find the containing resource in paths.
     * Return the new path part and remove any preceding device
     * @param file
     * @param paths
     * @return
     */
    public  static IPath fileInPath(IFile file, IResource[] paths) {
		IPath filePath=file.getFullPath();
		// The first base in array order that contains the file wins.
		for(int i=0; i<paths.length; i++) {
			IPath path=paths[i].getFullPath();
			IPath res=fileInPath(filePath, path);
			if (res!=null)
				return res;
		}
		return null;
    }
    /**
     * given a path and a base dir [container], return the rest 
     * of the path if container is before path.
     * For instance, path=/a/b/c/d and container=/a/b
     * so that the rest of path  is "c/d" which is returned
     *  if container is not a prefix of path return null
     * @param file
     * @param container
     * @return
     */
    public  static IPath fileInPath(IPath file, IPath container) {
		// A container longer than the path never matches; the result has no device and no leading
		// separator.
		int len=container.segmentCount();
		IPath testFile=file.uptoSegment(len);
		if(testFile.equals(container)) {
			IPath res=file.removeFirstSegments(len);
			res=res.makeRelative();
			res=res.setDevice(null);
			return res;
		}
		return null;
    }
    
    /**
     * get the string name of a workspace resource relative to the project
     */
	public static String getPathName(IResource res) {
		// "~" is the same name pathToResource(IProject, IPath) maps back to the project.
		if(res instanceof IProject)
			return "~";
		IPath p=res.getProjectRelativePath();
		return p.toString();
	}

	/**
	 * This method returns the given path name into a string provided the desired plugin and plugin-relative path 
	 * names are given.
	 * @param plugin the relative plugin object in which the path is found
	 * @param fileName the filename relative to the root of the plugin
	 * @return the contents of the file
	 * @throws IOException if the resource could not be found or read.
	 */
    public static String openPathInPlugin(Plugin plugin, String fileName) throws IOException {
		//plugin handles plugin location independent of IDE files (installed or in development state).
		IPath relative=new Path(fileName);
		Bundle bundle=plugin.getBundle();
		URL bundleURL=FileLocator.find(bundle, relative, null);
		if(bundleURL==null) 
			throw new IOException("File resource not found: " + fileName);
		// Bytes are decoded with the platform default charset.
		return readStream(bundleURL.openStream());
    }
    static public String readStream(InputStream stm) throws IOException {
        return readStream(new InputStreamReader(stm));
    }

    /**
     * read a character stream as a String.
     * @param rdr the reader to read from
     */
     static public String readStream(Reader rdr) throws IOException {
		StringBuffer buff=new StringBuffer();
		char[] chars=new char[1024];
		int num=0;
		// Appending before reading means the -1 at end of stream is never used as a count; the
		// first pass appends nothing.
		while(num>=0) {
            buff.append(chars, 0, num);
            num=rdr.read(chars);
		}
		String contents=buff.toString();
		return contents;
    }
	
	public static String getLocationInPlugin(Plugin plugin, String fileName) throws IOException {
		//plugin handles plugin location independent of IDE files (installed or in development state).

		IPath relative=new Path(fileName);
		Bundle bundle=plugin.getBundle();
		URL bundleURL=FileLocator.find(bundle, relative, null);
		if(bundleURL==null) return null;
		// toFileURL may copy the bundle entry into a local cache so that it has a file system
		// path.
		URL fileURL = FileLocator.toFileURL(bundleURL);
		return new File(fileURL.getPath()).getAbsolutePath();
	}
	
    public static String getSystemQuote() {
    	if (com.fenvetra.jlink.Utils.isWindows()) {
    		return "\"";
    	}
    	else {
    		return "'";
    	}
    }

    public static boolean isMacOSX() {
    	return com.fenvetra.jlink.Utils.isMacOSX();
    }
    public static boolean isWindows() {
    	return com.fenvetra.jlink.Utils.isWindows();
    }
	/**
	 * Read the contents of a workspace file as a String.
	 * @param file  the file to read
	 * @return a String representing the total content of the file, or null on error.
	 */
	static public String openFileResource(IFile file) {
		// Both read failures give null, so callers cannot tell a missing file from an unreadable
		// one.
		try {
			InputStream stm=file.getContents();
			return Utils.getInputStreamAsString(stm);
		} catch(CoreException  ex) {
		
		} catch (IOException ex) {
		
		}
		return null;
	}

	static public String openFileResource(File file) {
		try {
			InputStream stm=new FileInputStream(file);
			return Utils.getInputStreamAsString(stm);
		} catch(IOException ex) {
		
		}
		return null;
	}

	public static boolean isMathematicaSourceFile(IFile file) {
		String ext=file.getFileExtension();
		// "nb" files are rejected even if the registry maps them to the Mathematica provider.
		if ("nb".equals(ext)) 
			return false;
		IDocumentProvider provider=
	    	      DocumentProviderRegistry.getDefault().getDocumentProvider(ext);
	      if (provider instanceof MathematicaDocumentProvider)
			return true;
		return false;
	}
	/**
	 * Is it a recognized Mathematica code file?
	 */
	public static boolean isMathematicaCodeFile(IFile file) {
		String ext=file.getFileExtension();
		// Extensions compare case-sensitively; a file without an extension gives false.
		if (!("m".equals(ext)  ||  "wl".equals(ext))) 
			return false;
		return true;
	}
	/**
	 * Is it a recognized Mathematica test file?
	 */
	public static boolean isMathematicaTestFile(IFile file) {
		String ext=file.getFileExtension();
		if (!("mt".equals(ext) || "mt0".equals(ext) || "wlt".equals(ext)) ) 
			return false;
		return true;
	}

	/**
	 * Given that path has a base location matching proj locations, 
	 * remove the base location
	 * .e.g. path=/workspace/alpha/foo.m and proj=/workspace/alpha,
	 * then return foo.m
	 * @param path
	 * @param proj
	 * @return
	 */
	public static String findPathInContainer(IPath path, IContainer proj, 
			                                                     boolean makeAbsolute) {
		IPath projPath=proj.getLocation();
		// matchingFirstSegments ignores devices, so they are compared separately: both null, or
		// equal and then dropped.
		int segs=path.matchingFirstSegments(projPath);
		if(segs!=projPath.segmentCount()) return null; //path not in proj location
		//here if path is in the container for proj
		String projDev=projPath.getDevice();
		String pathDev=path.getDevice();
		if(projDev==null) {
			if(pathDev != null) return null;
		} else 	{
			if(projDev.equals(pathDev))
				path=path.setDevice(null);
			else return null;
		}
		path=path.removeFirstSegments(segs);
		// E.g. /workspace/alpha/foo.m in /workspace/alpha gives "foo.m", or "/foo.m" with
		// makeAbsolute.
		if(makeAbsolute) path=path.makeAbsolute();
		return path.toString();
	}

}
