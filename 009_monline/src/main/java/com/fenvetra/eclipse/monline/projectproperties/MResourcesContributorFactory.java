/*
 * Factory hook for the resources file: getContributor returns a fresh, empty MResourcesContributor
 * on every call, whatever the project, so each caller gets its own instance.
 */
package com.fenvetra.eclipse.monline.projectproperties;

import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributor;
import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributorFactory;

import org.eclipse.core.resources.IProject;

/**
 * The extension process to the Mathematica Resources File
 */
public class MResourcesContributorFactory implements IMResourcesContributorFactory
{
	public MResourcesContributorFactory()
	{
	}
	
	public IMResourcesContributor getContributor(IProject project)
	{
		return new MResourcesContributor();
	}

}
