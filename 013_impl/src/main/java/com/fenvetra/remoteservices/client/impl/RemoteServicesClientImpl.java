package com.fenvetra.remoteservices.client.impl;

import ch.qos.logback.classic.Logger;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.remoteservices.Caller;
import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.KernelResult;
import com.fenvetra.remoteservices.KernelResults;
import com.fenvetra.remoteservices.KilledKernel;
import com.fenvetra.remoteservices.KilledKernels;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.LaunchedKernelsResult;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.RequestUrl;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServiceListResult;
import com.fenvetra.remoteservices.ServicePropertiesMapResult;
import com.fenvetra.remoteservices.client.ContactFailedListener;
import com.fenvetra.remoteservices.client.OpenKernelArguments;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.dnssd.BeaconMonitor;
import com.fenvetra.remoteservices.dnssd.BeaconMonitorFactory;
import com.fenvetra.remoteservices.dnssd.BeaconMonitorSet;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.PolledBeaconMonitor;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceDiscoveryFactory;
import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;
import com.fenvetra.remoteservices.dnssd.event.ServiceFoundEvent;
import com.fenvetra.remoteservices.dnssd.event.ServiceLostEvent;
import com.fenvetra.remoteservices.io.IoHelper;
import com.fenvetra.remoteservices.io.XmlBinding;
import com.fenvetra.remoteservices.logging.LogbackFactory;
import com.fenvetra.remoteservices.result.CPUHistoryResult;
import com.fenvetra.remoteservices.result.InstallLicenseResult;
import com.fenvetra.remoteservices.synch.ParallelResultAccumulator;
import com.fenvetra.remoteservices.synch.ParallelResultVector;
import com.fenvetra.remoteservices.synch.TimerPool;
import com.fenvetra.remoteservices.util.HtmlHelper;
import com.fenvetra.remoteservices.util.OperatingSystemConfiguration;
import com.fenvetra.remoteservices.util.UserBaseDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * This class implements the functionality of the RemoteServicesClient interface.
 */
public class RemoteServicesClientImpl implements RemoteServicesClient {
    private static final int DEFAULT_HTTP_TIMEOUT_MS = 60000;
    
    static final String CLIENT_LOGGER_ID = "WLGSClient";

    private static final String TIMEOUT_ERRORNAME = "Timeout";
    private Logger     m_logger = LogbackFactory.getLogger(CLIENT_LOGGER_ID);

    private Caller     m_caller;
    private String     m_initErrorDetails = null;
    private XmlBinding m_binder;
    private String     m_logFile;

    private TimerPool  m_timerPool = new TimerPool();

    private HttpClient m_httpClient = null;
    
    //-------- DNSSD  ---

    // DNSSD is initialized lazily, so that the DNSSD code isn't even
    // loaded until it is needed.
    private Object              m_dnssdInitializedLock = new Object ();
    private ServiceDiscovery    m_dnssd;
    private ServiceDirectory    m_svcdir;

    // Listen to discovered beacon services so that we can
    // monitor them periodically.

    // The BeaconMonitorSet represents the set of beacon monitors we set up
    // for discovered beacon services.
    private ServiceDirectory    m_beaconDir;
    private BeaconMonitorSet    m_localBeacons;
    private Timer 		m_beaconPollTimer;
    
    
    //--- Methods for DNSSD initialization and access
    
    /**
     * Create the DNSSD client, browser, and persistent directory.  These are
     * loaded lazily, only when the user explicitly interacts with the
     * RemoteServices system.
     * @return True if init just happened, False if already initialized
     */
    private boolean ensureDnssdInitialized () {
        // One lock guards both the lazy creation and the null checks elsewhere, so two concurrent
        // callers cannot each create a discovery instance.
        synchronized (m_dnssdInitializedLock) {
            // A non-null m_dnssd marks initialization as complete; it is assigned first, so
            // anything that reads the other fields without the lock may still find them unset.
            if (m_dnssd != null) {
                return false;
            }
            ClassLoader cl = this.getClass ().getClassLoader ();
            m_dnssd = ServiceDiscoveryFactory.createServiceDiscovery (cl);
            m_svcdir = m_dnssd.createDirectory ();
            m_svcdir.addServiceDirectoryListener (new ClientDirectoryListener ());
            
            // Start monitoring beacon services and poll them periodically.  
            // If we ever find any beacon services then we'll have to start
            // up monitors for them. 
            m_beaconPollTimer = new Timer (true);
            // The beacon set is created before the beacon directory, because the directory
            // listener adds beacons to it as soon as services are found.
            m_localBeacons = new BeaconMonitorSet (new ClientBeaconMonitorFactory(), m_svcdir, this);
            String beaconType = RemoteServicesProperties.instance().getBeaconServiceRegtype();
            m_beaconDir = m_dnssd.createDirectory (beaconType);
            BeaconDirectoryListener listener = new BeaconDirectoryListener ();
            m_beaconDir.addServiceDirectoryListener (listener);
            
            return true;
        }
    }
    
    /**
     * Read whether DNSSD has been initialized
     * @return True if we're interacting with the m_dnssd object already, False otherwise
     */
    private boolean isDnssdInitialized () {
        boolean retval;
        synchronized (m_dnssdInitializedLock) {
            retval = (m_dnssd != null);
        }
        return retval;
    }
    
    public void startServiceDiscovery ()
    {
        // Starting discovery runs on a pooled timer thread so that the caller never blocks on
        // loading or starting DNS-SD.
        Timer timer = m_timerPool.acquire ();
        TimerTask startBrowsingTask = new TimerTask () {
            public void run ()
            {
                ensureDnssdInitialized ();
                m_timerPool.release (timer);
            }
        };
        timer.schedule (startBrowsingTask, 0);
    }

    //--- This class notifies Mathematica of service discovery changes

    static Expr NULL_EXPR = new Expr (Expr.SYMBOL, "Null");
    
    class ClientDirectoryListener extends Object implements ServiceDirectoryListener {
        public void serviceFound (ServiceFoundEvent event) {
            if (event == null) {
                return;
            }
            DiscoveredService svc = event.getService ();
            serviceChange (svc, "found");
        }
        
        public void serviceLost (ServiceLostEvent event) {
            if (event == null) {
                return;
            }
            DiscoveredService svc = event.getService ();
            serviceChange (svc, "lost");
        }
        
        public void serviceChange (DiscoveredService svc, String change) {
            if (svc == null) {
                return;
            }
            
            if (!isMathematicaDNSSDNotificationEnabled ()) {
                return;
            }

            KernelLink link = StdLink.getLink();
            if (link == null) {
                // The Mathematica kernel link no longer exists
                return;
            }
            // The kernel link is shared, so a transaction is requested and evaluate, waitForAnswer
            // and getExpr run as one unit while holding the link's lock.
            StdLink.requestTransaction();
            String fn = "LightweightGridClient`Private`ServiceChange";
            try {
                String svcName = svc.getServiceName ();
                String url = svc.getUrl ();
                // Sends the full current service list along with the single change, so the kernel
                // can resynchronize its view on every notification.
                DiscoveredService[] svcs = m_svcdir.get ();
                Expr urlList = createURLListExpr (svcs);
                Expr callExpr = new Expr (new Expr (Expr.SYMBOL, fn),
                                          new Expr [] {
                                              new Expr (change),
                                              new Expr (svcName),
                                              new Expr (url),
                                              urlList
                                          });
                synchronized (link) {
                    link.evaluate (callExpr);
                    link.waitForAnswer ();
                    Expr result = link.getExpr ();
                    // The kernel function is expected to return a List; any other answer is logged
                    // but not treated as a failure.
                    if (result != null && result.listQ ()) {
                        // Yes, got the expected "List" return result
                    } else {
                        m_logger.warn ("Service change got result " + result); 
                    }
                }
            } catch (MathLinkException exn) {
                m_logger.error ("serviceChange: MathLinkException occurred: " + exn);
            }
        }
    } // class ClientDirectoryListener
    
