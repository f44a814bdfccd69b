/*
 * Builds arguments from a fresh preference store that holds only the SendExitOnTerminate value,
 * with a given link protocol, and checks whether exit is sent on terminate.
 */
package com.fenvetra.eclipse.MEET.launch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The launch arguments read from the preferences.
 */
class InterpreterLinkArgumentsTest {

	/**
	 * The installation is KernelSessionTest's fake, which answers only getKernelExecutable.
	 */
	static InterpreterLinkArguments args(String sendExit, String protocol) {
		PreferenceStore prefs = new PreferenceStore();
		prefs.setValue("SendExitOnTerminate", sendExit);
		return new InterpreterLinkArguments(prefs, protocol, null, true, KernelSessionTest.installation());
	}

	@Test
	void exitIsSentOnTerminateAsThePreferenceSaysOtherwiseOnlyOverTcpip() {
		// "True" and "False" decide on their own whatever the protocol. An empty value falls back
		// to the protocol: TCPIP gives true, SharedMemory gives false.
		assertTrue(args("True", "SharedMemory").sendExitOnTerminate());
		assertFalse(args("False", "TCPIP").sendExitOnTerminate());
		assertTrue(args("", "TCPIP").sendExitOnTerminate());
		assertFalse(args("", "SharedMemory").sendExitOnTerminate());
	}
}
