/*
 * Lets callers choose which BeaconMonitor subclass is built for each beacon.
 */
package com.fenvetra.remoteservices.dnssd;

public interface BeaconMonitorFactory
   {
   
   public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir) ;
   
   }
