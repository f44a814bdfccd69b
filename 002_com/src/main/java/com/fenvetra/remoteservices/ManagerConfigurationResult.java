package com.fenvetra.remoteservices;

/**
 * Result object for ManagerConfiguration management.
 */
public class ManagerConfigurationResult extends Result {
  
  /**
   * Result instance field holding a ManagerConfiguration instance,
   * which is the main result.
   */
  protected ManagerConfiguration m_managerConfiguration;
  
  /**
   * Default constructor.  Good for creating uninitialized Result objects, useful
   * for scratch space for deserialization.
   */
  public ManagerConfigurationResult() {
  }
  
  /**
   * This constructor always marks the result as a success, using error code 0.
   */
  public ManagerConfigurationResult(ManagerConfiguration config) {
    super();
    m_managerConfiguration = config;
    setErrorCode(0);
  }
  
  /**
   * Factory method to create a non-successful result.
   * @param  String errorName The name of the error
   * @param  String errorDetails Subsidiary message
   */
  public static ManagerConfigurationResult createFailed(String errorName, String errorDetails) {
    // Built with the no-argument constructor, so the configuration stays null in a failed result.
    ManagerConfigurationResult mcr = new ManagerConfigurationResult();
    mcr.setError(errorName, errorDetails);
    return mcr;
  }
  
  /**
   * Factory method to create an error result from an exception.
   * @param Exception exn
   */
  public static ManagerConfigurationResult createFailed(Exception exn) {
    // The configuration stays null; only the error taken from the exception is set.
    ManagerConfigurationResult mcr = new ManagerConfigurationResult();
    mcr.setError(exn);
    return mcr;
  }
  
  /**
   * JavaBeans property getter for the ManagerConfiguration instance.
   * @return ManagerConfiguration
   */
  public ManagerConfiguration getManagerConfiguration() {
    return m_managerConfiguration;
  }
  
  /**
   * JavaBeans property setter for the ManagerConfiguration instance.
   * @param ManagerConfiguration managerConfiguration
   */
  public void setManagerConfiguration(ManagerConfiguration managerConfiguration) {
    m_managerConfiguration = managerConfiguration;
  }
  
} // class ManagerConfigurationResult
