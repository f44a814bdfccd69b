package com.fenvetra.remoteservices.dnssd;

import java.util.Vector;

/**
 * As a Vector, the key's equals and hashCode come from its three elements, so equal name, type and
 * domain hash alike. The public fields do not take part in this and should not be reassigned.
 */
class ServiceKey extends Vector {

  /** Composite key of service instance name, registration type and domain */

  public String m_name;
  public String m_type;
  public String m_domain;

  public ServiceKey(String name, String type, String domain) {
    m_name = name;
    m_type = type;
    m_domain = domain;
    this.add(name);
    this.add(type);
    this.add(domain);
  }

  public String toString() {
    return "Service[" + m_name + "," + m_type + "," + m_domain + "]";
  }
}
