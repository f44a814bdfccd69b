/*
 * Default factory that builds plain BeaconMonitor objects, which poll once when constructed.
 */
package com.fenvetra.remoteservices.dnssd;

class BeaconMonitorBaseFactory implements BeaconMonitorFactory
   {
  
   public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir)
      {
      return new BeaconMonitor(beacon, svcdir) ;
      }

   }
