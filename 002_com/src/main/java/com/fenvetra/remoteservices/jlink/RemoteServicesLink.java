/*
 * Opens a NativeLink to a kernel that is first launched on a remote server. Each constructor takes
 * the "service@server" spec from Utils.determineLinkname, and launchKernel splits it and asks the
 * RemoteServicesClient to start a kernel, which yields a link name. The link is then opened in
 * connect mode using the protocol that the launched kernel reports. Both constructors and close
 * kill the remote kernel through the same client, using the server and link name saved during
 * launch, so a kernel is not left running when the open fails or the link is closed.
 */
package com.fenvetra.remoteservices.jlink;

import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.NativeLink;
import com.fenvetra.jlink.Utils;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.RemoteKernelInformation;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;

public class RemoteServicesLink extends NativeLink {

    /**
     * One client per link; the same instance launches the kernel and later kills it.
     */
    private RemoteServicesClient m_client = RemoteServicesClientFactory.createClient();
    private String m_serviceAtServerSpec;
    /**
     * Set only inside launchKernel, and read by every killKernel call, so launchKernel must run
     * before any kill.
     */
    private String m_serverUrl;
    private String m_linkName;
    private LaunchedKernel m_lk;

    public RemoteServicesLink(String cmdLine) throws MathLinkException {
        // Given a "name at host" argument, determine service name
        // and host name separately.
        m_serviceAtServerSpec = Utils.determineLinkname(cmdLine);
        // Launch a kernel on the server.
        m_linkName = launchKernel();
        // Now open the link to the named kernel.
        String errorMessage[] = new String[1];
        // m_lk was assigned by launchKernel just above; its kernel info supplies the protocol for
        // the open string.
        RemoteKernelInformation kernelInfo = m_lk.getKernelInfo();
        String protocol = kernelInfo.getProtocol();
        link = MLOpenString("-linkmode connect -linkprotocol " + protocol + " -linkname " +
                m_linkName + " -linkoptions MLForceYield", errorMessage);
        // A zero handle means the open failed; the kernel already started remotely is killed
        // before throwing, and the native error text is used if one was written into
        // errorMessage[0].
        if (link == 0) {
            m_client.killKernel(m_serverUrl, m_linkName);
            String msg = (errorMessage[0] != null) ? errorMessage[0] : "Link failed to open.";
            throw new MathLinkException(1004, msg);
        }
    }

    public RemoteServicesLink(String[] argv) throws MathLinkException
    {
        // Given a "name at host" argument, determine service name
        // and host name separately.
        m_serviceAtServerSpec = Utils.determineLinkname(argv);
        // Launch a kernel on the server.
        m_linkName = launchKernel();
        // Now open the link to the named kernel.
        String[] openArgv = new String[] {
                "-linkmode",
                "connect",
                "-linkprotocol",
                m_lk.getKernelInfo().getProtocol(),
                "-linkname",
                m_linkName,
                "-linkoptions",
                "MLForceYield"
        };
        String errorMessage[] = new String[1];
        // Same arguments as the String constructor, passed as an argv array instead of one command
        // string.
        link = MLOpen(openArgv.length, openArgv, errorMessage);
        if (link == 0) {
            m_client.killKernel(m_serverUrl, m_linkName);
            String msg = (errorMessage[0] != null) ? errorMessage[0] : "Link failed to open.";
            throw new MathLinkException(1004, msg);
        }
    }

    /**
     * The remote kernel is killed before the local link is closed.
     */
    public void close() {
        m_client.killKernel(m_serverUrl, m_linkName);
        super.close();
    }

    private String launchKernel() throws MathLinkException
    {
        System.out.println("RemoteServicesLink: launchKernel called with service/server=" + m_serviceAtServerSpec);
        // determineLinkname found no spec, so there is nothing to split or launch.
        if (m_serviceAtServerSpec == null) {
            throw new MathLinkException(1004, "No linkname supplied");
        }
        m_serverUrl = serverNameOf(m_serviceAtServerSpec);
        String serviceName = serviceNameOf(m_serviceAtServerSpec);
        m_lk = m_client.launchKernel(m_serverUrl, serviceName);
        System.out.println("RemoteServicesLink: launchKernel " + (m_lk.isSuccess()?"succeeded":"failed"));
        // A failed launch throws here, before the kernel info is read for a link name.
        if (m_lk.isFailed()) {
            throw new MathLinkException(1004, "Could not connect to "+ m_serverUrl);
        }
        String linkname = m_lk.getKernelInfo().getLinkname();
        System.out.println("RemoteServicesLink: launchKernel linkname=" + linkname);
        return linkname;
    }

    /**
     * Text before the first '@': "svc@host" gives "svc", and "host" (no '@') gives "".
     */
    private String serviceNameOf(String serviceAtServer) {
        String serviceName = "";
        int atIdx = serviceAtServer.indexOf('@');
        if (atIdx >= 0) {
            serviceName = serviceAtServer.substring(0, atIdx);
        }
        return serviceName;
    }

    /**
     * Text after the first '@': "svc@host" gives "host", while a spec with no '@' is taken whole
     * as the server.
     */
    private String serverNameOf(String serviceAtServer) {
        String serverSpec = serviceAtServer;
        int atIdx = serviceAtServer.indexOf('@');
        if (atIdx >= 0) {
            serverSpec = serviceAtServer.substring(atIdx + 1);
        }
        return serverSpec;
    }
}
