package com.fenvetra.remoteservices.client;

import com.fenvetra.remoteservices.DiscoveredServiceListResult;
import com.fenvetra.remoteservices.DiscoveredServiceResult;
import com.fenvetra.remoteservices.KernelResult;
import com.fenvetra.remoteservices.KernelResults;
import com.fenvetra.remoteservices.KilledKernel;
import com.fenvetra.remoteservices.KilledKernels;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.LaunchedKernelsResult;
import com.fenvetra.remoteservices.Result;
import com.fenvetra.remoteservices.ServerPropertiesResult;
import com.fenvetra.remoteservices.ServiceListResult;
import com.fenvetra.remoteservices.ServicePropertiesMapResult;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;
import com.fenvetra.remoteservices.result.InstallLicenseResult;

import java.util.Vector;

/*
 * A RemoteServicesClient provides methods a client can use to work with
 * running Remote Services.
 *
 */
public interface RemoteServicesClient {

    /*
     * Test if the client object could not be initialized.
     *
     * If the client could not be initialized, a call to hasInitError()
     * will return TRUE.
     *
     */
    public boolean hasInitError();

    /*
     * Return details of an init error.
     *
     * Call this function if hasInitError() returns TRUE to get the details.
     * If hasInitError() returns FALSE, this function will return null.
     *
     */
    public String getInitErrorDetails();

    /*
     * Test whether or not service at specified url can be pinged.
     *
     * @param agent url of remote services agent
     *
     * @return Result.kType
     */
    Result ping(String agent);

    /*
     * Test whether or not service at specified name can be pinged.
     *
     * @param name of remote agent service
     * @param timeout value in milli seconds
     *
     * @return Result.kType
     */
    Result ping(String name, long timeout);

    /*
     * Launch a kernel instance for a named service registered with specified
     * Remote Services agent.
     *
     * @param server id of remote services agent
     * @param service name of remote service
     *
     * @return LaunchedKernel result kernelId is included in the returned
     *         LaunchedKernel object.
     *
     */
    LaunchedKernel launchKernel(String server, String service);

    /*
     * Launch a kernel with an additional launch parameter.
     *
     * @param server id of remote services agent
     * @param service name of remote service
     * @param param additional launch parameter
     *
     */
    LaunchedKernel launchKernel(String server, String service, String param);

    /*
     * Launch a kernel instance for a named service registered with specified
     * Remote Services agent.
     *
     * @param server id of remote services agent
     * @param service name of remote service
     * @param timeout value in milliseconds
     *
     * @return LaunchedKernel result kernelId is included in the returned
     *         LaunchedKernel object.
     *
     */
    LaunchedKernel launchKernel(String server, String service, long timeout);

    /*
     * Launch a kernel with an additional launch parameter.
     *
     * @param server id of remote services agent
     * @param service name of remote service
     * @param param additional launch parameter
     * @param timeout value in milliseconds
     *
     */
    LaunchedKernel launchKernel(String server, String service, String param,
        long timeout);

    /*
     * Launches many kernels asynchronously.
     *
     * @param params
     * @param timeout value in milliseconds
     *
     */
    LaunchedKernelsResult launchKernels(OpenKernelArguments[] params, long timeout);

    /*
     * Kill a kernel instance for a named service registered with specified
     * Remote Services agent.
     *
     * @param server id of remote services agent
     * @param kernelNs namespace of kernel instance
     *
     * @return KilledKernel result
     *
     */
    KilledKernel killKernel(String server, String kernelNs);

    /*
     * Kill one kernel using the kernel namespace.
     *
     * @param server id of remote services agent
     * @param kernelNs namespace of kernel instance
     *
     * @return KilledKernel or null
     *
     */
    KilledKernel killKernel(String server, String kernelNs, long timeout);

    /*
     * Kill all kernels that the specified server hosts.
     *
     * @param server id of remote services agent
     *
     * @return KilledKernels result
     *
     */
    KilledKernels killAllKernelsInAllServices(String server);

    /*
     * Kill all kernels that the specified server hosts.
     *
     * @param server id of remote services agent
     * @param timeout value in milliseconds
     *
     * @return KilledKernels result
     *
     */
    KilledKernels killAllKernelsInAllServices(String server, long timeout);

