package com.fenvetra.remoteservices.dnssd.bonjour;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.fenvetra.remoteservices.RemoteServicesProperties;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectoryBase;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bonjour implementation of ServiceDirectory <p>
 * 
 * Browsing finds services of the requested type; each found service is then
 * resolved in a timer task and added to the directory. Services reported as
 * lost by the browse are removed from the directory.
 */

public class ServiceDirectoryBonjourImpl extends ServiceDirectoryBase 
{
	private Logger m_logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * DNS class IN, passed with T_PTR to queryRecord and reconfirmRecord so both address the same
	 * record.
	 */
	private static final int IN_CLASS = 1;

	/**
	 * DNS resource record type PTR; the reconfirm path queries and reconfirms only this record
	 * type.
	 */
	private static final int T_PTR = 12;
	
	private ServiceDiscoveryBonjourImpl m_parent;

	/**
	 * Daemon timer, so pending resolve tasks never keep the JVM alive; all resolves run one at a
	 * time on its single thread.
	 */
	private Timer m_resolveTimer = new Timer(true);

	private DNSSDService m_browseService;

	private String m_domain;

	private String m_type;
	
	/**
	 * Create a ServiceDirectoryBonjourImpl that discovers services of the
	 * configured service regType on all domains
	 */
	public ServiceDirectoryBonjourImpl(ServiceDiscoveryBonjourImpl parent) {
		// An empty domain lets the browse cover all domains, as the constructor comments state.
		this(parent, "", RemoteServicesProperties.instance().getServiceRegtype());
	}

	/**
	 * Create a ServiceDirectoryBonjourImpl that discovers services for the
	 * given regType on all domains
	 */
	public ServiceDirectoryBonjourImpl(ServiceDiscoveryBonjourImpl parent, String regType) {
		this(parent, "", regType);
	}

	/**
	 * Create a ServiceDirectoryBonjourImpl that discovers services for the
	 * given regType on the given domain
	 */
	public ServiceDirectoryBonjourImpl(ServiceDiscoveryBonjourImpl parent, String domain,
			String regType) {
		m_parent = parent;
		
		// A null domain is normalised to the empty string before it reaches DNSSD.browse.
		if (domain == null) {
			domain = "";
		}
		m_domain = domain;
		m_type = regType;

		// Browsing starts during construction, so callbacks may arrive before the caller has
		// stored this object.
		registerBrowseListener();
	}

	/**
	 * Registers a new BrowseListener.
	 */
	public void registerBrowseListener() {

		// The generation is read under the parent lock, so a listener can never be tagged with a
		// generation that renew() is changing at that moment. renew() calls this again to start a
		// fresh browse after stop().
		synchronized (m_parent) {
			long parentGenerationWhenCreated = m_parent.getGenerationNumber();
			BonjourBrowser listener = new BonjourBrowser(parentGenerationWhenCreated);
			try {
				// If browse throws, m_browseService keeps its earlier value, which may be null on
				// first construction.
				m_browseService = DNSSD
						.browse(0, 0, m_type, m_domain, listener);
			} catch (DNSSDException exn) {
				m_logger.error("Exception trying to browse", exn);
			}
		}
	}

	/**
	 * Internal implementation of BrowseListener interface
	 */
	class BonjourBrowser implements BrowseListener {

		/**
		 * Generation of the parent when this browse began; callbacks compare it so events from a
		 * browse superseded by renew() or shutdown() are only logged.
		 */
		private long m_parentGenerationWhenCreated;

		public BonjourBrowser(long parentGenerationWhenCreated) {
			m_parentGenerationWhenCreated = parentGenerationWhenCreated;
		}

		/**
		 * Called when a service type is found in browsing. Will attempt to
		 * resolve the service to an address.
		 */
		public void serviceFound(DNSSDService browser, int flags, int ifIndex,
				String serviceName, String regType, String domain) {
			
			String serviceFoundDetails = 
				"Service found: name=" + serviceName + " type=" + regType + " domain=" + domain;

			synchronized (m_parent) {
				// Stale callbacks from before a renewal must not schedule resolves that would add
				// services to the freshly cleared directory.
				if( isParentInSameGeneration() ) {
				    m_logger.debug(serviceFoundDetails);
				    
				    // resolve the service in a timer task
				    BonjourResolver resolver = new BonjourResolver(m_parentGenerationWhenCreated, ifIndex,
						    serviceName, regType, domain);
				    // Delay 0 runs the resolve as soon as the timer thread is free, keeping
				    // DNSSD.resolve off the browse callback thread.
				    m_resolveTimer.schedule(resolver, 0);
				    
				} else {
					m_logger.warn("Bonjour: after parent generation changed: " +
							serviceFoundDetails);
				}
			}
		}

