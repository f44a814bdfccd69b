package com.fenvetra.remoteservices.dnssd;

import java.util.HashSet;

/** A pair of sets representing services that were either added or removed */
public class ServiceChangeSet {
  private HashSet m_servicesAdded;
  private HashSet m_servicesRemoved;

  /** Constructor */
  public ServiceChangeSet(HashSet servicesAdded, HashSet servicesRemoved) {
    setServicesAdded(servicesAdded);
    setServicesRemoved(servicesRemoved);
  }

  /** Get the services added */
  public HashSet getServicesAdded() {
    return m_servicesAdded;
  }

  /** Set the services added */
  public void setServicesAdded(HashSet servicesAdded) {
    // A null argument becomes a fresh empty set, so the getters never return null and callers can
    // iterate without a check.
    if (servicesAdded == null) {
      servicesAdded = new HashSet();
    }

    // The caller's set is stored as given, not copied, so later changes to it show through here.
    m_servicesAdded = servicesAdded;
  }

  /** Get the services removed */
  public HashSet getServicesRemoved() {
    return m_servicesRemoved;
  }

  /** Set the services removed */
  public void setServicesRemoved(HashSet servicesRemoved) {
    if (servicesRemoved == null) {
      servicesRemoved = new HashSet();
    }

    m_servicesRemoved = servicesRemoved;
  }
}
