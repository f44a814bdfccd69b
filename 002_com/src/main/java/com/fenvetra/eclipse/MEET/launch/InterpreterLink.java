package com.fenvetra.eclipse.MEET.launch;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.mathlink.MathLinkInitializer;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.KernelLinkImpl;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.MathLinkFactory;
import com.fenvetra.jlink.ObjectHandler;
import com.fenvetra.jlink.PacketArrivedEvent;
import com.fenvetra.jlink.PacketListener;
import com.fenvetra.jlink.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;
import org.osgi.framework.Bundle;

/**
 * This class manages the MathLink connections used to launch and interact with
 * the Wolfram Kernel.  Communications from the UI thread are sent over one link,
 * and communications from the reader thread are sent over a second link, so that
 * neither thread blocks while the other is waiting on the Wolfram Kernel.
 */
public class InterpreterLink {
    
    KernelLink	readerLink;
    KernelLink	uiLink;
    KernelLink	evaluationLink;	//< Used on the UI thread
    Thread		readerThread;
    boolean		linkOpen_ = false;
    MessageConsoleStream msgStream = null;
    
	/**
	 * Keeps track of whether a kernel was launched for this InterpreterLink.
	 */
	public boolean kernelLaunched_ = true;
	
	/**
	 * Keeps track of whether a frontend was launched for this InterpreterLink
	 */
	public boolean frontendLaunch_ = false;
    
    boolean fMasterKernel;
    boolean	fMultiLink;
    boolean	fSendExitOnTerminate;
    String	fSystemID;
    boolean	fBlockBreakpoints = false;
    double	kernelVersion = 0.0;
    boolean isSharedFileSystem;
    
    //////////////////////////////////////////////////////////////////////

    public static  String getSystemQuote() { 
        return Utils.isWindows() ? "\"" : "'";
    }
    
    //////////////////////////////////////////////////////////////////////
    
    public void setMultiLink() {
        fMultiLink = true;
    }
    
    //////////////////////////////////////////////////////////////////////
    
    public double getKernelVersion() {
        return kernelVersion ;
    }
    
    //////////////////////////////////////////////////////////////////////
    
    private InterpreterLink( KernelLink readerLink_, KernelLink evaluationLink_, KernelLink uiLink_,
    							boolean kernelLaunched, boolean frontendLaunch, Thread rThread, MessageConsoleStream msgStream_,
    								InterpreterLinkArguments args, double kernelVersion_, String systemID_) {
        
        boolean masterKernel = args.isMasterKernel();

        readerLink = readerLink_;
        evaluationLink = evaluationLink_;
        readerThread = rThread;
        msgStream = msgStream_;
        kernelVersion = kernelVersion_;

        fMasterKernel = masterKernel;
        fMultiLink = !masterKernel;
        fBlockBreakpoints = false;
        fSendExitOnTerminate = args.sendExitOnTerminate();
        fSystemID = systemID_;
        isSharedFileSystem = args.isSharedFileSystem();

        ((KernelLinkImpl)evaluationLink).setObjectHandler( ((KernelLinkImpl)readerLink).getObjectHandler() );
        uiLink = uiLink_;
        ((KernelLinkImpl)uiLink).setObjectHandler( ((KernelLinkImpl)readerLink).getObjectHandler() );
        
        linkOpen_ = true;
		kernelLaunched_ = kernelLaunched;
		frontendLaunch_ = frontendLaunch;

    }	//ctor
    
	//////////////////////////////////////////////////////////////////////

