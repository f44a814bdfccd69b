package com.fenvetra.remoteservices.dnssd;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * Each monitor reads the service directory given by the polled 
 * beacon. It sets a timer to do this work every so often using 
 * some sort of incrementally growing timer.
 *
 */
public class PolledBeaconMonitor extends BeaconMonitor
   {
   public static final long DEFAULT_INITIAL_DELAY = 1000 ;
   public static final long DEFAULT_DELAY = 1000 ;
   public static final long MAX_DELAY = 3600 * 1000 ; // one hour.
   private boolean m_thisDoesOwnTimer = false ;
   private Timer m_timer ;
   private long m_delay = DEFAULT_DELAY ; 

   public PolledBeaconMonitor(DiscoveredService beacon, ServiceDirectory svcdir, Timer timer, long initialDelay)
      {
      super(beacon, svcdir) ;
      if (timer==null)
         {
         // A daemon timer does not keep the JVM alive, and it is cancelled only by this monitor.
         timer = new Timer(true) ; // run as daemon.
         m_thisDoesOwnTimer = true ;
         }
      m_timer = timer ;
      // The superclass constructor has already polled once, so this scheduled task is the second
      // poll.
      m_timer.schedule(new UpdateTask(), initialDelay) ;
      }

   class UpdateTask extends TimerTask 
      {
      public void run()
         {
         updateServices() ;
         if (!isCancelled())
            m_timer.schedule(new UpdateTask(), m_delay) ;
         // The delay quadruples after each run, up to one hour: 1 s, 4 s, 16 s, 64 s and so on. It
         // still grows after cancellation.
         m_delay = Math.min(MAX_DELAY, m_delay * 4) ;
         }
      }
   
   public void cancel()
      {
      super.cancel() ;
      if (m_thisDoesOwnTimer)
         m_timer.cancel() ;
      }
   
   public static BeaconMonitorFactory createFactory()
      {
      return new PolledBeaconMonitorFactory() ;
      }
   
   public static BeaconMonitorFactory createFactory(Timer timer, long initDelay)
      {
      return new PolledBeaconMonitorFactory(timer, initDelay) ;
      }
      
   }
