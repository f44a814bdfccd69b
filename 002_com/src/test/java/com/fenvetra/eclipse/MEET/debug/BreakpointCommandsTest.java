/*
 * Builds one debug target, shared by every test, whose UI link is connected to a link the test
 * holds as the kernel. Each breakpoint change runs on another thread; the test reads the
 * EvaluatePacket it sends, answers with ReturnPacket[Null] and compares the evaluated text.
 * Because the target and the marker array are static, breakpoints added by one test stay held
 * while the others run.
 */
package com.fenvetra.eclipse.MEET.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.eclipse.MEET.launch.InterpreterLink;
import com.fenvetra.eclipse.MEET.launch.InterpreterLinkArguments;
import com.fenvetra.eclipse.MEET.preferences.IMathematicaInstallation;
import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.core.BreakpointManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.console.MessageConsoleStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the debug target sends to the kernel when breakpoints change, and which messages a message
 * breakpoint breaks on. The test is the kernel at the far end of the UI link; the breakpoints'
 * markers are fakes of their Eclipse interface, and the breakpoint manager (enabled, with no
 * workspace to load breakpoints from) gives each marker its message breakpoint.
 */
class BreakpointCommandsTest {

	/**
	 * The connecting end of the UI link; the test reads and answers through it as the kernel
	 * would.
	 */
	static KernelLink kernel;
	static MscrapbookDebugTarget target;

	@BeforeAll
	static void startDebugTarget() throws Exception {
		// ensureInitialized does nothing, so nothing is loaded from a workspace. getBreakpoint
		// wraps any marker in a new message breakpoint, so every call gives a new object.
		final IBreakpointManager manager = new BreakpointManager() {
			public void ensureInitialized() {
			}

			public boolean isEnabled() {
				return true;
			}

			public IBreakpoint getBreakpoint(IMarker marker) {
				MathematicaMessageBreakpoint bp = new MathematicaMessageBreakpoint();
				try {
					bp.setMarker(marker);
				} catch (CoreException e) {
					throw new IllegalStateException(e);
				}
				return bp;
			}
		};
		// Constructing DebugPlugin makes the instance the plug-in default, so code that asks the
		// default plug-in for its breakpoint manager gets the one above.
		new DebugPlugin() {
			public IBreakpointManager getBreakpointManager() {
				return manager;
			}
		};
		// The UI link listens and the kernel link connects to it by name. The reader and
		// evaluation links are only handed in to build the InterpreterLink.
		KernelLink ui = MathLinkFactory.createKernelLink("-linkmode listen");
		kernel = MathLinkFactory.createKernelLink("-linkmode connect -linkname " + ui.name());
		KernelLink reader = MathLinkFactory.createKernelLink("-linkmode listen");
		KernelLink evaluation = MathLinkFactory.createKernelLink("-linkmode listen");
		InterpreterLinkArguments args = new InterpreterLinkArguments(new PreferenceStore(), "", null, true,
				(IMathematicaInstallation) fake(IMathematicaInstallation.class, null));
		// The constructor is not public, so it is reached by reflection. The last two arguments
		// are the version number and the system ID.
		Constructor ctor = InterpreterLink.class.getDeclaredConstructor(KernelLink.class, KernelLink.class, KernelLink.class,
				boolean.class, boolean.class, Thread.class, MessageConsoleStream.class, InterpreterLinkArguments.class,
				double.class, String.class);
		ctor.setAccessible(true);
		InterpreterLink link = (InterpreterLink) ctor.newInstance(reader, evaluation, ui, true, false, new Thread(), null, args,
				13.0, "Linux-x86-64");
		// no workspace here: the project has no source folders, so file names go to the kernel as they are
		target = new MscrapbookDebugTarget(null, "Test", "Test.m", new String[0], link, null, Collections.EMPTY_SET) {
			void setUpFileMaps(String projectName) {
				fKernelCanonToRawMap = new HashMap();
				fKernelToWorkspaceFileMap = new HashMap();
				fWorkspaceToKernelFileMap = new HashMap();
				fSourceLocationRoots = new ArrayList();
			}
		};
	}