    public static InterpreterLink createInterpreterLink(
    									InterpreterLinkArguments args, 
    									MessageConsoleStream msgStream,
    									String filename,
    									IMathematicaInstallation installation)
    			throws KernelLaunchException {
        
        // Both listening links stay null unless createLinksInWB is set, and then they are filled
        // in further down by the kernel-created path.
        KernelLink	readerLink = null, uiLinkTmp = null, evaluationLink;
        String		readerLinkName = null, uiLinkName = null, SystemID;
        InterpreterLinkThread thread = null;
        String the_systemQuote = InterpreterLink.getSystemQuote();
        String the_linkProtocol = args.getLinkProtocol();        
		String badLaunchText = "There was an error in launching the Kernel.";
		boolean canUseDialogforBreakpoints = false;
		
		MathLinkInitializer.initMathLink();		//Initialize MathLink extensions
		
		String linkhost = MEETPlugin.getDefault().getLinkHost();
		// The host option is appended to every listen-mode link string; with no host set nothing
		// is added.
		if (linkhost == null) linkhost = "";
		else linkhost = " -linkhost " + linkhost;

		int timeout = args.getLaunchTimeout();
        
        try {
            // First, set up a link for the first thread of the reader to listen to.
            if (args.getCreateLinksInWB()) {
                readerLink = MathLinkFactory.createKernelLink("-linkmode listen -linkoptions mldontinteract -linkprotocol "
                                                                + the_linkProtocol + linkhost);
                readerLinkName = readerLink.name();
                
                // Second, set up a link for the UI thread to listen to.
                uiLinkTmp = MathLinkFactory.createKernelLink("-linkmode listen -linkoptions mldontinteract -linkprotocol "
                                                                + the_linkProtocol + linkhost);
                uiLinkName = uiLinkTmp.name();
                
                // Third, start up the reader thread and get the readerLink out for the UI thread.
                thread = new InterpreterLinkThread(readerLink, readerLinkName, uiLinkTmp, timeout);
                thread.start();
            }
            
            // Next step is to connect to the Wolfram Kernel for the evaluationLink.
            boolean kernelLaunched = true;
            boolean frontendLaunch = false;
            // A .nb filename makes the frontend launch the kernel against this listening link, so
            // whether a kernel really started cannot be known here.
            if (filename != null && filename.endsWith(".nb")) {
                // A Notebook filename is given, use that instead of MathLink launch string.
                evaluationLink = MathLinkFactory.createKernelLink(
                							" -linkmode listen -linkoptions mldontinteract " +
                									" -linkprotocol "
                									+ the_linkProtocol + linkhost);
                String evaluationLinkName = evaluationLink.name();
                boolean launched = FrontEndLink.launchKernel(
            		args.getProject(),
                	filename,
                	evaluationLinkName,
                	the_linkProtocol,
                	installation);
				//throw a KernelLaunchException to indicate an unsuccessful launch
				if( ! launched )
					throw new KernelLaunchException();
                kernelLaunched = false;	//must assume this, since no way to check.
				badLaunchText = "The connection to the Wolfram Kernel could not be made.\n" +
								"Please check the Kernel settings in your Notebook frontend.";
				frontendLaunch = true;
			}
			else if (args.getDirectKernelLaunch()) {
				String mathlinkArgs = args.getKernelLocation();
                String [] mlargs = new String[4];
                mlargs[0] = "-linkmode";
                mlargs[1] = "launch";
                mlargs[2] = "-linkname";
                // The kernel path is quoted with the platform's shell quote, so paths that contain
                // spaces survive as one -linkname value.
                mlargs[3] = the_systemQuote + mathlinkArgs + the_systemQuote + " -mathlink";
                evaluationLink = MathLinkFactory.createKernelLink( mlargs );
                badLaunchText = "The Wolfram Kernel at \n\"" + mathlinkArgs + "\"" +
                				"\ncould not be launched. Please check the location and try again.";
			}//if-else
            else {
                String mathlinkArgs = args.getKernelMathLinkArgs();
                // Attaching to an already-running kernel means no kernel was launched here, which
                // also decides below whether its startup output is discarded.
                kernelLaunched = !args.getAttach();
				msgStream.println( "MathLink connection: " + mathlinkArgs +
                                    " -linkprotocol " + the_linkProtocol);
				evaluationLink = MathLinkFactory.createKernelLink(
										mathlinkArgs +
										" -linkprotocol " + the_linkProtocol);
				badLaunchText =
					"The connection to the Wolfram Kernel using the parameters\n" +
					"\"" + mathlinkArgs + " -linkprotocol " + the_linkProtocol + "\"" +
					" could not be made.\nPlease check the parameters and try again.";
            }//if-else
            
			//connect to the Wolfram Kernel
			evaluationLink.connect( timeout );

			// Discard the Wolfram Kernel's startup output.
			if( kernelLaunched )
				evaluationLink.discardAnswer();
			
			// Wait until the Wolfram Kernel is really out of launch phase and ready for
			// the main loop.
			int tries = 300;
			// The first probe runs before the loop, so a kernel that answers at once skips every
			// sleep; the loop then re-probes every 100 ms for at most about 30 seconds.
			String launchedQ = evaluationLink.evaluateToOutputForm( "True", 0 );
        	do {
            	if( launchedQ != null )
                	break;
            	launchedQ = evaluationLink.evaluateToOutputForm( "True", 0 );
            	Thread.sleep( 100 );
            	
			} while( tries-- >= 0 );
			
        	// the loop ran out of tries without the Wolfram Kernel answering
        	if( tries < -1 ) {
        		String txt =
        			"A connection to the MathLink Kernel cannot be made.";
				throw new KernelLaunchException( txt );
			}

			// TriggerMainLoop: now do the pause loop
			evaluateMainLoop( evaluationLink, "1" );
			
			SystemID = evaluationLink.evaluateToOutputForm( "$SystemID", 0 );
			
			String version = evaluationLink.evaluateToOutputForm( "$VersionNumber", 0 );
			// $VersionNumber comes back in OutputForm, for example "6." or "13.1", which
			// parseDouble accepts; a non-numeric answer throws NumberFormatException out of this
			// method.
			double versionNum = Double.parseDouble( version );
			// Old kernels only produce a dialog or console message; the launch still goes on.
			if( versionNum < 5.1 ) {
				String txt = "The current launch is using the Wolfram Engine " + version + ".\n" +
					"The Workbench will not work correctly with Mathematica 5.0 and lower.\n";
				errorDialog( txt, msgStream );
			}
			else if( versionNum < 5.2 ) {
				// Only kernels in the range 5.1 up to but not including 5.2 are asked for
				// $ReleaseNumber, so 5.1.0 is warned about and 5.1.1 passes.
				version = evaluationLink.evaluateToOutputForm( "$ReleaseNumber", 0 );
				int releaseNum = Integer.parseInt( version );
				if( releaseNum < 1 ) {
					String txt =
						"The Workbench will not work correctly with Mathematica 5.1.0.\n" +
						"You should use it with Mathematica 5.1.1 and higher." ;
					errorDialog( txt, msgStream );
				}
			}
			
			// version 7 and later use the "Head" sources, older versions the "Version6" sources
			String sourceSegment = "";
			// Picks the versioned source tree; for example 6.0 uses "Version6" while 7.0 and above
			// use "Head".
			if( versionNum < 7.0 )
				sourceSegment = "Version6";
			else
				sourceSegment = "Head";
			
			String mathSrcDir = getMathematicaSrcDir( MEETPlugin.getDefault(), "MathematicaSource" );
			String mathVersionSrcDir = getMathematicaSrcDir( MEETPlugin.getDefault(), "MathematicaSourceVersioned/" + sourceSegment );
			    
			// if this is a path to a Notebook, then we are communicating with the frontend
			if (frontendLaunch) {
				double FEversionNumber = FrontEndLink.getVersionNumber( args.getProject() );
				if ( FEversionNumber >= (6.0) ) {
					if (args.getUseDialogBreakpoints()) {
						canUseDialogforBreakpoints = true;
					}
				}
			}
			
			// the Workbench also needs to know the workspace directory
			String workspaceDir = "";
			IProject proj = args.getProject();
			if (proj != null) {
				IWorkspace workspace = args.getProject().getWorkspace();
				workspaceDir = workspace.getRoot().getLocation().toOSString();
			}
			// The quoted and escaped form is needed because the path is spliced straight into the
			// Wolfram Language assignment below; with no project the result is the empty string
			// literal.
			workspaceDir = InterpreterLink.toMathematicaInput(workspaceDir);
			
			//$Workbench <> Boolean  : True if Wolfram Eclipse Workbench is connected
			evaluationLink.evaluateToInputForm( "Workbench`$Workbench = True", 0 );
			//$WorkspaceDirectory <> String : the path to the workspace currently in use by Eclipse
			evaluationLink.evaluateToInputForm( "Workbench`$WorkspaceDirectory = " + workspaceDir, 0 );
			
			// create a local LaunchTest.m file and see if we share file system
            String name = createLaunchNameFile();
            // If the kernel sees the file just written into the plugin state location, the kernel
            // and the Workbench share a file system; createLaunchNameFile returns "" when the file
            // cannot be created, and the test then reads as not shared.
            String res = evaluationLink.evaluateToInputForm( "FileType["+name+"]", 0);
            // The result is in InputForm, so a regular file comes back as the bare symbol File,
            // not a quoted string.
            boolean isSharedFileSystem = res.equals("File");
            args.setSharedFileSystem(isSharedFileSystem);

            // if mathematica and Workbench are on the same machine, add the path information.
			if (isSharedFileSystem) {
				if (args.getJLinkNonlocal()) {
					// append the plugin sources to the path
					evaluationLink.evaluateToInputForm( "AppendTo[ $Path, " + mathSrcDir + "]", 0 );
				}
				else {
					// prepend, so that our copies of MEET.m and RemoteFiles.m
					// aren't shadowed by other installed copies
					evaluationLink.evaluateToInputForm( "PrependTo[ $Path, " + mathSrcDir + "]", 0);
				}
				// but we always need to prepend the version information
				evaluationLink.evaluateToInputForm( "PrependTo[ $Path, " + mathVersionSrcDir + "]", 0);
				
				// load MEET
				evaluationLink.evaluateToInputForm("Needs[ \"MEET`\"];", 0);

			} else {
				// or, if these are different machines, we send the whole thing over the
				// wire.  We need to be careful though to seperate out the different versions
				// correctly.
				sendPluginPackage( evaluationLink, "MathematicaSource/MEET/MEET.m" );
				// The remote case sends package source text for evaluation, so the order matters:
				// MEET.m goes first, then the packages that may build on it.
				sendPluginPackage( evaluationLink, "MathematicaSource/MEET/RemoteFiles.m" );
				sendPluginPackage( evaluationLink, "MathematicaSourceVersioned/" + sourceSegment + "/MEETParallel/MEETParallel.m" );
				sendPluginPackage( evaluationLink, "MathematicaSourceVersioned/" + sourceSegment + "/MEET/ParallelProfiler.m" );
				
				//keep the sent contexts off the context path
				evaluationLink.evaluateToInputForm("$ContextPath = DeleteCases[ $ContextPath, \"MEET`RemoteFiles`\"]", 0);				
				// Without these deletions the contexts the sent packages added would stay on
				// $ContextPath, and their symbols could shadow user symbols.
				evaluationLink.evaluateToInputForm("$ContextPath = DeleteCases[ $ContextPath, \"MEETParallel`MEETParallel`\"]", 0);				
				evaluationLink.evaluateToInputForm("$ContextPath = DeleteCases[ $ContextPath, \"MEETParallel`ParallelProfiler`\"]", 0);				
			}
			
			//but do not allow MEET` context to shadow anything
			evaluationLink.evaluateToInputForm("$ContextPath = DeleteCases[ $ContextPath, \"MEET`\"]", 0);
            
            // Here the Workbench created the listening links, so the kernel is only told their
            // names; in the else branch the kernel creates them and the Workbench connects.
            if (args.getCreateLinksInWB()) {
                evaluationLink.evaluateToInputForm(
	                    "MEET`SetDebuggerLinks[ \"" + readerLinkName + "\" , \"" + uiLinkName + "\" , \"" +
	                                             the_linkProtocol + "\", " +
	                                             (canUseDialogforBreakpoints ?                
	                                                "True" :
	                                                "False") + ", " +
	                                             (args.getJLinkNonlocal() ?                
	                                                "True" :
	                                                "False") + ", " +
	                                             (args.getWorkbenchDefaultJVM() ?                
	                                                "True" :
	                                                "False") + "]", 0 );

			}// [args.getCreateLinksInWB()]
			else {
				// KernelLink generated by Mathematica
				String readerName = evaluationLink.evaluateToInputForm(
					"MEET`CreateReaderLink[ \"" + the_linkProtocol + "\"]", 0 );

				String uiName = evaluationLink.evaluateToInputForm(
					"MEET`CreateUILink[ \"" + the_linkProtocol + "\"]", 0 );
				
				//the InputForm results are quoted...strip the quotes
				readerName = readerName.substring(1, readerName.length()-1);
				uiName = uiName.substring(1, uiName.length()-1);

				badLaunchText = "An error while creating links was encountered.";
	
				readerLink = MathLinkFactory.createKernelLink(
					" -linkname "+readerName+" -linkmode connect "
					+ " -linkprotocol " + the_linkProtocol );

				uiLinkTmp = MathLinkFactory.createKernelLink(
					" -linkname "+uiName+" -linkmode connect "
					+ " -linkprotocol " + the_linkProtocol );
                
                thread = new InterpreterLinkThread(readerLink, readerName, uiLinkTmp, timeout);
                thread.start();
                
                evaluationLink.evaluateToInputForm(
	                "MEET`SetCreatedLinks[" +
	                                             (canUseDialogforBreakpoints ?                
	                                                "True" :
	                                                "False") + ", " +
	                                             (args.getJLinkNonlocal() ?                
	                                                "True" :
	                                                "False") + ", " +
	                                             (args.getWorkbenchDefaultJVM() ?                
	                                                "True" :
	                                                "False") + "]", 0 );

            }//[!args.getCreateLinksInWB())]
			// Waits at most the launch timeout for the reader thread's handshake; a thread still
			// pending after that counts as failed through getConnectOk.
			thread.join(timeout);
			if (thread.getConnectOk() == false) {
				String txt =
					"The Wolfram Kernel did not launch correctly, please check the Kernel settings.";
				throw new KernelLaunchException( txt );
			}
            
            // versionNum is the kernel's $VersionNumber, and the InterpreterLink takes over the
            // three links and the reader thread.
            return new InterpreterLink(readerLink, evaluationLink, uiLinkTmp, kernelLaunched, frontendLaunch,
            						thread.readerThread, msgStream, args, versionNum, SystemID);

        } catch (MathLinkException e) {
            String txt = badLaunchText + "\n" + e.getMessage();
            throw new KernelLaunchException( txt );
        } catch (InterruptedException e) {
			String txt = "The launching of the Wolfram Kernel was interrupted.\nPlease try again.";
            throw new KernelLaunchException( txt );
        } catch (IOException e) {
        	// An IOException from the resource lookups is only logged, and the method then returns
        	// null, not throwing; callers must check for null.
        	msgStream.println("Serious error in finding Wolfram resources.");
        }//try-catch
        
       return null;
    }
    
