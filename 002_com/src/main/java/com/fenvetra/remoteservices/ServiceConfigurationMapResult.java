/*
 * A Result carrying a HashMap. The map constructor stores the caller's own map object rather than
 * a copy and sets error code 0; the default constructor starts with an empty map.
 */
package com.fenvetra.remoteservices;

import java.util.HashMap;

/**
Represent a Map of configuration names to ServiceConfiguration.
*/
public class ServiceConfigurationMapResult extends Result {
  private HashMap m_serviceConfigMap = new HashMap();

  public ServiceConfigurationMapResult() {
  }

  public ServiceConfigurationMapResult(HashMap map) {
    m_serviceConfigMap = map;
    setErrorCode(0);
  }

  public HashMap getServiceConfigMap() {
    return m_serviceConfigMap;
  }

  public void setServiceConfigMap(HashMap serviceConfigMap) {
    m_serviceConfigMap = serviceConfigMap;
  }
}
