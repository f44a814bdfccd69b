/*
 * Stores the ServiceDirectory given to its constructor in a package-visible field;
 * showSelectionsAndGetChoice returns null and never reads it.
 */
package com.fenvetra.remoteservices.jlink;

import com.fenvetra.remoteservices.dnssd.ServiceDirectory;

public class RemoteServicesSwingBrowser
{

    ServiceDirectory m_svcdir;

    public RemoteServicesSwingBrowser(ServiceDirectory svcdir) {
      m_svcdir = svcdir;
    }

    public String showSelectionsAndGetChoice() {
        //TODO 100% TBD!
      return null;
    }
}
