// Stand-in for the remote-kernel agent: the server that the remote-services client
// (com.fenvetra.remoteservices.client) asks over HTTP for its kernel services and asks to launch and
// kill kernels on its machine. This one serves on this machine's loopback only, answers in the XML that
// the client's bindings read (XmlBindingCastorMapping.xml), takes its services from the service
// configuration files (<service>.cfg, as ServiceConfiguration writes them) in its configuration folder,
// keeps the kernels it "launches" as records that hand out link names (no kernel process is started),
// and announces itself by DNS-SD (the dnssd stand-in) with its URL in the TXT record.
package com.fenvetra.remoteservices.agent;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.jmdns.ServiceInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

public class Agent implements HttpHandler {

	/** The DNS-SD type that the client's discovery and its kernel browser look for */
	public static final String REGTYPE = "_wolframremotes._tcp";
	/** Where the agent answers: the client's default webapp and servlet (package.props) */
	public static final String PATH = "/RemoteServices/Agent";
	/** The format id the client's results carry (package.props app.formatid) */
	static final String APPFMT = "RemoteServices-1";
	static final String CFG = ".cfg";
	static final int AVAILABLE = 3;	// RemoteKernelState

	private final File configDir;
	private final String name;
	private HttpServer server;
	private JmDNS dns;
	private final List kernels = new ArrayList();	// Kernel, in launch order
	private int launches = 0;
	private final long started = System.currentTimeMillis();

	/**
	 * Serves until the process ends: Agent [-port N] [-config folder] [-name dns-sd-name]
	 */
	public static void main(String[] args) throws IOException {
		int port = 3737;
		File dir = new File(".");
		String name = null;
		for (int i = 0; i < args.length; i += 2) {
			if (i + 1 < args.length && "-port".equals(args[i]))
				port = Integer.parseInt(args[i + 1]);
			else if (i + 1 < args.length && "-config".equals(args[i]))
				dir = new File(args[i + 1]);
			else if (i + 1 < args.length && "-name".equals(args[i]))
				name = args[i + 1];
			else {
				System.out.println("Usage: " + Agent.class.getName() + " [-port N] [-config folder-of-service.cfg-files] [-name dns-sd-name]");
				System.exit(1);
			}
		}
		Agent agent = new Agent(dir, name);
		agent.start(port);
		System.out.println(agent.getName() + " serves " + agent.getUrl() + " with the services in " + dir.getAbsolutePath());
	}

	/**
	 * @param name the DNS-SD instance name; null for "Stand-in agent <port>"
	 */
	public Agent(File configDir, String name) {
		this.configDir = configDir;
		this.name = name;
	}

