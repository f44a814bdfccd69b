package com.fenvetra.remoteservices.result;

import com.fenvetra.remoteservices.Result;

import java.util.AbstractCollection;
import java.util.Set;
import java.util.Vector;

public class LicenseInfoResult extends Result
{

    private Vector m_licenses;
    private Vector m_invalidUnsecureds;
    private Vector m_failedServices;
    private Set m_agentsNotHeardFrom;

    public LicenseInfoResult() {
    }

    public LicenseInfoResult(Vector licenses, Vector invalidUnsecureds, Vector failedServices, Set agentsNotHeardFrom) {
        setLicenses(licenses);
        setInvalidUnsecureds(invalidUnsecureds);
        setFailedServices(failedServices);
        setAgentsNotHeardFrom(agentsNotHeardFrom);
        setErrorCode(0);
    }

    public Vector getFailedServices() {
        return m_failedServices;
    }

    public void setFailedServices(Vector failedServices) {
        m_failedServices = failedServices;
    }

    public Vector getInvalidUnsecureds() {
        return m_invalidUnsecureds;
    }

    public void setInvalidUnsecureds(Vector invalidUnsecureds) {
        m_invalidUnsecureds = invalidUnsecureds;
    }

    public Vector getLicenses() {
        return m_licenses;
    }

    public void setLicenses(Vector licenses) {
        m_licenses = licenses;
    }

    public Set getAgentsNotHeardFrom() {
        return m_agentsNotHeardFrom;
    }

    public void setAgentsNotHeardFrom(Set agentsNotHeardFrom) {
        m_agentsNotHeardFrom = agentsNotHeardFrom;
    }

    /**
     * Test whether there were valid licenses found in a LicenseInfoResult.
     * @return true if there were valid licenses, false otherwise.
     */
    public boolean thereAreValidLicenses() {
        // A null collection counts as empty here, so an instance built with the no-argument
        // constructor reports no findings of any kind.
        return isNonempty(m_licenses);
    }

    /**
     * Test whether there were any 'no-show' agents in a LicenseInfoResult.
     * @return true if there was at least one 'no-show', false otherwise.
     */
    public boolean thereAreNoShows() {
        return (m_agentsNotHeardFrom != null) && (m_agentsNotHeardFrom.size() > 0);
    }

    /**
     * Test whether no-shows are the only findings of the search.
     * @return true only if there are no-shows and no licenses, failed services or invalid unsecureds.
     */
    public boolean thereAreOnlyNoShows() {
        // True only when every finding is a no-show.
        return thereAreNoShows() &&
                !thereAreValidLicenses() &&
                !thereAreFailedServices() &&
                !thereAreInvalidUnsecureds();
    }

    /**
     * Test whether there were invalid unsecureds in the LicenseInfoResult.
     * @return true if there are invalid unsecureds, false otherwise.
     */
    public boolean thereAreInvalidUnsecureds() {
        return isNonempty(m_invalidUnsecureds); 
    }

    /**
     * Test whether there were failed services in the LicenseInfoResult.
     * @return true if there are failed services, false otherwise.
     */
    public boolean thereAreFailedServices() {
        return isNonempty(m_failedServices);
    }

    /**
     * Treats null the same as an empty collection.
     */
    private boolean isNonempty(AbstractCollection coll) {
        return (coll != null) && (coll.size() > 0);
    }

    /**
     * True when the search found nothing at all: no licenses, no no-shows, no failed services and
     * no invalid unsecureds.
     */
    public boolean thereAreNoValidLicensesButNoProblems() {
        return !thereAreValidLicenses() &&
                !thereAreNoShows() &&
                !thereAreFailedServices() &&
                !thereAreInvalidUnsecureds();
    }
}
