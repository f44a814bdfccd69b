package com.fenvetra.remoteservices.dnssd.bonjour;

import com.apple.dnssd.DNSSD;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;
import com.fenvetra.remoteservices.dnssd.ServiceDiscovery;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;

import java.util.HashSet;
import java.util.Iterator;

/**
 * <p>
 * This encapsulates all of the factory capabilities for registering services
 * and for finding services
 * </p>
 * 
 *  
 */
public class ServiceDiscoveryBonjourImpl implements ServiceDiscovery {

    /**
     * States are contiguous, so NUM_STATES = 3 - 0 + 1 = 4.
     */
    public static final int FIRST_STATE = 0;

    /** Cannot publish or discover services */
    public static final int CONSTRUCTING = 0;

    /** Able to publish and discover services */
    public static final int RUNNING = 1;

    /** In the process of terminating and reestablishing run state */
    public static final int RENEWING = 2;

    /** Cannot publish or discover services */
    public static final int SHUTDOWN = 3;

    public static final int LAST_STATE = 3;

    public static final int NUM_STATES = LAST_STATE - FIRST_STATE + 1;
    
    
    
    // <Private>

    private int m_state = FIRST_STATE;

    /**
     * The generation number is incremented every time the service connection
     * transitions to a different state. It allows outstanding events to check
     * to see if they can or should propagate.
     */
    private long m_generationNumber = 0;

    /**
     * Registrars made by createRegistrar; stopped and emptied on shutdown() and renew(). Raw sets
     * hold ServiceRegistrarBonjourImpl and ServiceDirectoryBonjourImpl respectively.
     */
    private HashSet m_registrars; 

    /**
     * Directories are never removed, not even by shutdown(); renew() restarts browsing on every
     * one.
     */
    private HashSet m_directories;

    // </Private>
    

    
    // <Internal>
    
    public ServiceDiscoveryBonjourImpl() {
    	m_registrars = new HashSet();
    	m_directories = new HashSet();
        // Moving to RUNNING bumps the generation from 0 to 1 before any listener is created.
        changeState(RUNNING);
    }
    
    // </Internal>

    
    
    /**
     * Create a registrar for registering services
     * @see com.fenvetra.remoteservices.dnssd.ServiceDiscovery#createRegistrar()
     */
    public ServiceRegistrar createRegistrar() {
    	ServiceRegistrarBonjourImpl reg = null;

    	synchronized (this) {
    		// After shutdown no registrar or directory is made and null is returned; callers must
    		// check for it.
    		if (m_state != SHUTDOWN) {
        		reg = new ServiceRegistrarBonjourImpl(this);
				m_registrars.add(reg);
    		}
    	}

		return reg;
    }


    /**
     * Create a registrar for registering services on the given net interface
     * 
     * @see com.fenvetra.remoteservices.dnssd.ServiceDiscovery#createRegistrar(java.lang.String)
     */
	public ServiceRegistrar createRegistrar(String networkInterface) {
    	ServiceRegistrarBonjourImpl reg = null;

    	synchronized (this) {
    		if (m_state != SHUTDOWN) {
    			// The interface name becomes a DNSSD interface index that the registrar uses for
    			// every registration.
    			int intfcIndex = DNSSD.getIfIndexForName(networkInterface);
        		reg = new ServiceRegistrarBonjourImpl(this, intfcIndex);
				m_registrars.add(reg);
    		}
    	}

		return reg;
	}


	/**
     * Create a directory with which to find services of the configured regType.
     * @see com.fenvetra.remoteservices.dnssd.ServiceDiscovery#createDirectory()
     */
    public ServiceDirectory createDirectory() {
		ServiceDirectoryBonjourImpl sd = null;

    	synchronized (this) {
    		if (m_state != SHUTDOWN) {
				sd = new ServiceDirectoryBonjourImpl(this);
				m_directories.add(sd);
    		}
    	}

    	return sd;
    }


	/**
     * Create a directory with which to find services of a particular regType.
	 * @see com.fenvetra.remoteservices.dnssd.ServiceDiscovery#createDirectory(java.lang.String)
	 */
	public ServiceDirectory createDirectory(String regType) {
		ServiceDirectoryBonjourImpl sd = null;

    	synchronized (this) {
    		if (m_state != SHUTDOWN) {
				sd = new ServiceDirectoryBonjourImpl(this, regType);
				m_directories.add(sd);
    		}
    	}

    	return sd;
	}


