package com.fenvetra.remoteservices.client.impl;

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
import com.fenvetra.remoteservices.result.InstallLicenseResult;
import com.fenvetra.remoteservices.synch.ParallelResultAccumulator;
import com.fenvetra.remoteservices.synch.ParallelResultVector;
import com.fenvetra.remoteservices.synch.TimerPool;
import com.fenvetra.remoteservices.util.HtmlHelper;
import com.fenvetra.remoteservices.util.UserBaseDirectories;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of RemoteServicesClient, which talks to WRS agents over HTTP.
 */
public class RemoteServicesClientImpl implements RemoteServicesClient
{
    private static final int DEFAULT_HTTP_TIMEOUT_MS = 60000;
    private static final String CLIENT_LOGGER_ID = "WRSClient";

    private Logger m_logger = LoggerFactory.getLogger(CLIENT_LOGGER_ID);

    private Caller m_caller;

    private String m_initErrorDetails = null;

    /* The xml<->object binder */
    private XmlBinding m_binder;

    private String m_logFile;

    private TimerPool m_timerPool = new TimerPool();

    /* ------------------------- begin management of DNSSD directory services ------------------------- */

    private Object m_dnssdInitializedLock = new Object();

    private ServiceDiscovery m_dnssd;

    /* Directory of discovered services. */
    private ServiceDirectory m_svcdir;

    // Finds our local agent's beacons on the network.
    private ServiceDirectory m_beaconDir;
    // Monitors those beacons of our local agent, to determine if our agent is still up.
    private BeaconMonitorSet m_localBeacons;

    private Timer m_beaconPollTimer;
    
    /* ------------------------- end management of DNSSD directory services ------------------------- */

    private Set m_contactFailedListeners = Collections.synchronizedSet(new HashSet());

    // These are (so far) only used in exceptional circumstances, so 
    // might as well make them static
    static Expr NULL_EXPR = new Expr(Expr.SYMBOL, "Null");

    
/* ------------------------- begin management of construction and initialization ------------------------- */


    public RemoteServicesClientImpl()
    {
        this("");
    }
    
    public RemoteServicesClientImpl(String logFile)
    {
        m_logFile = logFile;

        // Only the empty string triggers a default path; a null logFile skips both the default
        // path and the logging setup below.
        if ("".equals(m_logFile)) {
                // If no logfile was specified, force one.
                String userBase = UserBaseDirectories.getUserBaseDirectory();
                // The default log goes under the user base directory in
                // ApplicationData/RemoteServices/logs.
                String appPath = userBase + File.separator + "ApplicationData" + File.separator
                               + "RemoteServices" + File.separator + "logs";
                File appDir = new File(appPath);
                // mkdirs' result is ignored; if the directory cannot be made, logging setup fails
                // later instead.
                appDir.mkdirs(); // Just in case!
                String hostnamePart;
                try {
                        // Prefixing the host name keeps logs apart when several machines share one
                        // user base directory, for example "myhost-RemoteServicesClient.log".
                        hostnamePart = InetAddress.getLocalHost().getHostName() + "-";
                } catch(UnknownHostException exn) {
                        // Hmm, how'd that happen?
                        hostnamePart = "";
                } 
                m_logFile = appPath + File.separator + hostnamePart + "RemoteServicesClient.log";
        }
        
        // Set up logging as the first step, before using the logger.
        if (m_logFile != null) {
                // Logging must be configured before m_logger is used below; otherwise the first
                // messages would go to the backend's default output.
                configureLogging();
        }

        // Set up objects which interface to XML documents.
        try
        {
            // If the binder fails to load, m_binder stays null; construction still completes,
            // hasInitError() reports it, and later requests that need the binder fail.
            m_binder = new XmlBinding();
        }
        catch(XmlBinding.XmlBindingMappingException exn)
        {
            m_initErrorDetails = "Could not load the XML binding configuration.  See the log for further details.";
            m_logger.error(exn.getMessage(), exn.getCause());
        }
        
        // Every request from this client carries this caller's username, because an
        // unauthenticated caller adds it to each URL.
        m_caller = Caller.createUnauthenticatedUser();

        m_logger.info("Constructed RemoteServicesClientImpl object");
    }

    /**
     * Starts DNSSD services as a side effect iff they were not already started.
     * @return
     *  true if we initialized DNSSD as the result of this method.
     *  false if DNSSD was already initialized before entry.
     */
    private boolean ensureDnssdInitialized()
    {
        // Setup happens once under the lock; concurrent callers see either no directory or a fully
        // built one, never a half-built one.
        synchronized(m_dnssdInitializedLock) {
            // Returns false when already started, which getDiscoveredServices uses to decide
            // whether it must wait for the first discoveries.
            if (m_dnssd != null) return false;

            ClassLoader cl = getClass().getClassLoader();
            m_dnssd = ServiceDiscoveryFactory.createServiceDiscovery(cl);
            m_svcdir = m_dnssd.createDirectory();
            m_svcdir.addServiceDirectoryListener(new ClientDirectoryListener());

            // A daemon timer so that beacon polling never keeps the JVM alive on its own.
            m_beaconPollTimer = new Timer(true);
            // The beacon monitor factory reads m_beaconPollTimer, so the timer must exist before
            // any beacon can be found.
            m_localBeacons = new BeaconMonitorSet(new ClientBeaconMonitorFactory(), m_svcdir, this);
            String beaconType = RemoteServicesProperties.instance().getBeaconServiceRegtype();
            // A separate directory, limited to the beacon regtype, finds only beacons and feeds
            // them to m_localBeacons.
            m_beaconDir = m_dnssd.createDirectory(beaconType);
            BeaconDirectoryListener listener = new BeaconDirectoryListener();
            m_beaconDir.addServiceDirectoryListener(listener);

            return true;
        }
    }


    private boolean isDnssdInitialized()
    {
        boolean retval;
        synchronized(m_dnssdInitializedLock) {
            retval = (m_dnssd != null);
        }
        return retval;
    }

/* ------------------------- end management of construction and initialization ------------------------- */


/* ------------------------- start implementation of operations of servlet -------------------------- */

    /**
    * Determines if the WRS Agent is running, and if so returns some information about it.
    * see also RemoteServicesClient
    */
    public Result ping(String agent)
    {
        return ping(agent, DEFAULT_HTTP_TIMEOUT_MS);
    }

   /**
    * see also RemoteServicesClient
    */
   public Result ping(String agent, long timeoutMillis)
   {
      Result retval;

      String servletUrl = this.unrestrictedUrlOf(agent);
      String urlstring = servletUrl + "?op=Ping";

      try {
          String value = callRemoteServicesAgent(urlstring, timeoutMillis);
          Object doc = m_binder.fromXml(Result.class,value);

          if (doc instanceof Result)
          {
              retval = (Result)doc;
          }
          else
          {
              retval = new Result();
              String errname = "RemoteServicesPing::InternalError";
              setBadTypeFromBinderError(retval, errname, doc, value);
          }
      } catch (IOException ioexn) {
          retval = new Result();
          setError(retval, agent, ioexn);
      } // end try/catch
      logIfFailed(retval, "ping");
      return retval;
   } // end ping()

