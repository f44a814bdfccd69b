package com.fenvetra.eclipse.MEET.launch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.launch.tabs.LaunchConfigurationTabGroup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The launch arguments read from the preferences and the launch configuration.
 */
class InterpreterLinkArgumentsTest {

	static InterpreterLinkArguments args(String sendExit, String protocol) {
		PreferenceStore prefs = new PreferenceStore();
		prefs.setValue("SendExitOnTerminate", sendExit);
		return new InterpreterLinkArguments(prefs, protocol, null, true, KernelSessionTest.installation());
	}

	@Test
	void exitIsSentOnTerminateAsThePreferenceSaysOtherwiseOnlyOverTcpip() {
		assertTrue(args("True", "SharedMemory").sendExitOnTerminate());
		assertFalse(args("False", "TCPIP").sendExitOnTerminate());
		assertTrue(args("", "TCPIP").sendExitOnTerminate());
		assertFalse(args("", "SharedMemory").sendExitOnTerminate());
	}

	@Test
	void onlyTrueInTheLaunchConfigurationMakesJLinkNonlocal() throws Exception {
		InterpreterLinkArguments yes = args("", "");
		yes.setLaunchConfiguration(configuration("true"));
		assertTrue(yes.getJLinkNonlocal());
		InterpreterLinkArguments other = args("", "");
		other.setLaunchConfiguration(configuration("yes"));
		assertFalse(other.getJLinkNonlocal());
	}

	static ILaunchConfiguration configuration(final String nonlocal) {
		return (ILaunchConfiguration) Proxy.newProxyInstance(InterpreterLinkArgumentsTest.class.getClassLoader(),
				new Class[] { ILaunchConfiguration.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						if (method.getName().equals("getAttribute") && LaunchConfigurationTabGroup.JLINK_NONLOCAL.equals(a[0]))
							return nonlocal;
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
