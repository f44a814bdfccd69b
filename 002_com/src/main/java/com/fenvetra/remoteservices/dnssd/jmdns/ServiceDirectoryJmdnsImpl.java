/*
 * Keeps a directory of DNS-SD services of one registration type in one domain, filled from JmDNS
 * responder events. The constructor builds the full type string, and registerListener and
 * unregisterListener attach or detach one shared listener under that type on each responder in a
 * list. When a responder reports a service added, the listener queues an immediate resolve request
 * on its daemon timer. The resolved event becomes a DiscoveredService passed to addDynamic, and a
 * removal looks the service up by name and passes it to removeDynamic. Events are dropped unless
 * the parent discovery object is running and still holds the responder that sent them.
 */
package com.fenvetra.remoteservices.dnssd.jmdns;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.jmdns.ServiceEvent;
import com.fenvetra.jmdns.ServiceInfo;
import com.fenvetra.jmdns.ServiceListener;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectoryBase;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDirectoryJmdnsImpl
extends ServiceDirectoryBase
{
    private Logger m_logger = LoggerFactory.getLogger(getClass());

    private ServiceDiscoveryJmdnsImpl m_parent;
    
    /**
     * Default domain, kept when the constructor gets a null or empty domain.
     */
    private String m_domain = "local.";
	private String m_type;
    private ServiceListener m_svcListener;

	public ServiceDirectoryJmdnsImpl(ServiceDiscoveryJmdnsImpl parent)
	{
		// Passing "" as the domain selects the default "local.".
		this(parent, "", RemoteServicesProperties.instance().getServiceRegtype());
	}

	public ServiceDirectoryJmdnsImpl(ServiceDiscoveryJmdnsImpl parent, String regType)
	{
		this(parent, "", regType);
	}

	public ServiceDirectoryJmdnsImpl(ServiceDiscoveryJmdnsImpl parent, String domain, String regType)
	{
        m_svcListener = new JmdnsServiceListener();
        
        m_parent = parent;
		if ((domain != null) && (domain.length() > 0))
			m_domain = domain;

		// Normalises regType to end in a dot, so "_http._tcp" and "_http._tcp." both give
		// "_http._tcp.local." with the default domain; regType must not be null.
		if (!regType.endsWith("."))
			regType = regType + ".";

		// Fully qualified type, the key under which the listener is added to and removed from each
		// responder.
		m_type = regType + m_domain;
	}

	/**
	 * A null list is ignored; every element must be a JmDNS or the cast throws.
	 */
	public void registerListener(List responders)
	{
	    if (responders == null)
	        return;
	    for (Iterator it = responders.iterator(); it.hasNext(); )
	    {
	        JmDNS jmdns = (JmDNS)(it.next());
	        jmdns.addServiceListener(m_type, m_svcListener);
	    }
	}

    public void unregisterListener(List responders)
    {
        if (responders == null)
            return;
        for (Iterator it = responders.iterator(); it.hasNext(); )
        {
            JmDNS jmdns = (JmDNS)(it.next());
            jmdns.removeServiceListener(m_type, m_svcListener);
        }
    }

	public String getDomain()
	{
		return m_domain;
	}

	public String getType()
	{
		return m_type;
	}

	public ServiceListener getServiceListener() { return m_svcListener; }

	/**
	 * Builds "hostname (address)" for log lines; if getInterface throws IOException, placeholder
	 * text is used so logging still succeeds.
	 */
	private static String getIdentifyingText(JmDNS jmdns)
	{
        String retval = jmdns.getHostName();
        try
        {
            InetAddress addr = jmdns.getInterface();
            retval += " (" + addr + ")";
        }
        catch (IOException exn)
        {
            retval += " (error getting IP address)";
            LoggerFactory.getLogger(ServiceDirectoryJmdnsImpl.class)
            .debug("Error getting IP address on responder " + jmdns + ": " + exn);
        }
        return retval;
	}

	/**
	 * Returns null for a null info, which gotResolvedServiceInfo treats as nothing to add; the
	 * domain comes from the caller, not from info.
	 */
	private DiscoveredService createService(String domain, ServiceInfo info)
	{
        if (info == null)
            return null;
		DiscoveredService svc = new DiscoveredService();
		svc.setDomain(domain);
		svc.setRegtype(getRegType(info.getType(), domain));
		svc.setServiceName(info.getName());
		svc.setPort(info.getPort());
		svc.setTxtProperties(getTxtProperties(info));
		svc.setResolvedInetInfo(info.getInetAddress());
		return svc;
	}

    /**
     * Strips the domain suffix from the full type; e.g. "_http._tcp.local." with domain "local."
     * finds ".local." at index 10 and returns "_http._tcp.". If the suffix is absent the type is
     * returned unchanged.
     */
    private static String getRegType(String jmdnsType, String domain)
    {
        // If the passed-in domain is foo, then looking for the string
        // ".foo" is close enough, since jmdnsType will (usually) end in ".foo."
        String dotDomain = "." + domain;
        int dotDomainIdx = jmdnsType.lastIndexOf(dotDomain);
        if (dotDomainIdx < 0)
            return jmdnsType;
        String regType = jmdnsType.substring(0, dotDomainIdx + 1);
        return regType;
    }

    /**
     * Copies each TXT property name with its string value into a new Properties object.
     */
    public static Properties getTxtProperties(ServiceInfo info)
	{
		Properties txtProperties = new Properties();
		for (Enumeration en = info.getPropertyNames(); en.hasMoreElements(); )
		{
			String name = (String)en.nextElement();
			String value = info.getPropertyString(name);
			txtProperties.setProperty(name, value);
		}
		return txtProperties;
	}

    public void reconfirm(DiscoveredService svc)
	{
        // Reconfirmation is done by the parent on its current responders.
        m_parent.reconfirmRecord(svc);
	}

	class JmdnsServiceListener
	implements ServiceListener
	{
	    /**
	     * Daemon timer, so queued resolve tasks do not keep the JVM alive; its single thread runs
	     * tasks in the order scheduled.
	     */
	    private Timer m_resolveTimer;
	    
	    public JmdnsServiceListener()
	    {
	        m_resolveTimer = new Timer(true);
	    }
	    
	    /**
	     * The responder check drops events from responders that renew or shutdown have already
	     * cleared from the parent.
	     */
	    private boolean shouldIgnoreEvent(ServiceEvent evt)
	    {
	        if (evt == null)
	            return ignoredEvent("Null ServiceEvent");
            if (!m_parent.isRunning())
                return ignoredEvent("ServiceDirectory not in a running state (probably "
                        + m_parent.getStateText() + ")");
            if (!m_parent.isResponderInUse(evt.getDNS()))
                return ignoredEvent("discarded responder " + evt.getDNS());
	        return false;
	    }
	    
	    private boolean ignoredEvent(String msg)
	    {
	        m_logger.debug("Ignoring event: " + msg);
	        return true;
	    }

	    public void serviceAdded(ServiceEvent evt)
	    {
            if (shouldIgnoreEvent(evt))
                return;
	        logEvent("Added", evt);
	        
            JmDNS jmdns = evt.getDNS();
            String name = evt.getName();
            String type = evt.getType();
	        // The resolve request runs on the timer thread instead of the thread delivering this
	        // event.
	        TimerTask requestResolveTask = new ResolveTask(jmdns, type, name);
	        m_resolveTimer.schedule(requestResolveTask, 0);
	    }
	    
	    /**
	     * Initiate resolution of a service.
	     *
	     */
	    class ResolveTask
	    extends TimerTask
	    {
	        private JmDNS m_jmdns;
	        private String m_type;
	        private String m_name;
	        
	        public ResolveTask(JmDNS jmdns, String type, String name)
	        {
	            m_jmdns = jmdns;
	            m_type = type;
	            m_name = name;
	        }
	        
	        public void run()
	        {
                // A 1 ms wait keeps the task short; resolved data is handled through
                // serviceResolved.
                int waitTimeMillis = 1; // don't really wait
                m_jmdns.requestServiceInfo(m_type, m_name, waitTimeMillis);
	        }
	    }

	    public void serviceRemoved(ServiceEvent evt)
	    {
	        if (shouldIgnoreEvent(evt))
	            return;
	        logEvent("Removed", evt);
            String name = evt.getName();
            
            // Looks up by service name only; the event type is not compared.
            DiscoveredService svc = ServiceDirectoryJmdnsImpl.this.find(name);
            if (svc == null)
            {
                ServiceDirectoryJmdnsImpl.this.m_logger.warn("serviceRemoved but not found by name \""
                        + name + "\", not removing any service.");
            }
            else
            {
                ServiceDirectoryJmdnsImpl.this.removeDynamic(svc);
            }
		}
	    

        public void serviceResolved(ServiceEvent evt)
        {
            if (shouldIgnoreEvent(evt))
                return;
            logEvent("Resolved", evt);
            ServiceInfo info = evt.getInfo();
            gotResolvedServiceInfo(info);
        }
	    
	    private void gotResolvedServiceInfo(ServiceInfo info)
	    {
	        // Uses this directory's domain, not one taken from the event.
	        DiscoveredService svc = createService(m_domain, info);
	        if (svc == null)
	            return;
	        ServiceDirectoryJmdnsImpl.this.addDynamic(svc);
	    }

	    private String logEvent(String eventName, ServiceEvent evt)
	    {
            String eventDescription = "service" + eventName
            + " on " + getIdentifyingText(evt.getDNS())
            + ": name=" + evt.getName() + " type=" + evt.getType()
            + " info=" + evt.getInfo();
            m_logger.info(eventDescription);
	        return eventDescription;
	    }

	}

}
