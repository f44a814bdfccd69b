/*
 * Event sent when a service appears, carrying the service and its directory as source.
 */
package com.fenvetra.remoteservices.dnssd.event;

import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.dnssd.ServiceDirectory;

public class ServiceFoundEvent extends ServiceDirectoryEvent {
    private DiscoveredService m_service;

    /**
     * Source is typed as ServiceDirectory here, but the inherited getSource still returns Object.
     */
    public ServiceFoundEvent(ServiceDirectory source, DiscoveredService service) {
        super(source);
        m_service = service;
    }


    public DiscoveredService getService() {
        return m_service;
    }
}