    /*
     * Kill all kernels of the specified remote service visible by the agent
     * identified by remote services agent.
     *
     * @param server id of remote services agent
     * @param service name of remote service
     *
     * @return KilledKernels result
     *
     */
    KilledKernels killAllKernels(String server, String service);

    /*
     * Kill all kernels of the specified remote service visible by the agent
     * identified by remote services agent.
     *
     * @param server id of remote services agent
     * @param service name of remote service
     * @param timeout value in milliseconds
     *
     * @return KilledKernels result
     *
     */
    KilledKernels killAllKernels(String server, String service, long timeout);

    /*
     * Get information about the server.
     *
     * @param server id of remote services agent
     *
     * @return ServerPropertiesResult result
     *
     */
    ServerPropertiesResult getServerProperties(String server);

    /*
     * Get information about the server.
     *
     * @param server id of remote services agent
     * @param timeout value in milliseconds
     *
     * @return ServerPropertiesResult result
     *
     */
    ServerPropertiesResult getServerProperties(String server, long timeout);

    /*
     * Get information about one kernel using the kernel namespace.
     *
     * @param server id of remote services agent
     * @param kernelNs namespace of kernel instance
     *
     * @return KernelResult result
     *
     */
    KernelResult getKernelInfo(String server, String kernelNs);

    /*
     * Get information about one kernel using the kernel namespace.
     *
     * @param server id of remote services agent
     * @param kernelNs namespace of kernel instance
     * @param timeout value in milliseconds
     *
     * @return KernelResult result
     *
     */
    KernelResult getKernelInfo(String server, String kernelNs, long timeout);

    /*
     * Get information about the specified kernels using the kernel namespaces.
     *
     * @param server id of remote services agent
     * @param kernelNs[] namespaces of kernel instances
     *
     * @return KernelResults result
     *
     */
    KernelResults getKernelInfo(String server, String[] kernelNs);

    /*
     * Get information about the specified kernels using the kernel namespaces.
     *
     * @param server id of remote services agent
     * @param kernelNs[] namespaces of kernel instances
     * @param timeout value in milliseconds
     *
     * @return KernelResults result
     *
     */
    KernelResults getKernelInfo(String server, String[] kernelNs, long timeout);

    /*
     * Get list of services registered at a remote services agent.
     *
     * @param server id of remote services agent
     *
     * @return ServiceListResult result
     *
     */
    ServiceListResult getServices(String server);

    /*
     * Get list of services registered at a remote services agent.
     *
     * @param server id of remote services agent
     * @param timeout value in milliseconds
     *
     * @return ServiceListResult result
     *
     */
    ServiceListResult getServices(String server, long timeout);

    /*
     * Get list of services discovered on the network.
     *
     * @return DiscoveredServiceListResult result
     *
     */
    DiscoveredServiceListResult getDiscoveredServices();

    /*
     * Get list of up to maxCount of services discovered on the network.
     *
     * @param maxCount limit result to no more than this many entries
     *
     * @return DiscoveredServiceListResult result
     *
     */
    DiscoveredServiceListResult getDiscoveredServices(int maxCount);

    /*
     * returns null if not found
     */
    DiscoveredService findDiscoveredService(String agent);

    /*
     * Get list of services discovered on the network on a particular server.
     *
     * @param serverId id of remote services agent
     *
     * @return DiscoveredServiceListResult result
     *
     */
    DiscoveredServiceListResult getDiscoveredServices(String serverId);

    /*
     * Get list of services discovered on the network on a particular server.
     *
     * @param serverId id of remote services agent
     * @param timeout value in milliseconds
     *
     * @return DiscoveredServiceListResult result
     *
     */
    DiscoveredServiceListResult getDiscoveredServices(String serverId, long timeout);

    /*
     * Get single service discovered on the network on a particular server.
     *
     * @param serverId of remote services agent
     *
     * @return DiscoverServiceResult result
     *
     */
    DiscoveredServiceResult getDiscoveredServiceOfServer(String serverId);

    /*
     * Get single service discovered on the network on a particular server.
     *
     * @param serverId of remote services agent
     * @param timeout value in milliseconds
     *
     * @return DiscoverServiceResult result
     *
     */
    DiscoveredServiceResult getDiscoveredServiceOfServer(String serverId,
        long timeout);

