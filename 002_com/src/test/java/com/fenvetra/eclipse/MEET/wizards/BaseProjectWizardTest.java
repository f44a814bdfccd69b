/*
 * Runs makeMathematicaProject on dynamic proxies of IProject and IProjectDescription whose nature
 * and description calls read and write this test's fields. The step is expected to take the
 * description from the project, replace its nature list with the old natures followed by the new
 * ID, and pass that same description back to the project's setDescription.
 */
package com.fenvetra.eclipse.MEET.wizards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.junit.jupiter.api.Test;

/**
 * The step of the new-project wizards that makes the created project a Mathematica project (also
 * used to convert an existing project), on a stand-in project and its description.
 */
class BaseProjectWizardTest {

	/**
	 * Nature list seen by the description proxy; setNatureIds replaces the array, so after the
	 * call it holds what the step wrote.
	 */
	String[] natures = { "org.example.otherNature" };

	/**
	 * Last argument passed to the project's setDescription; stays null if it is never called.
	 */
	Object setDescription;

	@Test
	void theMathematicaNatureIsAddedAfterTheProjectsNatures() throws Exception {
		final IProjectDescription description = (IProjectDescription) fake(IProjectDescription.class, null);
		// The project proxy returns the description proxy from getDescription.
		IProject project = (IProject) fake(IProject.class, description);

		BaseProjectWizard.makeMathematicaProject(project, MEETPlugin.MEET_NATURE_ID);

		// The new nature is appended after the existing one, not placed before it.
		assertArrayEquals(new String[] { "org.example.otherNature", "com.fenvetra.eclipse.MEET.SimpleMathematicaNature" },
				natures);
		// The very same description object must be written back, not a copy.
		assertSame(description, setDescription);
	}

	/**
	 * Builds a proxy for the given interface that answers four calls; any other method throws
	 * UnsupportedOperationException with its name, so an unexpected call fails the test.
	 */
	Object fake(Class type, final IProjectDescription description) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				switch (method.getName()) {
				case "getNatureIds":
					return natures;
				case "setNatureIds":
					natures = (String[]) args[0];
					return null;
				case "getDescription":
					return description;
				case "setDescription":
					setDescription = args[0];
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
				}
			}
		});
	}
}