    //////////////////////////////////////////////////////////////////////

    /**
	 * This code reads some Mathematica code from a plugin file and sends it to the Wolfram Kernel
	 * to be evaluated.
	 *
	 * @param link The link to send over, which needs to be active of course.
	 * @param name The name of the plugin file which has the Mathematica code.
	 * @throws IOException
	 */
	protected static void sendPluginPackage( KernelLink link, String name ) throws IOException {
		String codeStr = ResourceTools.openPathInPlugin( MEETPlugin.getDefault(), name );
		link.evaluateToInputForm( codeStr, 0);
	}

	/**
	 * Get the directory in which the Mathematica sources are used.
	 * This is a special function just for getting the Mathematica files installed into
	 * the plugin.
	 *
	 * @param plugin	Plugin from which we are extracting the Mathematica resources directory.
	 * @param path		Typically "MathematicaSource"
	 * @return 			A file location in Mathematica form, with the escaping done.
	 * @throws IOException
	 */
	protected static String getMathematicaSrcDir( Plugin plugin, String path ) throws IOException {
		IPath relative = new Path( path );
		Bundle bundle = plugin.getBundle();
		URL bundleURL = FileLocator.find( bundle , relative, null );
		// toFileURL gives a file: URL even when the bundle is packed, so the kernel can read the
		// sources from disk.
		URL fileURL = FileLocator.toFileURL( bundleURL  );
		String filePath = new File(fileURL.getPath()).getAbsolutePath();
		filePath = toMathematicaInput( filePath );
		return filePath;
	}
    
