package com.fenvetra.remoteservices.dnssd;

import java.util.Properties;

/**
 * Registration of service advertisements
 */
public interface ServiceRegistrar {
  /**
   * Register a new service, using the default registration domain
   */
  public boolean register (String name, String regtype, int port,
                           Properties txtRecord,
                           ServiceRegistrationListener listener);

  /**
   * Register a new service to be advertised in the given domain
   */
  public boolean register(String name, String regtype, String domain, int port, Properties txtRecord, ServiceRegistrationListener listener);
}
