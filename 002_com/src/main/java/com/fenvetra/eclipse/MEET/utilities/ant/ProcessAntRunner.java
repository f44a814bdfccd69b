package com.fenvetra.eclipse.MEET.utilities.ant;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.ant.core.IAntClasspathEntry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;

/** This class does the real work of running ANT as an external process.
 */
public class ProcessAntRunner {
	ProcessBuilder fProcessBuilder;
	final String antMainClass = "org.apache.tools.ant.launch.Launcher";
	OutputStream fOutputStream;
	InputStream fInputStream;
	File fDirectory;
	
	/** Constructs an ProcessAntRunner object.
	 * @param dir Project root directory
	 * @param antFile The ANT build file
	 * @param antArgs The ANT goal list
	 * @param outStm An output stream for streaming ANT STDOUT/STDERR.
	 */
	public ProcessAntRunner(String dir, String antFile, String antArgs[], 
			OutputStream outStm) {
		fOutputStream = outStm;
		// If no Java binary is found, cmd is null.
		String[] cmd = createAntCMD(antFile, antArgs);
		fDirectory = new File(dir);
		fProcessBuilder = new ProcessBuilder(cmd != null ? cmd : new String[0]);
		fProcessBuilder.directory(fDirectory);
		// Stderr is merged into stdout, so one stream carries all the output. This means reading a
		// single pipe cannot block on an unread second pipe.
		fProcessBuilder.redirectErrorStream(true);
		
	}

	/** Starts ANT and reads its output until it ends or the monitor is canceled.
	 * The ANT output is copied to the outStm argument of the constructor.
	 */
	public boolean start(IProgressMonitor monitor) {
		try {
			if (fProcessBuilder.command().isEmpty()) {
				return false;
			}
			Process process = fProcessBuilder.start();
			fInputStream = new BufferedInputStream(process.getInputStream());
			boolean success = readInput(monitor);
			if (monitor.isCanceled()) {
				process.destroy();
			}
			return success;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	String getPathSeparator() {
		if ( Utils.isSystemID("Windows")) {
			   return ";";
		   } else {
			   return ":";
		   }
	}

	/** Reads data from the ANT process and passes it to fOutputStream. */
	boolean readInput(IProgressMonitor monitor) {
		byte[] bBuf = new byte[1024];
		try {
			// The loop returns true at end of stream and false if the monitor is canceled or an
			// IOException occurs. The caller stops the process when the monitor is canceled.
			while (!monitor.isCanceled()) {
				int num = fInputStream.read(bBuf);
				if ( num > 0) {
					fOutputStream.write(bBuf, 0, num);
				} else {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
		}
		return false;
	}
	
	/** Creates a command-line array for input to the start method of ProcessBuilder.
	 * @param antFile The ANT build file.
	 * @param antArgs The goal list.
	 */
	String[] createAntCMD(String antFile, String[] antArgs) {
		// The command built is: java -classpath <ant cp> Launcher <goals...> -f <antFile>. The
		// goals come before -f.
		List cmdList = new ArrayList();
		String javaBinary = getJavaBinary();
		if (javaBinary == null) {
			return null;
		}
		cmdList.add(javaBinary);
		cmdList.add("-classpath");
		cmdList.add(getAntClasspath());
		cmdList.add(antMainClass);
		for (int i = 0; i < antArgs.length; i++) {
			cmdList.add(antArgs[i]);
		}
		cmdList.add("-f");
		cmdList.add(antFile);
		String[] retList = (String[]) cmdList.toArray(new String[cmdList.size()]);
		return retList;
	}

	String getAntHomeSetting() {
		AntCorePreferences antPrefs = AntCorePlugin.getPlugin().getPreferences();
		return "-Dant.home=" + antPrefs.getAntHome();
	}

	/**
	 * This field initializer runs before the constructor body, so it is set by the time
	 * createAntCMD uses it.
	 */
	String pathSeparator = getPathSeparator(); 
	
	String getAntClasspath() {
		StringBuffer cpBuff = new StringBuffer();
		AntCorePreferences antPrefs = AntCorePlugin.getPlugin().getPreferences();
		IAntClasspathEntry[] cpEntries = antPrefs.getAntHomeClasspathEntries();
		boolean addSemi = false;
		for (int i = 0; i < cpEntries.length; i++) {
			// A separator is placed only between entries, never at the start or end.
			if (addSemi) {
				cpBuff.append(pathSeparator);
			} else {
				addSemi = true;
			}
			IAntClasspathEntry cpEnt = cpEntries[i];
			String path = cpEnt.toString();
			cpBuff.append(path);
		}
		return cpBuff.toString();
	}

	String getJavaBinary() {
		IVMInstall jre =  JavaRuntime.getDefaultVMInstall();
		File javaHome = jre.getInstallLocation();
		String javaBinary = getJavaBinaryAux(javaHome);
		// The default JRE's bin folder is tried first, then the java.home of the running VM. If
		// neither is found, the result is null.
		if (javaBinary == null) {
			String prop = System.getProperty("java.home");
			if (prop != null) {
				javaBinary = getJavaBinaryAux(new File(prop));
			}
		}

		return javaBinary;
	}

	/** Look for the Java binary relative to javaHome. */
	String getJavaBinaryAux(File javaHome) {
		try {
			File javaBinary = new File(javaHome,"bin");
			javaBinary = new File(javaBinary, getJavaName());
			// Only an existing regular file counts. The path is made canonical so that links are
			// resolved.
			if (javaBinary.exists() && javaBinary.isFile())	{
				String canon = javaBinary.getCanonicalPath();
				return canon;
			} else {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
	}

	String getJavaName() {
		if ( Utils.isSystemID("Windows")) {
			   return "java.exe";
		   } else {
			   return "java";
		   }
	}

}