    //////////////////////////////////////////////////////////////////////

    /**
	 * Evaluates immediately and atomically on the evaluation link for the current thread
	 * the given command void.
	 *
	 * @param cmd	Command to be evaluated atomically, which should evaluate as no output message
	 */
	public void evaluateVoidAtomic( String cmd) {
		//add a semicolon on the end to make sure it evaluates as no output
	    KernelLink link = getEvaluationLink();
		// The appended semicolon makes the kernel return Null, so no output text comes back.
		link.evaluateToInputForm( cmd + " ;", 0 );
    }

    /**
	 * Evaluates immediately and atomically on the evaluation link for the current thread
	 * the given command.
	 *
	 * @param cmd	Command to be evaluated atomically, which should evaluate to a String.
	 * @return The String result of the evaluation of the given command.
	 */
	public String evaluateToStringAtomic( String cmd ) {
	    KernelLink link = getEvaluationLink();
		// MEET`ToInputFormString must already be defined, so this works only after the MEET
		// package has been loaded at launch.
		String ret = link.evaluateToInputForm( "MEET`ToInputFormString[" + cmd + "]", 0 );
		return ret;
    }
 
    public Object evaluateToObject( String cmd ) throws MathLinkException {
        KernelLink link = getEvaluationLink();
        link.evaluate(cmd);
        link.waitForAnswer();
        return link.getObject();
    }
    