    private Expr createURLListExpr (DiscoveredService[] svcs)
    {
        Expr[] urls = new Expr [svcs.length];
        for (int i = 0; i < svcs.length; ++i) {
            urls[i] = new Expr (svcs[i].getUrl ());
        }                
        Expr urlList = new Expr (new Expr (Expr.SYMBOL, "List"), urls);
        return urlList;
    }
    
    //--- Beacon Monitor stuff	

    class ClientBeaconMonitorFactory implements BeaconMonitorFactory
    {
        public ClientBeaconMonitorFactory () {
        }
	
        public BeaconMonitor constructBeaconMonitor (DiscoveredService beacon, ServiceDirectory svcdir) {
            m_logger.debug ("Constructing new PolledBeaconMonitor to monitor " + beacon);
	    
            // The last argument to PolledBeaconMonitor is passed as 0; what it controls is defined
            // by that class.
            return new PolledBeaconMonitor (beacon, svcdir, m_beaconPollTimer, 0);
        }
    }
    
    // Monitor discovered beacon services, and start beacon monitors
    // for them.  Stop monitors when beacons are removed.
    
    class BeaconDirectoryListener implements ServiceDirectoryListener {
        public void serviceFound (ServiceFoundEvent event) {
            // Unlike the client listener, this listener does not check for a null event.
            DiscoveredService svc = event.getService ();
            String url = svc.getUrl ();
            m_localBeacons.addBeacon (url);
        }
        
        public void serviceLost (ServiceLostEvent event) {
            DiscoveredService svc = event.getService ();
            String url = svc.getUrl ();
            // A lost beacon is looked up by URL, and the monitor's own service object is removed,
            // since the lost-event object may not be the one the set stored.
            BeaconMonitor monitor = m_localBeacons.getMonitor (url);
            if (monitor == null) {
                m_logger.error ("Could not find service to remove in m_localBeacons: " + svc);
            } else {
                DiscoveredService svcToRemove = monitor.getBeacon ();
                m_localBeacons.removeBeacon (svcToRemove);
            }
        }
    } // class BeaconDirectoryListener
    
    // ----------------------------------
    // Start of various client API calls.

