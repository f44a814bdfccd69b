/*
 * Creates one JmDNS responder per non-loopback IPv4 address of each network interface and hands
 * out registrars and directories bound to them. A synchronized state field with a generation
 * counter moves from CONSTRUCTING to RUNNING, and from RUNNING to SHUTDOWN or through RENEWING
 * back to RUNNING. The creation methods return null unless RUNNING. Directories are tracked so
 * that shutdown and renew can detach their listeners from the old responders, close those
 * responders, clear each directory's contents, and on renew attach the directories to newly built
 * responders. Directories call isResponderInUse to drop events from responders already removed.
 */
package com.fenvetra.remoteservices.dnssd.jmdns;

import com.fenvetra.jmdns.JmDNS;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ServiceDiscovery interface, based on JmDNS.
 */
public class ServiceDiscoveryJmdnsImpl
implements ServiceDiscovery
{
    private Logger m_logger = LoggerFactory.getLogger(getClass());

	/**
	 * FIRST_STATE, LAST_STATE and NUM_STATES bound the state values 0 to 3; CONSTRUCTING shares 0
	 * with FIRST_STATE.
	 */
	public static final int FIRST_STATE		= 0;
	public static final int CONSTRUCTING	= 0;
	public static final int RUNNING			= 1;
	public static final int RENEWING		= 2;
	public static final int SHUTDOWN		= 3;
	public static final int LAST_STATE		= 3;
	public static final int NUM_STATES		= 4;

	private int m_state = CONSTRUCTING;
	/**
	 * Incremented on every state change and used to tag shutdown and renew log lines; the
	 * constructor's change to RUNNING makes it 1, so the first renew is logged as "renew-2".
	 */
	private long m_stateGenerationNumber = 0L;

	private ResponderCollection m_responders;
    private Set m_directories;

	public ServiceDiscoveryJmdnsImpl()
	throws IOException
	{
	    // Synchronized because createDirectory adds while shutdown and renew copy; iteration is
	    // done only on copies.
	    m_directories = Collections.synchronizedSet(new HashSet());
	    m_responders = createResponders();
	    // createResponders handles IOException itself, so construction reaches RUNNING even with
	    // an empty responder collection.
	    changeState(RUNNING);
	}

	private ResponderCollection createResponders()
	{
	    ResponderCollection responders = new ResponderCollection();
        try
        {
            for (Enumeration nics = NetworkInterface.getNetworkInterfaces();
                    nics.hasMoreElements(); )
            {
                NetworkInterface nic = (NetworkInterface)nics.nextElement();
                for (Enumeration addrs = nic.getInetAddresses();
                        addrs.hasMoreElements(); )
                {
                    InetAddress addr = (InetAddress)addrs.nextElement();
                    // Only non-loopback IPv4 addresses get a responder; the class test excludes
                    // any Inet6Address subclass.
                    if (!addr.isLoopbackAddress() && !Inet6Address.class.isAssignableFrom(addr.getClass()))
                    {
                        try
                        {
                            // A failure on one address is logged and skipped, and the remaining
                            // addresses are still tried.
                            JmDNS jmdns = new JmDNS(addr);
                            responders.add(jmdns, nic);
                            m_logger.debug("Created a JmDNS for address " + addr
                                    + ", the jmdns is (currently) bound to hostname"
                                    + " " + jmdns.getHostName());
                        }
                        catch (IOException ioexn)
                        {
                            m_logger.debug("Exception creating JmDNS instance for interface " + addr
                                    + ": " + ioexn);
                        }
                    }
                    else
                    {
                        m_logger.debug("Skipping " + (addr.isLoopbackAddress() ? "loopback address" : "IPv6 address")
                                + " " + addr
                                + " while creating JmDNS instances");
                    }
                }
            }
            /*
             * Supply a default if all interfaces are filtered
             */
            if (responders.size() == 0)
            {
                // Fallback responder with no interface association, so it is returned only when no
                // interface name is given.
                JmDNS jmdns = new JmDNS();
                responders.add(jmdns);
                m_logger.info("No acceptable network interfaces found, using a single default JmDNS bound to "
                        + jmdns.getHostName());
            }
        }
        catch (IOException ioexn)
        {
            // Failure listing interfaces or creating the fallback leaves whatever was collected,
            // possibly nothing.
            m_logger.error("createResponders: " + ioexn);
        }
	    
	    return responders;
	}

	public ServiceRegistrar createRegistrar()
	{
		return createRegistrar(null);
	}

    public ServiceRegistrar createRegistrar(String networkInterface)
	{
	    if (!isRunning())
	    {
	        m_logger.warn("createRegistrar(" + networkInterface + ") "
	                + "returning null because ServiceDiscovery was not running "
	                + "(probably in " + getStateText() + " state)");
	        return null;
	    }

	    // A null name selects all responders; an unknown name yields an empty list.
	    List responders = m_responders.getRespondersForInterface(networkInterface);
		ServiceRegistrar sr = new ServiceRegistrarJmdnsImpl(responders);
		return sr;
	}

	public ServiceDirectory createDirectory()
	{
		return createDirectory(RemoteServicesProperties.instance().getServiceRegtype());
	}

	public ServiceDirectory createDirectory(String regType)
	{
		// Domain is given as "local." here, the same value the directory uses by default.
		return createDirectory("local.", regType);
	}

	public ServiceDirectory createDirectory(String domain, String regType)
	{
        if (!isRunning())
        {
            m_logger.warn("createDirectory(\"" + domain + "\", \"" + regType + "\") "
                    + "returning null because ServiceDiscovery was not running "
                    + "(probably in " + getStateText() + " state)");
            return null;
        }
	    
        ServiceDirectoryJmdnsImpl sd =
            new ServiceDirectoryJmdnsImpl(this, domain, regType);
        // The new directory listens only on the responders present now; later renews reach it
        // through m_directories.
        List responders = m_responders.getRespondersSnapshot();
        sd.registerListener(responders);
        // Added only after its listener is registered, so shutdown and renew see every tracked
        // directory as attached.
        m_directories.add(sd);
		return sd;
	}

	public boolean isRunning()
	{
		boolean retval = (getState() == RUNNING);
		return retval;
	}

	public boolean isShutdown()
	{
	    boolean retval = (getState() == SHUTDOWN);
	    return retval;
	}
	
	public void shutdown()
	{
        if (!isRunning())
        {
            m_logger.info("shutdown returning immediately in non-running state (probably "
                    + getStateText() + ")");
            return;
        }

        // Changing state first makes directory listeners ignore events and makes the create
        // methods return null during teardown.
        long generationNumber = changeState(SHUTDOWN);
        final String id = "shutdown-" + generationNumber;
        List oldResponders;
        // Taking the copy and clearing under the collection's lock keeps any other synchronized
        // call from landing between them; after this, isResponderInUse is false for every old
        // responder.
        synchronized (m_responders)
        {
            oldResponders = m_responders.getRespondersSnapshot();
            m_responders.clear();
        }
        List directories = getDirectoriesSnapshot();
        // Listeners are detached before each responder is closed, so directories stop receiving
        // events from it.
        unregisterDirectoriesFromResponders(oldResponders, directories);
        for (Iterator it = oldResponders.iterator(); it.hasNext(); )
        {
            final JmDNS jmdns = (JmDNS)(it.next());
            final String jmdnsText = jmdns + " on " + jmdns.getHostName();
            m_logger.info(id + ": about to close " + jmdnsText);
            // Unlike renew, each responder is closed on the calling thread, so shutdown returns
            // only after all are closed.
            jmdns.close();
            m_logger.info(id + ": closed " + jmdnsText);
        }
        clearDirectories(id, directories);
	}
	
	/**
	 * Closes the current JmDNS objects in the background and replaces
	 * them with newly created ones.
	 */
	public void renew()
	{
        if (!isRunning())
        {
            m_logger.info("renew returning immediately in non-running state (probably "
                    + getStateText() + ")");
            return;
        }

        // RENEWING makes listeners drop events until the new responders are in place.
        long generationNumber = changeState(RENEWING);
	    final String id = "renew-" + generationNumber;
	    List oldResponders;
	    synchronized (m_responders)
	    {
	        oldResponders = m_responders.getRespondersSnapshot();
	        m_responders.clear();
	    }
	    List directories = getDirectoriesSnapshot();
	    unregisterDirectoriesFromResponders(oldResponders, directories);
	    for (Iterator it = oldResponders.iterator(); it.hasNext(); )
	    {
	        final JmDNS jmdns = (JmDNS)(it.next());
	        final String jmdnsText = jmdns + " on " + jmdns.getHostName();
	        TimerTask task = new TimerTask()
	        {
	            public void run()
	            {
                    m_logger.info(id + ": about to close " + jmdnsText);
                    jmdns.close();
                    m_logger.info(id + ": closed " + jmdnsText);
	            }
	        };
	        // Each old responder is closed on its own daemon timer thread, so renew does not wait
	        // for closing.
	        new Timer(true).schedule(task, 0);
	    }
	    // New responders are built while the old ones may still be closing in the background.
	    ResponderCollection newResponders = createResponders();
	    // Directories are emptied before the switch, so entries found by old responders are
	    // discarded.
	    clearDirectories(id, directories);
	    // Swaps contents into the existing collection object rather than reassigning the field, so
	    // its lock and identity stay the same.
	    m_responders.replace(newResponders);
	    // RUNNING is restored before listeners are re-registered, so events from new responders
	    // are accepted from the start.
	    changeState(RUNNING);
	    registerDirectoriesWithResponders(newResponders.getRespondersSnapshot(), directories);
	}
	
	private void clearDirectories(String id, List directories)
	{
        // Counter used only to label directories in log lines.
        int i = 0;
        for (Iterator dirspot = directories.iterator(); dirspot.hasNext(); )
        {
            ServiceDirectoryJmdnsImpl dir = (ServiceDirectoryJmdnsImpl)(dirspot.next());
            String dirId = "dir#" + i + ": " + dir;
            m_logger.info(id + ": about to clear " + dirId);
            dir.clear();
            m_logger.info(id + ": cleared " + dirId);
            i++;
        }
	}
	
	private void unregisterDirectoriesFromResponders(List oldResponders, List directories)
	{
        for (Iterator dirspot = directories.iterator(); dirspot.hasNext(); )
        {
            ServiceDirectoryJmdnsImpl dir = (ServiceDirectoryJmdnsImpl)(dirspot.next());
            dir.unregisterListener(oldResponders);
        }
	}
	
	private void registerDirectoriesWithResponders(List newResponders, List directories)
	{
	    for (Iterator dirspot = directories.iterator(); dirspot.hasNext(); )
	    {
	        ServiceDirectoryJmdnsImpl dir = (ServiceDirectoryJmdnsImpl)(dirspot.next());
	        dir.registerListener(newResponders);
	    }
	}
	
	private List getDirectoriesSnapshot()
	{
	    List snapshot;
	    synchronized (m_directories)
	    {
	        // Copy made under the synchronized set's own lock, which iteration over such a set
	        // requires.
	        snapshot = new ArrayList(m_directories);
	    }
	    return snapshot;
	}

	public boolean isResponderInUse(JmDNS responder)
	{
		// Used by directory listeners to reject events from responders removed by shutdown or
		// renew.
		boolean retval = m_responders.isRegistered(responder);
		return retval;
	}
	
	
	public int getState()
	{
		int retval;
		synchronized (this)
		{
			retval = m_state;
		}
		return retval;
	}

	public String getStateText()
	{
		synchronized (this)
		{
			switch (m_state)
			{
			case CONSTRUCTING: return "CONSTRUCTING";
			case RUNNING: return "RUNNING";
			case RENEWING: return "RENEWING";
			case SHUTDOWN: return "SHUTDOWN";
			// Covers any value outside the four known states.
			default: return "Unknown(" + m_state + ")";
			}
		}
	}

	/**
	 * Returns the incremented generation number, read under the same lock as the state change.
	 */
	private long changeState(int newState)
	{
		long retval;
		synchronized (this)
		{
			m_state = newState;
			m_stateGenerationNumber++;
			retval = m_stateGenerationNumber;
		}
		return retval;
	}

    public void reconfirmRecord(final DiscoveredService svc)
    {
        if (svc == null)
            return;
        final String name = svc.getServiceName();
        final String type = svc.getRegtype();
        final String domain = svc.getDomain();
        // Regtype keeps its trailing dot, so "_http._tcp." and "local." join as
        // "_http._tcp.local.".
        final String fqType = type + domain;
        // Copy taken now, so a later renew does not change which responders the task contacts.
        final List responders = m_responders.getRespondersSnapshot();
        TimerTask reconfirmTask = new TimerTask()
        {
            public void run()
            {
                for (Iterator it = responders.iterator(); it.hasNext(); )
                {
                    JmDNS jmdns = (JmDNS)(it.next());
                    m_logger.debug("Reconfirming " + svc);
                    jmdns.reconfirmServiceInfo(fqType, name);
                    m_logger.debug("Reconfirmed " + svc);
                }
            }
        };
        // Runs on a fresh daemon timer, so the caller does not wait for reconfirmation.
        new Timer(true).schedule(reconfirmTask, 0);
    }
    
    /**
     * Like a Set, but associates NetworkInterface names with subsets of elements.
     *
     */
    class ResponderCollection
    {
        /**
         * Every responder in the collection, including one added without an interface.
         */
        private HashSet m_jmdnsObjects;
        /**
         * Maps an interface name to a HashSet of the responders created for it.
         */
        private HashMap m_networkInterfaceMap;
        
        public ResponderCollection()
        {
            m_jmdnsObjects = new HashSet();
            m_networkInterfaceMap = new HashMap();
        }
        
        public synchronized int size() { return m_jmdnsObjects.size(); }
        
        /**
         * Returns a List containing all elements in this collection.
         * @return A new copy of the contents of this collection.
         */
        public synchronized List getRespondersSnapshot()
        {
            return new ArrayList(m_jmdnsObjects);
        }

        public synchronized boolean add(JmDNS jmdns)
        {
            return add(jmdns, null);
        }

        /**
         * Adds an element to this collection, optionally associating
         * it with the passed-in network interface.  Just like Set.add,
         * does nothing if the element is already in the collection.
         * @param jmdns  The element to add.
         * @param nic  The network interface associated with the element,
         *              or null if no association is desired.
         * @return  True if the collection changed as a result of this call.
         */
        public synchronized boolean add(JmDNS jmdns, NetworkInterface nic)
        {
            // The interface association is recorded even when the responder was already present.
            boolean wasAdded = m_jmdnsObjects.add(jmdns);
            if (nic != null)
            {
                String nicName = nic.getName();
                Set nicSet = obtainRespondersForInterface(nicName);
                nicSet.add(jmdns);
            }
            return wasAdded;
        }
        
        /**
         * Creates and stores an empty set for an unknown name, so lookups also add map entries;
         * returns the live set, which callers copy.
         */
        private synchronized Set obtainRespondersForInterface(String interfaceName)
        {
            HashSet retval = null;
            Object value = m_networkInterfaceMap.get(interfaceName);
            if (value instanceof HashSet)
            {
                retval = (HashSet)value;
            }
            else
            {
                retval = new HashSet();
                m_networkInterfaceMap.put(interfaceName, retval);
            }
            return retval;
        }
        
        /**
         * Returns a List containing the "responders" (JmDNS objects)
         * which have been associated with the passed-in interface
         * name.
         * @param interfaceName  Name of the interface to match.
         * If this is null, the full list of current responders is
         * returned.
         */
        public synchronized List getRespondersForInterface(String interfaceName)
        {
            List responderList;
            if (interfaceName == null)
            {
                responderList = getRespondersSnapshot();
            }
            else
            {
                Set responderSet = obtainRespondersForInterface(interfaceName);
                responderList = new ArrayList(responderSet);
            }
            return responderList;
        }
        
        public synchronized void replace(ResponderCollection that)
        {
            // After this call both collections share the same set and map objects.
            this.m_jmdnsObjects = that.m_jmdnsObjects;
            this.m_networkInterfaceMap = that.m_networkInterfaceMap;
        }
        
        public synchronized boolean isRegistered(JmDNS jmdns)
        {
            boolean isRegistered = m_jmdnsObjects.contains(jmdns);
            return isRegistered;
        }
        
        public synchronized void clear()
        {
            // Empties the shared set and map, so this also empties any collection that shares them
            // through replace.
            m_jmdnsObjects.clear();
            m_networkInterfaceMap.clear();
        }
    }
}
