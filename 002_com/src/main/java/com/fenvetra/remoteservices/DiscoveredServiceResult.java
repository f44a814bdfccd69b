package com.fenvetra.remoteservices;

import com.fenvetra.remoteservices.dnssd.DiscoveredService;

/**
 * This class represents a Result block reporting a DiscoveredService object for
 * return to the caller of a Remote Service method that wants a single
 * DiscoveredService object.
 */
public class DiscoveredServiceResult extends Result {
  private DiscoveredService m_discoveredService;

  public DiscoveredServiceResult() {
  }

  public DiscoveredServiceResult(DiscoveredService svc) {
    this.setDiscoveredService(svc);
  }

  public DiscoveredService getDiscoveredService() {
    return m_discoveredService;
  }

  public void setDiscoveredService(DiscoveredService discoveredService) {
    // Setting the service always resets the error code to 0, so it has to come before any setError
    // call.
    this.m_discoveredService = discoveredService;
    this.setErrorCode(0);
  }
}