    public Result ping (String agent)
    {
        return ping (agent, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public Result ping (String agent, long timeoutMillis)
    {
        AgentCall call = new AgentCall (agent, "Ping");
        Result result = call.makeRequest (timeoutMillis, Result.class, "RemoteServicesPing");
        
        // If no result was returned, then we need to fill in an error.  (If an 
        // error result was returned, then it was already logged in makeRequest.)
        if (result == null) {
            result = new Result ("RemoteServicesPing::lwgconnect", "");
        }
        return result; 
    }

    // This class is an internal utility class that makes it easy to construct
    // appropriately formed HTTP requests to all the different agent servlets.

    class AgentCall
    {
        String                  m_agent;
        private RequestUrl      m_request;
        
        public AgentCall (String agent, String opcode)
        {
            m_agent = agent;
            String servletUrl = unrestrictedUrlOf (agent);
            m_request = new RequestUrl (servletUrl);
            m_request.addParameter ("op", opcode);
            m_request.addParameter ("ver", s_appFormatID);
        }
        
        public AgentCall addParameter (String name, String value)
        {
            m_request.addParameter (name, value);
            return this;
        }
        
        /**
         * Helper function to handle the common processing needed when making
         * an HTTP request to a WLGS agent.
         * @param timeoutMillis Request timeout in milliseconds
         * @param resultClass Class object for the type of result object this call will return
         * @param clientMathematicaSymbol Mathematica symbol used in error names
         * @return Result object, possibly updated to indicate errors
         */
        public Result makeRequest (long timeoutMillis, Class resultClass, String clientMathematicaSymbol)
        {
            Result result;  // Value to be returned as result of this method
            // A caller that is not authenticated names itself with a username parameter; the
            // parameter is added to the shared request, so calling makeRequest again on the same
            // AgentCall adds it again.
            if (!m_caller.isAuthenticated()) {
                m_request.addParameter ("username", m_caller.getUsername());
            }

            // Make the HTTP request
            String urlstring = m_request.toString ();
            
            try {
                HttpResult httpResult = callLightweightGridManager (urlstring, timeoutMillis);
                if (httpResult.isSuccess ()) {
                    String value = httpResult.getXmlText ();
                    Object doc = m_binder.fromXml (resultClass, value);
                    // The binder may return an object of a different class, such as an error
                    // document; any result that is not of the requested class is reported as
                    // "::lwgresponse" with the XML text, truncated, in the log.
                    if (resultClass.isInstance (doc)) {
                        result = (Result) doc;
                    } else {
                        result = (Result) resultClass.newInstance ();
                        setBadTypeFromBinderError (result, clientMathematicaSymbol, doc, value);
                    }
                } else {
                    result = (Result) resultClass.newInstance ();
                    if (TIMEOUT_ERRORNAME.equals (httpResult.getErrorName ())) {
                        result.setError (clientMathematicaSymbol + "::timeout", m_agent);
                    } else if (httpResult.getErrorCode () == 1) {
                        result.setErrorCode (1);
                        result.setErrorName (httpResult.getErrorName ());
                        result.setErrorDetails (httpResult.getErrorDetails ());
                    } else {
                        setConnectError (result, clientMathematicaSymbol);
                    }
                }
            } catch (InstantiationException exn) {
                result = new Result ();
                setError (result, m_agent, exn);
            } catch (IllegalAccessException exn) {
                result = new Result ();
                setError (result, m_agent, exn);
            }
            logIfFailed (result, clientMathematicaSymbol);
            return result;
        }
        
    } // class AgentCall
    
    //====== LaunchKernel ======
    
    public LaunchedKernel launchKernel (String agent, String serviceName)
    {
        return launchKernel (agent, serviceName, null, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public LaunchedKernel launchKernel (String agent, String serviceName, long timeoutMillis)
    {
        return launchKernel (agent, serviceName, null, timeoutMillis);
    }
    
    public LaunchedKernel launchKernel (String agent, String serviceName, String reverseLinkname)
    {
        return launchKernel (agent, serviceName, reverseLinkname, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public LaunchedKernel launchKernel (String agent, String serviceName, 
                                        String reverseLinkname, long timeoutMillis)
    {
        final String symbol = "RemoteKernelOpen";
        
        AgentCall call = new AgentCall (agent, "LaunchKernel");
        call.addParameter ("service", serviceName);
        
        // If a reverse linkname was given, then add it as an HTTP
        // parameter.
        if (reverseLinkname != null) {
            call.addParameter ("link", reverseLinkname);
        }

        // Invoke the request method, which will return some Result object.
        Result result = call.makeRequest (timeoutMillis, LaunchedKernel.class, symbol);
            
        // makeRequest can return a plain Result when reflection fails, so every typed call checks
        // the class before casting.
        if (!(result instanceof LaunchedKernel)) {
            // Create a LaunchedKernel object with error fields so that it
            // can be given back to Mathematica.
            result = setConnectError (new LaunchedKernel (), symbol);
        }
        return (LaunchedKernel) result;
    }

    //====== End LaunchKernel ======

    //====== Utility Functions ======

        // This utility sets a generic error in a result object.  It knows nothing
        // about agents.
        
        private void setError (Result dest, String server, Exception exn)
        {
            dest.setError (exn);
        }

        // This utility converts an agent name to a URL.  If the agent name
        // is a URL, it just returns it.  If it's a hostname as in "host.example",
        // or a "host:port" pair, then the default URL for that host is used.
        // Otherwise, if the agent name is a service name discovered by DNS-SD,
        // we use the DNS-SD mechanisms to find out its URL.
	private String urlOf (String agent)
	{
            if (agent == null)
            {
                agent = "";
            }
            String url = agent;
            DiscoveredService svc = null;
            // Double check that svcdir has not been set to null in another thread.
            synchronized (m_dnssdInitializedLock) {
                if (m_svcdir != null) {
                    svc = m_svcdir.find (agent);                    
                }
            }
            if (svc != null)
            {
                url = svc.getUrl ();
            }
            else 
            {
                // Only a string that is not already a URL gets a default URL; "host" gives the
                // default for that host, and "host:8080" gives the default for host and port 8080.
                if (HtmlHelper.checkUrlFormat (agent) == null)
                {
                    int colonIdx = agent.indexOf (':');
                    RemoteServicesProperties constants = RemoteServicesProperties.instance ();
                    if (colonIdx < 0) 
                    {
                        url = constants.defaultUrlFor (agent);
                    }
                    else 
                    {
                        // A leading colon (index 0) leaves the agent unchanged, since it has no
                        // host part.
                        if (colonIdx > 0) 
                        {
                            String hostPart = agent.substring (0, colonIdx);
                            int sz = agent.length ();
                            String portPart = agent.substring (colonIdx + 1, sz);
                            try {
                                int port = Integer.parseInt (portPart);
                                url = constants.defaultUrlFor (hostPart, port);
                            }
                            catch (NumberFormatException e) {
                                // Not a number in the port field; keep the agent name as is.
                            }
                        }
                    }
                }
            }

            return url;
	}
        
        // This method makes the full "unrestricted" agent request URL; currently
        // it is the same as urlOf().
        private String unrestrictedUrlOf (String agent)
        {
            String agentUrl = urlOf (agent);
            String unrestrictedAgentUrl = agentUrl;
            return unrestrictedAgentUrl;
        }

    //===== DNSSD =====
        
        /**
         * Get a list of discovered DNS-SD services.  It is possible for this
         * method to return an empty result even if there are available services
         * on the local subnet.  This is because DNS-SD uses multicast packets
         * which may be blocked by some firewalls.  Note that if you call this
         * method immediately after creating a client object, you will likely
         * get nothing, but subsequent calls will give improved results.
         * <p>
         * This is a synchronous (blocking) call.
         * @return Result object containing array of discovered service results
         */
        public DiscoveredServiceListResult getDiscoveredServices ()
        {
            // The default is to return immediately with info about which services
            // are known to us already.
            return getDiscoveredServices (0);
        }
        
        /**
         * Similar to parameterless form, but also waits up to the given timeout,
         * trying repeatedly to discover and verify services.
         * @param timeoutMillis How long, in milliseconds, to wait for services.  0 means return immediately.
         * @return Result object containing array of discovered service results
         */
        public DiscoveredServiceListResult getDiscoveredServices (int timeoutMillis)
        {
            long t0 = System.currentTimeMillis ();

            // First we need to make sure we've started discovering services.
            boolean dnssdInitializedJustNow = ensureDnssdInitialized ();

            // Give a quick initial answer so that we know what servers are available.
            DiscoveredService[] svcs = m_svcdir.get ();
            // Waits only if the caller allowed time and either discovery has just started or
            // nothing has been found yet; otherwise the known services are returned at once.
            if ((dnssdInitializedJustNow || isEmpty (svcs)) && timeoutMillis != 0) {
                // If DNSSD was just started or we don't know about any services
                // yet, wait a bit to catch services answering.
                while (isEmpty (svcs) && (timeElapsedSince (t0) < timeoutMillis)) {
                    try {
                        Thread.sleep (200); // nap for a fifth of a second
                    }
                    catch (InterruptedException intexn) {
                        break;
                    }
                    svcs = m_svcdir.get ();
                }
                
                // Wait longer based on stability of known server list
                long desiredWaitMillis = 7000;  // wait as long as 7 seconds
                int numServices = (svcs == null) ? 0 : svcs.length;
                // Second phase: keep sleeping while the service count keeps changing, and stop as
                // soon as two readings agree or the time runs out.
                while (!Thread.currentThread ().isInterrupted ()) {
                    long timeBeforeTimeout = timeoutMillis - timeElapsedSince (t0);
                    if (timeBeforeTimeout <= 0) {
                        break;
                    }
                    long timeToWaitMillis = Math.min (desiredWaitMillis, timeBeforeTimeout); 
                    try {
                        Thread.sleep (timeToWaitMillis);
                        svcs = m_svcdir.get ();
                        int newNumServices = (svcs == null) ? 0 : svcs.length;
                        if (newNumServices != numServices) {
                            // Whenever we have gotten results, 
                            // shorten desiredWaitMillis (at least a little).
                            desiredWaitMillis = Math.max ((4 * desiredWaitMillis)/5, 4000);
                        } else {
                            // Only break if the list of services has stabilized.
                            break;
                        }
                    }
                    catch (InterruptedException intexn) {
                        break;
                    }
                }
            }
            
            // Return whatever we know.
            DiscoveredServiceListResult dslr = new DiscoveredServiceListResult (svcs);
            return dslr;
        }

        private static boolean isEmpty (Object[] array)
        {
            return array == null || array.length == 0;
        }
        
        private static long timeElapsedSince (long t0)
        {
            long t1 = System.currentTimeMillis ();
            long timeElapsed = t1 - t0;
            return timeElapsed;
        }

        /**
         * Get a list of discovered connectable services described by the agent. 
         * <p>
         * This is a synchronous (blocking) call.
         * @param agent URL to address an agent, or if you're lucky, a hostname with default port assumed
         * @return Result object containing array of services that are discoverable on the agent computer host
         */
        public DiscoveredServiceListResult getDiscoveredServices (String agent)
        {
            return getDiscoveredServices (agent, DEFAULT_HTTP_TIMEOUT_MS);
        }

        /**
         * Get a list of discovered connectable services described by the agent with timeout. 
         * <p>
         * This is a synchronous (blocking) call.
         * @param agent URL to address an agent, or if you're lucky, a hostname with default port assumed
         * @param timeoutMillis Timeout to give remote method to answer on server, in milliseconds
         * @return Result object containing array of services that are discoverable on the agent computer host
         */
        public DiscoveredServiceListResult getDiscoveredServices (String agent, long timeoutMillis)
        {
            final String symbol = "RemoteServicesAgents";
            AgentCall call = new AgentCall (agent, "ListKnownDnssdServices");
            // Call the AgentCall utility function to handle creating the HTTP
            // request.  This method calls the remote method and will convert
            // the result into one or more objects whose class is a
            // subclass of Result.
            Result result = call.makeRequest (timeoutMillis, DiscoveredServiceListResult.class, symbol);
            // If the result is a type which we were not expecting,
            // we make a new object and set error information in it.
            if (!(result instanceof DiscoveredServiceListResult)) {
                result = setConnectError (new DiscoveredServiceListResult (), symbol);
            }
            return (DiscoveredServiceListResult) result;
        }
        
        /**
         * Retrieve the discovered service object, if any, for the given argument.
         * @param agent A URL designating an agent, or a DNS-SD service name
         */
        public DiscoveredService findDiscoveredService (String agent)
        {
            ensureDnssdInitialized ();
            DiscoveredService svc = m_svcdir.find (agent);
            return svc;
        }

        public DiscoveredServiceResult getDiscoveredServiceOfServer (String agent)
        {
            return getDiscoveredServiceOfServer (agent, DEFAULT_HTTP_TIMEOUT_MS);
        }

        public DiscoveredServiceResult getDiscoveredServiceOfServer (String agent, long timeoutMillis)
        {
            final String symbol = "General";
            AgentCall call = new AgentCall (agent, "GetDnssdInfo");
            Result result = call.makeRequest (timeoutMillis, DiscoveredServiceResult.class, symbol);
            if (!(result instanceof DiscoveredServiceResult)) {
                result = setConnectError (new DiscoveredServiceResult (), symbol);
            }
            return (DiscoveredServiceResult) result;
        }

    //===== End DNSSD =====

    public ServiceListResult getServices (String agent)
    {
        return getServices (agent, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public ServiceListResult getServices (String agent, long timeoutMillis)
    {
        final String symbol = "General";
        AgentCall call = new AgentCall (agent, "ListServices");
        // Call the AgentCall utility function to handle creating the HTTP
        // request.  This method calls the remote method and will convert
        // the result into one or more objects whose class is a
        // subclass of Result.
        Result result = call.makeRequest (timeoutMillis, ServiceListResult.class, symbol);
        // If the result is a type which we were not expecting,
        // we make a new object and set error information in it.
        if (!(result instanceof ServiceListResult)) {
            result = setConnectError (new ServiceListResult (), symbol);
        }
        return (ServiceListResult) result;
    }
    
    public ServicePropertiesMapResult getServicesWithProperties (String agent)
    {
        return getServicesWithProperties (agent, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public ServicePropertiesMapResult getServicesWithProperties (String agent, long timeoutMillis)
    {
        final String symbol = "RemoteServiceInformation";
        AgentCall call = new AgentCall (agent, "ListServicesWithProperties");
        Result result = call.makeRequest (timeoutMillis, ServicePropertiesMapResult.class, symbol);
        if (!(result instanceof ServicePropertiesMapResult)) {
            result = setConnectError (new ServicePropertiesMapResult (), symbol);
        }
        return (ServicePropertiesMapResult) result;
    }
    
    //====== KillKernel ======
    
    public KilledKernel killKernel (String agent, String linkname)
    {
        return killKernel (agent, linkname, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public KilledKernel killKernel (String agent, String linkname, long timeoutMillis)
    {
        final String symbol = "RemoteKernelClose";
        final AgentCall call = new AgentCall (agent, "KillKernel");
        call.addParameter ("name", linkname);
        Result result = call.makeRequest (timeoutMillis, KilledKernel.class, symbol);

        if (!(result instanceof KilledKernel)) {
            result = setConnectError (new KilledKernel (), symbol);
        }
        return (KilledKernel)result;
    }

    public KilledKernels killAllKernelsInAllServices (String agent)
    {
        return killAllKernelsInAllServices (agent, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public KilledKernels killAllKernelsInAllServices (String agent, long timeoutMillis)
    {
        AgentCall call = new AgentCall (agent, "KillAllKernels");
        call.addParameter ("allservices", "yes");
        return killAllKernelsCommonImpl (call, timeoutMillis);
    }
    
    public KilledKernels killAllKernels (String agent, String serviceName)
    {
        return killAllKernels (agent, serviceName, DEFAULT_HTTP_TIMEOUT_MS);
    }
    
    public KilledKernels killAllKernels (String agent, String serviceName, long timeoutMillis)
    {
        // A null service name is sent as an empty parameter value.
        if (serviceName == null) {
            serviceName = "";
        }
        AgentCall call = new AgentCall (agent, "KillAllKernels");
        call.addParameter ("service", serviceName);
        return killAllKernelsCommonImpl (call, timeoutMillis);
    }
    
    private KilledKernels killAllKernelsCommonImpl (AgentCall call, long timeoutMillis)
    {
        final String symbol = "RemoteKernelCloseAll";
        Result result = call.makeRequest (timeoutMillis, KilledKernels.class, symbol);
        // Check if the object returned was a KilledKernels result.
        // If not, then create our own and set an error in it.
        if (!(result instanceof KilledKernels)) {
            result = setConnectError (new KilledKernels (), symbol);
        }
        return (KilledKernels)result;
    }

    //====== End KillKernel ======

    public ServerPropertiesResult getServerProperties (String agent)
    {
        return getServerProperties (agent, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public ServerPropertiesResult getServerProperties (String agent, long timeoutMillis)
    {
        final String symbol = "RemoteServicesAgentInformation";
        AgentCall call = new AgentCall (agent, "GetServerProperties");
        Result result = call.makeRequest (timeoutMillis, ServerPropertiesResult.class, symbol);
        if (!(result instanceof ServerPropertiesResult)) {
            result = setConnectError (new ServerPropertiesResult (), symbol);
        }
        return (ServerPropertiesResult) result;
    }
    
    //====== Common Error Handling ======
    
        private Result setConnectError (Result result, String symbol)
        {
            result.setErrorCode (2);
            result.setErrorName (symbol + "::lwgconnect");
            return result;
        }
        
    //====== End Common Error Handling ======
        
    //====== KernelInfo ======

    public KernelResult getKernelInfo (String agent, String linkname)
    {
        return getKernelInfo (agent, linkname, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public KernelResult getKernelInfo (String agent, String linkname, long timeoutMillis)
    {
        final String symbol = "RemoteKernelInformation";
        AgentCall call = new AgentCall (agent, "GetKernelInfo");
        Result result;
        call.addParameter ("name", linkname);
        result = call.makeRequest (timeoutMillis, KernelResult.class, symbol);
        if (!(result instanceof KernelResult)) {
            result = setConnectError (new KernelResult (), symbol);
        }
        return (KernelResult)result;
    }

    public KernelResults getKernelInfo (String agent, String[] linkname)
    {
        return getKernelInfo (agent, linkname, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public KernelResults getKernelInfo (String agent, String[] linkname, long timeoutMillis)
    {
        final String symbol = "RemoteKernelInformation";
        AgentCall call = new AgentCall (agent, "GetKernelsInfo");
        for (int i = 0; i < linkname.length; i++) {
            call.addParameter ("name", linkname[i]);
        }
        Result result = call.makeRequest (timeoutMillis, KernelResults.class, symbol);
        if (!(result instanceof KernelResults)) {
            result = setConnectError (new KernelResults (), symbol);
        }
        return (KernelResults)result;
    }
    
    //====== End KernelInfo ======
        
    public Result dnssdUpdated (String agent, String url)
    {
        return dnssdUpdated (agent, url, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public Result dnssdUpdated (String agent, String url, long timeoutMillis)
    {
        final String symbol = "General";
        AgentCall call = new AgentCall (agent, "DnssdUpdated");
        call.addParameter ("url", url);
        Result result = call.makeRequest (timeoutMillis, Result.class, symbol);
        return result;
    }

    //====== Update Registration ======
    
    public Result registerDnssdListenerWithHttpCallback (String agent, String listenerUrl, boolean backregisterRequested)
    {
        return registerDnssdListenerWithHttpCallback (agent, listenerUrl, backregisterRequested, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public Result registerDnssdListenerWithHttpCallback (String agent, String listenerUrl, boolean backregisterRequested, long timeoutMillis)
    {
        AgentCall call = new AgentCall (agent, "RegisterDnssdListener");
        call.addParameter ("callbacktype", "http");
        call.addParameter ("url", listenerUrl);
        if (backregisterRequested) {
            call.addParameter ("backregister", "yes");
        }
        return registerDnssdListener (call, timeoutMillis);
    }
    
    public Result registerDnssdListenerWithMathLinkCallback (String agent, String listenerLink)
    {
        return registerDnssdListenerWithMathLinkCallback (agent, listenerLink, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public Result registerDnssdListenerWithMathLinkCallback (String agent, String listenerLink, long timeoutMillis)
    {
        AgentCall call = new AgentCall (agent, "RegisterDnssdListener");
        call.addParameter ("callbacktype", "mathlink");
        call.addParameter ("linkname", listenerLink);
        return registerDnssdListener (call, timeoutMillis);
    }
    
    private Result registerDnssdListener (AgentCall call, long timeoutMillis)
    {
        final String symbol = "General";
        Result result = call.makeRequest (timeoutMillis, Result.class, symbol);
        return result;    
    }
    
    public Result unregisterDnssdListenerWithHttpCallback (String agent, String listenerUrl)
    {
        return unregisterDnssdListenerWithHttpCallback (agent, listenerUrl, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public Result unregisterDnssdListenerWithHttpCallback (String agent, String listenerUrl, long timeoutMillis)
    {
        AgentCall call = new AgentCall (agent, "UnregisterDnssdListener");
        call.addParameter ("callbacktype", "http");
        call.addParameter ("url", listenerUrl);
        return unregisterDnssdListener (call, timeoutMillis);
    }
    
    public Result unregisterDnssdListenerWithMathLinkCallback (String agent, String listenerLink)
    {
        return unregisterDnssdListenerWithMathLinkCallback (agent, listenerLink, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public Result unregisterDnssdListenerWithMathLinkCallback (String agent, String listenerLink, long timeoutMillis)
    {
        AgentCall call = new AgentCall (agent, "UnregisterDnssdListener");
        call.addParameter ("callbacktype", "mathlink");
        call.addParameter ("linkname", listenerLink);
        return unregisterDnssdListener (call, timeoutMillis);
    }
    
    private Result unregisterDnssdListener (AgentCall call, long timeoutMillis)
    {
        final String symbol = "General";
        Result result = call.makeRequest (timeoutMillis, Result.class, symbol);
        return result;    
    }
    
    //====== End Update Registration ======

    public ServicePropertiesMapResult getLicenseInfo (String agent)
    {
        return getLicenseInfo (agent, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public ServicePropertiesMapResult getLicenseInfo (String agent, long timeoutMillis)
    {
        final String symbol = "GetLicenseInfo";
        AgentCall call = new AgentCall (agent, "GetLicenseInfo");
        Result result = call.makeRequest (timeoutMillis, ServicePropertiesMapResult.class, symbol);
        if (!(result instanceof ServicePropertiesMapResult)) {
            result = setConnectError (new ServicePropertiesMapResult (), symbol);
        }
        return (ServicePropertiesMapResult) result;
    }

    public InstallLicenseResult installPasswords (String agent, String[] mathpassLines)
    {
        return installPasswords (agent, mathpassLines, DEFAULT_HTTP_TIMEOUT_MS);
    }

    public InstallLicenseResult installPasswords (String agent, String[] mathpassLines, long timeoutMillis)
    {
        final String symbol = "InstallPasswords";
        AgentCall call = new AgentCall (agent, "InstallPasswords");
        // A null password array sends a request with no mathpass parameters instead of failing.
        if (mathpassLines == null) {
            mathpassLines = new String[0];
        }
        for (int i = 0; i < mathpassLines.length; ++i) {
            call.addParameter ("mathpass", mathpassLines[i]);
        }
        Result result = call.makeRequest (timeoutMillis, InstallLicenseResult.class, symbol);
        if (!(result instanceof InstallLicenseResult)) {
            result = setConnectError (new InstallLicenseResult (), symbol);
        }
        InstallLicenseResult ilResult = (InstallLicenseResult) result;
        // Fills in a missing agent URL and host name from the argument, so even an error result
        // names the agent; an argument that is not a URL is used as the host name.
        if (ilResult.getAgentUrl () == null) {
            ilResult.setAgentUrl (agent);
        }
        if (ilResult.getHostname () == null) {
            try {
                URL url = new URL (agent);
                ilResult.setHostname (url.getHost ());
            }
            catch (MalformedURLException badurl) {
                ilResult.setHostname (agent);
            }
        }
        return (InstallLicenseResult) result;
    }

    //====== Common ======
    
    class LaunchFinishedMessage 
    {
        public int m_index;
        public LaunchedKernel m_result;
        
        public LaunchFinishedMessage (int index, LaunchedKernel result)
        {
            m_index = index;
            m_result = result;
        }
    }
    
    public LaunchedKernelsResult launchKernels (OpenKernelArguments[] args,
                                                long timeoutMillis)
    {
        long startTime = System.currentTimeMillis ();
        if (args == null) {
            args = new OpenKernelArguments[0];
        }
        
        // Make a vector of the expected number of results, and set up
        // for parallel waiting on the results.
        ParallelResultVector resultVector 
            = new ParallelResultVector (args.length, startTime, timeoutMillis);
        final ParallelResultAccumulator acc
            = resultVector.getAccumulator ();
        for (int i = 0; i < args.length; ++i) {
            if (args[i] == null) {
                // A null argument still posts a result for its index, so the accumulator can
                // collect a full set of results without waiting for the timeout.
                LaunchedKernel lk = LaunchedKernel.createError (
                                                         "RemoteKernelOpen::skipped","");
                LaunchFinishedMessage msg = new LaunchFinishedMessage (i, lk);
                acc.post (msg);
            } else {
                // First of all, pull out all the arguments.
                final String server = args[i].getAgent ();
                final String serviceName = args[i].getService ();
                final String reverseLinkname = args[i].getReverseLinkname ();
                final int index = i;
                final Timer timer = m_timerPool.acquire ();
                TimerTask launchTask = new TimerTask ()
                    {
                        public void run ()
                        {
                            try {
                                boolean useLinkname = (reverseLinkname != null);
                                LaunchedKernel lk = useLinkname
                                    ? launchKernel (server, serviceName, reverseLinkname,
                                                    timeoutMillis)
                                    : launchKernel (server, serviceName, timeoutMillis);
                                if (lk == null) {
                                    lk = LaunchedKernel.createError ("RemoteKernelOpen::InternalError",
                                                                     "launch returned null");
                                }
                                LaunchFinishedMessage msg = new LaunchFinishedMessage (index, lk);
                                // post returns false once the launch wait has ended; a kernel that
                                // started anyway is then killed below, so it is not left running
                                // with no owner.
                                boolean resultAcceptable = acc.post (msg);
                            
                                if (!resultAcceptable && lk.isSuccess ()) {
                                    // The result came too late to be posted, so shut down the
                                    // kernel rather than leave it orphaned.
                                    String linkname = lk.getKernelInfo ().getLinkname ();
                                    KilledKernel kk = killKernel (server, linkname);
                                    if (kk.isFailed ()) {
                                        m_logger.error ("Failed to close kernel which finished launch too late: " 
                                                        + kk.getErrorName () + " " + kk.getErrorDetails ());
                                    }
                                }
                            }
                            finally {
                                // The pooled timer goes back in finally, so a launch that throws
                                // still returns its timer.
                                m_timerPool.release (timer);
                            }
                        }};
                timer.schedule (launchTask, 0);
            }
        }

        // Wait for the results of the parallel launches.
                
        acc.waitForResultsOrTimeout ();
        // Slots stay null until a message for that index is posted; a launch that missed the
        // deadline leaves its slot null, and the loop below fills it with a timeout error.
        LaunchedKernel[] launchedKernels = new LaunchedKernel [args.length];
        Vector results = resultVector.getResults ();
        int numResults = results.size ();
        
        for (int i = 0; i < numResults; ++i) {
            Object resultObject = results.get (i);
            if (resultObject instanceof LaunchFinishedMessage) {
                LaunchFinishedMessage msg = (LaunchFinishedMessage)resultObject;
                // Only indices inside the argument array are written, so a stray message cannot go
                // past the end of the array.
                if (msg.m_index >= 0 && msg.m_index < launchedKernels.length) {
                    launchedKernels[msg.m_index] = msg.m_result;
                }
            }
        }
        
        // For any kernels that did not get in time, give error results.
        
        for (int i = 0; i < launchedKernels.length; ++i) {
            // A null slot means that launch posted nothing before the deadline; null arguments
            // have already posted a "skipped" result, so args[i] is not null here.
            if (launchedKernels[i] == null) {
                LaunchedKernel lk = new LaunchedKernel ();
                lk.setError (2,
                             "RemoteKernelOpen::timeout", 
                             args[i].getAgent ());
                launchedKernels[i] = lk;
            }
        }
        
        // Return all the results.
        LaunchedKernelsResult lkr = new LaunchedKernelsResult (launchedKernels);
        return lkr;
    }

    //====== End Common ======
        
    //-------------------

    public String getLogfilePath () {
        return m_logFile;
    }
    
    //===== Alert Mechanism ======

    private Set m_contactFailedListeners
        = Collections.synchronizedSet (new HashSet ());
    
    public void addContactFailedListener (ContactFailedListener listener)
    {
        if (listener == null) {
            return;
        }
        
        m_contactFailedListeners.add (listener);
    }
    
    public void removeContactFailedListener (ContactFailedListener listener)
    {
        if (listener == null) {
            return;
        }
        m_contactFailedListeners.remove (listener);
    }
    
    //========= HTTP stuff =======
    
    /**
     * Call the given URL and return an object representing the request failure or success.
     * @param requesturl A full URL, complete with query fields and any escaping needed.
     * @param timeoutMillis Max time to wait for server to respond.
     * @return HttpResult object indicating the result.
     */
    private HttpResult callLightweightGridManager (final String requesturl, final long timeoutMillis)
    {
        // The IO call is done in another thread, and this thread waits for its
        // result up to the timeout.
        
        // Make a vector to put the result in.
        ParallelResultVector resultVector = new ParallelResultVector (1, timeoutMillis);
        final ParallelResultAccumulator acc = resultVector.getAccumulator ();

        final String urlText = requesturl;

        // Each request uses a pooled timer, and the task returns it in its finally block; a timer
        // that is acquired but never released stays out of the pool.
        final Timer timer = m_timerPool.acquire ();
        
        TimerTask requestTask = new TimerTask ()
            {
                public void run ()
                {
                    try {
                        // The timeout is narrowed to int for the HTTP layer; a timeout above
                        // Integer.MAX_VALUE milliseconds would wrap around.
                        String result = requestUrl (urlText, (int) timeoutMillis);
                        boolean postedOk = acc.post (result);
                        if (!postedOk) {
                            m_logger.error ("URL request came too late: " + urlText);
                        }
                    }
                    catch (IOException exn) {
                        boolean postedOk = acc.post (exn);
                        m_logger.error ("URL request had IOException, post was accepted: " + postedOk
                              + " URL: " + urlText
                              + " Details: " + exn);
                    }
                    catch (Throwable th) {
                        String message = String.valueOf (th);
                        boolean postedOk = acc.post (new IOException (message));
                        // Report any other failure as an IOException object.
                        StringWriter strWriter = new StringWriter ();
                        th.printStackTrace (new PrintWriter (strWriter));
                        m_logger.error ("URL request unable to post due to exception, post was accepted: " + postedOk
                              + " Details: " + message
                              + " URL: " + urlText
                              + " Stack: " + strWriter.toString ());
                    }
                    finally {
                        m_timerPool.release (timer);
                    }
                }};
        timer.schedule (requestTask, 0);

        // Blocks until the single request task posts or the timeout passes; a result the task
        // posts after this returns is refused by the accumulator and only logged.
        acc.waitForResultsOrTimeout ();
        
        Vector results = resultVector.getResults ();
        // An empty result vector means nothing was posted in time, so it is treated as a timeout
        // and the agent is reconfirmed before the error is returned.
        if (results == null || results.size () == 0) {
            // We have gotten no response before the timeout!
            // Tell the listeners and DNSSD that the agent did not answer.
            reconfirmAgent (requesturl);
            
            HttpResult result = new HttpResult ();
            // makeRequest compares against this error name to report "::timeout" instead of a
            // connect error, so the two must stay equal.
            result.setError (TIMEOUT_ERRORNAME, "");
            return result;
        }
	
        Object resultObject = results.get (0);
        HttpResult result;
	// An IOException here was posted by the request task, which also wraps any other Throwable as
	// an IOException, so every failed request reaches this branch and reconfirms the agent.
	if (resultObject instanceof  IOException) {
            // Make sure that we don't keep sending kernel opens to a dead agent.
            reconfirmAgent (requesturl);
            result = new HttpResult ();
            result.setError ((IOException) resultObject);
	}
	else if (resultObject instanceof String) {
            String resultText = (String) resultObject;
            result = new HttpResult (resultText);
	}
        else {
            result = new HttpResult ();
            result.setError ("InternalError", "resultObject is not a String");
        }
        return result;
    }
    
    /** 
     * Subtype of Result which knows basic available information about an http request.
     */
    class HttpResult extends Result {
        /* Raw XML text returned from the agent. */
        private String m_xmlText;
        
        /**
         * Create empty HttpResult.  This is for error cases.
         */
        public HttpResult () {}
        
        /**
         * Create non-empty HttpResult.  Errors can be set later.
         * @param xmlText Text of XML result document from agent.
         */
        public HttpResult (String xmlText) {
            m_xmlText = xmlText;
            setErrorCode(0);
        }

        /**
         * Get textual representation of XML result for possible further processing.
         * @return Raw XML result text returned from agent
         */
        public String getXmlText () {
            return m_xmlText;
        }
    }

    /**
     * Provide notification to any listeners, and to the DNSSD system (which may
     * need to update its information about agent active-ness).  
     * @param requestUrlText Request URL from which we may extract host information.
     */
    private void reconfirmAgent (String requestUrlText) {
        try {
            URL req = new URL (requestUrlText);
            // Rebuilds the URL without its query string, so listeners and the DNS-SD lookup see
            // the bare agent URL rather than the request with its parameters.
            URL baseUrl = new URL (req.getProtocol (), req.getHost (), req.getPort (), req.getPath ());
            String agentUrl = baseUrl.toExternalForm ();

            // The list comes from Collections.synchronizedSet, which requires a manual lock while
            // iterating; without it, a concurrent add or remove could break the iteration.
            synchronized (m_contactFailedListeners) {
                for (Iterator it = m_contactFailedListeners.iterator (); it.hasNext (); ) {
                    ContactFailedListener listener = (ContactFailedListener) it.next();
                    listener.contactFailed (agentUrl);
                }
            }
            // DNSSD may not have been enabled yet when agent access methods are used.
            if (isDnssdInitialized () && m_svcdir != null) {
                // find may return null for an agent that was never discovered; whatever reconfirm
                // does then is left to the directory.
                DiscoveredService svc = m_svcdir.find (agentUrl);
                m_svcdir.reconfirm (svc);
            } else {
                m_logger.info ("Failed to contact agent " + agentUrl + ", but DNSSD is not initialized.");
            }
        } catch (MalformedURLException exn) {
            m_logger.error ("reconfirmAgent: Error in URL=[" + requestUrlText + "]");
        }	
    }
    
    /** 
     * Make a synchronous (blocking) HTTP/HTTPS request, using the Apache HttpClient
     * if one has been set, and a plain URLConnection otherwise.
     * @param urltext Full URL to go to.
     * @param timeout Max time (in millisec) to wait for the server.
     * @return Body of server's HTML/XML result as string.
     * @throws IOException Any problems related to IO or http will cause this to be thrown.
     */
    private String requestUrl (String urltext, int timeout) throws IOException {
        String contents;
        // With no HttpClient set, the plain URLConnection path is used, which receives no timeout;
        // the caller's wait still limits how long this thread waits.
        if (m_httpClient == null) {
            contents = requestURLWithURLConnection (urltext);
        } else {
            contents = requestURLWithApacheHttpClient (urltext, timeout);
        }
        return contents;
    }


    /**
     * Get a web page through the Apache HttpClient.
     * @param urltext Full URL to go to.
     * @param timeoutMillis Max time (in millisec) to wait for the server.
     * @return Body of server's HTML/XML result as string.
     */
    private String requestURLWithApacheHttpClient (String urltext, int timeoutMillis) throws IOException {
        String contents = null;
        GetMethod get = new GetMethod (urltext);
        try {
            HttpMethodParams params = get.getParams ();
            params.setSoTimeout (timeoutMillis);
            int statusCode = m_httpClient.executeMethod (get);
            // Any status other than 200 is thrown as an IOException, so it is handled as a failed
            // contact and the agent is reconfirmed.
            if (statusCode != 200) {
                throw new IOException ("Server returned code " + statusCode);
            }
            contents = get.getResponseBodyAsString ();
            m_logger.debug ("Fetched URL=" + urltext + ", code:" + statusCode + " got:" + contents);
        } finally {
            // The connection is released even when the request fails, so the client's connections
            // go back for reuse.
            get.releaseConnection ();
        }
        return contents;
    }
    
    /**
     * Send a GET request for the indicated URL and block waiting for the result.  This is for
     * quite simple error-handling.
     * @param urltext Full URL to go to.
     * @return Body of server's HTML/XML result as string.
     */
    private String requestURLWithURLConnection (String urltext) throws IOException {
        URL url = new URL (urltext);
        URLConnection uc = url.openConnection ();
        InputStream ins = uc.getInputStream ();
        String contents = IoHelper.loadInputStreamAsString (ins);
        m_logger.debug ("Fetched URL=" + urltext + ", got:" + contents);
        return contents;
    }

    //============ Initialization stuff ===========
    public boolean hasInitError () {
        return (m_initErrorDetails != null);
    }
    
    public String getInitErrorDetails () {
        return m_initErrorDetails;
    }

    //============ Various utility methods ============
    private void logIfFailed (Result result, String operation) {
        if (result.isFailed ()) {
            m_logger.error (operation + " failed with error " + result.getErrorName () 
                  + ": " + result.getErrorDetails ());
        }
    }

    final private static String s_appFormatID = RemoteServicesProperties.instance ().getAppFormatId ();

    //======= Utility =======
    
    final static private int MAX_ERROR_LEN = 4096;
    
    /**
     * Convenience method to do error reporting in the most typical binder error reporting cases.
     * @param result The result to set error on
     * @param symbol Mathematica symbol used in the error name
     * @param doc Document literally returned by the xml binder
     * @param value Source document which the binder was processing
     */
    private Result setBadTypeFromBinderError (Result result, String symbol, Object doc, String value) {
	String limitedValue;
	limitedValue = truncate (value, MAX_ERROR_LEN);
        String errdetails = "Binder returned unexpected object [" + doc + "] for xml document ["
            + limitedValue + "]";
        m_logger.error (symbol + " - " + errdetails);
        result.setError (symbol + "::lwgresponse", "");
        return result;
    }
    
    /**
     * Produce a chopped off version of the given string, so that text received
     * from the remote computer won't be too big in an error message.
     * @param src Source string
     * @param limit Length from which the string is shortened
     * @return The source string, or its shortened form
     */
    private String truncate (String src, int limit) {
        // Strings shorter than the limit are kept; otherwise both ends are kept, for example 2048
        // characters from the head and 2048 from the tail when the limit is 4096.
        if (src == null || src.length() < limit) {
            return src;
        }
        int sz = src.length ();
        String shortForm 
            = src.substring (0, limit/2) 
            + "... <<truncated>> ..." 
            + src.substring (sz - limit/2, sz);
        return shortForm;
    }

    //----------- Network starting points ----------
    
    private HashMap m_networkStartingPointMonitors
	= new HashMap ();

    //----------- Mathlink notification ----------
    private Object m_mathematicaDNSSDNotificationEnabledLock = new Object ();
    private boolean m_mathematicaDNSSDNotificationEnabled = false;
    
    /**
     * For desktop-deployed Mathematica instances, if it's arranged in the Kernel
     * that DNSSD changes be notified, then go ahead and do the callback.
     * @return True if the Kernel wants notification of DNSSD changes
     */
    public boolean isMathematicaDNSSDNotificationEnabled () {
        boolean retval;
        synchronized (m_mathematicaDNSSDNotificationEnabledLock) {
            retval = m_mathematicaDNSSDNotificationEnabled;
        }
        return retval;
    }
    
    /**
     * Enable or disable the notification that is done for JLink applications
     * when services appear or disappear.
     * @param enabled True to enable notification, False to disable
     */
    public void setMathematicaDNSSDNotificationEnabled (boolean enabled) {
        synchronized (m_mathematicaDNSSDNotificationEnabledLock) {
            m_mathematicaDNSSDNotificationEnabled = enabled;
        }
    }
    
    //---- Network Starting Point implementation ----
    
    public void addNetworkStartingPoint (String agent) {
	// The monitor is built before the lock is taken and is thrown away if the agent is already
	// present; only the monitor that is stored is started.
	NetworkStartingPointMonitor monitor = new NetworkStartingPointMonitor (this, agent, m_networkStartingPointMonitorUpdateInterval);
        
	// Check while synchronized, that we are actually adding a new one.
        synchronized (m_networkStartingPointMonitors) {
	    if (m_networkStartingPointMonitors.containsKey (agent)) {
		return;
	    }
	    m_networkStartingPointMonitors.put (agent, monitor);
	}
	// Monitoring starts outside the lock, so the monitor's work never runs while holding the map
	// lock.
	monitor.startMonitoring ();
    }
    
    public void removeNetworkStartingPoint (String agent) {
	NetworkStartingPointMonitor monitor = null;
	synchronized (m_networkStartingPointMonitors) {
	    Object object = m_networkStartingPointMonitors.get (agent);
	    if (object instanceof NetworkStartingPointMonitor) {
		monitor = (NetworkStartingPointMonitor) object;
		m_networkStartingPointMonitors.remove (agent);
	    }
	}
	if (monitor != null) {
	    monitor.stopMonitoring ();
	}
    }
    
    public void clearNetworkStartingPoints () {
	Vector monitors;
	synchronized (m_networkStartingPointMonitors) {
	    // The monitors are collected under the lock and stopped after it is released.
	    monitors = new Vector (m_networkStartingPointMonitors.values ());
	    m_networkStartingPointMonitors.clear ();
	}
	for (Iterator it = monitors.iterator (); it.hasNext (); ) {
	    ((NetworkStartingPointMonitor) it.next ()).stopMonitoring ();
	}
    }
    
    private Object m_networkStartingPointMonitorUpdateIntervalLock = new Object ();
    private long m_networkStartingPointMonitorUpdateInterval = 60000;
    
    public long getNetworkStartingPointMonitorUpdateInterval () {
	long retval;
	synchronized (m_networkStartingPointMonitorUpdateIntervalLock) {
	    retval = m_networkStartingPointMonitorUpdateInterval;
	}
	return retval;
    }
    
    public void setNetworkStartingPointMonitorUpdateInterval (long interval) {
	synchronized (m_networkStartingPointMonitorUpdateIntervalLock) {
	    m_networkStartingPointMonitorUpdateInterval = interval;
	}
    }
    
    public void reportDiscoveredAgents (String agent, DiscoveredServiceListResult result)
    {
        // A missing or failed discovery result is reported to the kernel as the agent not
        // responding.
        if (result == null || result.isFailed ()) {
            reportAgentNotResponding (agent);
        } else {
            KernelLink link = StdLink.getLink();
            if (link == null) {
                // The Mathematica kernel link no longer exists
                return;
            }
            StdLink.requestTransaction();
            String fn = "LightweightGridClient`Private`UpdateAgents";
            try {
                DiscoveredService[] svcs = result.getDiscoveredService ();
                Expr urlList = createURLListExpr (svcs);

                Expr callExpr = new Expr (new Expr (Expr.SYMBOL, fn), 
                                          new Expr[] { new Expr (agent),
                                                       urlList
                                          });
                synchronized (link) {
                    link.evaluate (callExpr);
                    link.waitForAnswer ();
                    Expr evalResult = link.getExpr ();
                    // The above had better return Null, so check that.
                    if (evalResult != null && NULL_EXPR.equals (evalResult)) {
                        // Yes, got the expected "Null" return result
                    } else {
                        m_logger.warn ("UpdateAgents got result " + evalResult);
                    }
                }
            } catch (MathLinkException exn) {
                m_logger.error ("reportDiscoveredAgents: MathLinkException occurred: " + exn);
            }
        }
    }

    public void reportAgentNotResponding (String agent)
    {
        KernelLink link = StdLink.getLink();
        if (link == null) {
            // The Mathematica kernel link no longer exists
            return;
        }
        StdLink.requestTransaction ();
        String fn = "LightweightGridClient`Private`NetworkStartingPointNotResponding";
        try {
            Expr callExpr = new Expr (new Expr (Expr.SYMBOL, fn),
                                      new Expr[] { new Expr (agent) });
            synchronized (link) {
                link.evaluate (callExpr);
                link.waitForAnswer ();
                Expr evalResult = link.getExpr ();
                // The above had better return Null, so check that.  If it doesn't,
                // it's only worth a warning.
                if (evalResult != null && NULL_EXPR.equals (evalResult)) {
                    // Yes, got the expected "Null" return result
                } else {
                    m_logger.warn (fn + " returned result " + evalResult);
                }
            }
        } catch (MathLinkException exn) {
            m_logger.error ("reportAgentNotResponding: MathLinkException occurred: " + exn);
        }
    }
    
    public RemoteServicesClientImpl ()
    {
        // An empty log file path selects the default log under the user base directory; null
        // leaves logging unconfigured.
        this ("");
    }
    
    public RemoteServicesClientImpl (String logFile)
    {
        configureLogging (logFile);
        
        try {
            m_logger.info ("Setting up serialization.");
            setupSerialization ();
            // Create user for web service calls.
            m_logger.info ("Creating user for web service calls");
            m_caller = Caller.createUnauthenticatedUser ();
            m_logger.info ("Constructed RemoteServicesClientImpl object");
        } catch (Exception exn) {
            m_logger.error ("Error while constructing RemoteServicesClientImpl object: " + exn);
        }
    }
    
    /**
     * Set up the XML binding used to turn agent responses into result objects.
     */
    private void setupSerialization ()
    {
        try {
            m_binder = new XmlBinding ();
        }
        catch (XmlBinding.XmlBindingMappingException exn) {
            m_initErrorDetails = "Could not load the XML binding configuration.  See the log for further details.";
            m_logger.error (exn.getMessage (), exn.getCause ());
        }
    }

    private void configureLogging (String logFile)
    {
        m_logFile = logFile;
        // The default name includes the local host name, for example
        // "myhost-LightweightGridClient.log", so that clients on a shared user directory keep
        // separate logs.
        if ("".equals (m_logFile)) {
            String userBase = UserBaseDirectories.getUserBaseDirectory ();
            String appPath = userBase
                + File.separator
                + "ApplicationData"
                + File.separator
                + "LightweightGridClient"
                + File.separator
                + "Logs";
            File appDir = new File (appPath);
            appDir.mkdirs ();
            String hostnamePart;
            try {
                hostnamePart = InetAddress.getLocalHost ().getHostName () + "-";
            } catch (UnknownHostException exn) {
                hostnamePart = "";
            }
            m_logFile = appPath + File.separator + hostnamePart + "LightweightGridClient.log";
        }
        if (m_logFile == null) {
            // No log file given, so leave logging unconfigured.
            return;
        }
        LogbackProxy.configure (m_logFile);
    }
    
    /**
     * Restart the DNS-SD system, discarding all knowledge of past service discoveries.  You should probably
     * do this call asynchronously (as opposed to waiting) if possible, and then wait a few seconds before
     * continuing.  This is a peculiar no-argument and no-result form of the method.  You should use operations
     * later in this interface to get information on discovered services.
     */
    public void restartDnssd () {
        // Make sure that we only restart monitoring services if it has already been 
        // initialized also.        
        boolean dnssdRunning = isDnssdInitialized ();
        // Renew is called only if DNS-SD already exists, so this method never starts discovery
        // itself.
        if (dnssdRunning) {
            m_dnssd.renew ();
        }
    }

    public String getJarManifestInfo ()
    {
        String retval = "";
        ClassLoader loader = getClass ().getClassLoader ();
        String clsName = getClass ().getName ();
        String clsResourceName = clsName.replaceAll ("\\.", "/") + ".class";
        URL jarUrl = loader.getResource (clsResourceName);
        String jarPath = getJarPath (jarUrl);
        
        if (jarPath != null) {
            try {
                FileInputStream fis = new FileInputStream (jarPath);
                JarInputStream jis = new JarInputStream (fis);
                Manifest manifest = jis.getManifest ();
                // If the jar has no "RemoteServices" manifest section, getAttributes returns null
                // and the next line throws.
                Attributes attrs = manifest.getAttributes ("RemoteServices");
                retval = attrs.getValue ("Version");
            } catch (FileNotFoundException exn) {
                retval = "ERROR: failed to open client jar " + jarPath + " : " + exn;
            } catch (IOException exn) {
                retval = "ERROR: failed reading client jar " + jarPath + " : " + exn;
            }
        } else {
            retval = "ERROR: client class found here :" + jarUrl;
        }
        return retval;
    }
    
    private String getJarPath (URL jarUrl)
    {
	String jarPath = null;
        String jarurlPath = jarUrl.toString ();
        
        // An URL in a jar file looks like this:
        //  "jar:file:/Applications/LWGSClientApp.app/Contents/Resources/Java/LWGSClient.jar!/com/fenvetra/remoteservices/client/impl/RemoteServicesClientImpl.class;
        String prefix = "jar:file:";
        if (jarurlPath.startsWith (prefix)) {
            // We have to decode the URL-encoding used to represent the path.
            String jarPathUrlEncoded = jarurlPath.substring (prefix.length ());
            jarPath = HtmlHelper.unescapeFromURL (jarPathUrlEncoded);
            // Windows no like leading path separator
            if (OperatingSystemConfiguration.instance ().isWindows () 
                    && jarPath.startsWith ("/") 
                    && jarPath.length () > 1) {
                jarPath = jarPath.substring (1);
            }
            int bangIdx = jarPath.indexOf ('!');
            if (bangIdx >= 0) {
                jarPath = jarPath.substring (0, bangIdx);
            }
        }
        return jarPath;
    }
    
    //============ CPU History stuff ===========

    public CPUHistoryResult getCPUHistory (String agent, long timeoutMillis) 
    {
        AgentCall call = new AgentCall (agent, "GetCPUHistory");
        Result result = call.makeRequest (timeoutMillis, Result.class, "CPUHistory");
        // The request asks the binder for Result.class, so only a document that binds to
        // CPUHistoryResult passes this check; anything else becomes a "::wrsconnect" error.
        if (!(result instanceof CPUHistoryResult)) {
            result = new CPUHistoryResult ();
            result.setError ("CPUHistory::wrsconnect", "");
        }
        return (CPUHistoryResult) result;
    }

    public void setHttpClient (Object client)
    {
        // Accepts an Object so that callers need not depend on the HttpClient type; any other
        // object is ignored and only logged.
        if (client != null && client instanceof HttpClient) {
            m_httpClient = (HttpClient) client;
        } else {
            m_logger.warn ("setHttpClient is ignoring object " + client);
        }
    }

}// End public class RemoteServicesClientImpl
