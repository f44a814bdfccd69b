/*
 * Wraps a ServerProperties in a Result. The one-argument constructor also marks success with error
 * code 0, while the no-argument one leaves the error state as Result sets it.
 */
package com.fenvetra.remoteservices;

public class ServerPropertiesResult extends Result {
  private ServerProperties m_serverProperties;

  public ServerPropertiesResult() {
  }

  public ServerPropertiesResult(ServerProperties serverProperties) {
    setServerProperties(serverProperties);
    setErrorCode(0);
  }

  public ServerProperties getServerProperties() {
    return m_serverProperties;
  }

  public void setServerProperties(ServerProperties serviceProperties) {
    m_serverProperties = serviceProperties;
  }
}
