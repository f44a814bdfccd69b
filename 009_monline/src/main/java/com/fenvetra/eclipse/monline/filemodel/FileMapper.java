package com.fenvetra.eclipse.monline.filemodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.MEETDialogs;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This class keeps the mapping between the remote file structure, and the local
 * file structure in an organized state. It should be created once for a given
 * project, and be used whenever files need to be pushed or pulled to and from
 * the server. The class contains a visitor that scans the local folder
 * structure.
 * 
 */

public class FileMapper {

	/**
	 * Texts for the dialogs shown after a push or pull.
	 */
	public static final String MOnlineTitle = "Wolfram Cloud";
	public static final String MOnlinePushFinished =
		"The push of local files to the server is finished.";
	public static final String MOnlinePushCancelled =
		"The push of local files to the server was cancelled and did not finish.";
	public static final String MOnlinePullFinished =
		"The pull of files from the server is finished.";
	public static final String MOnlinePullCancelled =
		"The pull of files from the server was cancelled and did not finish.";
	public static final String MOnlineError =
		"There was an error in the web operation. Try signing out and rerun the operation.";

	/**
	 * A server path looked up in the remote root and a path relative to fProject.
	 */
	String fServerFolder;
	String fProjectFolder;
	IProject fProject;

	public FileMapper(IProject proj, String serverFolder,
			String projectFolder) {
		fServerFolder = serverFolder;
		fProjectFolder = projectFolder;
		fProject = proj;
	}
	
	public String getLocalFolder () {
		return fProjectFolder;
	}

	/**
	 * Walk the remote file hierarchy finding all of the files that need to be
	 * copied onto the local structure (even for this mapping). These need to be
	 * copied. This method does that, after which a dialog will report back to
	 * the user on the status of the call.
	 */
	public void pullFromServer() {
		// Invalidate the remote file model so that it redownloads the file
		// list.
		RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
		// The remote file list is refreshed before the lookup so the copy plan reflects the server
		// now.
		remoteFiles.pullInitialize();

		// First - make sure the corresponding remote folder and the local
		// folder
		// exist.

		Element remote = remoteFiles.getRoot(false).findElement(
				fServerFolder);
		IResource local = fProject.findMember(fProjectFolder);

		if (!(remote instanceof Folder)) {
			String text = "Cannot find remote folder " + fServerFolder;
			MEETDialogs.errorDialog(MOnlineTitle, text);
			return;
		}
		if (!(local instanceof IContainer)) {
			String text = "Cannot find local folder " + fProjectFolder;
			MEETDialogs.errorDialog(MOnlineTitle, text);
			return;
		}

		// Both folders exist. Proceed to walk the hierarchy in the remote area
		Folder remoteFolder = (Folder) remote;
		IContainer localFolder = (IContainer) local;

		FileCopyVisitor visitor = new FileCopyVisitor(localFolder);
		// iterateFolder is used instead of accept so the mapped folder itself is not added for
		// creation; only its contents are.
		visitor.iterateFolder(remoteFolder); // This gets the tree in place

		// Now, create the folders, and copy the files...
		List<FileCopyPair> copyPairs = visitor.getCopyPairs();
		List<IContainer> toCreate = visitor.getToCreate();
		runPull(remoteFiles, new ServerPull(remoteFiles, copyPairs, toCreate));

		return;
	}

	/**
	 * Runs the pull and tells its outcome.
	 */
	private void runPull(RemoteFilesModel remoteFiles, ServerPull op) {
		// The returned result is the first failed file's result, else the last file's result, or
		// the folder loop's result if no file was copied.
		remoteFiles.runProcess(op);

		WebResult result = op.getResult();

		String text = MOnlinePullFinished;
		// An error outranks a cancel in the message shown.
		if (result.getError() == true) {
			text = MOnlineError;
		} else {
			if (result.getCancel() == true) {
				text = MOnlinePullCancelled;
			}
		}
		MEETDialogs.infoDialog(MOnlineTitle, text);
	}

	/**
	 * The server path of a local resource below the mapped project folder: with the project
	 * folder "src" and the server folder "/user/x", "src/a/b.m" gives "/user/x/a/b.m". Null for a
	 * resource outside the mapped folder.
	 */
	String getRemotePath(IResource local) {
		IPath folder = new Path(fProjectFolder);
		IPath path = local.getProjectRelativePath();
		if (!folder.isPrefixOf(path)) {
			return null;
		}
		return new Path(fServerFolder).append(
				path.removeFirstSegments(folder.segmentCount())).toString();
	}

