/*
 * Updates markers and the code index for projects that have a Mathematica project model. It picks
 * the affected files from an explicit file argument, a full project walk or the resource delta.
 * For each file not open in an editor, it gets or creates a source model and runs the marker
 * updaters on it. It then hands the list to the plugin's code indexer job, and build finally tells
 * every registered build watcher that the build has finished.
 */
package com.fenvetra.eclipse.MEET.builders;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.builders.markerupdaters.IMarkerUpdater;
import com.fenvetra.eclipse.MEET.builders.markerupdaters.ProblemDetectorMarkerUpdater;
import com.fenvetra.eclipse.MEET.builders.markerupdaters.TodoMarkerUpdater;
import com.fenvetra.eclipse.MEET.codeindex.CodeIndexerJob;
import com.fenvetra.eclipse.MEET.editors.OpenFileRegistry;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;
import com.fenvetra.eclipse.MEET.utilities.EventWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class ProjectModelBuilder extends IncrementalProjectBuilder
{ 
	
	public static String FILEARGUMENT = "com.fenvetra.eclipse.FileArgument";
	public static String BUILDER = "com.fenvetra.eclipse.MEET.MathematicaProjectBuilder";
	
	private List markerUpdaters_;
	
	
	protected List getMarkerUpdaters()
	{
		if (markerUpdaters_ == null)
		{
			markerUpdaters_ = new ArrayList();
			markerUpdaters_.add(new TodoMarkerUpdater());
			markerUpdaters_.add(new ProblemDetectorMarkerUpdater());
		}
		return markerUpdaters_;
	}

	/**
	 * Watchers are told the build finished only after buildImpl returns normally; a CoreException
	 * from it skips them.
	 */
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		List watchers = MEETPlugin.getDefault().getBuildWatchers();

		IProject[] res = buildImpl(kind, args, monitor);

		if (watchers != null)
		{
			for (Iterator iter = watchers.iterator(); iter.hasNext();)
			{
				EventWatcher watcher = (EventWatcher) iter.next();
				watcher.setFinished();
			}
			return res;
		}
		else
		{
			return res;
		}
	}

	protected IProject[] buildImpl(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		IProject proj = getProject();
		MathematicaProjectModel projectModel = MathematicaProjectModelManager
		.getProjectForIProject(proj);

		// Projects without a Mathematica project model are skipped entirely.
		if (projectModel != null)
		{
			// we check to see if we've set an IFile argument explicitly
			IFile file = (IFile) args.get(FILEARGUMENT);
			List affectedChildren = new ArrayList();
			if (file != null && file.exists())
			{
				affectedChildren.add(file);
			}
			else
			{
				// we're doing a full build or incremental build on project
				IResourceDelta delta = getDelta(proj);
				if (delta == null)
				{
					addResourceMembers(affectedChildren, proj);
				}
				else
				{
					delta.accept(new IResourceDeltaVisitor()
					{
						public boolean visit(IResourceDelta delta) throws CoreException
						{
							IResource res = delta.getResource();
							if (res instanceof IFile)
							{
								affectedChildren.add(res);
							}
							return true;
						}
					});
				}
			}

			monitor.beginTask("Updating Code Index", affectedChildren.size());

			OpenFileRegistry reg = MEETPlugin.getDefault().getOpenFileRegistry();
			for (Iterator iter = affectedChildren.iterator(); iter.hasNext();)
			{
				IResource res = (IResource) iter.next();
				// Files open in an editor are not rebuilt here, though they still count toward
				// progress and are passed to the code indexer.
				if (res instanceof IFile && !reg.isFileOpen((IFile) res))
				{
					monitor.setTaskName(res.getName());
					buildResource(res, projectModel, monitor);
				}
				// On cancel the loop stops, but the code indexer below still receives the full
				// file list.
				if (monitor.isCanceled())
					break;
				monitor.worked(1);
			}

			CodeIndexerJob codeIndexerJob = MEETPlugin.getDefault().getCodeIndexerJob();
			// The indexer filters the list itself, and the queued files are indexed when its job
			// runs.
			List indexFiles = codeIndexerJob.filterIndexFiles(proj, affectedChildren);
			codeIndexerJob.queueFiles(proj.getName(), indexFiles);
			codeIndexerJob.schedule();

			return null;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Reuses the project model's source model for the file or, if there is none and the file
	 * exists, creates one limited by the file-size preference.
	 */
	void buildResource(IResource res, MathematicaProjectModel projectModel, IProgressMonitor monitor)
	{

		MathematicaSourceModel sourceModelForResource = projectModel.getSourceModelForResource(res);
		if (sourceModelForResource == null && res.exists())
		{
			int size = ExtraPreferencesPage.getFileSizeLimitForParsing(MEETPlugin.getDefault().getPreferenceStore());
			sourceModelForResource = projectModel.createSourceModelForResource(res, size, true);
		}
		if (sourceModelForResource != null && res.exists()) {
			try
			{
				List markerUpdaters = getMarkerUpdaters();
				ProblemDetectorEvent event = new ProblemDetectorEvent(-1, -1, true, true);
				// An exception from any updater is logged, and the updaters after it are skipped
				// for this file.
				for (Iterator iterator = markerUpdaters.iterator(); iterator.hasNext();)
				{
					IMarkerUpdater currUpdater = (IMarkerUpdater) iterator.next();
					currUpdater.update(res, sourceModelForResource, projectModel, event, monitor);
				}

			}
			catch (Exception e)
			{
				MEETPlugin.log(IStatus.ERROR, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Recursively collects every file under the resource, depth-first.
	 */
	void addResourceMembers(List list, IResource res) throws CoreException
	{
		if (res instanceof IContainer)
		{
			IResource[] members = ((IContainer) res).members();
			for (int i = 0; i < members.length; i++)
			{
				addResourceMembers(list, members[i]);
			}
		}
		if (res instanceof IFile)
		{
			list.add(res);
		}
	}
}
