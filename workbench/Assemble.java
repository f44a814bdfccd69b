import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Assembles the workbench from the jars that Maven copied: every bundle for this platform goes to
 * <out>/plugins, the plain jars that the CSS engine and the help base need are wrapped as bundles, Ant's jars
 * are nested in the bundle org.apache.ant, other plain jars are left out, and <out>/configuration/config.ini lists the bundles for the IDE workbench application.
 * Usage: java Assemble.java <jars folder> <out folder> <SWT fragment, e.g. org.eclipse.swt.gtk.linux.x86_64>
 */
public class Assemble {

	/** Plain jars made bundles: file name prefix -> symbolic name, and the version of their exports (null: the jar's). */
	static final Map<String, String[]> WRAPPED = Map.ofEntries(
			Map.entry("batik-css-", new String[] { "org.apache.batik.css", null }),
			Map.entry("batik-util-", new String[] { "org.apache.batik.util", null }),
			Map.entry("batik-i18n-", new String[] { "org.apache.batik.i18n", null }),
			Map.entry("batik-constants-", new String[] { "org.apache.batik.constants", null }),
			Map.entry("xmlgraphics-commons-", new String[] { "org.apache.xmlgraphics", null }),
			Map.entry("xml-apis-ext-", new String[] { "org.w3c.css.sac", "1.3.0" }),
			// JUnit 4 for the JDT JUnit bundles, which the Ant UI needs
			Map.entry("junit-", new String[] { "org.junit", null }),
			Map.entry("hamcrest-core-", new String[] { "org.hamcrest.core", null }),
			// Lucene for org.eclipse.help.base, which the Cheat Sheets view needs through org.eclipse.help.ui
			Map.entry("lucene-core-", new String[] { "org.apache.lucene.core", null }),
			Map.entry("lucene-analysis-common-", new String[] { "org.apache.lucene.analysis.common", null }),
			Map.entry("lucene-analysis-smartcn-", new String[] { "org.apache.lucene.analysis.smartcn", null }));

	/**
	 * Plain jars that go together into one bundle, each as a jar under lib/ on its Bundle-ClassPath (where Ant's
	 * launch looks for them): file name pattern -> symbolic name and the jar's name in lib/. The first jar of a bundle
	 * gives its version.
	 */
	static final Map<Pattern, String[]> NESTED = Map.of(
			Pattern.compile("ant-(\\d[\\w.]*)\\.jar"), new String[] { "org.apache.ant", "lib/ant.jar" },
			Pattern.compile("ant-launcher-(\\d[\\w.]*)\\.jar"), new String[] { "org.apache.ant", "lib/ant-launcher.jar" });

