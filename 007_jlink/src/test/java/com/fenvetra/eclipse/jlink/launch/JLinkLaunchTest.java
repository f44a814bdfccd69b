/*
 * Drives how the J/Link launch rewrites Java program arguments. fixLinkName runs against a proxy
 * working copy that keeps pending and saved attributes apart. fixPathArgument runs on plain
 * strings, and its result is compared token by token.
 */
package com.fenvetra.eclipse.jlink.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.jupiter.api.Test;

/**
 * How the J/Link launch rewrites the program arguments of the Java launch it starts. The Java
 * launch configuration is a minimal fake: its working copy's attributes count once saved.
 */
class JLinkLaunchTest {

	static final String ARGS = IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS;

	@Test
	void theLinkNameInTheJavaLaunchIsReplacedByAFreshNumberedOneThatIsReturned() throws Exception {
		// setAttribute only fills pending and doSave copies it into saved, so reading saved shows
		// what fixLinkName both set and saved.
		final Map saved = new HashMap();
		final Map pending = new HashMap();
		saved.put(ARGS, "-linkmode listen -linkname JLink-Launch1");
		ILaunchConfigurationWorkingCopy config = (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ILaunchConfigurationWorkingCopy.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						String name = method.getName();
						if (name.equals("getAttribute"))
							return saved.containsKey(a[0]) ? saved.get(a[0]) : a[1];
						if (name.equals("setAttribute"))
							return pending.put(a[0], a[1]);
						if (name.equals("doSave"))
							saved.putAll(pending);
						// Every other method answers with the proxy itself, so a call asking for a
						// working copy gets this same object.
						return proxy;
					}
				});

		String linkName = new JLinkLaunch().fixLinkName(config);

		// If the returned name fails the numbered pattern, the message argument shows it.
		assertTrue(linkName.matches("JLink-Launch\\d+"), linkName);
		assertEquals("-linkmode listen -linkname " + linkName, saved.get(ARGS));
	}

	@Test
	void theOldLibraryPathQuotedOrNotGivesWayToTheNewOneAndLaterArgumentsStay() {
		String pre = "-linkname JLink-Launch5 ";
		String libPath = " -com.fenvetra.workbench.oslibpath \"/new/os\" ";
		String[] expected = { "-linkname", "JLink-Launch5", "-com.fenvetra.workbench.oslibpath", "\"/new/os\"", "-x" };
		JLinkLaunch launch = new JLinkLaunch();

		// The third argument's text lands between pre and the rest, and the rest loses its leading
		// old path, quoted or not. Splitting on whitespace makes extra spaces irrelevant.
		assertEquals(Arrays.asList(expected), Arrays.asList(launch.fixPathArgument(pre, "\"/old/os\" -x", libPath).trim().split("\\s+")));
		assertEquals(Arrays.asList(expected), Arrays.asList(launch.fixPathArgument(pre, "/old/os -x", libPath).trim().split("\\s+")));
	}
}