    /*
     * Get list of services registered at a remote services agent along with
     * their broadcasted properties.
     *
     * @param server id of remote services agent
     *
     * @return ServicePropertiesMapResult result
     *
     */
    ServicePropertiesMapResult getServicesWithProperties(String server);

    /*
     * Get list of services registered at a remote services agent along with
     * their broadcasted properties.
     *
     * @param server id of remote services agent
     * @param timeout value in milliseconds
     *
     * @return ServicePropertiesMapResult result
     *
     */
    ServicePropertiesMapResult getServicesWithProperties(String server,
        long timeout);

    /*
     * Register an HTTP listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     * @param returnAll specify if all DNSSD agents should b returned
     *
     */
    Result registerDnssdListenerWithHttpCallback(String agent, String url,
        boolean returnAll);

    /*
     * Register an HTTP listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     * @param returnAll specify if all DNSSD agents should b returned
     * @param timeout value in milliseconds
     *
     */
    Result registerDnssdListenerWithHttpCallback(String agent, String url,
        boolean returnAll, long timeout);

    /*
     * Register an MathLink listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     *
     */
    Result registerDnssdListenerWithMathLinkCallback(String agent, String url);

    /*
     * Register an MathLink listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     * @param timeout value in milliseconds
     *
     */
    Result registerDnssdListenerWithMathLinkCallback(String agent, String url,
        long timeout);

    /*
     * Unregister an HTTP listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     *
     */
    Result unregisterDnssdListenerWithHttpCallback(String agent, String url);

    /*
     * Unregister an HTTP listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     * @param timeout value in milliseconds
     *
     */
    Result unregisterDnssdListenerWithHttpCallback(String agent, String url,
        long timeout);

    /*
     * Unregister an MathLink listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     *
     */
    Result unregisterDnssdListenerWithMathLinkCallback(String agent, String url);

    /*
     * Unregister an MathLink listener for DNSSD updates.
     *
     * @param agent id of remote services agent
     * @param url address of endpoint to contact
     * @param timeout value in milliseconds
     *
     */
    Result unregisterDnssdListenerWithMathLinkCallback(String agent,
        String url, long timeout);

    /*
     * Used for manually causing an agent to broadcast latest DNSSD info to
     * all listeners.
     *
     * @param agent at which to ask for update
     * @param event optional string describing the reason for the update
     */
    Result dnssdUpdated(String agent, String event);

    /*
     * Used for manually causing an agent to broadcast latest DNSSD info to
     * all listeners.
     *
     * @param agent at which to ask for update
     * @param event optional string describing the reason for the update
     * @param timeout value in milliseconds
     */
    Result dnssdUpdated(String agent, String event, long timeout);

    /**
     * Returns license properties per service at the given agent. The overload without a timeout
     * leaves the choice of timeout to the implementation.
     */
    ServicePropertiesMapResult getLicenseInfo(String server);

    /**
     * Same query as the overload above, with the timeout given explicitly in milliseconds.
     */
    ServicePropertiesMapResult getLicenseInfo(String server, long timeout);

    /**
     * Same license-key trial as the timed overload below, but without an explicit timeout.
     */
    InstallLicenseResult installPasswords(String agent, String[] licenseKeys);

    /*
     * Try password at many services hosted at specified agent and return
     * the specified licenses that passed, timeout value
     *
     * @param agent id of remote services agent
     * @param licenseKeys array of string license keys
     * @param timeout value in milliseconds
     *
     */
    InstallLicenseResult installPasswords(String agent, String[] licenseKeys,
        long timeout);

    /*
     * Gets the list of drinks from the drink menu.
     *
     * @param server id of remote services agent
     *
     * @return Vector
     *
     */
    Vector getDrinkMenu(String server);

    /**
     * Path of the log file this client writes to.
     */
    String getLogfilePath();

    /*
     * Add listener to be notified of contact failed events.
     *
     */
    void addContactFailedListener(ContactFailedListener listener);

    /*
     * Remove listener previously added to be notified of contact failed events.
     *
     */
    void removeContactFailedListener(ContactFailedListener listener);

    /*
     * Restarts DNSSD advertising.
     *
     */
    void restartDnssd();
}
