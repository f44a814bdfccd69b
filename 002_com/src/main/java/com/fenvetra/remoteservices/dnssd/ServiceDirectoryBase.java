package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;
import com.fenvetra.remoteservices.dnssd.event.ServiceFoundEvent;
import com.fenvetra.remoteservices.dnssd.event.ServiceLostEvent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of service directory, suitable for use by client library implementations
 **/
public abstract class ServiceDirectoryBase implements ServiceDirectory {
  protected Logger m_logger = LoggerFactory.getLogger(getClass());
  protected TreeMap m_services = new TreeMap();
  protected HashSet m_statics = new HashSet();
  protected ServiceIndex m_hostIndex = new ServiceIndex();
  protected ServiceIndex m_localhostnameIndex = new ServiceIndex();
  protected ServiceIndex m_ipaddrIndex = new ServiceIndex();
  protected ServiceIndex m_serviceNameIndex = new ServiceIndex();
  protected ServiceIndex m_urlIndex = new ServiceIndex();
  protected HashSet m_listeners = new HashSet();

  // Public interface
  // ----------------------------------------------------------------------

  /**
   * Return a list of the available services
   */
  public synchronized DiscoveredService[] get() {
    // The array is sized from the map before iterating; this is consistent only because the method
    // holds the directory lock, which add and remove also take.
    int numservices = m_services.size();
    DiscoveredService[] services = new DiscoveredService[numservices];
    Iterator it = m_services.values().iterator();

    for (int i = 0; i < numservices; i++) {
      services[i] = (DiscoveredService)it.next();
    }
    return services;
  }

  /**
   * Find a service with the provided hostname (short or fully qualified)
   */
  public synchronized DiscoveredService find(String agent) {
    if (agent == null) return null;

    // Lookups are case-insensitive because every index key is lowercased in addToIndexes, except
    // the IP address index.
    agent = agent.toLowerCase();
    // A trailing ":port" such as "host:8080" gives 8080; without one the port is 0 and the index
    // requires exactly one match for the name.
    int port = getPort(agent);
    // The lookup order is full hostname, IP address, the agent as a short name, its first label,
    // then URL; the first hit wins.
    DiscoveredService svc = m_hostIndex.getUnique(agent, port);

    if (svc == null) {
      svc = m_ipaddrIndex.getUnique(agent, port);
    }

    if (svc == null) {
      svc = m_localhostnameIndex.getUnique(agent, port);
    }
    String localhostname = getLocalHostname(agent);

    if (svc == null) {
      svc = m_localhostnameIndex.getUnique(localhostname, port);
    }

    if (svc == null) {
      svc = m_urlIndex.getUnique(agent);
    }

    return svc;
  }

  /**
   * Find a service which implements the given service (i.e. with the given instance name,
   * registration type, and domain name)
   */
  public synchronized DiscoveredService find (String serviceName, String regType,
                                              String domain) {
    ServiceKey key = getServiceKey(serviceName, regType, domain);
    DiscoveredService svc = m_serviceNameIndex.getUnique(key);
    return svc;
  }

  private int getPort(String server) {
    if (server == null) return 0;
    int colonIdx = server.lastIndexOf(':');
    if (colonIdx < 0) return 0;

    String portPortion = server.substring(colonIdx + 1);

    try {
      int port = Integer.parseInt(portPortion);
      return port;
    } catch (NumberFormatException nfexn) {
      return 0;
    }
  }

  /**
   * Add a service dynamically (i.e. identified by the network); this
   * can be overridden in subclasses if additional bookkeeping is required
   */
  protected synchronized void addDynamic(DiscoveredService svc) {
    add(svc);
  }

  /**
   * Add the indicated service to the service directory
   */
  private synchronized void add(DiscoveredService svc) {
    if (svc == null) return;

    Object key = getKey(svc);
    Object previousEntry = m_services.get(key);
    // Entries are keyed by URL, so re-adding a service with the same URL replaces the old one.
    DiscoveredService oldsvc = (previousEntry instanceof DiscoveredService) ?
      (DiscoveredService)previousEntry : null;
    m_services.put(key, svc);
    boolean wasAdded = (oldsvc == null);

    // The old entry is taken out of the indexes only when it is a different object; re-adding the
    // same instance leaves its index entries, and the set-based indexes ignore the duplicate add.
    if ((!wasAdded) && (svc != oldsvc)) {
      removeFromIndexes(oldsvc);
    }

    m_logger.debug(this + " Added " + svc);
    addToIndexes(svc);
    // Listeners are notified from a copy of the list while the directory lock is held, so a
    // listener can add or remove listeners without disturbing this loop.
    ServiceDirectoryListener[] listeners = getListenerSnapshot();
    ServiceFoundEvent event = new ServiceFoundEvent(this, svc);

    for (int i = 0; i < listeners.length; i++) {
      ServiceDirectoryListener listener = listeners[i];

      listener.serviceFound(event);
    }
  }