		/**
		 * Called when a service type is not found in browsing anymore. Will
		 * attempt to find and remove the service from the lookup tables.
		 */
		public void serviceLost(DNSSDService browser, int flags, int ifIndex,
				String serviceName, String regType, String domain) {
			
			synchronized (m_parent) {
				String serviceDescription = "name=" + serviceName + " type=" + regType + " domain=" + domain;
				String eventDescription = "Service lost: " + serviceDescription;

				if( isParentInSameGeneration() ) {
				    // First looks up the exact name, type and domain; if that fails, it falls back
				    // to the bare service name.
				    DiscoveredService svc = find(serviceName, regType, domain);
				
				    if (svc == null) {
					    m_logger.info("Bonjour: Service is to be removed but not found unique in directory, looking up by simple service name: " +
							    serviceDescription);
					    m_serviceNameIndex.print();
					    svc = find(serviceName);
				    }
				    
				    if (svc == null) {
					    m_logger.info("Bonjour: Service is to be removed but not found unique in directory: " +
							    serviceDescription);
					    m_serviceNameIndex.print();
				    } else {
					    m_logger.debug("Bonjour: " + eventDescription);
				    }

				    // whether we found one or not, try to remove it
				    removeDynamic(svc);
				    
				} else {
					m_logger.warn("Bonjour: after parent generation changed: " +
							eventDescription);
				}

			}
		}

		/**
		 * Called when an error occurs during browsing
		 */
		public void operationFailed(DNSSDService service, int errorCode) {
			synchronized (m_parent) {
				String eventDescription = 
					"browse operation failed with code=" + errorCode;
				if( isParentInSameGeneration() ) {
					m_logger.error("Bonjour: " + eventDescription);
				} else {
					m_logger.warn("Bonjour: after parent generation changed: " +
							eventDescription);
				}
			}
		}
		
		/**
		 * True only while the parent has not changed state since this browser was created.
		 */
		private boolean isParentInSameGeneration() {
			long currentGeneration = m_parent.getGenerationNumber();
			boolean retval = (currentGeneration == m_parentGenerationWhenCreated);
			return retval;
		}
	}

	/**
	 * Responsible for resolving a service name into a hostname/port pair
	 * via the mDNS resolve call.
	 * 
	 */
	class BonjourResolver extends TimerTask implements ResolveListener {

		private long m_timeResolveStarted;

		private long m_parentGenerationWhenCreated;

		private int m_ifIndex;

		private String m_serviceName;

		private String m_regType;

		private String m_domain;

		private DNSSDService m_resolveOperation;

		public BonjourResolver(long parentGenerationWhenCreated, int ifIndex,
				String serviceName, String regType, String domain) {
			m_parentGenerationWhenCreated = parentGenerationWhenCreated;
			m_ifIndex = ifIndex;
			m_serviceName = serviceName;
			m_regType = regType;
			m_domain = domain;
		}

		/**
		 * Called when this resolver is run as a TimerTask by the Timer and
		 * interacts with the DNSSD library
		 * 
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			try {
				// Start time is kept so serviceResolved can log the elapsed resolve time in
				// milliseconds.
				m_timeResolveStarted = System.currentTimeMillis();
				m_resolveOperation = DNSSD.resolve(0, m_ifIndex,
						m_serviceName, m_regType, m_domain, this);
			} catch (DNSSDException sdexn) {
				m_logger.error("Exception trying to resolve "
						+ m_serviceName + "." + m_regType + "." + m_domain,
						sdexn);
				// m_resolveOperation is assigned only when resolve returns, so after an exception
				// it holds only a value from an earlier run.
				if( m_resolveOperation != null ) {
					m_resolveOperation.stop();
				}
			}
		}

		/**
		 * Called by the DNSSD library when this resolver successfully resolves
		 * a service.
		 */
		public void serviceResolved(DNSSDService resolver, int flags,
				int ifIndex, String fullName, String hostname, int port,
				TXTRecord txtRecord) {

			long resolveTime = (System.currentTimeMillis() - m_timeResolveStarted);

			// Build discovered service from the resolver result
			DiscoveredService svc = new DiscoveredService();
			svc.setDomain(m_domain);
			svc.setRegtype(m_regType);
			svc.setServiceName(m_serviceName);

			svc.setPort(port);
			svc.setResolvedInetInfo(hostname);
			svc.setTxtProperties(getTxtProperties(txtRecord));

			String eventDescription = "Service resolved: in " + resolveTime
					+ " ms: " + svc;

			// Only the directory update is under the parent lock; building svc beforehand keeps
			// the lock short.
			synchronized (m_parent) {
				// If this is completed without the parent changing
				// then add the dynamic service through the parent
				if( isParentInSameGeneration() ) {
					m_logger.debug("Bonjour: " + eventDescription);
					addDynamic(svc);
				} else {
					m_logger.warn("Bonjour: after parent generation changed: "
							+ eventDescription);
				}
			}
			
			// Stops the resolve after the first answer, so each found service is added at most
			// once per resolver, even when the result is discarded as stale.
			stopResolve();
		}