	/* (non-Javadoc)
	 * 
	 * @see com.fenvetra.remoteservices.dnssd.ServiceDiscovery#createDirectory(java.lang.String,
	 *      java.lang.String)
	 */
	public ServiceDirectory createDirectory(String domain, String regType) {
		ServiceDirectoryBonjourImpl sd = null;

    	synchronized (this) {
    		if (m_state != SHUTDOWN) {
				sd = new ServiceDirectoryBonjourImpl(this, domain, regType);
				m_directories.add(sd);
    		}
    	}

    	return sd;
	}


    /**
     * Put the SDObject into SHUTDOWN state where its services can no longer be
     * used.
     */
    public void shutdown() {
        synchronized (this) {
            // Bumping the generation first makes every callback still outstanding treat itself as
            // stale. Registrars are stopped and released; directories stop browsing.
            changeState(SHUTDOWN);
            
            // close and release all of the registrars
            closeAndReleaseRegistrars();
            Iterator it = m_directories.iterator();
            while (it.hasNext()) {
                ((ServiceDirectoryBonjourImpl) it.next()).stop();
            }
        }
    }


    /**
     * Callers already hold this lock; the synchronized modifier re-enters it without blocking.
     */
    private synchronized void closeAndReleaseRegistrars() {
        Iterator it = m_registrars.iterator();
        ServiceRegistrarBonjourImpl reg;
        while (it.hasNext()) {
            reg = (ServiceRegistrarBonjourImpl) it.next();
            reg.stop();
        }
        m_registrars.clear();
    }



    /**
     * Return the generation number of the run state.
     * 
     * @return long
     */
    public long getGenerationNumber() {
        // Read under the same lock changeState uses, so callbacks see each increment whole; long
        // reads are not atomic without it.
        synchronized (this) {
            return m_generationNumber;
        }
    }

    /**
     * Return this SDObject's current state.
     * 
     * @return int
     */
    public int getState() {
        synchronized (this) {
            return m_state;
        }
    }

    /**
     * Return a text string describing this object's current state.
     * 
     * @return String
     */
    public String getStateText() {
        String string = null;

        synchronized (this) {
            switch (m_state) {
            case CONSTRUCTING: {
                string = "CONSTRUCTING";
            }
                break;

            case RUNNING: {
                string = "RUNNING";
            }
                break;

            case RENEWING: {
                string = "RENEWING";
            }
                break;

            case SHUTDOWN: {
                string = "SHUTDOWN";
            }
                break;

            default: {
                string = new StringBuffer().append("Unknown(").append(m_state)
                        .append(")").toString();
            }
                break;
            }
        }

        return string;
    }

    /**
     * Change this SDObject's state.
     */
    private void changeState(int newState) {
        synchronized (this) {
            m_state = newState;
            // Every transition bumps the generation, so a listener recorded before it never
            // matches again, even if the state returns to RUNNING.
            m_generationNumber++;
        }
    }


	/**
	 * This does a complete close of the run directory by
	 * turning off the registrations and browses and
	 * flushes the lookup tables.
	 * 
	 * Then it creates new browse listeners in a renewal attempt
	 * 
	 */
	public void renew() {
		// Everything runs under one lock, so no callback can add to a directory between clear()
		// and the new browse.
		synchronized (this) {
			// First bump: events from the old browses and registrations become stale before
			// anything is stopped.
			changeState(RENEWING);

			// close everything and release
			closeAndReleaseRegistrars();
			Iterator it = m_directories.iterator();
			ServiceDirectoryBonjourImpl svcdir;
			while (it.hasNext()) {
				svcdir = (ServiceDirectoryBonjourImpl) it.next();
				// Stop the browse before clearing so no old result lands in the emptied tables.
				svcdir.stop();
				svcdir.clear();
			}
			
			// change back to running state
			changeState(RUNNING);
			// recreate the browse handler
			it = m_directories.iterator();
			while (it.hasNext()) {
				svcdir = (ServiceDirectoryBonjourImpl) it.next();
				svcdir.registerBrowseListener();
			}

		}     
	}


}
