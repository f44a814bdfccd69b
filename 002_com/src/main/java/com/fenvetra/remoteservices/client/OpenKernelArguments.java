/*
 * Mutable holder for the agent and service used to open one kernel; launchKernels takes an array
 * of them.
 */
package com.fenvetra.remoteservices.client;

public class OpenKernelArguments {

    /**
     * The no-argument constructor keeps localhost as the agent, and the one-argument form keeps
     * this service default. Setters store whatever they are given, null included.
     */
    private String m_agent = "localhost";
    private String m_service = "";

    public OpenKernelArguments() {
    }

    public OpenKernelArguments(String agent) {
        setAgent(agent);
    }

    public OpenKernelArguments(String agent, String service) {
        setAgent(agent);
        setService(service);
    }

    public String getAgent() {
        return m_agent;
    }

    public void setAgent(String agent) {
        this.m_agent = agent;
    }

    public String getService() {
        return m_service;
    }

    public void setService(String service) {
        this.m_service = service;
    }
}