		/**
		 * Called when this resolver operation fails
		 */
		public void operationFailed(DNSSDService arg0, int code) {

			synchronized (m_parent) {
				String eventDescription = "resolve operation failed with code="
						+ code;

				if( isParentInSameGeneration() ) {
					m_logger.error("Bonjour: " + eventDescription);
				} else {
					m_logger.warn("Bonjour: after parent generation changed: "
							+ eventDescription);
				}
			}
			
			// The resolve is stopped on failure as well, so no operation stays open.
			stopResolve();
		}
	
		private boolean isParentInSameGeneration() {
			long currentGeneration = m_parent.getGenerationNumber();
			boolean retval = (currentGeneration == m_parentGenerationWhenCreated);
			return retval;
		}
	
		/**
		 * Null when the resolve call threw before returning a handle.
		 */
		private void stopResolve() {
			if( m_resolveOperation != null ) {
				m_resolveOperation.stop();
			}
		}
	}

	/**
	 * Converts the entries of a TXTRecord into Properties.
	 */
	public static Properties getTxtProperties(TXTRecord txtRecord) {
		Properties txtProperties = new Properties();
	
		// Entries keep TXT record order; a repeated key overwrites the earlier value in the
		// Properties.
		int size = txtRecord.size();
		for (int i = 0; i < size; i++) {
			String key = txtRecord.getKey(i);
			String value = txtRecord.getValueAsString(i);
			txtProperties.setProperty(key, value == null ? "" : value);
		}
		
		return txtProperties;
	}


	public void stop() {
		// Holds the parent lock so stop cannot interleave with registerBrowseListener during
		// renew(). Throws NullPointerException if the browse never started.
		synchronized( m_parent )
		{
			m_browseService.stop();
		}
	}
	
	/**
	 * This really just runs DNSSD.queryRecord on the PTR record for the given
	 * service. For this to work, the registered service being queried must
	 * reply to the query record request with a PTR record whose TTL is non-zero.
	 */
	public void reconfirm(DiscoveredService svc) {
		// A null service is ignored, with no query issued.
		if( svc == null ) {
			return;
		}
		try {
			String name = svc.getServiceName();
			String fullName = DNSSD.constructFullName(name,
					svc.getRegtype(), svc.getDomain());
			
			m_logger.debug("reconfirm running queryRecord for PTR of "+fullName);

			// run query record queries for the PTR record for the given
			// service
			DNSSD.queryRecord(0, 0, fullName,
					T_PTR, IN_CLASS, new BonjourPtrQueryListener(fullName));
			
		} catch (DNSSDException exn) {
			m_logger.error("reconfirm(" + svc + ") got error in queryRecord: " + exn,
					exn);
		}
	}
	
	/**
	 * When a PtrQuery is successful, it will request an internal library
	 * reconfirm of the PTR record.
	 */
	class BonjourPtrQueryListener implements QueryListener {

		private String m_fullName;
		
		public BonjourPtrQueryListener(String fullName) {
			m_fullName = fullName;
		}

		/**
		 * When a query triggers a successful PTR response, run the reconfirm
		 * call to cause the dnssd code to update the caches it maintains of
		 * available devices.
		 */
		public void queryAnswered(DNSSDService query, int flags, int intfc,
				String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
			
			m_logger.debug("reconfirm got query for "+m_fullName+", requesting reconfirmRecord");

			// Hands the returned rdata back to the library, which re-checks that PTR record and
			// drops it from its caches if it no longer answers.
			DNSSD.reconfirmRecord(0, 0, m_fullName, T_PTR,
					IN_CLASS, rdata);
			
			query.stop();
		}

		/**
		 * Handle the error condition when the engine was unable to query the
		 * PTR record for a service.
		 * 
		 */
		public void operationFailed(DNSSDService query, int errcode) {
			m_logger.error("Query operation failed. Error code="+errcode);
			query.stop();
		}
		
	}

}
