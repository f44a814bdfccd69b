/*
 * Registers a DNS-SD service with every JmDNS responder in a caller-supplied list, and does so
 * asynchronously. The short register overload fixes the domain to "local." and delegates to the
 * full one. The full overload makes the type end in a period, appends the domain, replaces an
 * empty or null name with the local host name, and escapes the name. It then schedules one task
 * per responder on a new daemon Timer, and each task reports its outcome to the listener.
 */
package com.fenvetra.remoteservices.dnssd.jmdns;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.jmdns.ServiceInfo;
import com.fenvetra.remoteservices.dnssd.ServiceDirectoryBase;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistrarJmdnsImpl implements ServiceRegistrar
{
  private Logger m_logger = LoggerFactory.getLogger(getClass());
  /**
   * Matches a single period or backslash; the replacement "\\\\$0" puts one backslash before each
   * match, so "My.Box" becomes "My\.Box".
   */
  private Pattern m_escapePattern = Pattern.compile("[.\\\\]");

  /**
   * Held by reference, not copied, so the caller's later changes affect later registrations; each
   * element is cast to JmDNS when registering.
   */
  private List m_responders; // list of jmdns instances

  public ServiceRegistrarJmdnsImpl(List responders)
  {
    m_responders = responders;
  }

  /**
   *  @see com.fenvetra.remoteservices.dnssd.ServiceRegistrar#register(java.lang.String, java.lang.String, int, java.util.Properties, com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener)
   */
  public boolean register(String regType, String serviceName, int port,
                          Properties txtProps, ServiceRegistrationListener listener)
  {
    // force local domain
    final String domain = "local.";
    return register(domain, regType, serviceName, port, txtProps, listener);
  }

  /**
   *  @see com.fenvetra.remoteservices.dnssd.ServiceRegistrar#register(java.lang.String, java.lang.String, java.lang.String, int, java.util.Properties, com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener)
   */
  public boolean register(String domain, String regType, String serviceNameArg, 
                          int port, Properties txtRecord, ServiceRegistrationListener listener)
  {
    // service types must end in '.'
    if (!regType.endsWith(".")) {
      // For example, "_http._tcp" becomes "_http._tcp.", so appending the domain gives
      // "_http._tcp.local." rather than "_http._tcplocal.".
      regType = new StringBuffer().append(regType).append(".").toString();
    }
    final String regTypeWithDomain = new StringBuffer().append(regType).append(domain).toString();
    final String serviceName = normalizeServiceName(serviceNameArg);
    // escape periods and backslashes in service name
    final String escapedServiceName = m_escapePattern.matcher(serviceName).replaceAll("\\\\$0");
    final int weight = 0;
    final int priority = 0;
    // A new timer is created on each call; as a daemon, its single thread does not keep the JVM
    // alive, and tasks with delay 0 run in turn on it.
    Timer timer = new Timer(true);  // use daemon timer

    // schedule registration with all known jmdns instances
    for (Iterator it = m_responders.iterator(); it.hasNext();) {
      final JmDNS jmdns = (JmDNS) it.next();
      // Each responder gets its own ServiceInfo instance.
      final ServiceInfo svcinfo = new ServiceInfo(regTypeWithDomain, escapedServiceName, port, weight, priority, txtRecord);
      TimerTask task = new TimerTask()
      {
        public void run()
        {
          try {
            jmdns.registerService(svcinfo);
            // The listener is called on the timer thread, not on the caller's thread, once for
            // each responder whose registration completes.
            listener.serviceRegistered();
          } catch (java.io.IOException exn) {
            m_logger.error(new StringBuffer().append("Unable to register ")
                                             .append(svcinfo.getType())
                                             .append(" service").toString(), exn);
            // Only IOException is turned into a failure callback.
            listener.serviceRegistrationFailed(exn.toString());
          }
        }
      };
      timer.schedule(task, 0);
    }

    // True only means the tasks were scheduled; if the responder list is empty, the listener is
    // never called.
    return true;  // registration happens asynchronously
  }


  /**
   * @param serviceName may be specified or empty
   * @return specified service  name or default constructed from local host 
   */
  private String normalizeServiceName(String serviceName)
  {
    if (serviceName != null && serviceName.length() > 0) {
      return serviceName;
    }
    String hostname;
    try {
      // Reached only when the name is null or empty.
      InetAddress localAddress = InetAddress.getLocalHost();
      hostname = ServiceDirectoryBase.getLocalHostname(localAddress.getHostName());
      
    } catch (UnknownHostException uhexn) {
      // Used when the local host cannot be resolved; this is logged as a warning, not an error.
      hostname = "localhost";
      m_logger.warn(new StringBuffer().append("Unable to get local host object for deriving service name, using \"")
                                      .append(hostname)
                                      .append("\"").toString(), uhexn);
    }
    return hostname;
  }
}