	/**
	 * Runs the change and gives the text of the evaluation it sends to the kernel, answering it.
	 */
	static String sent(Runnable change) throws Exception {
		// The change runs on its own thread, so this thread can read and answer the packet even if
		// the change waits for the reply.
		Thread t = new Thread(change);
		t.start();
		Expr packet = kernel.getExpr();	// EvaluatePacket[ToExpression["text"]]
		kernel.putFunction("ReturnPacket", 1);
		kernel.put(new Expr(Expr.SYMBOL, "Null"));
		kernel.endPacket();
		// The join is capped at five seconds so a stuck change cannot hang the run; the packet
		// text is returned either way.
		t.join(5000);
		// part(1) of the EvaluatePacket is the ToExpression call, and its part(1) is the string to
		// evaluate.
		return packet.part(1).part(1).asString();
	}

	/**
	 * Attributes come as flat key, value pairs: {ENABLED, TRUE, LINE_NUMBER, 3} gives a map of two
	 * entries. An odd-length array throws ArrayIndexOutOfBoundsException.
	 */
	static IBreakpoint breakpoint(IBreakpoint bp, Object[] attributes) throws Exception {
		Map values = new HashMap();
		for (int i = 0; i < attributes.length; i += 2)
			values.put(attributes[i], attributes[i + 1]);
		((org.eclipse.debug.core.model.Breakpoint) bp).setMarker((IMarker) fake(IMarker.class, values));
		return bp;
	}

	@Test
	void lineBreakpointIsSetAndClearedInTheKernel() throws Exception {
		final IBreakpoint line = breakpoint(new MathematicaBreakPoint(), new Object[] { IBreakpoint.ENABLED, Boolean.TRUE,
				MathematicaBreakPoint.ATTR_FILENAME, "/Test/Test.m", IMarker.LINE_NUMBER, Integer.valueOf(3) });
		// With no source folders the workspace path goes out unchanged. Removal sends the same
		// call with a trailing False.
		assertEquals("MEET`UpdateBreakpoint[ \"/Test/Test.m\", 3] ;", sent(new Runnable() {
			public void run() {
				target.breakpointAdded(line);
			}
		}));
		assertEquals("MEET`UpdateBreakpoint[ \"/Test/Test.m\", 3, False] ;", sent(new Runnable() {
			public void run() {
				target.breakpointRemoved(line, null);
			}
		}));
	}

	@Test
	void disabledBreakpointSendsNothingAndAMessageBreakpointSwitchesOnBreakingOnMessages() throws Exception {
		// The add is called on the test thread, with nobody reading. If it sent an evaluation,
		// that packet would be the next one read below, and the assertion would fail.
		target.breakpointAdded(breakpoint(new MathematicaBreakPoint(), new Object[] { IBreakpoint.ENABLED, Boolean.FALSE,
				MathematicaBreakPoint.ATTR_FILENAME, "/Test/Test.m", IMarker.LINE_NUMBER, Integer.valueOf(4) }));
		final IBreakpoint message = breakpoint(new MathematicaMessageBreakpoint(), new Object[] { IBreakpoint.ENABLED, Boolean.TRUE,
				MathematicaMessageBreakpoint.ATTR_MESSAGE_REGEX, "*" });
		assertEquals("MEET`SetMessageBreakpoint[ True] ;", sent(new Runnable() {
			public void run() {
				target.breakpointAdded(message);
			}
		}));
	}

