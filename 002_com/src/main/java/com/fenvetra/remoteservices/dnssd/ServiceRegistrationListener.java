package com.fenvetra.remoteservices.dnssd;

/** Listener for service registration */
public interface ServiceRegistrationListener {
  /** Called when service registration succeeds */
  public void serviceRegistered();

  /** Called when service registration fails */
  public void serviceRegistrationFailed(String errmsg);
}
