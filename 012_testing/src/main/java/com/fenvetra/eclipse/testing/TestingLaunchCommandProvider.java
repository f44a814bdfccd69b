/*
 * Builds the Mathematica command that runs a test file with extension mt, mt0 or wlt, and returns
 * null for any other extension. It finds the file in the launch configuration's project and writes
 * setup code that stores a run id, the project, the file name and the project root in MeetLogger
 * private variables. It then puts the testing source folders at the front of $Path and loads
 * MeetLogger and MUnit. Last comes either one MUnit TestRun or a MeetLogger RunTestSuite call. The
 * file counts as a suite when it parses to TestSuite[{...}]; suite entries that contain * are
 * expanded by walking workspace folders one path segment at a time.
 */
package com.fenvetra.eclipse.testing;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.launch.ILaunchCommandProvider;
import com.fenvetra.eclipse.MEET.launch.InterpreterLink;
import com.fenvetra.eclipse.MEET.launch.MathematicaLaunchCommand;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexprparser.MExprParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.Bundle;

public class TestingLaunchCommandProvider implements ILaunchCommandProvider {

	/**
	 * Returns null when the extension is null or not a test extension, when the project name
	 * attribute cannot be read, or when filename is not a member of that project; filename is
	 * looked up relative to the project.
	 */
	public MathematicaLaunchCommand getCommandForFileExtension(String mode, ILaunch launch, ILaunchConfiguration config, String extension, String filename) {
		
		if(extension == null) {
			return null;
		}

		// Case and surrounding whitespace are ignored, so " WLT" also counts as a test file.
		if("mt".equalsIgnoreCase(extension.trim()) || "mt0".equalsIgnoreCase(extension.trim()) || "wlt".equalsIgnoreCase(extension.trim())) {
			
			String fullname = "";
			String projectRoot ="";
			String projectName = "";
			try {
				projectName = config.getAttribute("launch.config.project.name", "");
			} catch (CoreException e) {
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				return null;
			}
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
   			IProject proj = workspace.getRoot().getProject(projectName);
			IResource res = proj.findMember(filename);
			if(res == null)
				return null;
			fullname = res.getLocation().toOSString();
			projectRoot = proj.getLocation().toString();
			// A null result means the file is not a suite, so the single-file TestRun command
			// below is kept.
			String[] testFiles = getSuiteFiles(res.getParent(), fullname);
			// setup the framework
			long currentTimeMillis = System.currentTimeMillis();
			// The run id is the current time in milliseconds.
			String additionalSetupCode = "MeetLogger`Private`TestRunId = " + currentTimeMillis +"\n";
			additionalSetupCode = additionalSetupCode + "MeetLogger`Private`TestRunProject = " + InterpreterLink.toMathematicaInput(projectName) + " \n";
			additionalSetupCode = additionalSetupCode + "MeetLogger`Private`TestRunFileName = " + InterpreterLink.toMathematicaInput(filename) + " \n";
			additionalSetupCode = additionalSetupCode + "MeetLogger`Private`TestRunProjectRoot = " + InterpreterLink.toMathematicaInput(projectRoot) + " \n";
			String needTesting = "";
			try 
			{
				// Which maps $VersionNumber to a folder name: 7.0 gives "Version6", 8.5 gives
				// "Version8", 9.0 gives "Head", and 10 or higher gives the empty string.
				String pathver = "Which[6 <= $VersionNumber < 8, \"Version6\", 8 <= $VersionNumber < 9, \"Version8\", " +
								 "9 <= $VersionNumber < 10, \"Head\", 10 <= $VersionNumber, \"\"]";

				String testingSrc = MathematicaTestingToolsPlugin.getDefault().getMathematicaSourceLocation();
				String testingSrcVers = MathematicaTestingToolsPlugin.getDefault().getMathematicaSourceVersionedLocation();

				// testingSrc is inserted without quoting, so it must already be valid Mathematica
				// input.
				needTesting = "PrependTo[$Path, "+testingSrc+"];";
				if(testingSrcVers != null){
					// This is prepended after testingSrc, so the versioned folder ends up ahead of
					// testingSrc in $Path.
					needTesting = needTesting + "PrependTo[ $Path, FileNameJoin[{"+testingSrcVers+", "+pathver+"}]];";
				}
				needTesting = needTesting + "Get[\"MeetLogger.m\"];Needs[\"MUnit`\"];";
			} catch (IOException e1) {
				MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
				// When the sources cannot be located, MUnit is not loaded; a message is printed
				// and only MeetLogger is loaded.
				needTesting = "Print[\"Could not find MUnit Package in Testing Plugin. \"]; Get[\"MeetLogger.m\"];";
			}
			
			// generate the actual test command
			String testLaunch = createLaunchCommand(fullname);
			// For a suite, the single-file command built above is replaced.
			if (testFiles != null) {
				testLaunch = createTestSuiteCommand(fullname, testFiles);
			}
			return new MathematicaLaunchCommand(projectName, additionalSetupCode + needTesting
					+ testLaunch, "Running Test File: "+filename);
		}
		
		return null;
	}

	/**
	 * Joins names that are already quoted into a Mathematica list, e.g. {"a.mt", "b.mt"}; an empty
	 * array gives {}.
	 */
	private String createTestSuiteCommand(String testSuite, String[] testFiles) {
		String fileList = "{";
		for (int i = 0; i < testFiles.length; i++) {
			if(i != 0) { 
				fileList += ", ";
			}
			fileList += testFiles[i];
		}
		fileList += "}";
		
		return ("MeetLogger`RunTestSuite[" + InterpreterLink.toMathematicaInput(testSuite)+","+fileList + "];");
	}

