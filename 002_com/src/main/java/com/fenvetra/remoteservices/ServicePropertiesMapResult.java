/*
 * A Result carrying a HashMap. The map constructor keeps the caller's own map object, not a copy,
 * and sets error code 0; the default constructor starts with an empty map.
 */
package com.fenvetra.remoteservices;

import java.util.HashMap;

/**
Represent a Map of service names to ServiceProperties.
*/
public class ServicePropertiesMapResult extends Result {
  private HashMap m_servicePropertiesMap = new HashMap();

  public ServicePropertiesMapResult() {
  }

  public ServicePropertiesMapResult(HashMap map) {
    m_servicePropertiesMap = map;
    setErrorCode(0);
  }

  public HashMap getServicePropertiesMap() {
    return m_servicePropertiesMap;
  }

  public void setServicePropertiesMap(HashMap serviceConfigMap) {
    m_servicePropertiesMap = serviceConfigMap;
  }
}
