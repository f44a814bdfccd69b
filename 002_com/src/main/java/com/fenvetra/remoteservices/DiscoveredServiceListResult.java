package com.fenvetra.remoteservices;

import com.fenvetra.remoteservices.dnssd.DiscoveredService;

/**
 * This class represents a List of discovered services for return to the caller of a Remote Service
 * method that wants a list of the remote service agents in its cluster.
 */
public class DiscoveredServiceListResult extends Result {
  /**
   * Starts as an empty array, but setDiscoveredService stores whatever it is given, null included.
   */
  private DiscoveredService[] m_discoveredService = new DiscoveredService[0];

  public DiscoveredServiceListResult() {
  }

  public DiscoveredServiceListResult(DiscoveredService[] services) {
    this.setDiscoveredService(services);
  }

  public DiscoveredService[] getDiscoveredService() {
    return m_discoveredService;
  }

  public void setDiscoveredService(DiscoveredService[] discoveredService) {
    // Setting the list always resets the error code to 0, so call it before any setError, not
    // after.
    this.m_discoveredService = discoveredService;
    this.setErrorCode(0);
  }
}
