package com.fenvetra.remoteservices.dnssd;

import com.fenvetra.remoteservices.dnssd.event.ServiceDirectoryListener;

/**
 * A repository for available DiscoveredService's (service advertisements). A naive client can
 * simply call get() to see what services are available, though multiple concurrent calls to get()
 * may return different results if services appear or disappear in between.
 *
 * In addition, services can be found in several ways:
 *   - Via find(String), where the parameter is either a hostname (short or fully qualified),
 *      an IP address or a url
 *   - Via find(String, String, String), using the instance name, registration type and domain
 */
public interface ServiceDirectory {
  /**
   * Return a list of the available services
   */
  public DiscoveredService[] get();

  /**
   * Find a service with the provided hostname (short or fully qualified)
   */
  public DiscoveredService find(String hostname);

  /**
   * Find a service which implements the given service (i.e. with the given instance name,
   * registration type, and domain name)
   */
  public DiscoveredService find(String serviceName, String regtype, String domain);

  /**
   * Add a service explicitly; this is similar to a network service listing, but is always possible
   * for this process to view
   */
  public void addStatic(DiscoveredService svc);

  /**
   * Remove a static service reference
   */
  public void removeStatic(DiscoveredService svc);

  /**
   * Add a listener to be notified when services are discovered or withdrawn. Note that if the
   * service directory is populated before the listener is registered, then the listener's
   * "serviceFound" method will be called once for each existing service.
   */
  public void addServiceDirectoryListener(ServiceDirectoryListener listener);

  /**
   * Remove a listener previously added via addServiceDirectoryListener().
   */
  public void removeServiceDirectoryListener(ServiceDirectoryListener listener);

  /**
   * Notify this service directory that the specified service may no longer be alive, and that
   * it should be confirmed.
   */
  public void reconfirm(DiscoveredService svc);
}
