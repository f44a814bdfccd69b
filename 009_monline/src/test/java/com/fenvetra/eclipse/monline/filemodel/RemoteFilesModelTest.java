/*
 * Runs RemoteFilesModel against a CloudServer that stores files under a temporary folder and
 * listens on loopback. Before each test, the server's URL goes into a fresh preference store, an
 * anonymous MOnlinePlugin returning that store is installed as the shared plug-in, and the model
 * singleton is taken. After each test, the model logs out, the server stops and the shared plug-in
 * is cleared. Tests sign in, list the server's tree, and push or pull files paired by visitors
 * over LocalResources folders, then read the bytes on disk.
 */
package com.fenvetra.eclipse.monline.filemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.cloud.CloudServer;
import com.fenvetra.eclipse.monline.MOnlinePlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file model against the stand-in cloud server on loopback, which the server setting points
 * at. The model signs in with a client set up as runLogin sets it up (the sign-in dialog needs a
 * workbench).
 */
class RemoteFilesModelTest {

	/**
	 * JUnit gives each test a new folder and removes it afterwards.
	 */
	@TempDir
	Path dir;

	private CloudServer cloud;
	private RemoteFilesModel model;
	private final IProgressMonitor monitor = new NullProgressMonitor();

	@BeforeEach
	void start() throws Exception {
		// Server storage is dir/cloud, so a file pushed to /alice/demo lands in
		// dir/cloud/alice/demo.
		cloud = new CloudServer(dir.resolve("cloud").toFile());
		// Port 0 lets the system choose a free port, and getUrl gives the resulting address.
		cloud.start(0);
		final PreferenceStore store = new PreferenceStore();
		store.setValue(MOnlinePlugin.P_MONLINE_SERVER, cloud.getUrl());
		setPlugin(new MOnlinePlugin() {
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
		// The model is a singleton, so its sign-in fields carry over between tests unless they are
		// cleared.
		model = RemoteFilesModel.getInstance();
	}

	@AfterEach
	void stop() throws Exception {
		model.logout();
		cloud.stop();
		// Clearing the static field last leaves no plug-in behind for later tests.
		setPlugin(null);
	}

	/**
	 * The private static field is set by reflection; the null target is required for a static
	 * field.
	 */
	private static void setPlugin(MOnlinePlugin plugin) throws Exception {
		Field shared = MOnlinePlugin.class.getDeclaredField("plugin");
		shared.setAccessible(true);
		shared.set(null, plugin);
	}

	private RemoteFilesModel.OAuthLoginOperation signIn(String user, String password) throws Exception {
		// Each sign-in gets a fresh client that returns 3xx responses instead of following them.
		model.fHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
		model.fHttpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
		model.fUserName = user;
		model.fPassword = password;
		RemoteFilesModel.OAuthLoginOperation login = model.new OAuthLoginOperation();
		// The operation runs on this thread, and its getError and getErrorMessage report the
		// outcome.
		login.run(monitor);
		return login;
	}

	private Root list() throws Exception {
		// Tests call this again after the server changes so that they read a new tree.
		model.new CancelGetFilesOperation().run(monitor);
		return model.getRoot(false);
	}

	@Test
	void pushAndPullTwoFiles() throws Exception {
		assertFalse(signIn("alice", "secret").getError());
		list();
		// The folder is created and then listed again, because the push visitor needs its Folder
		// element.
		model.createRemoteFolder(new Folder("/alice/demo", "", new Element[0]), monitor);
		Folder remote = (Folder) list().findElement("/alice/demo");

		// push: the local folder's files paired with the mapped server folder, as pushToServer pairs them
		File local = dir.resolve("local").toFile();
		local.mkdirs();
		Files.writeString(new File(local, "a.m").toPath(), "f[x_] := x^2\n");
		Files.writeString(new File(local, "b.m").toPath(), "g[x_] := x + 1\n");
		// Each local file is paired with a target in the server folder.
		LocalFileVisitor pushed = new LocalFileVisitor(remote);
		pushed.iterateFolder(LocalResources.folder(local));
		for (FileCopyPair pair : pushed.getCopyPairs())
			assertFalse(model.push(pair, monitor).getError());
		File stored = dir.resolve("cloud/alice/demo").toFile();
		assertEquals("f[x_] := x^2\n", Files.readString(new File(stored, "a.m").toPath()));
		assertEquals("g[x_] := x + 1\n", Files.readString(new File(stored, "b.m").toPath()));

		// one file changes on the server; pull: the server folder's files paired with a local folder
		Files.writeString(new File(stored, "a.m").toPath(), "f[x_] := x^3\n");
		remote = (Folder) list().findElement("/alice/demo");
		assertTrue(remote.findElement("b.m") instanceof com.fenvetra.eclipse.monline.filemodel.File);
		File copy = dir.resolve("copy").toFile();
		copy.mkdirs();
		FileCopyVisitor pulled = new FileCopyVisitor(LocalResources.folder(copy));
		pulled.iterateFolder(remote);
		List<FileCopyPair> pairs = pulled.getCopyPairs();
		assertEquals(2, pairs.size());
		for (FileCopyPair pair : pairs)
			assertFalse(model.pull(pair, monitor).getCancel());
		assertEquals("f[x_] := x^3\n", Files.readString(new File(copy, "a.m").toPath()));
		assertEquals("g[x_] := x + 1\n", Files.readString(new File(copy, "b.m").toPath()));
	}

	@Test
	void signInWithAnEmptyPasswordFails() throws Exception {
		// An empty password must fail with the model's bad-password text.
		RemoteFilesModel.OAuthLoginOperation login = signIn("alice", "");
		assertTrue(login.getError());
		assertEquals(RemoteFilesModel.OAUTHBADPASSWORDTEXT, login.getErrorMessage());
	}
}