	/**
	 * Pulls the one server file that the given local file maps to, as pullFromServer pulls the
	 * mapped folder, and reports the same way.
	 */
	public void pullFileFromServer(IResource local) {
		RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
		remoteFiles.pullInitialize();

		String remotePath = getRemotePath(local);
		Element remote = null;
		if (remotePath != null) {
			remote = remoteFiles.getRoot(false).findElement(remotePath);
		}
		if (!(remote instanceof File) || !(local instanceof IFile)) {
			String text = "Cannot find remote file for " + local.getFullPath();
			MEETDialogs.errorDialog(MOnlineTitle, text);
			return;
		}
		List<FileCopyPair> copyPairs = new ArrayList<FileCopyPair>();
		copyPairs.add(new FileCopyPair((File) remote, (IFile) local));
		runPull(remoteFiles, new ServerPull(remoteFiles, copyPairs, new ArrayList<IContainer>()));
	}

	void createFolder(IContainer folder) {
		try {
			// Existing folders are skipped, so recording a folder twice is harmless.
			if (folder.exists()) {
				return;
			}
			if (folder instanceof IFolder) {
				IFolder ff = (IFolder) folder;
				ff.create(true, true, null);
			} else if (folder instanceof IProject) {
				// This cast throws ClassCastException for a project that does not exist.
				IFolder pf = (IFolder) folder;
				pf.create(true, true, null);
			}
		} catch (CoreException e) {
			MEETPlugin.log(e);
		}
	}

	/**
	 * Walk the hierarchy on the remote server to find out what needs to be
	 * created. Issue the appropriate calls on the web server to move the files,
	 * and report back if need be.
	 */
	public void pushToServer() {
		// First - make sure the corresponding remote folder and the local
		// folder
		// exist.

		RemoteFilesModel remoteFiles = RemoteFilesModel.getInstance();
		remoteFiles.pushInitialize();

		Element remote = remoteFiles.getRoot(false).findElement(
				fServerFolder);
		IResource local = fProject.findMember(fProjectFolder);

		if (!(remote instanceof Folder)) {
			String text = "Cannot find remote folder " + fServerFolder;
			MEETDialogs.errorDialog(MOnlineTitle, text);
			return;
		}
		// Unlike pull, push also requires the local folder to exist, since its contents are what
		// is sent.
		if (!(local instanceof IContainer) || (!local.exists())) {
			String text = "Cannot find local folder " + fProjectFolder;
			MEETDialogs.errorDialog(MOnlineTitle, text);
			return;
		}

		// Both folders exist. Proceed to walk the hierarchy in the remote area
		Folder remoteFolder = (Folder) remote;
		IContainer localFolder = (IContainer) local;
		LocalFileVisitor visitor = new LocalFileVisitor(remoteFolder);
		try {
			// If the local walk fails the error is only logged and the files collected so far are
			// still pushed.
			visitor.iterateFolder(localFolder);
		} catch (CoreException e) {
			MEETPlugin.log(e);
		}

		// Now, create the folders, and copy the files...
		List<FileCopyPair> copyPairs = visitor.getCopyPairs();
		List<Folder> toCreate = visitor.getToCreate();

		ServerPush op = new ServerPush(remoteFiles, copyPairs, toCreate);

		remoteFiles.runProcess(op);

		WebResult result = op.getResult();

		String text = MOnlinePushFinished;
		if (result.getError() == true) {
			text = MOnlineError;
		} else {
			if (result.getCancel() == true) {
				text = MOnlinePushCancelled;
			}
		}
		MEETDialogs.infoDialog(MOnlineTitle, text);
	}

	/**
	 * Creates remote folders first and then sends files, so each file's target folder is in place
	 * before its upload.
	 */
	class ServerPush implements IRunnableWithProgress {

		List<FileCopyPair> fCopyPairs;
		List<Folder> fToCreateRemote;
		RemoteFilesModel fRemoteFiles;
		WebResult fResult;

