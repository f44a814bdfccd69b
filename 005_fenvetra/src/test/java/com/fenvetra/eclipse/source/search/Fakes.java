package com.fenvetra.eclipse.source.search;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * Stand-ins for the workspace the searches read: files with their text, a project without
 * references, and the core plug-in with its preferences in memory.
 */
public class Fakes {

	/**
	 * An object of the interface that answers each method named in the map with its value, and any
	 * other with nothing (false, 0, an empty array or null); it equals only itself.
	 */
	public static Object fake(Class type, final Map answers) {
		return Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("equals")) {
					// Equality and hash by identity, so the proxies work as keys of a HashMap, as
					// the code index uses them.
					return Boolean.valueOf(proxy == args[0]);
				}
				if (name.equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(proxy));
				}
				if (answers.containsKey(name)) {
					Object answer = answers.get(name);
					// A String given for getContents is handed out as a stream of its bytes in the
					// default charset.
					return (answer instanceof String && name.equals("getContents"))
							? new ByteArrayInputStream(((String) answer).getBytes()) : answer;
				}
				// Unlisted methods get the zero of their return type, so primitive returns never
				// get null.
				Class type = method.getReturnType();
				if (type == boolean.class) {
					return Boolean.FALSE;
				}
				if (type == int.class) {
					return Integer.valueOf(0);
				}
				return type.isArray() ? Array.newInstance(type.getComponentType(), 0) : null;
			}
		});
	}

	public static IProject project() {
		Map answers = new HashMap();
		answers.put("getName", "demo");
		answers.put("exists", Boolean.TRUE);
		answers.put("isOpen", Boolean.TRUE);
		// An empty workspace, so callers get an object instead of null.
		answers.put("getWorkspace", fake(IWorkspace.class, new HashMap()));
		return (IProject) fake(IProject.class, answers);
	}

	/** a Mathematica source file (.m) of the project with the given text */
	public static IFile file(IProject project, String name, String text) {
		Map answers = new HashMap();
		answers.put("getName", name);
		answers.put("getFileExtension", "m");
		answers.put("getProject", project);
		answers.put("getContents", text);
		answers.put("exists", Boolean.TRUE);
		answers.put("toString", name);
		return (IFile) fake(IFile.class, answers);
	}

	/** The core plug-in, as far as the searches use it: its preferences, held in memory. */
	public static void startCore() {
		// A new plug-in is made only while none is registered, so tests that share a run use the
		// first one.
		if (MEETPlugin.getDefault() == null) {
			final PreferenceStore store = new PreferenceStore();
			// Set to 1000000 so files of the tests' size stay under the parsing limit.
			store.setValue(ExtraPreferencesPage.P_FILE_SIZE_LIMIT_FOR_PARSING, 1000000);
			// Overriding the store keeps the preferences in memory.
			new MEETPlugin() {
				public IPreferenceStore getPreferenceStore() {
					return store;
				}
			};
		}
	}
}
