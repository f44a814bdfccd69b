package com.fenvetra.eclipse.MEET.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.console.MessageConsoleStream;
import org.junit.jupiter.api.Test;

/**
 * A kernel session as a console launch runs it, against the stand-in kernel: the kernel is
 * launched and told the names of the workbench's reader and UI links (InterpreterLinkThread waits
 * for it to connect them), the launch command's answer is what the console shows at the end of
 * the session, and quitting the kernel ends the reader. InterpreterLink is built from the links as
 * createInterpreterLink builds it; that method itself needs the running plug-in (its state location
 * and bundle).
 */
class KernelSessionTest {

	@Test
	void launchedKernelConnectsTheWorkbenchLinksAnswersTheLaunchCommandAndQuits() throws Exception {
		String protocol = "SharedMemory";
		KernelLink reader = MathLinkFactory.createKernelLink("-linkmode listen -linkoptions mldontinteract -linkprotocol " + protocol);
		KernelLink ui = MathLinkFactory.createKernelLink("-linkmode listen -linkoptions mldontinteract -linkprotocol " + protocol);
		// The thread waits up to 5000 ms for the kernel to connect the reader and UI links it
		// listens on.
		InterpreterLinkThread thread = new InterpreterLinkThread(reader, reader.name(), ui, 5000);
		thread.start();

		// The quotes keep the executable path one word of the launch command line.
		String quote = InterpreterLink.getSystemQuote();
		KernelLink kernel = MathLinkFactory.createKernelLink(new String[] { "-linkmode", "launch", "-linkname",
				quote + "/opt/none/MathKernel" + quote + " -mathlink" });
		kernel.connect(5000);
		// Drops the kernel's first answer so the next evaluation reads its own result.
		kernel.discardAnswer();
		InterpreterLink.evaluateMainLoop(kernel, "1");
		double version = Double.parseDouble(kernel.evaluateToOutputForm("$VersionNumber", 0));
		String systemID = kernel.evaluateToOutputForm("$SystemID", 0);
		// Tells the kernel the listening links' names. The thread can connect them only after this
		// call, so it is joined afterwards.
		kernel.evaluateToInputForm("MEET`SetDebuggerLinks[ \"" + reader.name() + "\" , \"" + ui.name() + "\" , \"" + protocol
				+ "\", False, False, False]", 0);
		thread.join(5000);
		// The join may time out without failing, so the connect status decides.
		assertTrue(thread.getConnectOk());

		InterpreterLinkArguments args = new InterpreterLinkArguments(new PreferenceStore(), protocol, null, true, installation());
		InterpreterLink link = newInterpreterLink(reader, kernel, ui, thread.readerThread, args, version, systemID);
		String command = "Get[ " + MathematicaDebug.toMathematicaInput("/ws/Test/Test.m") + "]";
		// The answer is the command in input form, so the space after Get[ is gone.
		assertEquals("Get[\"/ws/Test/Test.m\"]", link.evaluateOnEvaluationLink(command));

		link.shutdownLink();
		// After shutdownLink the reader must end within 5000 ms, and the call then gives false.
		assertFalse(link.waitForReaderToDie(5000));
	}

	/**
	 * The constructor is private and reached by reflection. The parameter list must match it
	 * exactly or getDeclaredConstructor throws NoSuchMethodException. No console stream is given.
	 */
	static InterpreterLink newInterpreterLink(KernelLink reader, KernelLink evaluation, KernelLink ui, Thread readerThread,
			InterpreterLinkArguments args, double version, String systemID) throws Exception {
		Constructor ctor = InterpreterLink.class.getDeclaredConstructor(KernelLink.class, KernelLink.class, KernelLink.class,
				boolean.class, boolean.class, Thread.class, MessageConsoleStream.class, InterpreterLinkArguments.class,
				double.class, String.class);
		ctor.setAccessible(true);
		return (InterpreterLink) ctor.newInstance(reader, evaluation, ui, true, false, readerThread, null, args, version, systemID);
	}

	/**
	 * Answers only getKernelExecutable. Any other call throws UnsupportedOperationException, so a
	 * test that needs more of the installation fails.
	 */
	static IMathematicaInstallation installation() {
		return (IMathematicaInstallation) Proxy.newProxyInstance(KernelSessionTest.class.getClassLoader(),
				new Class[] { IMathematicaInstallation.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						if (method.getName().equals("getKernelExecutable"))
							return "/opt/none/MathKernel";
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
