package com.fenvetra.eclipse.MEET.natures;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.utilities.ArrayUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/** This nature is used when converting plain Eclipse projects to Mathematica projects.
 *
 */
public class SimpleMathematicaNature implements IProjectNature {
	
	private IProject project_;

	/**
	 * Adds the builder contributed by the nature to the project.
	 *  
	 * @see org.eclipse.core.resources.IProjectNature#configure()
	 */
	public void configure() throws CoreException 
	{
		try
		{
			IProjectDescription desc = project_.getDescription();
			// The description is written back only when the build spec actually changed, avoiding
			// a needless project update.
			if (addBuilderToProjectDescription(desc, true))
				project_.setDescription(desc, null);
		}
		catch (CoreException ex)
		{			
			// Failures are logged rather than rethrown, so configure never reports an error to its
			// caller.
			MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
		}
	}
	
	/** Adds a MEET builder to project description
	 * 
	 * @param description
	 * @param addQ true if builder is to be added, false if it is to be removed
	 * @return true if the build spec of the description was changed
	 */
	public static boolean addBuilderToProjectDescription(IProjectDescription description, boolean addQ) throws CoreException
	{
		// Projects contain a list of builders that are run on resources contained in the project.
		// To add a builder to a project, a builder needs to be added to the project
		// description and the project description set.
		ICommand[] cmds = description.getBuildSpec();
		// found marks an existing project builder so it is not added twice; changed decides
		// whether the build spec is rewritten.
		boolean found = false, changed = false;
		ArrayList newCmds = new ArrayList();
		for (int i = 0; i < cmds.length; ++i)
		{
			String builderName = cmds[i].getBuilderName();
			if (builderName.equals("com.fenvetra.eclipse.MEET.MathematicaProjectBuilder"))
			{
				found = true;
				if (addQ)
					newCmds.add(cmds[i]);
				else
					changed = true;
			}
			else if (builderName.equals("com.fenvetra.eclipse.MEET.KernelJLinkBuilder"))
			{
				// Eliminate the builder
				changed = true;
			}
			else
			{
				// Builders of other names keep their original order.
				newCmds.add(cmds[i]);
			}
		}
		// A new builder goes at the end of the list; if it was already present its position is
		// kept.
		if (addQ && !found)
		{
			// Add the builder to the project.
			ICommand command = description.newCommand();
			command.setBuilderName("com.fenvetra.eclipse.MEET.MathematicaProjectBuilder");
			command.setArguments(new HashMap());
			newCmds.add(command);
			changed = true;
		}
		if (changed)
		{
			ICommand[] newCmdsArray = (ICommand[])newCmds.toArray(new ICommand[newCmds.size()]);
			description.setBuildSpec(newCmdsArray);
		}
		return changed;
	}
	
	/**
	 * Unlike the builder method this always sets the nature ids, even when nothing changed.
	 */
	public static void addMeetNatureToProjectDescription(IProjectDescription description, boolean addQ) throws CoreException 
	{
		String natureIDs[] = description.getNatureIds();
		if (addQ)
			natureIDs = (String[])ArrayUtilities.addToArray(natureIDs, "com.fenvetra.eclipse.MEET.SimpleMathematicaNature");
		else
			natureIDs = (String[])ArrayUtilities.removeFromArray(natureIDs, "com.fenvetra.eclipse.MEET.SimpleMathematicaNature");
		
		// Set the natures contained in this project
		description.setNatureIds(natureIDs);		
	}
	
	/**
	 * Does nothing, so removing the nature leaves the builder in the build spec.
	 */
	public void deconfigure() throws CoreException 
	{
	}
	
	public IProject getProject() {
		return project_;
	}
	
	public void setProject(IProject project) {
		project_ = project;
	}

}