	private String createLaunchCommand(String fullname) {
		// With this fixed at false, the coverage loader and the coverage logger strings are never
		// added to the command.
		final boolean coverageEnabled = false;
		String coverageLoggerCode = ", CoverageLogger[(JLink`UseJVM[MEET`$WorkbenchJavaVM,RuntimeTools`DebugOn[False];ResultCollector`setTestCoverageData[ ExportString[ExportReportData[result], \"Package\"]]]; )&,  (CollectResults[#];)& ] ";
		String coverageLoggerLoad = "Get[\"TestCoverage.mo\"];";

		// The trailing "" makes the empty string, not the TestRun result, the value of the whole
		// input.
		String cmd = ((coverageEnabled ? coverageLoggerLoad : "")
				+ "MUnit`TestRun[" + InterpreterLink.toMathematicaInput(fullname)
				+ ", MUnit`Loggers->{MeetLogger`MeetLogger[]"
				+ (coverageEnabled ? coverageLoggerCode : "")
				+ "} ];\"\"");
		
		return cmd;
	}
	
	/**
	 * Resolves the bundle's MathematicaSource folder to a local file through
	 * FileLocator.toFileURL, turns it into an absolute path and returns it converted with
	 * toMathematicaInput; IOException from toFileURL is passed to the caller.
	 */
	protected static String getMathematicaSrcDir(Plugin plugin) throws IOException{
	    IPath relative = new Path("MathematicaSource");
		
	    Bundle bundle = plugin.getBundle();
	    URL bundleURL = FileLocator.find(bundle, relative, null);
	    URL fileURL = FileLocator.toFileURL(bundleURL);

	    String filePath = new File(fileURL.getPath()).getAbsolutePath();
	    filePath = InterpreterLink.toMathematicaInput(filePath);
	    
	    return filePath;
	}
	
    /**
    * Returns the quoted file paths listed in a TestSuite file, or null if the
    * file is not a test suite.
    * @param suiteContainer
    * @param testFile
    * @return
    */
   String[] getSuiteFiles(IContainer suiteContainer, String testFile) {
       
       Reader reader;
       try {
           reader = new FileReader(testFile);
       } catch (FileNotFoundException e) {
           // fail silently
           return null;
       }
       
       // The parsed file must be exactly TestSuite[list]: one argument with head List whose
       // elements are all strings. Any other form, including one non-string entry, gives null, and
       // the file is then run as an ordinary test.
       MExprParser parser = new MExprParser();
       MExpr expr = parser.generate(reader);
       
       if(!expr.head().sameQ(new MSymbol("TestSuite")) || expr.length() != 1) {
           // no test suite expr
           return null;
       }
       
       expr = expr.part(1);
       
       if(!expr.head().sameQ(MExpr.LISTexpr)) {
           // no list arg
           return null;
       }
       
       List fileList = new ArrayList();
       for(int i=1; i <= expr.length(); i++) {
           MExpr ei = expr.part(i);
           if(!(ei instanceof MString)){
               return null;
           }
           String fname = ((MString)ei).toJavaString();
           addFiles(suiteContainer, fname, fileList);
       }
       
       // Each name is wrapped in double quotes without escaping, ready for createTestSuiteCommand.
       String[] res = (String[]) fileList.toArray(new String[fileList.size()]);
       for (int i = 0; i < res.length; i++) {
		res[i] = "\""+res[i]+"\"";
       }
       
       return res;
   }   
   
   void addFiles(IContainer cont, String name, List fileList) {
       // A name without * is added as written and not checked against the workspace. A wildcard
       // name is split into path segments and matched starting at the suite's folder; a failure
       // while reading members is logged and only the matches found up to then are kept.
       if(name.indexOf("*") == -1) {
           fileList.add(name);
           return;
       }
       String[] segments = new Path(name).segments();
       try {
           descendAddFiles(null, cont, segments, 0, fileList);
       } catch (CoreException e) {
           MEETPlugin.log(e);
       }
   }

   /**
    * Matches segments[pos] against every member of cont. On the last segment it adds the relative
    * path built from the matched names; otherwise it descends into matching folders. For example,
    * segments ["unit", "*.mt"] add "unit/a.mt" for a.mt inside unit. Files that match a segment
    * other than the last are ignored.
    */
   void descendAddFiles(IPath inPath, IContainer cont, String[] segments, int pos, List fileList) throws CoreException {

       if(segments.length == pos) {
           return;
       }
       
       boolean lastSeg = segments.length == pos + 1;

       IResource[] mems = cont.members();
       
       for(int i=0; i < mems.length; i++) {
           String name = mems[i].getName();
           IPath path = (inPath == null ? new Path(name) : inPath.append(name));
           String patt = segments[pos];
           if(starMatch(name, patt)) {
               if(lastSeg) {
            	   // Suite files are left out so that a wildcard never lists a suite file itself.
            	   if(!(name.equals("TestSuite.mt") || name.equals("TestSuite.wlt")))
            		   fileList.add(path.toString());
               } else {
                   if(mems[i] instanceof IContainer) {
                       descendAddFiles(path, (IContainer) mems[i], segments, pos + 1, fileList);
                   }
               }
           }
       }
   }
   
   /**
    * Checks that the literal parts of the pattern appear in text in order, each searched for after
    * the end of the previous match. Neither end is anchored, so "test*.mt" matches
    * "mytest1.mt.old". "*" alone splits into an empty array and matches any name.
    */
   boolean starMatch(String text, String pattern) {
       String[] segs = pattern.split("\\*");
       for(int i=0; i < segs.length; i++) {
           String seg = segs[i];
           int idx = text.indexOf(seg);
           if(idx == -1) {
               return false;
           }
           text = text.substring(idx + seg.length());
       }
       return true;
   }   
}
