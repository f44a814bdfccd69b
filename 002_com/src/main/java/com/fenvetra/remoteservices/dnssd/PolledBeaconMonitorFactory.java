/*
 * Builds PolledBeaconMonitor instances that share the timer and initial delay fixed when the
 * factory was created.
 */
package com.fenvetra.remoteservices.dnssd;

import java.util.Timer;

class PolledBeaconMonitorFactory implements BeaconMonitorFactory
   {
   
   private Timer m_timer ;
   private long m_initDelay ;
   
   /**
    * With no timer, each monitor creates and owns its own daemon timer and schedules its next poll
    * after DEFAULT_INITIAL_DELAY milliseconds.
    */
   public PolledBeaconMonitorFactory()
      {
      m_timer = null ;
      m_initDelay = PolledBeaconMonitor.DEFAULT_INITIAL_DELAY ;
      }
   
   public PolledBeaconMonitorFactory(Timer timer, long initDelay)
      {
      m_timer = timer ;
      m_initDelay = initDelay ;
      }
      
   public BeaconMonitor constructBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir)
      {
      return new PolledBeaconMonitor(beacon, svcdir, m_timer, m_initDelay) ;
      }
   
   }