	@Test
	void removingTheLastMessageBreakpointSwitchesBreakingOnMessagesOff() throws Exception {
		final IBreakpoint message = breakpoint(new MathematicaMessageBreakpoint(), new Object[] { IBreakpoint.ENABLED, Boolean.TRUE,
				MathematicaMessageBreakpoint.ATTR_MESSAGE_REGEX, "General::.*" });
		// Adds a message breakpoint first, so one is held before the removals; the text sent for
		// it is not checked.
		sent(new Runnable() {
			public void run() {
				target.breakpointAdded(message);
			}
		});
		// every message breakpoint goes, then one comes back, so the kernel hears something either way
		Thread t = new Thread(new Runnable() {
			public void run() {
				// The array also holds message breakpoints left by other tests, and every one of
				// them is removed.
				IBreakpoint[] held = target.getBreakpoints(null);
				for (int i = 0; i < held.length; i++)
					if (held[i] instanceof MathematicaMessageBreakpoint)
						target.breakpointRemoved(held[i], null);
				target.breakpointAdded(message);
			}
		});
		t.start();
		// Only two packets are expected: False once the held message breakpoints are gone, then
		// True when one is added back.
		assertEquals("MEET`SetMessageBreakpoint[ False] ;", answered());
		assertEquals("MEET`SetMessageBreakpoint[ True] ;", answered());
		// Joined only after both packets are answered, because the thread waits on them.
		t.join(5000);
	}

	/**
	 * Reads the next evaluation sent to the kernel, answers it and gives its text.
	 */
	static String answered() throws Exception {
		Expr packet = kernel.getExpr();
		kernel.putFunction("ReturnPacket", 1);
		kernel.put(new Expr(Expr.SYMBOL, "Null"));
		kernel.endPacket();
		return packet.part(1).part(1).asString();
	}

	/**
	 * The check finds markers through the root's findMarkers, which the fake answers with the
	 * static array. "General::.*" must match the whole name, so "My::General::stop" does not
	 * break. The disabled "Power::infy" marker is skipped, and a lone "*" is expected to match any
	 * message.
	 */
	@Test
	void messageBreakpointBreaksOnMessagesItsPatternMatchesWhole() throws Exception {
		IResource root = (IResource) fake(IResource.class, null);
		markers = new IMarker[] { marker("General::.*", true), marker("Power::infy", false) };
		assertTrue(MathematicaMessageBreakpoint.isMessageBreakpointSetAndActiveForMessage(root, "General::stop"));
		assertFalse(MathematicaMessageBreakpoint.isMessageBreakpointSetAndActiveForMessage(root, "Power::infy"));
		assertFalse(MathematicaMessageBreakpoint.isMessageBreakpointSetAndActiveForMessage(root, "My::General::stop"));
		markers = new IMarker[] { marker("*", true) };
		assertTrue(MathematicaMessageBreakpoint.isMessageBreakpointSetAndActiveForMessage(root, "Power::infy"));
	}

	/**
	 * Set by a test before each check and read by the fake's findMarkers.
	 */
	static IMarker[] markers;

	/**
	 * Builds a fake marker that answers only its message pattern and its enabled flag.
	 */
	static IMarker marker(String regex, boolean enabled) {
		Map values = new HashMap();
		values.put(MathematicaMessageBreakpoint.ATTR_MESSAGE_REGEX, regex);
		values.put(IBreakpoint.ENABLED, Boolean.valueOf(enabled));
		return (IMarker) fake(IMarker.class, values);
	}

	/**
	 * A marker answers its attributes, the workspace root gives the message breakpoints' markers,
	 * the installation names a kernel.
	 */
	static Object fake(Class type, final Map attributes) {
		// getAttribute with one argument gives the map value, or null if the key is absent; the
		// two-argument form gives its default for an absent key. hashCode and equals use identity,
		// so fakes can be used as hash keys. Any other call throws, so an unexpected use shows up
		// at once.
		return Proxy.newProxyInstance(BreakpointCommandsTest.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
				String name = method.getName();
				if (name.equals("getAttribute"))
					return (attributes.containsKey(a[0]) || a.length == 1) ? attributes.get(a[0]) : a[1];
				if (name.equals("getKernelExecutable"))
					return "/opt/none/MathKernel";
				if (name.equals("findMarkers"))
					return markers;
				if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (name.equals("equals"))
					return Boolean.valueOf(proxy == a[0]);
				throw new UnsupportedOperationException(name);
			}
		});
	}
}