	/**
	 * Serves on the loopback port (0: any free one) and announces the agent by DNS-SD.
	 */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this);
		Properties txt = new Properties();
		txt.setProperty("ContactURL", getUrl());
		dns = new JmDNS();
		dns.registerService(new ServiceInfo(REGTYPE + ".local.", getName(), getPort(), 0, 0, txt));
		server.start();
	}

	public void stop() {
		dns.close();
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getName() {
		return (name != null) ? name : "Stand-in agent " + getPort();
	}

	public String getUrl() {
		return "http://" + host() + ":" + getPort() + PATH;
	}

	private static String host() {
		return InetAddress.getLoopbackAddress().getHostName();
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map params = parseQuery(exchange.getRequestURI().getRawQuery());
		String xml = answer(first(params, "op"), params);
		byte[] body = xml.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	synchronized String answer(String op, Map params) throws IOException {
		Map services = loadServices();
		if ("Ping".equals(op))
			return result("result", "");
		if ("ListServices".equals(op)) {
			StringBuffer body = new StringBuffer();
			for (Iterator it = services.keySet().iterator(); it.hasNext(); )
				body.append(element("service", (String) it.next()));
			return result("service-list-result", body.toString());
		}
		if ("ListServicesWithProperties".equals(op))
			return servicesWithProperties(services);
		if ("LaunchKernel".equals(op))
			return launch(services, first(params, "service"), first(params, "link"));
		if ("KillKernel".equals(op)) {
			String linkname = first(params, "name");
			Kernel kernel = find(linkname);
			if (kernel == null)
				return error("killed-kernel", "RemoteKernelClose::NoSuchKernel", "No kernel with the link name " + linkname);
			kernels.remove(kernel);
			return result("killed-kernel", element("linkname", linkname));
		}
		if ("KillAllKernels".equals(op))
			return killAll(services, first(params, "service"), "yes".equals(first(params, "allservices")));
		if ("GetKernelInfo".equals(op))
			return kernelResult("kernel-result", first(params, "name"));
		if ("GetKernelsInfo".equals(op)) {
			StringBuffer body = new StringBuffer();
			List names = (List) params.get("name");
			for (int i = 0; names != null && i < names.size(); i++)
				body.append(kernelResult("kernel-result", (String) names.get(i)));
			return result("kernel-results", body.toString());
		}
		if ("GetServerProperties".equals(op))
			return serverProperties(services);
		if ("GetDnssdInfo".equals(op))
			return result("discovered-service-result", discoveredService());
		if ("ListKnownDnssdServices".equals(op))
			return result("discovered-service-list-result", discoveredService());
		return error("result", 2, "RemoteServicesAgent::UnknownOperation", "The stand-in agent does not serve op=" + op);
	}

	/**
	 * The services: one a configuration file in the configuration folder, named as the file less
	 * ".cfg"; without any, the single service "General" with default settings.
	 */
	private Map loadServices() throws IOException {
		Map services = new TreeMap();
		File[] files = configDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String fileName = files[i].getName();
			if (!fileName.endsWith(CFG) || fileName.length() == CFG.length())
				continue;
			Properties config = new Properties();
			InputStream in = new FileInputStream(files[i]);
			try {
				config.load(in);
			} finally {
				in.close();
			}
			String serviceName = fileName.substring(0, fileName.length() - CFG.length());
			config.setProperty("Name", serviceName);
			services.put(serviceName, config);
		}
		if (services.isEmpty()) {
			Properties config = new Properties();
			config.setProperty("Name", "General");
			services.put("General", config);
		}
		return services;
	}

	private String launch(Map services, String service, String link) {
		if (service == null || service.length() == 0)
			service = (String) services.keySet().iterator().next();
		Properties config = (Properties) services.get(service);
		if (config == null)
			return error("launched-kernel", "RemoteKernelOpen::NoSuchService", "No service " + service + " at " + getName());
		if (!"true".equals(config.getProperty("Enabled", "true")))
			return error("launched-kernel", "RemoteKernelOpen::ServiceDisabled", "Service " + service + " is not enabled");
		long limit = Long.parseLong(config.getProperty("KernelNumber", "0"));
		if (limit > 0 && count(service) >= limit)
			return error("launched-kernel", "RemoteKernelOpen::KernelLimit", "Service " + service + " runs its " + limit + " kernel(s) already");
		Kernel kernel = new Kernel();
		launches++;
		// A reverse link given by the caller is the link the kernel connects to; otherwise the
		// agent names the kernel's link.
		kernel.linkname = (link != null) ? link : "kernel" + launches + "@" + host() + ":" + getPort();
		kernel.service = service;
		kernel.versionNumber = config.getProperty("VersionNumber", "");
		kernel.launched = new Date();
		kernels.add(kernel);
		return result("launched-kernel", kernelInfo(kernel));
	}

	private String killAll(Map services, String service, boolean allServices) {
		if (!allServices && (service == null || service.length() == 0))
			service = (String) services.keySet().iterator().next();
		StringBuffer body = new StringBuffer();
		for (Iterator it = new ArrayList(kernels).iterator(); it.hasNext(); ) {
			Kernel kernel = (Kernel) it.next();
			if (allServices || kernel.service.equals(service)) {
				kernels.remove(kernel);
				body.append(result("killed-kernel", element("linkname", kernel.linkname)));
			}
		}
		if (!allServices)
			body.append(element("service-name", service));
		return result("killed-kernels", body.toString());
	}

	private String kernelResult(String tag, String linkname) {
		Kernel kernel = find(linkname);
		if (kernel == null)
			return error(tag, "RemoteKernelInformation::NoSuchKernel", "No kernel with the link name " + linkname);
		return result(tag, kernelInfo(kernel));
	}

	private String servicesWithProperties(Map services) {
		StringBuffer body = new StringBuffer();
		for (Iterator it = services.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			String service = (String) entry.getKey();
			Properties config = (Properties) entry.getValue();
			body.append("<service-properties-map xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:java=\"http://java.sun.com\"")
					.append(" xsi:type=\"java:org.exolab.castor.mapping.MapItem\">");
			body.append("<key xsi:type=\"java:java.lang.String\">").append(escape(service)).append("</key>");
			body.append("<value num-kernels=\"").append(count(service)).append("\" xsi:type=\"java:com.fenvetra.remoteservices.ServiceProperties\"><config>");
			// Each property of the file, e.g. KernelNumber as <kernel-number>
			for (Iterator keys = new TreeMap(config).keySet().iterator(); keys.hasNext(); ) {
				String key = (String) keys.next();
				body.append(element(key.replaceAll("(.)([A-Z])", "$1-$2").toLowerCase(), config.getProperty(key)));
			}
			body.append("</config></value></service-properties-map>");
		}
		return result("service-properties-map-result", body.toString());
	}

	private String serverProperties(Map services) {
		Properties defaultService = (Properties) services.values().iterator().next();
		StringBuffer body = new StringBuffer();
		body.append("<server-properties num-kernels=\"").append(kernels.size())
				.append("\" launch-enabled=\"true\" up-time-seconds=\"").append((System.currentTimeMillis() - started) / 1000)
				.append("\" default-service-enabled=\"").append(defaultService.getProperty("Enabled", "true"))
				.append("\" default-service-kernel-number=\"").append(defaultService.getProperty("KernelNumber", "0")).append("\">");
		body.append(element("contact-url", getUrl()));
		body.append(element("operating-system", System.getProperty("os.name")));
		body.append(element("operating-system-version", System.getProperty("os.version")));
		body.append(element("cpu-architecture", System.getProperty("os.arch")));
		body.append(element("agent-version", "stand-in"));
		body.append(element("license-state", defaultService.getProperty("LicenseState", "unknown")));
		body.append(element("default-service-mathematica-version", defaultService.getProperty("VersionNumber", "")));
		// No CPU samples are taken
		body.append(element("cpu-history", "ver:1 size:0"));
		body.append("</server-properties>");
		return result("server-properties-result", body.toString());
	}

	private String discoveredService() {
		return "<discovered-service port=\"" + getPort() + "\">" + element("service-name", getName())
				+ element("regtype", REGTYPE + ".") + element("domain", "local.")
				+ element("resolved-hostname", host())
				+ element("resolved-ip-address", InetAddress.getLoopbackAddress().getHostAddress())
				+ element("url", getUrl()) + "</discovered-service>";
	}

	private String kernelInfo(Kernel kernel) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<kernel-info><state value=\"" + AVAILABLE + "\"/>" + element("linkname", kernel.linkname)
				+ element("url", getUrl()) + element("protocol", "TCPIP")
				+ element("launch-date", iso.format(kernel.launched))
				+ element("version-number", kernel.versionNumber) + element("machine-name", host())
				+ "</kernel-info>";
	}

	private Kernel find(String linkname) {
		for (Iterator it = kernels.iterator(); it.hasNext(); ) {
			Kernel kernel = (Kernel) it.next();
			if (kernel.linkname.equals(linkname))
				return kernel;
		}
		return null;
	}

	private int count(String service) {
		int n = 0;
		for (Iterator it = kernels.iterator(); it.hasNext(); )
			if (((Kernel) it.next()).service.equals(service))
				n++;
		return n;
	}

	/**
	 * A successful result: the element with its format attributes and error code 0.
	 */
	private static String result(String tag, String body) {
		return "<" + tag + " appfmt=\"" + APPFMT + "\" fmtver=\"0\" error-code=\"0\">" + body + "</" + tag + ">";
	}

	/**
	 * A failed result with Result.SERVER_ERROR.
	 */
	private static String error(String tag, String errorName, String details) {
		return error(tag, 3, errorName, details);
	}

	private static String error(String tag, int code, String errorName, String details) {
		return "<" + tag + " appfmt=\"" + APPFMT + "\" fmtver=\"0\" error-code=\"" + code + "\">"
				+ element("error-name", errorName) + element("error-details", details) + "</" + tag + ">";
	}

	private static String element(String tag, String text) {
		return "<" + tag + ">" + escape(text) + "</" + tag + ">";
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The query's parameters, each name with its values in order (e.g. GetKernelsInfo repeats name).
	 */
	private static Map parseQuery(String query) throws IOException {
		Map params = new HashMap();
		if (query == null)
			return params;
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			String key = URLDecoder.decode((eq < 0) ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
			String value = (eq < 0) ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
			List values = (List) params.get(key);
			if (values == null)
				params.put(key, values = new ArrayList());
			values.add(value);
		}
		return params;
	}

	private static String first(Map params, String key) {
		List values = (List) params.get(key);
		return (values == null) ? null : (String) values.get(0);
	}

	/**
	 * A kernel the agent has "launched": only its record.
	 */
	static class Kernel {
		String linkname;
		String service;
		String versionNumber;
		Date launched;
	}
}
