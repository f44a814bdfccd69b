package com.fenvetra.remoteservices.dnssd.bonjour;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.TXTRecord;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrar;
import com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener;

import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistrarBonjourImpl implements ServiceRegistrar {
	private Logger m_logger = LoggerFactory.getLogger(this.getClass());

	private ServiceDiscoveryBonjourImpl m_parent;

	private ServiceRegistrationListener m_listener;

	/**
	 * Index 0 lets DNSSD register on all interfaces.
	 */
	private int m_interfaceIndex = 0;

	private DNSSDRegistration m_registration;

	public ServiceRegistrarBonjourImpl(ServiceDiscoveryBonjourImpl parent) {
		m_parent = parent;
	}

	public ServiceRegistrarBonjourImpl(ServiceDiscoveryBonjourImpl parent, 
			int interfaceIndex) {

		m_parent = parent;
		m_interfaceIndex = interfaceIndex;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.fenvetra.remoteservices.dnssd.ServiceRegistrar#register(java.lang.String,
	 *      java.lang.String, int, java.util.Properties,
	 *      com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener)
	 */
	public boolean register(String regType, String serviceName, int port,
			Properties txtProps, ServiceRegistrationListener listener) {
		String domain = "";
		return register(domain, regType, serviceName, port, txtProps, listener);
	}

	/* (non-Javadoc)
	 * 
	 * @see com.fenvetra.remoteservices.dnssd.ServiceRegistrar#register(java.lang.String,
	 *      java.lang.String, java.lang.String, int, java.util.Properties,
	 *      com.fenvetra.remoteservices.dnssd.ServiceRegistrationListener)
	 */
	public boolean register(String domain, String regType, String serviceName,
			int port, Properties txtProps, ServiceRegistrationListener listener) {
		boolean didSucceed = false;
		// Only one listener and one registration are kept; a second register call replaces both,
		// and stop() then stops only the last one.
		m_listener = listener;

		TXTRecord txtRecord = createTXTRecord(txtProps);

		try {
			// The generation is read and the registration started under one lock, so a renewal
			// cannot slip between them.
			synchronized( m_parent ) {
				// bookend the registration with generation numbers
				long parentGeneration = m_parent.getGenerationNumber();

				m_registration = DNSSD.register(0, m_interfaceIndex,
						serviceName, regType, domain, "", port,
						txtRecord, new BonjourRegistrationListener(parentGeneration));
				// True only means the request was accepted; the result arrives later through the
				// listener.
				didSucceed = true;
			}
		} catch (SecurityException secexn) {
			m_logger.error("Unable to register", secexn);
		} catch (DNSSDException dnssdexn) {
			m_logger.error("Unable to register", dnssdexn);
		}

		return didSucceed;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.fenvetra.remoteservices.dnssd.ServiceRegistrar#stop()
	 */
	public void stop() {

		// Holds the parent lock to line up with register() and with the renewal that calls this.
		synchronized( m_parent ) {
			// nothing to stop if no registration was made
			if( m_registration != null ) {
				m_registration.stop();
			}
		}

	}

	class BonjourRegistrationListener implements RegisterListener {

		private long m_parentGenerationWhenCreated;
		
		public BonjourRegistrationListener(long parentGenerationWhenCreated) {
			m_parentGenerationWhenCreated = parentGenerationWhenCreated;
		}

		public void serviceRegistered(DNSSDRegistration registration,
				int flags, String serviceName, String regType, String domain) {
			
			synchronized( m_parent ) {
				if( isParentInSameGeneration() ) {
				    // The registration listener is optional; a null one means outcomes go
				    // unreported.
				    if (m_listener != null) {
				        m_listener.serviceRegistered();
				    }
				} else {
					m_logger.warn("BonjourRegistrationListener: serviceRegistered called after parent changed.");
				}
			}
		}

		public void operationFailed(DNSSDService registration, int errorCode) {
			String errMsg = "Registration operation failed with error code="
					+ errorCode;
			
			synchronized( m_parent ) {
				if( isParentInSameGeneration() ) {
				    if (m_listener != null) {
				        m_listener.serviceRegistrationFailed(errMsg);
				    }
				} else {
					m_logger.warn("BonjourRegistrationListener: operationFailed called after parent changed. Err=" +
							errMsg);
				}
			}
		}
		
		private boolean isParentInSameGeneration() {
			long currentGeneration = m_parent.getGenerationNumber();
			boolean retval = (currentGeneration == m_parentGenerationWhenCreated);
			return retval;
		}

	}
	
	/**
	 * 
	 * We need to check the length of each property = 'prop' to be at most 255 chars.
	 * In that case, set a byte character to the length of the property, then add the 
	 * property.
	 * 
	 * @param props Properties to construct a TXTRecord for DNS-SD registrations
	 * @return a valid TXTRecord, with each property entry prefixed by a byte that
	 * contains the length of the property
	 */
	private TXTRecord createTXTRecord(Properties props) {
		// Null properties give a null TXT record, passed as-is to DNSSD.register.
		if (props == null)
			return null;

		TXTRecord txtRecord = null;
		String txt = "";
		
		Enumeration en = props.propertyNames();
		while (en.hasMoreElements()) {
			// loop over all the properties
			String key = (String) en.nextElement();
			String value = props.getProperty(key);
			String line = key + "=" + value;
			// Counts chars, not bytes; the ISO-8859-1 encoding below maps each char to one byte, and
			// only in that case does this count match the byte length.
			int length = line.length();
			
			// Limit of 255 characters
			if( length > 255 ) {
				m_logger.error("TXTRecord property \"" + key + "\" definition is " +
						length + " characters long, exceeding the 255 character " +
						"limit");
			} else {
				// The char cast keeps lengths 0..255 intact, and ISO-8859-1 encoding keeps them as
				// single bytes.
				txt += Character.toString((char)length);
				txt += line;
			}
		}
		
		m_logger.debug("Constructed TXT record string ["+txt+"]");
		
		try {
			// If encoding or TXTRecord construction throws, the error is logged and null is
			// returned.
			byte[] bytes = txt.getBytes("ISO-8859-1");
			txtRecord = new TXTRecord(bytes);
		} catch (Throwable th) {
			m_logger.error("Error: " + th, th);
		}

		return txtRecord;
	}

	
}