    public static  void  evaluateMainLoop( KernelLink link, String text ) {
        try {
            link.putFunction( "EnterTextPacket", 1 );
            link.put( text );
            link.endPacket();
            link.discardAnswer();
        } catch (MathLinkException e) {
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
        }
    }
    
	public void evaluateMainLoop( String text ) {
        try {
            KernelLink link =  evaluationLink;
            link.putFunction( "EnterTextPacket", 1 );
            link.put( text );
            link.endPacket();
            link.discardAnswer();
        } catch (MathLinkException e) {
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
        }
    }
        
    public void evaluateSendObject(String func, Object value) {
        try {
            KernelLink link = getEvaluationLink();
            
            link.putFunction("EvaluatePacket", 1);
            link.putFunction(func, 1);
            link.putReference(value);
            link.endPacket();
            link.discardAnswer();
        } catch (MathLinkException mle) {
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, mle.getMessage(), mle));
        }
    }
    
    public List loadSourceFiles(String filename) {
		return loadSourceFiles(filename, true);	//expect mainloop
	}
    
    /**
	 * Load source files by calling Get.
	 *
	 * @param filename
	 * @param mainLoopQ whether to evaluate through the main loop
	 * @return An empty list; messages that occur while loading are not collected.
	 */
	public List loadSourceFiles(String filename, boolean mainLoopQ) {
		if( msgStream != null )
			msgStream.println( " " + filename );
		
		// Breakpoints are blocked while the file loads, and the old value is restored afterwards
		// so nested callers keep their own setting.
		boolean o_value = setBlockBreakpoints(true);
		
		String escapedAndQuotedFilename = toMathematicaInput(filename);
		String arg = "Get[" + escapedAndQuotedFilename + "];ReleaseHold[$MessageList]";

		if( mainLoopQ )
			evaluateMainLoop( arg );
		else
			evaluateVoidAtomic( arg );
        
		setBlockBreakpoints(o_value);
	    
	    // We don't currently know how to get this to give us messages.
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * This method takes IFile and sends it over the wire to Mathematica so it
	 * knows about the file.
	 * 
	 */
	public void copyFileToRemote( IFile file ) {
		boolean o_value = setBlockBreakpoints(true);
		
		IProject proj = file.getProject();
		String projName = proj.getName();
		
		IPath path = file.getFullPath();
		// Drops the project segment and the file name, leaving the folder path relative to the
		// project; for "/P/src/a.m" it becomes "src".
		path = path.removeFirstSegments(1);
		path = path.removeLastSegments(1);
		String fileName = file.getName();
		String fileDir = path.toPortableString();
		
		String contents = ResourceTools.openFileResource( file );
		// Line endings are converted to LF whenever the kernel's $SystemID is anything other than
		// exactly "Windows".
		if( ! "Windows".equals( fSystemID ) )
			contents = StringUtilities.convertWindowsToUnixEOL( contents );
		
		projName = MathematicaDebug.toMathematicaInput(projName);
		fileDir = MathematicaDebug.toMathematicaInput(fileDir);
		fileName = MathematicaDebug.toMathematicaInput(fileName);
		contents = MathematicaDebug.toMathematicaInput(contents);
		
	    this.evaluateVoidAtomic( "MEET`RemoteFiles`MakeFile[" + projName + "," + fileDir + "," + fileName + "," + contents + "]" );
	    
		setBlockBreakpoints(o_value);
	}
	
	public void copyFileToRemote( IProject proj, File file ) {
		boolean o_value = setBlockBreakpoints(true);
				
		String projName = proj.getName();
		
		String fileName = file.getName();
		String fileDir = file.getParent().toString();
		
		String contents = ResourceTools.openFileResource( file );
		if( ! "Windows".equals( fSystemID ) )
			contents = StringUtilities.convertWindowsToUnixEOL( contents );
		
		projName = MathematicaDebug.toMathematicaInput(projName);
		fileDir = MathematicaDebug.toMathematicaInput(fileDir);
		fileName = MathematicaDebug.toMathematicaInput(fileName);
		contents = MathematicaDebug.toMathematicaInput(contents);
		
	    this.evaluateVoidAtomic( "MEET`RemoteFiles`MakeFile[" + projName + "," + fileDir + "," + fileName + "," + contents + "]" );
	    
		setBlockBreakpoints(o_value);
	}
	
	public List getAllKnownSymbols( boolean sort ) {
		
		try {
			KernelLink link = getEvaluationLink();
			if( sort )
				link.evaluate( "Sort[Names[\"System`*\"]]" );
			else
				link.evaluate( "Names[\"System`*\"]" );
			link.waitForAnswer();
			String[] syms = link.getStringArray1();
			return Arrays.asList(syms);
			
		} catch( Exception e ) {
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * Prepend the given String to the System`$Path.
	 * 
	 */
	public void addDirectory(String rootDir) {
		if (rootDir != null) {
            KernelLink link = this.getEvaluationLink();
            String dir = InterpreterLink.toMathematicaInput(rootDir);
            link.evaluateToInputForm("PrependTo[ $Path, " + dir + "];", 0);
        }
	}
		
	/**
	 * Add the given String to the J/Link class path.
	 * 
	 */
	public void addJavaPath(String rootDir) {
		if (rootDir != null) {
            KernelLink link = this.getEvaluationLink();
            String dir = InterpreterLink.toMathematicaInput(rootDir);
            String arg = "JLink`AddToClassPath[ " + dir + "];";
            link.evaluateToInputForm(arg, 0);
        }
	}	
	
	/**
	 * Add the given String to the MEET GUI path via MEET`AddGUIPath.
	 * 
	 */
	public void addGUIPath(String rootDir) {
		if (rootDir != null) {
            KernelLink link = this.getEvaluationLink();
            String dir = InterpreterLink.toMathematicaInput(rootDir);
            link.evaluateToInputForm("MEET`AddGUIPath[ " + dir + "];", 0);
        }
	}	
	
    //////////////////////////////////////////////////////////////////////

    public  void  shutdownLink() {

        if( !linkOpen_ )
            return;

        KernelLink link = getEvaluationLink();
        
    	// A kernel the Workbench attached to but did not launch is only asked to uninstall the IDE
    	// hooks, so it keeps running; otherwise the kernel is terminated.
    	if( !frontendLaunch_ && fMasterKernel && !kernelLaunched_) {
    		try {
	    		link.evaluateToInputForm( "MEET`UninstallIDE[];", 0);
    		} catch (RuntimeException re) {
    			re.printStackTrace();
    		}
    	} else {
	        if (fSendExitOnTerminate) {
	            link.evaluateToInputForm("Exit[]", 0);	//send text to Mathematica instead of low-level mathlink call
	        }
	        link.terminateKernel();
    	}
        
        if( uiLink != null ) {
            ((KernelLinkImpl)uiLink).setObjectHandler( new  ObjectHandler() );
            uiLink.close();
        }
        if( evaluationLink != null ) {
            ((KernelLinkImpl)evaluationLink).setObjectHandler( new  ObjectHandler() );
            evaluationLink.close();
        }
        if( readerLink != null ) {
            ((KernelLinkImpl)readerLink).setObjectHandler( new  ObjectHandler() );
            readerLink.close();
        }
        // Clearing the links together with linkOpen_ makes later calls to shutdownLink return at
        // once.
        uiLink = evaluationLink = readerLink = null;
        linkOpen_ = false;
    }
    
	/**
	 * @return true until the links have been shut down
	 */
	public boolean linkOpen() {
		return linkOpen_;
    }

    //////////////////////////////////////////////////////////////////////

	/**
     * @throws IllegalArgumentException (if the expression is not a list)
     */
    public static List exprToStringList( Expr expr ) throws IllegalArgumentException {
        List retVal = Collections.EMPTY_LIST;
        retVal = exprToListOfExprs( expr );
        // The list comes from exprToListOfExprs as a new ArrayList, so set works here; a non-list
        // expression throws before this loop.
        for( int i = 0; i < retVal.size(); i++ ) {
            retVal.set( i , retVal.get( i ).toString() );
        }
        return retVal;
    }
    
    public static List exprToListOfExprs( Expr expr ) throws IllegalArgumentException {
        List retVal = Collections.EMPTY_LIST;
        
        if( expr.listQ() ) {
            int length = expr.length();
            retVal = new ArrayList( length );
            // Wolfram Language parts are 1-based, so the loop runs from 1 to length inclusive.
            for( int i = 1; i <= length; i++ ) {
                retVal.add( expr.part( i ) );
            }
            return retVal;
        } else {
            throw new IllegalArgumentException( "Expression is not a Wolfram Language List.");
        }
        
    }

    
    public static Map extractRuleFromListAsMap( Expr currExpr ) {
        Map retVal = new HashMap();
        List rules = exprToListOfExprs( currExpr );
        Iterator iterator = rules.iterator();
        while( iterator.hasNext() ) {
            Expr currRule = (Expr)iterator.next();
            // Only two-argument Rule entries are kept; other elements are skipped, and a key that
            // repeats keeps its last value.
            if( "Rule".equals(currRule.head().toString()) &&  currRule.length() == 2) {
                retVal.put( currRule.part( 1 ).toString(), stripQuotes(currRule.part( 2 ).toString()) );
            }
        }

        return retVal;
    }
    
    private static String stripQuotes(String value) {
    	int start = 0;
    	String toStrip = value.trim();
    	int end = toStrip.length();
    	if (toStrip.startsWith("\"")) {
    		// Only one quote is removed at each end; for example "\"a\"" becomes "a", and a lone
    		// "\"" becomes the empty string.
    		start = toStrip.indexOf('\"') + 1;
    	}
    	if (toStrip.endsWith("\"")) {
    		end = toStrip.lastIndexOf('\"');
    	}
		return toStrip.substring(start, end);
	}
    
    //////////////////////////////////////////////////////////////////////

    public static String toMathematicaInput( String input ) {
		// We must escape all inverted commas (") and backslashes (\) first.
		char[] chars = input.toCharArray();
		// Compute the new buffer size.
		int arr_len = chars.length;
		// Each escaped character grows the output by one, and so does a leading '!' through its
		// added space; the two extra slots hold the enclosing quotes.
		int len = arr_len;
		for( int i = 0; i < arr_len; i++ ) {
			if( chars[i] == '"' || chars[i] == '\\' ||
				chars[i] == '\n' || chars[i] == '\r' || chars[i] == '\t' ||
				( i == 0 && chars[i] == '!' ) ) {
				len++;
			}
		}
		// Build the new buffer.
		char[] new_chars = new char[len+2];
		int pos = 1;
		for( int i = 0; i < arr_len; i++ ) {
			if( chars[i] == '"' || chars[i] == '\\' ||
				chars[i] == '\n' || chars[i] == '\r' || chars[i] == '\t' ) {
				new_chars[pos] = '\\'; pos++;
				///////////////////////////////////////////////////////////////////
				// A bit of work is required to map \r, \n, \t to their
				// appropriate Mathematica forms.
				///////////////////////////////////////////////////////////////////
				if( chars[i] == '\n' ) {
					new_chars[pos] = 'n';
				} else if( chars[i] == '\r' ) {
					new_chars[pos] = 'r';
				} else if( chars[i] == '\\' ) {
					new_chars[pos] = '\\';
				} else if( chars[i] == '\t' ) {
					new_chars[pos] = 't';
				} else {
					// Everything else is fine and can go in a simple copy fashion.
					new_chars[pos] = chars[i];
				}
			} else if( i == 0 && chars[i] == '!' ) {
				// A leading '!' gets a space put in front of it.
				new_chars[pos] = ' '; pos++;
				new_chars[pos] = '!';
			} else {
				new_chars[pos] = chars[i];
			}
			// pos moves past the last character written on every branch; for example "a\"b"
			// becomes "\"a\\\"b\"", five characters plus the two quotes.
			pos++;
		}
		new_chars[0] = '"';
		new_chars[pos] = '"';
		return new String( new_chars );
	}
    
    //////////////////////////////////////////////////////////////////////

    public boolean waitForReaderToDie(int millis) {
		try {
            readerThread.join(millis);
        } catch (InterruptedException e) {
            MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
        }
        // Returns true when the reader thread is still alive after the wait, so false means it has
        // ended.
        return readerThread.isAlive();
	}
    
    //////////////////////////////////////////////////////////////////////

    public String evaluateOnEvaluationLink( String command ) {
        return evaluationLink.evaluateToOutputForm( command , 0  );
    }
    
    //////////////////////////////////////////////////////////////////////
    
    KernelLink getEvaluationLink() {
        // The reader thread always gets its own link, so it never blocks on the UI's link; every
        // other thread gets uiLink, whatever fMultiLink says.
        if( Thread.currentThread() == readerThread )
            return readerLink;
        if( fMultiLink )
            return uiLink;
        return uiLink;
    }

    //////////////////////////////////////////////////////////////////////

    class LinkPacketListener implements PacketListener {
        public boolean packetArrived( final PacketArrivedEvent e ) {
            try {
                System.out.println( e.toString()+":" + ((KernelLink)e.getSource()).getExpr() +
                                (e.getPktType() == 7 ? ((KernelLink)e.getSource()).getExpr().toString() : ""));
            } catch( MathLinkException ex ) {
                MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, ex.getMessage(), ex));
            }
            return true;
        }
    };

    static void errorDialog(String text, MessageConsoleStream msgStream) {
		IWorkbenchWindow wind = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active workbench window, the text goes to the console stream in place of a
		// dialog.
		if (wind  == null) {
			msgStream.println("No active window.");
			msgStream.println( text );
		} else {
			MessageDialog.openError(
				wind.getShell(),
				"Wolfram Console Launch",
				text);
		}
    	
    }

    public synchronized boolean getBlockBreakpoints() { return fBlockBreakpoints; }
	
    /**
     * Returns the previous value so callers can restore it once their own blocked section ends.
     */
    public synchronized boolean setBlockBreakpoints(boolean block) {
    	boolean o_value = fBlockBreakpoints;
        fBlockBreakpoints = block;
        return o_value;
    }
	
    /**
     * Is this running with our assumption that we're on a shared file system?
     */
    public boolean isSharedFileSystem() {
		return isSharedFileSystem;
	}
	
    static String createLaunchNameFile() {
        IPath launchDir = MEETPlugin.getDefault().getStateLocation();
        launchDir = launchDir.append("LaunchFiles/");
        
        File ldFile = launchDir.toFile();
        // Empties the launch directory on each launch so no stale LaunchTest.m stays behind;
        // listFiles is assumed to return non-null once the directory exists.
        if (ldFile.exists()) {
            File files[] = ldFile.listFiles();
            for(int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } else {
            ldFile.mkdir();
        }

        IPath lPath = launchDir.append("LaunchTest.m");
        try {
            lPath.toFile().createNewFile();
        } catch (IOException e) {
            return "";
        }
        
        String name = lPath.toOSString();
        // The name is returned quoted and escaped so it can go straight into FileType[...].
        name = MathematicaDebug.toMathematicaInput(name);
        return name;
    }
    
}//class InterpreterLink
