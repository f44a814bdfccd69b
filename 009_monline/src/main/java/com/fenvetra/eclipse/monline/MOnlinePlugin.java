/*
 * Runs as the bundle's UI plugin and keeps one shared instance, set in start and cleared in stop.
 * Static helpers read and write the connection preferences through that instance, so they only
 * work between start and stop; before or after, the null instance makes them throw. start also
 * builds an image cache rooted at the bundle's top entry, and stop disposes it. getURLProper joins
 * the configured server address, an extra path and encoded query pairs into one URL string.
 */
package com.fenvetra.eclipse.monline;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.ui.ImageCache;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MOnlinePlugin extends AbstractUIPlugin {

	/**
	 * Using PLUGIN_ID before its declaration works here because it is a compile-time constant, so
	 * its value is inlined and this key is never built from null.
	 */
	public static final String P_PREVIOUS_PROJECT = MOnlinePlugin.PLUGIN_ID
			+ ".previousProject";

	public static final String P_MONLINE_SERVER = MOnlinePlugin.PLUGIN_ID + ".server"; //$NON-NLS-1$
	public static final String P_MONLINE_USERNAME = MOnlinePlugin.PLUGIN_ID + ".username"; //$NON-NLS-1$
	public static String P_MONLINE_EMBED_UUID = MOnlinePlugin.PLUGIN_ID + ".embed"; //$NON-NLS-1$
	public static final String P_VERIFY_SSL_PEERS = MOnlinePlugin.PLUGIN_ID + ".verify.ssl.peers"; //$NON-NLS-1$
	public static final String P_USE_FILEURL = MOnlinePlugin.PLUGIN_ID + ".use.fileurl"; //$NON-NLS-1$

	public static final String PLUGIN_ID = "com.fenvetra.eclipse.monline"; //$NON-NLS-1$

	public ImageCache getImageCache() {
		if (fImageCache != null) {
			return fImageCache;
		}
		return null;
	}

	// The shared instance
	private static MOnlinePlugin plugin;

	public MOnlinePlugin() {
		super();
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// This must come before the image cache is built, because that step reaches the bundle
		// through getDefault(), which returns this field.
		plugin = this;
		this.fImageCache = new ImageCache(getDefault().getBundle().getEntry(
				"/")); //$NON-NLS-1$
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);

		// The cache is disposed after the superclass stop; it stays null when start never ran, and
		// is then skipped.
		if (fImageCache != null)
			fImageCache.dispose();
	}

	private ImageCache fImageCache;

	public static MOnlinePlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		store.setDefault(P_MONLINE_SERVER, "https://programming.wolframcloud.com/app");
		store.setDefault(P_MONLINE_USERNAME, "");
		store.setDefault(P_VERIFY_SSL_PEERS, true);
		store.setDefault(P_USE_FILEURL, true);
	}

	public static String getMOnlineServer() {
		IPreferenceStore prefs = plugin.getPreferenceStore();
		return prefs.getString(P_MONLINE_SERVER);
	}

	public static String getEmbedUUID() {
		IPreferenceStore prefs = plugin.getPreferenceStore();
		return prefs.getString(P_MONLINE_EMBED_UUID);
	}

	public static String getMOnlineUsername() {
		IPreferenceStore prefs = plugin.getPreferenceStore();
		return prefs.getString(P_MONLINE_USERNAME);
	}

	public static boolean getVerifySSLPeers() {
		IPreferenceStore prefs = plugin.getPreferenceStore();
		return prefs.getBoolean(P_VERIFY_SSL_PEERS);

	}
	
	/**
	 * Fixed to true; no preference is read.
	 */
	public static boolean getUseOAuth () {
		return true;
	}
	
	public static boolean getUseFileURL () {
		IPreferenceStore prefs = plugin.getPreferenceStore();
		return prefs.getBoolean(P_USE_FILEURL);
	}

	public static void setMOnlineUsername(String name) {
		IPreferenceStore prefs = plugin.getPreferenceStore();
		prefs.setValue(P_MONLINE_USERNAME, name);
	}

	/**
	 * Builds the server address plus extraPath, then a query of the form ?k=v&k=v from the rows of
	 * query. Each row gives its key at index 0 and its value at index 1, both URL-encoded as
	 * UTF-8. For example, extraPath "files" and {{"q","a b"}} give <server>/files?q=a+b. Returns
	 * null, after logging, when the server preference is not a valid URI.
	 */
	public static String getURLProper(String extraPath, String[][] query) {
		String resultURI = null;
		try {
			String base = MOnlinePlugin.getMOnlineServer();
			URI tmp = new URI(base);
			URI uri = URIUtil.append(tmp, extraPath);
			resultURI = uri.toString();

			// A null or empty query leaves the URL with no '?' at all.
			if (query != null && query.length > 0) {
				resultURI += "?";
				for (int i = 0; i < query.length; i++) {
					try {
						if (i > 0)
							resultURI += "&";
						String currParam = (URLEncoder.encode(query[i][0],
								"UTF-8"))
								+ "="
								+ (URLEncoder.encode(query[i][1], "UTF-8"));
						resultURI += currParam;
					} catch (UnsupportedEncodingException e) {
						MEETPlugin.log(e);
					}

				}
			}
			return resultURI;

		} catch (URISyntaxException e1) {
			MEETPlugin.log(e1);
		}
		return null;
	}
}
