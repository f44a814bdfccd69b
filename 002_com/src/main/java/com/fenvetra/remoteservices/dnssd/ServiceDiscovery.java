package com.fenvetra.remoteservices.dnssd;

/**
 * Provides access to ServiceRegistrar and ServiceDirectory implementations
 */
public interface ServiceDiscovery {
  /**
   * Create a service registrar
   */
  public ServiceRegistrar createRegistrar ();

  /**
   * Create a service registrar with an explicit service instance name
   */
  public ServiceRegistrar createRegistrar (String name);

  /**
   * Create a service directory set to the default domain
   */
  public ServiceDirectory createDirectory ();

  /**
   * Create a service directory set to the given domain
   */
  public ServiceDirectory createDirectory (String domain);

  /**
   * Create a service directory set to the given domain, which will list
   * services of the specified type
   */
  public ServiceDirectory createDirectory (String domain, String regType);

  /**
   * Force service registration and/or discovery for this ServiceDiscovery object
   */
  public void renew ();

  /**
   * Shut down this ServiceDiscovery object
   */
  public void shutdown ();
}
