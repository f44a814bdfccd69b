/*
 * Callbacks a listener implements to learn of services appearing or disappearing.
 */
package com.fenvetra.remoteservices.dnssd.event;

public interface ServiceDirectoryListener {
    public void serviceFound(ServiceFoundEvent event);
    public void serviceLost( ServiceLostEvent event);
}