  private void addToIndexes(DiscoveredService svc) {
    String hostname = svc.getHostname().toLowerCase();
    m_hostIndex.put(hostname, svc);
    String localhostname = getLocalHostname(hostname).toLowerCase();
    m_localhostnameIndex.put(localhostname, svc);
    m_ipaddrIndex.put(svc.getIpAddress(), svc);
    ServiceKey svcKey = getServiceKey(svc);
    m_serviceNameIndex.put(svcKey, svc);
    String url = svc.getUrl().toLowerCase();
    m_urlIndex.put(url, svc);
  }

  private ServiceKey getServiceKey(DiscoveredService svc) {
    ServiceKey key =
      getServiceKey(svc.getServiceName(), svc.getRegtype(), svc.getDomain());
    return key;
  }

  private ServiceKey getServiceKey(String name, String type, String domain) {
    ServiceKey key = new ServiceKey(name, type, domain);
    return key;
  }

  /**
   * Remove a service identified dynamically by the network
   */
  protected synchronized void removeDynamic(DiscoveredService svc) {
    // Static services stay when the network withdraws them; only removeStatic deletes them.
    if (!m_statics.contains(svc)) {
      remove(svc);
    }
  }

  private synchronized void remove(DiscoveredService svc) {
    Object key = getKey(svc);

    if (key == null) return;

    // The removal is by URL, so any stored service with the same URL is dropped, and the indexes
    // are cleaned using the stored object.
    Object previousEntry = m_services.remove(key);
    boolean wasFound = (previousEntry != null);

    if (!wasFound) return;

    m_logger.debug("Removed " + svc);
    removeFromIndexes((DiscoveredService)previousEntry);
    ServiceLostEvent event = new ServiceLostEvent(this, svc);
    ServiceDirectoryListener[] listeners = getListenerSnapshot();

    for (int i = 0; i < listeners.length; i++) {
      ServiceDirectoryListener listener = listeners[i];

      listener.serviceLost(event);
    }
  }

  private Object getKey(DiscoveredService svc) {
    if (svc == null) return null;

    String key = svc.getUrl();

    return key;
  }

  private void removeFromIndexes(DiscoveredService svc) {
    String hostname = svc.getHostname().toLowerCase();
    m_hostIndex.remove(hostname, svc);
    String localhostname = getLocalHostname(hostname).toLowerCase();
    m_localhostnameIndex.remove(localhostname, svc);
    m_ipaddrIndex.remove(svc.getIpAddress(), svc);
    ServiceKey svcKey = getServiceKey(svc);
    m_serviceNameIndex.remove(svcKey, svc);
    String url = svc.getUrl().toLowerCase();
    m_urlIndex.remove(url, svc);
  }

  /**
   * Add a static service (i.e. not identified by the network)
   */
  public void addStatic(DiscoveredService svc) {
    if (svc == null) return;

    // The set of statics is updated and the directory change is made under one lock, so a
    // concurrent removeDynamic check cannot interleave with them.
    synchronized (this) {
      m_statics.add(svc);
      add(svc);
    }
  }

  /**
   * Remove the given static service
   */
  public void removeStatic(DiscoveredService svc) {
    synchronized (this) {
      m_statics.remove(svc);
      remove(svc);
    }
  }

  /**
   * "a.b.c.d" IP addresses are returned whole, and "host.example.com" gives "host"; a name without
   * a dot is returned unchanged.
   */
  public static String getLocalHostname(String hostname) {
    if (hostname == null) return null;

    String ipAddrPattern = "^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+$";
    boolean isIpAddr = hostname.matches(ipAddrPattern);

    if (isIpAddr) return hostname;

    int dotIndex = hostname.indexOf('.');

    if (dotIndex < 0) return hostname;

    String localhostname = hostname.substring(0, dotIndex);

    return localhostname;
  }

  /**
   * Add a ServiceDirectoryListener to which to send service found/lost events
   */
  public synchronized void addServiceDirectoryListener(ServiceDirectoryListener listener) {
    // Take a snapshot of the current services, register the listener,
    // then report each existing service to it.
    DiscoveredService[] svcs = get();
    synchronized (m_listeners) {
      m_listeners.add(listener);
    }

    for (int i = 0; i < svcs.length; i++) {
      DiscoveredService svc = svcs[i];
      ServiceFoundEvent event = new ServiceFoundEvent(this, svc);

      listener.serviceFound(event);
    }
  }

  /**
   * Remove a previously-added ServiceDirectoryListener
   */
  public void removeServiceDirectoryListener(ServiceDirectoryListener listener) {
    synchronized (m_listeners) {
      m_listeners.remove(listener);
    }
  }

  private ServiceDirectoryListener[] getListenerSnapshot() {
    ServiceDirectoryListener[] listeners = null;

    synchronized (m_listeners) {
      listeners = new ServiceDirectoryListener[m_listeners.size()];
      Iterator it = m_listeners.iterator();

      for (int i = 0; i < listeners.length; i++) {
        listeners[i] = (ServiceDirectoryListener)it.next();
      }
    }
    return listeners;
  }

  /**
   * Empty the service directory of dynamically added services
   */
  public synchronized void clear() {
    // This iterates a copy, because removeDynamic changes the map; statics survive the clear.
    DiscoveredService[] svcs = get();

    for (int i = 0; i < svcs.length; i++) {
      DiscoveredService svc = svcs[i];
      removeDynamic(svc);
    }
  }
}