	/** Bundles started at launch, with their start levels, as the IDE's own configuration starts them. */
	static final Map<String, String> STARTED = Map.of(
			"org.apache.aries.spifly.dynamic.bundle", "@2:start",
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.common", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	static final Pattern FILTER = Pattern.compile("osgi\\.(os|ws|arch)\\s*=\\s*([\\w.]+)");

	public static void main(String[] args) throws IOException {
		Path jars = Path.of(args[0]), out = Path.of(args[1]);
		String arch = args[2].substring(args[2].lastIndexOf('.') + 1);
		Map<String, String> platform = Map.of("os", "linux", "ws", "gtk", "arch", arch);
		Path plugins = out.resolve("plugins"), configuration = out.resolve("configuration");
		delete(plugins);
		delete(configuration);
		Files.createDirectories(plugins);
		Files.createDirectories(configuration);

		List<Path> files;
		try (Stream<Path> s = Files.list(jars)) {
			files = s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
		}
		List<String> bundles = new ArrayList<>();
		Map<String, Map<String, Path>> nested = new TreeMap<>();
		Map<String, String> nestedVersions = new TreeMap<>();
		for (Path jar : files) {
			String name = jar.getFileName().toString();
			String[] nest = nested(name);
			if (nest != null) {
				nested.computeIfAbsent(nest[0], k -> new TreeMap<>()).put(nest[1], jar);
				nestedVersions.putIfAbsent(nest[0], nest[2]);
				continue;
			}
			Manifest manifest;
			try (JarFile jf = new JarFile(jar.toFile())) {
				manifest = jf.getManifest();
			}
			Attributes main = manifest == null ? new Attributes() : manifest.getMainAttributes();
			String bsn = main.getValue("Bundle-SymbolicName");
			if (bsn != null) {
				bsn = bsn.split(";")[0].trim();
				String wrongPlatform = wrongPlatform(main.getValue("Eclipse-PlatformFilter"), platform);
				if (wrongPlatform != null) {
					System.out.println("left out, for " + wrongPlatform + ": " + name);
					continue;
				}
				String target = bsn + "_" + main.getValue("Bundle-Version") + ".jar";
				Files.copy(jar, plugins.resolve(target));
				// the framework and its launcher start the others; they are no bundles to install
				if (!bsn.equals("org.eclipse.osgi") && !bsn.equals("org.eclipse.equinox.launcher")) {
					bundles.add(target + STARTED.getOrDefault(bsn, ""));
				}
				continue;
			}
			String prefix = WRAPPED.keySet().stream().filter(name::startsWith).findFirst().orElse(null);
			if (prefix == null) {
				System.out.println("left out, not a bundle: " + name);
				continue;
			}
			String[] wrap = WRAPPED.get(prefix);
			String version = osgiVersion(name.substring(prefix.length(), name.length() - ".jar".length()));
			String target = wrap[0] + "_" + version + ".jar";
			wrap(jar, plugins.resolve(target), wrap[0], version, wrap[1] != null ? wrap[1] : version);
			System.out.println("wrapped as bundle " + wrap[0] + ": " + name);
			bundles.add(target);
		}

		for (Map.Entry<String, Map<String, Path>> e : nested.entrySet()) {
			String version = nestedVersions.get(e.getKey());
			String target = e.getKey() + "_" + version + ".jar";
			nest(e.getValue(), plugins.resolve(target), e.getKey(), version);
			System.out.println("jars nested in bundle " + e.getKey() + ": " + e.getValue().values());
			bundles.add(target);
		}

		StringBuilder ini = new StringBuilder();
		ini.append("# Written by workbench/Assemble.java: the bundles of the workbench and the plug-ins.\n");
		ini.append("eclipse.application=org.eclipse.ui.ide.workbench\n");
		ini.append("osgi.bundles.defaultStartLevel=4\n");
		// The welcome page opens in the internal web browser (WebKitGTK), not the platform's default external one.
		Files.writeString(configuration.resolve("plugin_customization.ini"), "org.eclipse.ui.browser/browser-choice=0\n");
		ini.append("eclipse.pluginCustomization=").append(configuration.toAbsolutePath().resolve("plugin_customization.ini").toUri().getPath()).append("\n");
		ini.append("osgi.bundles=");
		for (int i = 0; i < bundles.size(); i++) {
			ini.append(i == 0 ? "" : ",\\\n  ").append("reference:file:").append(bundles.get(i));
		}
		ini.append("\n");
		Files.writeString(configuration.resolve("config.ini"), ini);
		System.out.println(bundles.size() + " bundles and the framework in " + plugins);
	}

	/** The platform property that a filter such as "(&(osgi.os=linux)(osgi.arch=x86_64))" asks for and this one lacks. */
	static String wrongPlatform(String filter, Map<String, String> platform) {
		if (filter == null) {
			return null;
		}
		Matcher m = FILTER.matcher(filter);
		while (m.find()) {
			if (!platform.get(m.group(1)).equals(m.group(2))) {
				return m.group(1) + "=" + m.group(2);
			}
		}
		return null;
	}

	/** "1.19" -> "1.19.0", "1.3.04" -> "1.3.4" */
	static String osgiVersion(String v) {
		String[] p = (v.replaceAll("[^0-9.].*$", "") + ".0.0").split("\\.");
		return Integer.parseInt(p[0]) + "." + Integer.parseInt(p[1]) + "." + Integer.parseInt(p[2]);
	}

	/** The bundle, the name in lib/ and the OSGi version for a jar that goes nested into a bundle; null for others. */
	static String[] nested(String name) {
		for (Map.Entry<Pattern, String[]> e : NESTED.entrySet()) {
			Matcher m = e.getKey().matcher(name);
			if (m.matches()) {
				return new String[] { e.getValue()[0], e.getValue()[1], osgiVersion(m.group(1)) };
			}
		}
		return null;
	}

	/** Writes a bundle that holds the jars under their lib/ names, has them on its Bundle-ClassPath and exports their packages. */
	static void nest(Map<String, Path> jars, Path target, String bsn, String version) throws IOException {
		TreeSet<String> packages = new TreeSet<>();
		for (Path jar : jars.values()) {
			addPackages(jar, packages);
		}
		Manifest manifest = manifest(bsn, version, bsn, packages, version);
		manifest.getMainAttributes().putValue("Bundle-ClassPath", String.join(",", jars.keySet()));
		try (JarOutputStream jout = new JarOutputStream(Files.newOutputStream(target), manifest)) {
			for (Map.Entry<String, Path> e : jars.entrySet()) {
				jout.putNextEntry(new ZipEntry(e.getKey()));
				Files.copy(e.getValue(), jout);
				jout.closeEntry();
			}
		}
	}

	/** Copies a plain jar with a bundle manifest that exports all its packages and imports what it uses on demand. */
	static void wrap(Path jar, Path target, String bsn, String version, String exportVersion) throws IOException {
		TreeSet<String> packages = new TreeSet<>();
		addPackages(jar, packages);
		Manifest manifest = manifest(bsn, version, jar.getFileName().toString(), packages, exportVersion);
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
				JarOutputStream jout = new JarOutputStream(Files.newOutputStream(target), manifest)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				String n = e.getName();
				if (n.equalsIgnoreCase("META-INF/MANIFEST.MF") || n.matches("(?i)META-INF/[^/]+\\.(SF|RSA|DSA)")) {
					continue;
				}
				jout.putNextEntry(new ZipEntry(n));
				in.transferTo(jout);
				jout.closeEntry();
			}
		}
	}

	/** Adds the packages that hold the jar's classes. */
	static void addPackages(Path jar, TreeSet<String> packages) throws IOException {
		try (JarFile jf = new JarFile(jar.toFile())) {
			jf.stream().map(ZipEntry::getName).filter(n -> n.endsWith(".class") && n.contains("/"))
					.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
		}
	}

	/** A bundle manifest that exports the packages and imports what they use on demand. */
	static Manifest manifest(String bsn, String version, String name, TreeSet<String> packages, String exportVersion) {
		Manifest manifest = new Manifest();
		Attributes a = manifest.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", bsn);
		a.putValue("Bundle-Version", version);
		a.putValue("Bundle-Name", name);
		a.putValue("Export-Package", String.join(",", packages.stream().map(p -> p + ";version=\"" + exportVersion + "\"").toList()));
		a.putValue("DynamicImport-Package", "*");
		return manifest;
	}

	static void delete(Path dir) throws IOException {
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
	}
}
