package com.fenvetra.eclipse.jlink.wizards;

import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;
import com.fenvetra.eclipse.MEET.wizards.ApplicationProject;
import com.fenvetra.eclipse.jlink.JLinkPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.PreferenceConstants;

/**
 * A wizard for creating a new J/Link application project. The J/Link
 * application project is just like an Application project, but will include
 * a Java source folder for Java source as well as a Java output folder for
 * storing built classes.
 */
public class NewJLinkProject extends
    ApplicationProject {

  JavaDetailsPage    jPage;
  public final static String fErrorTitle       = "J/Link Project Wizard";
  public final static String fErrorText        = "An error was encountered creating a project. ";
  public final static String fNoJREContainer   = "A JRE container cannot be found.";
  /**
   * Constructor for NewJLinkProject.
   */
  public NewJLinkProject() {
    super();
    setDescription("Creates a J/Link application project. It can hold Java source as well as prebuilt Java libraries.");
  }

  /* (non-Javadoc)
   * @see com.fenvetra.eclipse.MEET.wizards.ApplicationProject#addPages()
   */
  public void addPages() {
    // Call the parent to get the Application page added.
    super.addPages();
    jPage = new JavaDetailsPage();
    addPage(jPage);
  }
  
  /* (non-Javadoc)
   * @see com.fenvetra.eclipse.MEET.wizards.ApplicationProject#performFinish()
   */
  public boolean performFinish() {
    // Java setup runs only after the parent has created the application project; if it fails, this
    // wizard stops.
    boolean res = super.performFinish();
    if (!res)
      return false;
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IWorkspaceRunnable projectRunner = new BuildProjectRunnable();
    try {
      // Runs as one workspace operation locked on the root, with AVOID_UPDATE deferring change
      // notifications until it completes. Failures show a dialog, but the wizard still returns
      // true and closes.
      workspace.run(projectRunner, workspace.getRoot(), IWorkspace.AVOID_UPDATE, null);
    }
    catch (CoreException e) {
      MEETDialogs.errorDialog(fErrorTitle, fErrorText+e.getMessage());
    }

    return true;    
  }

  /**
   * BuildProjectRunnable.java
   * 
   * Runnable to set up the J/Link classpath. Adds a source folder, an output
   * folder, and libraries.
   */
  class BuildProjectRunnable implements IWorkspaceRunnable {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.resources.IWorkspaceRunnable#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void run(IProgressMonitor monitor) throws CoreException {
      // The array named entrys is never used.
      IClasspathEntry[] entrys = new IClasspathEntry[2];
      try {
        IProject proj = getProject1();
        IPath projPath = proj.getFullPath();
        List cpList = new ArrayList();
        // Create a source folder for the java source
        String srcName = jPage.getJavaSourceFolder();
        IPath srcPath = projPath.append(srcName);
        // Creating a folder that already exists raises a CoreException, which the catch below
        // reports in a dialog.
        createFolder(proj, srcName);
        // create an output folder
        String outputName = jPage.getOutputFolder();
        IPath outputPath = projPath.append(outputName);
        createFolder(proj, outputName);
        // Add the source path to the class path
        cpList.add(JavaCore.newSourceEntry(srcPath));
        // Get a Java project wrapped around the eclipse project
		IJavaProject jProj = JavaCore.create(proj);
		// add the Java nature to the project
		addNature(JavaCore.NATURE_ID);

		// Add the JRE libraries
        IClasspathEntry[] defaultJRELibrary = PreferenceConstants.getDefaultJRELibrary();
        for (int i = 0; i < defaultJRELibrary.length; i++) {
          if (defaultJRELibrary[i].getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
            cpList.add(defaultJRELibrary[i]); 
          }
        }
        // The source entry always occupies slot 0, so fewer than two entries means the default JRE
        // library supplied no container entry.
        if (cpList.size() < 2) {
          throw new CoreException(JLinkPlugin.getDefault().getErrorStatus(0, fNoJREContainer));
        }
        // if desired, add the JLink JAR file variable as a class path variable
        if (jPage.getAddJLinkJar()) {
          // "JLINK_JAR" is a classpath variable; it must be defined in the workspace to resolve.
          IClasspathEntry ent = JavaCore.newVariableEntry(new Path("JLINK_JAR"),null, null);
          cpList.add(ent);
        }
        // The output location is set before the raw classpath; both take a null progress monitor.
        jProj.setOutputLocation(outputPath, null);
        jProj.setRawClasspath((IClasspathEntry[])cpList.toArray(new IClasspathEntry[cpList.size()]), null);
        String appName = getApplicationName();
        IResource tmp = proj.findMember(appName);
        // Place the output and java folders into the mathematica project preferences
        // java source folder will become $mathematicaProjectFolder/Java
        // output folder will be outputPath
        // set up mathematica properties
        MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
        MathematicaResources mResources = manager.getMathematicaResources(proj);
        List javaDirs = new ArrayList();
        // we need the path to the output dir relative to the project
        javaDirs.add(outputPath.removeFirstSegments(1).toString());
        /*
         *  See if the mathematica project folder already exists.  If it does, which
         *  should be the norm, then use it.  Otherwise, don't.
         */
        if (tmp != null && tmp.exists() && tmp instanceof IFolder) {
          IFolder appFolder = (IFolder)tmp; 
          IFolder javaFolder = appFolder.getFolder("Java");
          javaFolder.create(true, true, null);
          javaDirs.add(javaFolder.getFullPath().removeFirstSegments(1).toString());
        }
        mResources.addJavaDirs(javaDirs);
      }
      catch (JavaModelException e) {
        MEETDialogs.errorDialog(fErrorTitle, fErrorText+e.getMessage());       
      }
      catch (CoreException e1) {
        MEETDialogs.errorDialog(fErrorTitle, fErrorText+e1.getMessage());
      }
    }  
  }
  void createFolder(IProject proj, String path) throws CoreException {
    IFolder folder = proj.getFolder(path);
    folder.create(true, true, null);      
  }
  public void createProjectContents(IProgressMonitor monitor) throws CoreException {
    // add the J/Link import
    addImportArray(new String[] {"JLink`"});
    super.createProjectContents(monitor);
  }

/* (non-Javadoc)
 * @see com.fenvetra.eclipse.MEET.wizards.ApplicationProject#shouldCreateProjectContents()
 */
public boolean shouldCreateProjectContents() {
	return super.shouldCreateProjectContents();
}
}
