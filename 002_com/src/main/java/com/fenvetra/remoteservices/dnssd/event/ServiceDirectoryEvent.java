/*
 * Base event whose source is any object, held by EventObject.
 */
package com.fenvetra.remoteservices.dnssd.event;

import java.util.EventObject;

public class ServiceDirectoryEvent extends EventObject {
    public ServiceDirectoryEvent(Object source) {
        super(source);
    }
}