    /**
    * see also RemoteServicesClient
    */
   public LaunchedKernel launchKernel(String agent, String serviceName)
   {
      return launchKernel(agent, serviceName, null, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also RemoteServicesClient
    */
   public LaunchedKernel launchKernel(String agent, String serviceName, long timeoutMillis)
   {
       return launchKernel(agent, serviceName, null, timeoutMillis);
   }

    /**
    * see also Remote Services Client
    */
   public LaunchedKernel launchKernel(String agent, String serviceName, String reverseLinkname)
   {
       return launchKernel(agent, serviceName, reverseLinkname, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also Remote Services Client
    *    - a non-null reverseLinkname is passed to the agent as the link parameter
    */
   public LaunchedKernel launchKernel(String agent, String serviceName, String reverseLinkname, long timeoutMillis)
   {
      LaunchedKernel lk = null;

      String servletUrl = this.unrestrictedUrlOf(agent);
      if (serviceName == null)
         serviceName = "";
      String urlstring = servletUrl + "?op=LaunchKernel&service="+HtmlHelper.escapeForURL(serviceName);
      
      // The link parameter is sent only when a name is given.
      if (reverseLinkname != null)
         urlstring += "&link=" + HtmlHelper.escapeForURL(reverseLinkname);

      try {
          String value = callRemoteServicesAgent(urlstring, timeoutMillis);
          Object doc = m_binder.fromXml(LaunchedKernel.class,value);

          if (doc instanceof LaunchedKernel)
          {
              lk = (LaunchedKernel)doc;
          }
          else
          {
              lk = new LaunchedKernel();
              String errname = "RemoteKernelOpen::InternalError";
              setBadTypeFromBinderError(lk, errname, doc, value);
          }
      } catch (IOException ioexn) {
          lk = new LaunchedKernel();
          setError(lk, agent, ioexn);
      } // end try/catch

      // Both branches above always assign lk, so this only guards changes to them.
      if (lk == null) {
          lk = LaunchedKernel.createError("RemoteKernelOpen::InternalError","Kernel not set");
      }
      logIfFailed(lk, "launchKernel");
      return lk;
   } // end launchKernel()

   private void setError(Result dest, String server, Exception exn)
   {
       dest.setError(exn);
   }

   private String urlOf(String agent)
   {
      if (agent == null)
         agent = "";

      String url = agent;

      DiscoveredService svc = null;
      synchronized(m_dnssdInitializedLock) {
          // Before DNSSD is started there is no directory, so names resolve only as URLs,
          // host:port, or default names.
          if (m_svcdir != null)
              svc = m_svcdir.find(agent);
      }
      if (svc == null)
      {
         // Failed to find an agent with the matching name;
         //    attempt to interpret agent as a URL.
         if (HtmlHelper.checkUrlFormat(agent) == null)
         {
            // O.K., try interpreting this as a server name and,
            //    optionally, as a port number.
            int colonIdx = agent.indexOf(':');
            RemoteServicesProperties constants = RemoteServicesProperties.instance();
            // With no colon the whole text is a simple host name and the default URL for it is
            // used.
            if (colonIdx < 0)
            {
               // Does not look like server:portnum;
               //    look up the remote services agent by its simple name:
               url = constants.defaultUrlFor(agent);
            }
            else if (colonIdx > 0)
            {
               // Looks like server:portnum; extract the substrings.
               String hostPart = agent.substring(0,colonIdx);

               int sz = agent.length();
               // Everything after the first colon is the port, so "host:8080" yields port 8080;
               // "host:abc" falls through unchanged.
               String portPart = agent.substring(colonIdx+1, sz);

               try {

                  int port = Integer.parseInt(portPart);
                  url = constants.defaultUrlFor(hostPart,port);

               } catch(NumberFormatException nfexn) {
                  // The port is not a number; leave the agent text as the url.
               } // end try/catch
            } // end if another case
         } // end if checkUrlFormat-else
      } else {
         // Got it; set url from the service obtained from find().
         url = svc.getUrl();
      } // end if svc == null-else
   
      // Empty or null agent text resolves through the same rules as "", so it is never null here.
      return url;  
   } // end urlOf()

    private String unrestrictedUrlOf(String agent)
    {
        String serverUrl = urlOf(agent);
        String unrestrictedServerUrl = serverUrl;

        return unrestrictedServerUrl;
    }


    /**
    * see also Remote Services Client
    */
   public DiscoveredServiceListResult getDiscoveredServices()
   {
       return getDiscoveredServices(0);
   }

    /**
    * see also Remote Services Client
    */
   public DiscoveredServiceListResult getDiscoveredServices(int timeoutMillis) {

       long t0 = System.currentTimeMillis();
       boolean dnssdInitializedJustNow = ensureDnssdInitialized();
       DiscoveredService[] svcs = m_svcdir.get();

       // Polling only happens when a non-zero timeout is given and either the directory was just
       // started or currently has nothing; with a timeout of 0 the current contents are returned
       // at once.
       if ((dnssdInitializedJustNow || isEmpty(svcs)) && (timeoutMillis != 0))
       {
           // Attempt to get some services, up to the timeout.
           // If there are none, wait for them to appear
           for (;isEmpty(svcs) && (timeElapsedSince(t0) < timeoutMillis); svcs = m_svcdir.get())
           {
               try
               {
                   // An interrupt ends the first phase early, and the second loop's isInterrupted
                   // check does not see it, because sleep clears the interrupt flag.
                   Thread.sleep(200); // .2 second
               }
               catch(InterruptedException intexn)
               {
                   break;
               }
           } // end loop until we have some services or time out

           // If there are some services, wait to see if there will be more.
           // Wait up to three seconds at a time while the number of services keeps
           // changing, up to a max of the timeout.
           long desiredWaitMillis = 3000; // 3 seconds
           // Second phase: once services exist, waiting continues while the count keeps changing,
           // so a burst of announcements settles before returning.
           int numServices = (svcs == null) ? 0 : svcs.length;
           
           while (!Thread.currentThread().isInterrupted())
           {
               // Each wait is clipped to the time left before the overall timeout, so the total
               // never passes timeoutMillis by more than one get().
               long timeBeforeTimeout = timeoutMillis - timeElapsedSince(t0);               
               if (timeBeforeTimeout <= 0) {
                   break;
               }
               
               long timeToWaitMillis = Math.min(desiredWaitMillis, timeBeforeTimeout);
               
               try
               {
                   Thread.sleep(timeToWaitMillis);
                   svcs = m_svcdir.get();
                   int newNumServices = (svcs == null) ? 0 : svcs.length;
                   // Only the count is compared, so a service being lost while another is found in
                   // the same interval looks unchanged and ends the wait.
                   if (newNumServices != numServices) {
                       // Each change shrinks the next wait by a fifth, with a floor of 2000 ms:
                       // 3000, then 2400, then 2000 ms after that.
                       desiredWaitMillis = Math.max(4*desiredWaitMillis/5, 2000);
                   }
                   else {
                       // An unchanged count after one wait ends the loop.
                       break;
                   }
               } catch (InterruptedException intexn) {
                   break;
               }
               
           }
       } // end if we need to discover services(null list, timeout, dnssd not started)

       DiscoveredServiceListResult dslr = new DiscoveredServiceListResult(svcs);

       return dslr;
   } // end getDiscoveredServices()
   
    private static boolean isEmpty(Object[] array) {
        return ((array == null) || (array.length == 0));
    }
   
    private static long timeElapsedSince(long t0) {
        long t1 = System.currentTimeMillis();
        long timeElapsed = (t1 - t0);
        return timeElapsed;
    }

    /**
    * see also Remote Services Client
    */
   public DiscoveredServiceListResult getDiscoveredServices(String server)
   {
      return getDiscoveredServices(server, DEFAULT_HTTP_TIMEOUT_MS);
   }
   
   /**
    * see also Remote Services Client
    */
   public DiscoveredServiceListResult getDiscoveredServices(String server, long timeoutMillis)
   {
      DiscoveredServiceListResult dslr;

      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=ListKnownDnssdServices";
      try {

         String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
         Object doc = m_binder.fromXml(DiscoveredServiceListResult.class,value);

         if (doc instanceof DiscoveredServiceListResult)
         {
             dslr = (DiscoveredServiceListResult)doc;
         }
         else
         {
             dslr = new DiscoveredServiceListResult();
             String errname = "RemoteKernelInformation::InternalError";    
             setBadTypeFromBinderError(dslr, errname, doc, value);
         }

      } catch (IOException ioexn) {

           dslr = new DiscoveredServiceListResult();
           setError(dslr, server, ioexn);

      } // end try/catch

      logIfFailed(dslr, "getDiscoveredServices");
      return dslr;
   } // end getDiscoveredServices(,String)

    /**
    * see also Remote Services Client
    */
   public DiscoveredService findDiscoveredService(String agent)
   {

       ensureDnssdInitialized();
       DiscoveredService svc = m_svcdir.find(agent);
       return svc;

   } // end findDiscoveredService()


     /**
    * see also Remote Services Client
    */
   public DiscoveredServiceResult getDiscoveredServiceOfServer(String server)
   {
       return getDiscoveredServiceOfServer(server, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also Remote Services Client
    */
   public DiscoveredServiceResult getDiscoveredServiceOfServer(String server, long timeoutMillis)
   {
      DiscoveredServiceResult dsr;

      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=GetDnssdInfo";
      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(DiscoveredServiceResult.class,value);

          if (doc instanceof DiscoveredServiceResult)
          {
              dsr = (DiscoveredServiceResult)doc;
          }
          else
          {
              dsr = new DiscoveredServiceResult();
              String errname = "RemoteKernelInformation::InternalError";
              setBadTypeFromBinderError(dsr, errname, doc, value);
          }


      } catch (IOException ioexn) {

           dsr = new DiscoveredServiceResult();
           setError(dsr, server, ioexn);

      } // end try/catch

      logIfFailed(dsr, "getDiscoveredServiceOfServer");
      return dsr;
   } // end getDiscoveredServiceOfServer()


    /**
    * see also Remote Services Client
    */
   public ServiceListResult getServices(String server)
   {
       return getServices(server, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also Remote Services Client
    */
   public ServiceListResult getServices(String server, long timeoutMillis)
   {
      ServiceListResult slr;

      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=ListServices";
      try {
         String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
         Object doc = m_binder.fromXml(ServiceListResult.class,value);

         if (doc instanceof ServiceListResult)
         {
             slr = (ServiceListResult)doc;
         }
         else
         {
             slr = new ServiceListResult();
             String errname = "RemoteKernelServiceInformation::InternalError";    
             setBadTypeFromBinderError(slr, errname, doc, value);
         }
       } catch (IOException ioexn) {

           slr = new ServiceListResult();
           setError(slr, server, ioexn);

      } // end try/catch

      logIfFailed(slr, "getServices");
      return slr;
   } // end getServices()


   /**
    * see also Remote Services Client
    */
   public ServicePropertiesMapResult getServicesWithProperties(String server)
   {
       return getServicesWithProperties(server, DEFAULT_HTTP_TIMEOUT_MS);
   }



   /**
    * see also Remote Services Client
    */
   public ServicePropertiesMapResult getServicesWithProperties(String server, long timeoutMillis)
   {
      ServicePropertiesMapResult svcPropMapResult;
      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=ListServicesWithProperties";

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(ServicePropertiesMapResult.class,value);

          if (doc instanceof ServicePropertiesMapResult)
          {

              svcPropMapResult = (ServicePropertiesMapResult)doc;

          }
          else
          {

              svcPropMapResult = new ServicePropertiesMapResult();
              String errname = "RemoteKernelServiceInformation::InternalError";
              setBadTypeFromBinderError(svcPropMapResult, errname, doc, value);
          }

      } catch (IOException ioexn) {

          svcPropMapResult = new ServicePropertiesMapResult();
          // The error is set twice: once directly and once through setError, which does the same
          // thing.
          svcPropMapResult.setError(ioexn);
          setError(svcPropMapResult, server, ioexn);

      } // end try/catch

      logIfFailed(svcPropMapResult, "getServicesWithProperties");
      return  svcPropMapResult;

   } // end getServicesWithProperties()


    /**
    * see also Remote Services Client
    */
   public KilledKernel killKernel(String server, String linkname)
   {
       return killKernel(server, linkname, DEFAULT_HTTP_TIMEOUT_MS);
   }
   
    /**
    * see also Remote Services Client
    */
   public KilledKernel killKernel(String server, String linkname, long timeoutMillis)
   {
      KilledKernel kk;

      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=KillKernel&name="+HtmlHelper.escapeForURL(linkname);
      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(KilledKernel.class,value);

          if (doc instanceof KilledKernel)
          {
              kk = (KilledKernel)doc;
          }
          else
          {
          kk = new KilledKernel();
              String errname = "RemoteKernelClose::InternalError";
              setBadTypeFromBinderError(kk, errname, doc, value);
          }


      } catch (IOException ioexn) {

          kk = new KilledKernel();
          setError(kk, server, ioexn);

      } // end try/catch
      logIfFailed(kk, "killKernel");
      return kk;
   } // end killKernel()


   /**
    * see also Remote Services Client
    */
   public KilledKernels killAllKernelsInAllServices(String server)
   {
       return killAllKernelsInAllServices(server, DEFAULT_HTTP_TIMEOUT_MS);
   }

   /**
    * see also Remote Services Client
    */
   public KilledKernels killAllKernelsInAllServices(String server, long timeoutMillis)
   {

      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=KillAllKernels&allservices=yes";

      return killAllKernelsCommonImpl(requestUrl, "killAllKernelsInAllServices",
                                      server, timeoutMillis);
   } // end killAllKernelsInAllServices()


   /**
    * see also Remote Services Client
    */
   public KilledKernels killAllKernels(String server, String serviceName)
   {
       return killAllKernels(server, serviceName, DEFAULT_HTTP_TIMEOUT_MS);
   }

   /**
    * see also Remote Services Client
    */
   public KilledKernels killAllKernels(String server, String serviceName, long timeoutMillis)
   {
      String servletUrl = this.unrestrictedUrlOf(server);
      if (serviceName == null)
         serviceName = "";
      String requestUrl = servletUrl + "?op=KillAllKernels&service=" + HtmlHelper.escapeForURL(serviceName);

      return killAllKernelsCommonImpl(requestUrl, "killAllKernels",
                                      server, timeoutMillis);

   } // end killAllKernels()


   private KilledKernels killAllKernelsCommonImpl(String requestUrl, String callerMethod,
                                                String server, long timeoutMillis)
   {
      KilledKernels kks;

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(KilledKernels.class,value);

          if (doc instanceof KilledKernels)
          {
              kks = (KilledKernels)doc;
          }
          else
          {
              kks = new KilledKernels();
              String errname = "RemoteKernelCloseAll::InternalError";    
              setBadTypeFromBinderError(kks, errname, doc, value);
          }

      } catch (IOException ioexn) {

           kks = new KilledKernels();
           setError(kks, server, ioexn);

      } // end try/catch

      logIfFailed(kks, callerMethod);
      return kks;

   } // end killallKernelsCommonImpl()


   /**
    * see also Remote Services Client
    */
   public ServerPropertiesResult getServerProperties(String server)
   {
       return getServerProperties(server, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also Remote Services Client
    */
   public ServerPropertiesResult getServerProperties(String server, long timeoutMillis)
   {
      ServerPropertiesResult result;
      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=GetServerProperties";
      try {
         String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
         Object doc = m_binder.fromXml(ServerPropertiesResult.class,value);

         if (doc instanceof ServerPropertiesResult)
         {
             result = (ServerPropertiesResult)doc;
         }
         else
         {
             result = new ServerPropertiesResult();
             String errname = "RemoteServicesAgentInformation::InternalError";
             setBadTypeFromBinderError(result, errname, doc, value);
         }
                   
      } catch (IOException ioexn) {

           result = new ServerPropertiesResult();
           setError(result, server, ioexn);

      } // end try/catch

      logIfFailed(result, "getServerProperties");
      return result;
   }

   /**
    * see also Remote Services Client
    */
   public KernelResult getKernelInfo(String server, String linkname)
   {
      return getKernelInfo(server, linkname, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also Remote Services Client
    */
   public KernelResult  getKernelInfo(String server, String linkname, long timeoutMillis)
   {
      KernelResult kr;

      String servletUrl = this.unrestrictedUrlOf(server);
      // linkname is escaped here and in the array form below, so those link names may contain
      // reserved characters.
      String requestUrl = servletUrl + "?op=GetKernelInfo"
                                       +"&name="+HtmlHelper.escapeForURL(linkname);

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(KernelResult.class,value);

          if (doc instanceof KernelResult)
          {
              kr = (KernelResult)doc;
          }
          else
          {
              kr = new KernelResult();
              String errname = "RemoteKernelInformation::InternalError";    
              setBadTypeFromBinderError(kr, errname, doc, value);
          }

      } catch (IOException ioexn) {

           kr = new KernelResult();
           setError(kr, server, ioexn);

      } // end try/catch

      logIfFailed(kr, "getKernelInfo");
      return kr;

   } // end getKernelInfo(String server,String)

     /**
    * see also Remote Services Client
    */
   public KernelResults getKernelInfo(String server, String[] linkname)
   {
        return getKernelInfo(server, linkname, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also Remote Services Client
    */
   public KernelResults  getKernelInfo(String server, String[] linkname, long timeoutMillis)
   {
       KernelResults kr;

       String servletUrl = this.unrestrictedUrlOf(server);
       String requestUrl = servletUrl + "?op=GetKernelsInfo";

      // A null array throws here before any request is made; an empty array sends the operation
      // with no names.
      for (int i = 0; i < linkname.length;i++)
         requestUrl += "&name="+HtmlHelper.escapeForURL(linkname[i]);

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(KernelResults.class,value);

          if (doc instanceof KernelResults)
          {
              kr = (KernelResults)doc;
          }
          else
          {
              kr = new KernelResults();    
              String errname = "RemoteKernelInformation::InternalError";    
              setBadTypeFromBinderError(kr, errname, doc, value);
          }

      } catch (IOException ioexn) {

          kr = new KernelResults();
          setError(kr, server, ioexn);

      } // end try/catch

      logIfFailed(kr, "getKernelInfo(String server, String[] linkname)");
      return kr;

   } // end getKernelInfo(String,String[])


    /**
    * see also Remote Services Client
    */
   public Result dnssdUpdated(String server, String url)
   {
       return dnssdUpdated(server, url, DEFAULT_HTTP_TIMEOUT_MS);
   }

    /**
    * see also Remote Services Client
    */
   public Result dnssdUpdated(String server, String url, long timeoutMillis)
   {
      Result result;
      
      String servletUrl = this.unrestrictedUrlOf(server);
      String requestUrl = servletUrl + "?op=DnssdUpdated"
                                     + "&url=" +HtmlHelper.escapeForURL(url);

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(Result.class,value);

          if (doc instanceof Result)
          {
              result = (Result)doc;
          }
          else
          {
              result = new Result();
              String errname = "DnssdUpdated::InternalError";
              setBadTypeFromBinderError(result, errname, doc, value);
          }

      } catch (IOException ioexn) {
           
           result = new Result();
           setError(result, server, ioexn);

      } // end try/catch
      logIfFailed(result, "dnssdUpdated");
      
      return result;
   } // end dnssdUpdated()


    /**
    * see also Remote Services Client
    */
   public Result registerDnssdListenerWithHttpCallback(String server,
                                                       String listenerUrl,
                                                       boolean backregisterRequested)
   {
       return registerDnssdListenerWithHttpCallback(server, listenerUrl, backregisterRequested,
                                                    DEFAULT_HTTP_TIMEOUT_MS);
   }

   /**
    * see also Remote Services Client
    */
   public Result registerDnssdListenerWithHttpCallback(String server, String listenerUrl,
                                                       boolean backregisterRequested,
                                                       long timeoutMillis)
   {
      String servletUrl = this.unrestrictedUrlOf(server);

      String requestUrl = servletUrl + "?op=RegisterDnssdListener"
                                      + "&callbacktype=http"
                                      + "&url="+HtmlHelper.escapeForURL(listenerUrl);
      if (backregisterRequested)
         requestUrl += "&backregister=yes";

      return registerDnssdListener(requestUrl, server, timeoutMillis);

   } // end registerDnssdListnererWithHttpCallback()


   /**
    * see also Remote Services Client
    */
   public Result registerDnssdListenerWithMathLinkCallback(String server, String listenerLink)
   {
       return registerDnssdListenerWithMathLinkCallback(server, listenerLink,
                                                        DEFAULT_HTTP_TIMEOUT_MS);
   }

   /**
    * see also Remote Services Client
    */
   public Result registerDnssdListenerWithMathLinkCallback(String server, String listenerLink, long timeoutMillis)
   {

      String servletUrl = this.unrestrictedUrlOf(server);

      String requestUrl = servletUrl + "?op=RegisterDnssdListener"
                                      + "&callbacktype=mathlink"
                                      + "&linkname=" + HtmlHelper.escapeForURL(listenerLink);

      return registerDnssdListener(requestUrl, server, timeoutMillis);
   } // end registerDnssdListnererWithMathLinkCallback()
   


   private Result registerDnssdListener(String requestUrl, String server, long timeoutMillis)
   {
      Result result;

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(Result.class,value);

          if (doc instanceof Result)
          {
              result = (Result)doc;
          }
          else
          {
              result = new Result();
              String errname = "RegisterDnssdListener::InternalError";
              setBadTypeFromBinderError(result, errname, doc, value);
          }

      } catch (IOException ioexn) {
           
           result = new Result();
           setError(result, server, ioexn);

      } // end try/catch
      logIfFailed(result, "registerDnssdListener");

      return result;
   } // end registerDnssListener()


   /**
    * see also Remote Services Client
    */
   public Result unregisterDnssdListenerWithHttpCallback(String server, String listenerUrl)
   {
       return unregisterDnssdListenerWithHttpCallback(server, listenerUrl, DEFAULT_HTTP_TIMEOUT_MS);
   }

   /**
    * see also Remote Services Client
    */
   public Result unregisterDnssdListenerWithHttpCallback(String server, String listenerUrl, long timeoutMillis)
   {
       String servletUrl = this.unrestrictedUrlOf(server);

      String requestUrl = servletUrl + "?op=UnregisterDnssdListener"
                                      + "&callbacktype=http"
                                      + "&url="+HtmlHelper.escapeForURL(listenerUrl);

      return unregisterDnssdListener(requestUrl, server, timeoutMillis);
   } // end unregisterDnssdListnererWithHttpCallback()


   /**
    * see also Remote Services Client
    */
   public Result unregisterDnssdListenerWithMathLinkCallback(String server, String listenerLink)
   {
       return unregisterDnssdListenerWithMathLinkCallback(server, listenerLink,
                                                          DEFAULT_HTTP_TIMEOUT_MS);
   }


    /**
    * see also Remote Services Client
    */
   public Result unregisterDnssdListenerWithMathLinkCallback(String server, String listenerLink, long timeoutMillis)
   {

         String servletUrl = this.unrestrictedUrlOf(server);

         String requestUrl = servletUrl + "?op=UnregisterDnssdListener"
                                         + "&callbacktype=mathlink"
                                         + "&linkname=" + HtmlHelper.escapeForURL(listenerLink);

         return unregisterDnssdListener(requestUrl, server, timeoutMillis);
   } // end unregisterDnssdListnererWithMathLinkCallback()


   private Result unregisterDnssdListener(String requestUrl, String server, long timeoutMillis)
   {
      Result result;

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(Result.class,value);

          if (doc instanceof Result)
          {
              result = (Result)doc;
          }
          else
          {
              result = new Result();
              String errname = "UnregisterDnssdListener::InternalError";
              setBadTypeFromBinderError(result, errname, doc, value);
          }

      } catch (IOException ioexn) {
           
           result = new Result();
           setError(result, server, ioexn);

      } // end try/catch
      logIfFailed(result, "unregisterDnssdListener");

      return result;

   } // end unregisterDnssdListener()


     /**
    * see also Remote Services Client
    */
   public ServicePropertiesMapResult getLicenseInfo(String agent)
   {
                    
       return getLicenseInfo(agent, DEFAULT_HTTP_TIMEOUT_MS);

   } // end getLicenseInfo()

     /**
    * see also Remote Services Client
    */
   public ServicePropertiesMapResult getLicenseInfo(String agent, long timeoutMillis)
   {
      ServicePropertiesMapResult svcPropMapResult;
      String servletUrl = this.unrestrictedUrlOf(agent);
      String requestUrl = servletUrl + "?op=GetLicenseInfo";

      try {

          String value = callRemoteServicesAgent(requestUrl, timeoutMillis);
          Object doc = m_binder.fromXml(ServicePropertiesMapResult.class,value);

          if (doc instanceof ServicePropertiesMapResult)
          {

              svcPropMapResult = (ServicePropertiesMapResult)doc;

          }
          else
          {

              svcPropMapResult = new ServicePropertiesMapResult();
              String errname = "RemoteKernelServiceInformation::InternalError";
              setBadTypeFromBinderError(svcPropMapResult, errname, doc, value);
          }


      } catch (IOException ioexn) {

          svcPropMapResult = new ServicePropertiesMapResult();
          svcPropMapResult.setError(ioexn);
          setError(svcPropMapResult, agent, ioexn);

      } // end try/catch

      logIfFailed(svcPropMapResult, "getLicenseInfo");
      return  svcPropMapResult;

   } // end getLicenseInfo()

   /**
    * see also Remote Services Client
    */
   public InstallLicenseResult installPasswords(String server, String[] mathpassLines)
   {
       return installPasswords(server, mathpassLines, DEFAULT_HTTP_TIMEOUT_MS);
   }


   /**
    * see also Remote Services Client
    */
   public InstallLicenseResult installPasswords(String server, String[] mathpassLines, long timeoutMillis)
   {
      InstallLicenseResult result;
      
      String servletUrl = this.unrestrictedUrlOf(server);
      String urlstring = servletUrl + "?op=InstallPasswords";
      // A null list is sent as the operation with no mathpass parameters rather than failing.
      if (mathpassLines == null) {
          mathpassLines = new String[0];
      }
      
      // Each line becomes its own repeated mathpass parameter, escaped, and kept in order.
      for (int i = 0; i < mathpassLines.length; i++)
         urlstring += "&mathpass=" + HtmlHelper.escapeForURL(mathpassLines[i]);

      try {
          
          String value = callRemoteServicesAgent(urlstring, timeoutMillis);
          Object doc = m_binder.fromXml(InstallLicenseResult.class,value);

          if (doc instanceof InstallLicenseResult)
          {
              result = (InstallLicenseResult)doc;
          }
          else
          {
              result = new InstallLicenseResult();
              String errname = "RemoteServicesInstallPasswords::InternalError";    
              setBadTypeFromBinderError(result, errname, doc, value);
          }
          
      } catch (IOException ioexn) {
         result = new InstallLicenseResult();
         setError(result, server, ioexn);
      } // end try/catch
      logIfFailed(result, "installPasswords");
      return result;
   } // end installPasswords

   /**
    * see also Remote Services Client
    */
   public LaunchedKernelsResult launchKernels(OpenKernelArguments[] args, long timeoutMillis)
   {
      long startTime = System.currentTimeMillis();
      
      // A null argument array is treated as empty, which gives an empty result array after no
      // waiting.
      if (args == null) {
          args = new OpenKernelArguments[0];
      }
      
      // The vector is sized to one slot per argument and shares a single deadline from startTime,
      // so all launches together get timeoutMillis rather than each launch getting its own.
      ParallelResultVector resultVector = new ParallelResultVector(args.length, startTime, timeoutMillis);
      ParallelResultAccumulator acc = resultVector.getAccumulator();
      
      for (int i = 0; i < args.length; i++) 
      {
          final String server = args[i].getAgent();
          final String serviceName = args[i].getService();
          // The loop index is copied into a final local so the anonymous task can record which
          // argument its result belongs to.
          final int index = i;
      
          // The way callers get their results is
          // that all we do is add the events or errors
          // to a buffer which they can read atomically.
          // Unfortunately, the interface we need for
          // Java's timer explicitly subclasses, TimerTask,
          // so we need to make a different subclass
          // for each parallel thread which we launch.
          final Timer timer = m_timerPool.acquire(true);
          TimerTask launchTask = new TimerTask()
          {
              public void run() 
              {
                  try {
                  // Each launch uses the same timeoutMillis as the overall deadline, so a launch
                  // can only finish late, never with more time than the batch allows.
                  LaunchedKernel lk = launchKernel(server, serviceName, timeoutMillis);
                  if (lk == null) {
                      lk = LaunchedKernel.createError("RemoteKernelOpen::InternalError", "launch returned null");                       
                  }                   
                  
                  LaunchFinishedMessage msg = new LaunchFinishedMessage();
                  msg.m_index = index;
                  msg.m_result = lk;
                  // post() returns false once the accumulator has stopped accepting results,
                  // meaning the batch already returned without this kernel.
                  boolean resultAcceptable = acc.post(msg);
                  // A kernel that launched successfully after the deadline would otherwise keep
                  // running with no owner, so it is killed here using the default HTTP timeout.
                  if (!resultAcceptable && lk.isSuccess()) {
                      // Clean up this kernel that no one knows about, because its result
                      //    was received too late.
                      String linkname = lk.getKernelInfo().getLinkname();
                      KilledKernel kk = killKernel(server, linkname);
                      if (kk.isFailed()) {                                    
                          m_logger.error("Failed to close kernel which finished launch too late: " + kk.getErrorName() + " " + kk.getErrorDetails());
                      }
                  } 
                  } finally { m_timerPool.release(timer); }
              } // end run()              
          };  // end anonymous class for TimerTask
                      
          // Since the timer timing and TimerTask creation is not of interest to other objects,
          // we clean them up internally, so we don't give control over them to the outside.
          // Delay 0 runs the task as soon as the pooled timer thread is free; every launch gets
          // its own timer so they run in parallel.
          timer.schedule(launchTask, 0); // schedule immediate execution
      } // end acquiring each timer slot & scheduling task
      

      // Returns either when every argument has posted or when the shared deadline passes,
      // whichever comes first.
      acc.waitForResultsOrTimeout();

      // Go through the results we got, and turn the Vector into an array indexed like args.
      LaunchedKernel[] launchedKernels = new LaunchedKernel[args.length];

      Vector results = resultVector.getResults();
      int numResults = results.size();

      // Results arrive in completion order, not argument order, so each message is placed by its
      // recorded index.
      for (int i = 0; i < numResults; i++) {
          Object resultObject = results.get(i);
          if (resultObject instanceof LaunchFinishedMessage) {
              LaunchFinishedMessage msg = (LaunchFinishedMessage)resultObject;

              // Defense: Don't let crazy indices in from the outside.
              if ((msg.m_index >= 0) && (msg.m_index < launchedKernels.length)) {

                  // Incorporate the single result into the vector
                  launchedKernels[msg.m_index] = msg.m_result;
              }
          }
      }
      
      // Go through one more time, and fill from slot 0 on, in case some of the services didn't get a chance to launch.
      for (int i = 0; i < launchedKernels.length; i++) {
          
          // A null slot means that launch never posted before the deadline; it is reported as a
          // timeout naming service@agent. A late success in that slot is killed by its own task.
          if (launchedKernels[i] == null) {
              // Fill in the timedout result.
              LaunchedKernel lk = new LaunchedKernel();
              // The error code 2 is passed as it stands to setError.
              lk.setError(2, "RemoteKernelOpen::Timedout", args[i].getService() + "@" + args[i].getAgent());
              launchedKernels[i] = lk;
          }
      } // end filling missing kernel errors

    LaunchedKernelsResult lkr = new LaunchedKernelsResult(launchedKernels);
    return lkr;
   } // end launchKernels

   
   public String getLogfilePath()
   {
       return m_logFile;
   }


    /**
    * see also Remote Services Client
    */
   public void addContactFailedListener(ContactFailedListener listener)
   {
       if (listener == null) return;
       m_contactFailedListeners.add(listener);
   }


    /**
    * see also Remote Services Client
    */
   public void removeContactFailedListener(ContactFailedListener listener)
   {
       if (listener == null) return;
       m_contactFailedListeners.remove(listener);
   }

    private String callRemoteServicesAgent(String requesturl, long timeoutMillis)
       throws IOException
    {
        if (! m_caller.isAuthenticated())
        {
            // Unauthenticated callers identify themselves by a query parameter, which assumes the
            // URL already has a query string; every caller builds one starting with "?op=".
            requesturl = requesturl + "&username=" + HtmlHelper.escapeForURL(m_caller.getUsername());
        }

        // One slot and the caller's timeout: the request runs on a pooled timer thread so this
        // thread can stop waiting when the timeout expires, even though url.openStream() itself
        // has no timeout.
        ParallelResultVector resultVector = new ParallelResultVector(1, timeoutMillis);
        ParallelResultAccumulator acc = resultVector.getAccumulator();

        final String urlText = requesturl;
        // The timer comes from a shared pool and goes back to it when the request ends.
        final Timer timer = m_timerPool.acquire(true);
        TimerTask requestTask = new TimerTask(){
            public void run()
            {
                try
                {
                    String result = requestUrl(urlText);
                    // A false return means the waiting side already timed out; the fetched
                    // response is dropped and only logged.
                    boolean postedOk = acc.post(result);
                    if (!postedOk) {
                        m_logger.error(
                            "URL request came too late: " + urlText);
                    }                    
                }
                catch(IOException exn)
                {
                    boolean postedOk = acc.post(exn);
                    m_logger.error(
                        "URL request had IOException, post was accepted: "+ postedOk,
                        exn);
                }
                catch(Throwable th)
                {
                    // Under no circumstance may we fail to post a result, or the waiting thread
                    //    may wait endlessly.
                    String message = String.valueOf(th);
                    // The Throwable is wrapped in an IOException so the waiting thread takes the
                    // same failure path as for a real I/O error.
                    boolean postedOk = acc.post(new IOException(message));
                    m_logger.error(
                        "URL request unable to post due to exception, post was accepted: " + postedOk,
                        th);
                }
                finally
                {
                    m_timerPool.release(timer);
                }
            } // end run()
        }; // end requestTask

        timer.schedule(requestTask, 0);
        
        // Blocks until the request task posts or the timeout passes; the accumulator was sized for
        // exactly one result, so any single post ends the wait.
        acc.waitForResultsOrTimeout();

        Vector results = resultVector.getResults();
        // An empty result vector means nothing was posted before the timeout, which is reported as
        // an IOException so every caller handles a timeout the same way as a transport failure.
        if ((results != null) && (results.size() != 0)) {
            Object resultObject = results.get(0);
            if (resultObject instanceof IOException) {
                // Listeners and DNSSD are told about the failed agent before the exception
                // propagates, so the failure is recorded even though the caller only sees the
                // exception.
                reconfirmAgent(requesturl); 
                throw (IOException)resultObject;
            }
            // A posted value that is neither a String nor an IOException yields null here, and the
            // binder then receives a null document.
            String result = (resultObject instanceof String) ? (String)resultObject : null;
            return result;
        } else {
            reconfirmAgent(requesturl);
            throw new IOException("HTTP request exceeded timeout of " + timeoutMillis + " ms");  
        }
        
    } // end callRemoteServicesAgent()

    
    private void reconfirmAgent(String requestUrlText)
    {
        try {
            URL req = new URL(requestUrlText);
            // strip off query part
            URL baseUrl = new URL(req.getProtocol(), req.getHost(), req.getPort(), req.getPath());
            String agentUrl = baseUrl.toExternalForm();

            // Notify all client listeners that contact failed.
            synchronized(m_contactFailedListeners)
            {
                // Iteration is done while holding the synchronized set's own lock, as a
                // synchronized set requires for its iterator; listeners run under that lock, so a
                // listener that adds or removes listeners from another thread waits until
                // notification ends.
                for (Iterator it = m_contactFailedListeners.iterator(); it.hasNext();)
                {
                    ContactFailedListener listener = (ContactFailedListener)it.next();
                    listener.contactFailed(agentUrl);
                }
            } // end notify clients

            // The service directory exists only once DNSSD has been initialized.
            if (isDnssdInitialized())
            {
                // Inform DNSSD.
                DiscoveredService svc = m_svcdir.find(agentUrl);
                // find() may return null when the failed URL is not a discovered agent; reconfirm
                // then receives null.
                m_svcdir.reconfirm(svc);
            }
            else
            {
                m_logger.info("Failed to contact agent " + agentUrl + ", but DNSSD is not initialized.");
            }

        } catch (MalformedURLException exn) {

            // Only the malformed URL case is caught; a runtime exception from a listener
            // propagates out to the request method.
            m_logger.error("reconfirmAgent: Error in URL=["+requestUrlText+"]");       
        } // end try/catch
    } // end reconfirmAgent()



    /**
    * Fetches the given URL and returns its contents as a string.
    */
   private String requestUrl(String urltext)
      throws IOException
   {
      URL url = new URL(urltext);
      InputStream ins = url.openStream();
      String contents = IoHelper.loadInputStreamAsString(ins);
      m_logger.debug("Fetched URL=" + urltext + ", got:" + contents);
      return contents;
   }

    /**
    * see also Remote Services Client
    */
   public Vector getDrinkMenu(String server)
   {
      String servletUrl = this.unrestrictedUrlOf(server);
      String urlstring = servletUrl + "?op=Drinks";

      String value;
      try {
         // This operation calls requestUrl directly, so it has no timeout, no username, and no
         // contact-failed notification, and it returns null on any failure.
         value = requestUrl(urlstring);
      } catch (IOException exn) {
          exn.printStackTrace();
          return null;
      }

      Object doc = m_binder.fromXml(java.util.Vector.class,value);

      // A null doc fails the instanceof test anyway; either way a non-Vector result is logged and
      // null is returned.
      if (doc != null && doc instanceof Vector) {
         Vector retval = (Vector)doc;
         return retval;         
      } else {
         m_logger.error("Binder returned non-Vector object ["+doc+"] for xml " 
                      + "document ["+value+"]");         
         return null;         
      }
   }

    /**
    * see also Remote Services Client
    */
   public String launchWithPost(String server)
   {
      String postData = "<?xml version='1.0'?>\n"
              + "<soap:Envelope xmlns:soap='http://www.w3.org/2001/12/soap-envelope' "
              + "soap:encodingStyle='http://www.w3.org/2001/12/soap-encoding'>"
              + "  <soap:Body xmlns:m='http://wrs.example/RemoteServices'>\n"
              + "    <m:LaunchKernel>\n"
              + "      <m:Service>General</m:Service>\n"
              + "    </m:LaunchKernel>\n"
              + "  </soap:Body>\n"
              + "</soap:Envelope>\n";

      String result = postSoapToServer(server, postData);
      return result;
   }

    /**
    * see also Remote Services Client
    */
    public String postSoapToServer(String server, String soapReq)
    {
        String servletUrl = this.unrestrictedUrlOf(server);
        
        try {
            // Connection setup. We must use the HttpURLConnection subclass of URLConnection,
            // so that we have access to setRequestProperty().
            URL url = new URL(servletUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            conn.setDoOutput(true);

            // Write the request body.
            // We must build the byte stream partway, in order to know how long the stream is,
            //    in order to set the Content-Length header.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
            // The body is staged in memory so its byte count is known before Content-Length is
            // set; the writer uses the platform charset while the header states utf-8.
            PrintWriter out = new PrintWriter(byteStream, true);
            out.print(soapReq);
            out.flush();
            
            String lengthString = String.valueOf(byteStream.size());
            conn.setRequestProperty("Content-Length", lengthString);
            
            // Send the payload.
            byteStream.writeTo(conn.getOutputStream());
            
            // Read the response body.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer acc = new StringBuffer();
            String line;
            // Line endings in the reply are normalised to '\n', and a final newline is always
            // added.
            while (((line = in.readLine()) != null)) {
               acc.append(line);
               acc.append('\n');
            } // end reading response to buffer

            String result = acc.toString();
            return result;

        } catch (MalformedURLException muexn) {
            muexn.printStackTrace();
            return null;
        } catch (IOException ioexn) {
            ioexn.printStackTrace();
            return null;
        }
    }

    public boolean hasInitError()
    {
        return (m_initErrorDetails != null);
    }

    public String getInitErrorDetails()
    {
        return m_initErrorDetails;
    }

    private void logIfFailed(Result result, String operation)
    {
        if (result.isFailed()) {
                m_logger.error(operation + " failed with error " + result.getErrorName() + ": " + result.getErrorDetails());
        }
    }

    /**
     * Used when the binder returns an object of the wrong type; both the object and the raw XML go
     * into the details so the bad reply can be seen in the log.
     */
    private Result setBadTypeFromBinderError(Result result, String errname, Object doc, String value)
    {
        String errdetails = "Binder returned unexpected object [" + doc + "] " +
                            "for xml document ["+value+"]";
        result.setError(errname, errdetails);
        return result;
    }


    /**
     * The backend is found by the factory's class name, so only those two bindings can be
     * configured; any other backend leaves an init error and writes one line straight to the log
     * file.
     */
    private void configureLogging()
    {
        ILoggerFactory ilf = LoggerFactory.getILoggerFactory();
        Class ilfClass = ilf.getClass();
        String ilfClassName = ilfClass.getName();
        if ("org.slf4j.impl.NLOG4JLoggerFactory".equals(ilfClassName))
        {
            NLog4JProxy.configure(m_logFile);
        }
        else if ("ch.qos.logback.classic.LoggerContext".equals(ilfClassName))
        {
            LogbackProxy.configure(m_logFile);
        }
        else 
        {
            String errmsg = "Unknown logging implementation " + ilfClassName;
            m_initErrorDetails = errmsg;
            emergencyLog(errmsg);
        }
    }


    private void emergencyLog(String msg)
    {
        emergencyLog(m_logFile, msg);
    }


    /**
     * Writes without the logging framework because that framework is the thing that failed; if
     * even the file fails, the message goes to stdout.
     */
    private void emergencyLog(String filename, String msg)
    {
        try {
            FileOutputStream fos = new FileOutputStream(filename, true); // true means append.
            PrintWriter out = new PrintWriter(fos);
            out.println(new Date() + " " + CLIENT_LOGGER_ID + " - " + msg);
            out.close();

        } catch (IOException e) {
             // Diagnose this in a way that ignores logging.
             System.out.println(getClass().getName() + ": Error logging message: ["+msg+"]: " + e);
        }
    }

    /**
     * Renews DNSSD services if they are running.
     */
    public void restartDnssd()
    {
        // Does nothing until DNSSD has been started; it never starts DNSSD itself.
        boolean dnssdRunning = isDnssdInitialized();
        if (dnssdRunning) {
            m_dnssd.renew();
        }
    }
/* ------------------------- end implementation of operations of servlet -------------------------- */

/* ------------------------- begin helper classes -------------------------- */


    
    class LaunchFinishedMessage
    {
        public int m_index;
        public LaunchedKernel m_result;
    }

    class ClientDirectoryListener implements ServiceDirectoryListener
    {
        public void serviceFound(ServiceFoundEvent event)
        {
            if (event == null) return;
            DiscoveredService svc = event.getService();
            serviceChange(svc, "found");
        }

        public void serviceLost(ServiceLostEvent event)
        {
            if (event == null) return;
            
            DiscoveredService svc = event.getService();
            serviceChange(svc, "lost");
        }


        /**
         * Does nothing when no kernel link is present, as when the client runs outside a kernel
         * session.
         */
        public void serviceChange(DiscoveredService svc, String change)
        {
            if (svc == null) return;
            
            KernelLink link = StdLink.getLink();
            if (link == null) return;

            // Asks for a transaction before the link is used from this listener thread.
            StdLink.requestTransaction();

            String fn = "RemoteServices`RemoteServices`Private`ServiceChange";
            try
            {
                String svcName = svc.getServiceName();
                String url = svc.getUrl();

                // Just give the URLs as an array.
                DiscoveredService[] svcs = m_svcdir.get();
                Expr[] urls = new Expr[svcs.length];
                for (int i = 0; i < svcs.length; i++)
                {
                    urls[i] = new Expr(svcs[i].getUrl());
                }
                Expr urlList = new Expr(new Expr(Expr.SYMBOL, "List"), urls);
                
                Expr callExpr = new Expr(new Expr(Expr.SYMBOL, fn), new Expr[] {new Expr(change),
                                                                                new Expr(svcName),
                                                                                new Expr(url),
                                                                                urlList});

                // The evaluate, wait and read must run together so that other threads using the
                // same link cannot take this reply.
                synchronized(link)
                {
                    // Send the function off, awaiting the result on the link, then flush it.
                    link.evaluate(callExpr);
                    link.waitForAnswer();

                    // Ignore the result, except that we could log any unexpected result.
                    Expr result = link.getExpr();
                    // Any answer other than the symbol Null is logged but otherwise ignored.
                    if ((result == null) || !NULL_EXPR.equals(result))
                    {
                        m_logger.warn("Service change got result " + result);
                    }
                } // end synchronized on link

            } // end try on function call explicitly added to link
            catch(MathLinkException exn)
            {
                m_logger.error("serviceChange: MathLinkException occurred: " + exn);
                // Gosh, nothing else we can do; the link is probably dead, reporting the dead link would be useless.
            }
            
        } // end serviceChange()
    } // end class ClientDirectoryListener




    class ClientBeaconMonitorFactory
        implements BeaconMonitorFactory
    {
        public ClientBeaconMonitorFactory() { }
        public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon,
                                                    ServiceDirectory svcdir)
        {
            m_logger.debug("Constructing new PolledBeaconMonitor to monitor " + beacon);
            // Every monitor shares the one daemon poll timer, which ensureDnssdInitialized creates
            // before the beacon directory.
            return new PolledBeaconMonitor(beacon,
                                           svcdir,
                                           m_beaconPollTimer, 0L);
        }
    } // end class ClientBeaconMonitorFactory

     class BeaconDirectoryListener implements ServiceDirectoryListener
    {
        public void serviceFound(ServiceFoundEvent event)
        {
            DiscoveredService svc = event.getService();
            String url = svc.getUrl();

            // Beacons are tracked by URL; lookup on loss goes through that URL.
            m_localBeacons.addBeacon(url);
        }

        public void serviceLost(ServiceLostEvent event)
        {
            DiscoveredService svc = event.getService();
            String url = svc.getUrl();
            BeaconMonitor monitor = m_localBeacons.getMonitor(url);
            if (monitor == null)
            {
                m_logger.error("Could not find service to remove in m_localBeacons: " + svc);
            }
            else
            {
                // Removal uses the beacon object the monitor holds, which may not be the instance
                // in the loss event.
                DiscoveredService svcToRemove = monitor.getBeacon();
                m_localBeacons.removeBeacon(svcToRemove);
            }
        }
    } // end class BeaconDirectoryListener

/* ------------------------- end helper classes -------------------------- */
} // end class RemoteServicesClientImpl