		/**
		 * @param remoteFiles
		 * @param copyPairs
		 *            List[FileCopyPair]
		 * @param toCreateRemote
		 *            List[Folder]
		 */
		public ServerPush(RemoteFilesModel remoteFiles,
				List<FileCopyPair> copyPairs, List<Folder> toCreateRemote) {
			super();
			fCopyPairs = copyPairs;
			fToCreateRemote = toCreateRemote;
			fRemoteFiles = remoteFiles;
			fResult = new WebResult();
		}

		public WebResult getResult() {
			return fResult;
		}

		public void run(IProgressMonitor pm) throws InvocationTargetException,
				InterruptedException {

			// One unit of work for each folder being created and one for
			// each file put
			pm.beginTask("Push to remote server",
					fCopyPairs.size() + fToCreateRemote.size());

			// Create the folders...

			for (Iterator<Folder> iterF = fToCreateRemote.iterator(); iterF.hasNext();) {
			    Folder folder = iterF.next();
				pm.subTask(folder.getName());
				fRemoteFiles.createRemoteFolder(folder, pm);
				pm.worked(Math.round(1 * 1.0f));
				if (pm.isCanceled()) {
					fResult.setCancel(true);
					throw new InterruptedException();
				}
			}

			// Now copy the files, stopping on cancel or error

			boolean contCopy = true;
			for (Iterator<FileCopyPair> iterC = fCopyPairs.iterator(); iterC
					.hasNext()
					&& contCopy;) {
			    FileCopyPair pair = iterC.next();
				pm.subTask(pair.getRemoteFile().getName());
				// Each push replaces fResult, so it holds the outcome of the last file tried.
				fResult = fRemoteFiles.push(pair, pm);
				if (fResult.getCancel() == true) {
					contCopy = false;
				}
				// An error stops further copies but the run still returns normally.
				if (fResult.getError() == true) {
					contCopy = false; // something went wrong.
				}
				pm.worked(Math.round(1 * 1.0f));
				// Cancelling the monitor marks the result cancelled and aborts with
				// InterruptedException.
				if (pm.isCanceled()) {
					fResult.setCancel(true);
					throw new InterruptedException();
				}
			}
		}
	}

	/**
	 * Creates local folders first, then fetches files into them.
	 */
	class ServerPull implements IRunnableWithProgress {

		List<FileCopyPair> fCopyPairs;
		List<IContainer> fToCreateLocal;
		RemoteFilesModel fRemoteFiles;
		WebResult fResult;

		/**
		 * @param remoteFiles
		 * @param copyPairs
		 *            List[FileCopyPair]
		 * @param toCreateLocal
		 *            List[IContainer]
		 */
		public ServerPull(RemoteFilesModel remoteFiles,
				List<FileCopyPair> copyPairs, List<IContainer> toCreateLocal) {
			super();
			fCopyPairs = copyPairs;
			fToCreateLocal = toCreateLocal;
			fRemoteFiles = remoteFiles;
			fResult = new WebResult();
		}

		public WebResult getResult() {
			return fResult;
		}

		public void run(IProgressMonitor pm) throws InvocationTargetException,
				InterruptedException {
			// One unit of work for each folder being created and one for
			// each file get
			pm.beginTask("Pull from remote server", fCopyPairs.size()
					+ fToCreateLocal.size());

			// Create the folders...

			for (Iterator<IContainer> iterF = fToCreateLocal.iterator(); iterF.hasNext();) {
			    IContainer folder = iterF.next();
				pm.subTask(folder.getName());
				createFolder(folder);
				pm.worked(Math.round(1 * 1.0f));
				if (pm.isCanceled()) {
					fResult.setCancel(true);
					throw new InterruptedException();
				}
			}
			boolean contCopy = true;
			// Now copy the files, stopping on cancel
			for (Iterator<FileCopyPair> iterC = fCopyPairs.iterator(); iterC
					.hasNext()
					&& contCopy;) {
			    FileCopyPair pair = iterC.next();
				pm.subTask(pair.getLocalFile().getName());
				// Unlike push, an error from a pull does not stop later copies; only a cancel
				// does.
				WebResult pulled = fRemoteFiles.pull(pair, pm);
				if (fResult.getError() != true) {
					fResult = pulled;
				}
				if (pulled.getCancel() == true) {
					contCopy = false;
				}
				pm.worked(Math.round(1 * 1.0f));
				if (pm.isCanceled()) {
					fResult.setCancel(true);
					throw new InterruptedException();
				}
			}
		}
	}
}
