/*
 * ManagerConfiguration keeps manager-wide settings as private m_ fields with defaults and
 * registers each field by name with the Configuration base class in the constructor. The accessor
 * names follow the get/is, set and describe pattern that PropertyField resolves by reflection from
 * the derived property name. The listener methods look up a registered field by that property name
 * and attach or detach listeners on it. getAsExpr turns the current values into a rule list, using
 * getter methods that are filtered once, cached in static state and shared by all instances. main
 * passes a fresh instance and the arguments to commandLineMain.
 */
package com.fenvetra.remoteservices;

import com.fenvetra.jlink.Expr;
import com.fenvetra.remoteservices.util.GetterRepository;
import com.fenvetra.remoteservices.util.MathLinkHelper;
import com.fenvetra.remoteservices.util.MethodFilter;

import java.lang.reflect.Method;

/**
 * Main configuration for the remote services manager, as opposed to per-service configuration.
 */

public class ManagerConfiguration extends Configuration {
  
  private boolean m_launchEnabled = true;
  /**
   * Each new instance evaluates this default when it is constructed, by reading it from the
   * RemoteServicesProperties singleton.
   */
  private String m_defaultKernelCommand = RemoteServicesProperties.instance().getDefaultKernelCommand();
  private String m_defaultService = "General";
  private boolean m_dnssdRegistrationEnabled = true;
  /**
   * The setter below maps null or blank input back to this same "All" default.
   */
  private String m_dnssdRegistrationInterfaces = "All";
  private String m_dnssdImplementation = "";
  private int m_port = 0;
  private String m_contactUrl = "";
  private String m_beacons = "";
  private String m_ipFilter = "";
  private boolean m_hardwareMonitorEnabled = true;
  /**
   * Measured in milliseconds, as describeHardwareMonitorPollPeriod states, so the default of 5000
   * means a five-second poll period.
   */
  private long m_hardwareMonitorPollPeriod = 5000L;
  
  /**
   * Default constructor.
   */
  public ManagerConfiguration() {
    this(null);
  }
  
  /**
   * Constructor.
   * @param filename passed on to the Configuration base class
   */
  public ManagerConfiguration(String filename) {
    super(filename);
    // register fields
    addField("m_launchEnabled");
    addField("m_defaultKernelCommand");
    addField("m_defaultService");
    addField("m_dnssdRegistrationEnabled");
    addField("m_dnssdRegistrationInterfaces");
    addField("m_dnssdImplementation");
    addField("m_port");
    addField("m_contactUrl");
    addField("m_beacons");
    addField("m_ipFilter");
    addField("m_hardwareMonitorEnabled");
    addField("m_hardwareMonitorPollPeriod");
    // Must stay after the addField calls, so that every field is registered before registration is
    // marked finished.
    finishedRegistration();
  } // constructor()
  
  
  /*
   * Intended to be run at the command line to manipulate a value stored persistently.
   */
  public static void main(String[] args) {
    ManagerConfiguration config = new ManagerConfiguration();
    // The base class's commandLineMain interprets the arguments against this default-constructed
    // instance.
    commandLineMain(config, args);
  }
  
  
  public String describeDefaultKernelCommand() {
    return "This value gets used as the initial value of KernelCommand of a new service.";
  }
  public String getDefaultKernelCommand() {  return m_defaultKernelCommand; }
  public void setDefaultKernelCommand(String defaultKernelCommand) { m_defaultKernelCommand = defaultKernelCommand; }
  
  public String getDefaultService() {  return m_defaultService; }
  public void setDefaultService(String defaultService) { m_defaultService = normalizeToEmptyString(defaultService); }
  public String describeDefaultService() {
    return "Identify the service to use as the default.  If this option is not present, the first service loaded will be the default.";
  }
  
  public boolean getLaunchEnabled() {  return m_launchEnabled; }
  public void setLaunchEnabled(boolean launchEnabled) { m_launchEnabled = launchEnabled; }
  public String describeLaunchEnabled() {  return "Allow kernels to be launched";   }
  
  public int getPort() {  return m_port; }
  public void setPort(int port) { m_port = port; }
  public String describePort() {
    return "The HTTP port number that is published through DNS-SD/Zeroconf." +
           "This property will only be consulted if ContactUrl is empty.  " + 
           "If this property is not set, the published port number will come from Tomcat's"+
           " server.xml, or the default port if that cannot be read.  " +
           "Changes to this property will not take effect until the next time the server is restarted.";
  }

  public String getContactUrl() {  return m_contactUrl; }

  public void setContactUrl(String contactUrl) { m_contactUrl = normalizeToEmptyString(contactUrl); }

  public String describeContactUrl() {
    return "By default, the URL used to contact the server is inferred from its " +
           "hostname and port number.  If you wish to configure a different URL to contact " +
           "this server, specify a value for ContactUrl.  It will be published in the TXT " +
           "record in the DNS-SD entry for this service.";
  }
  
  public String describeDnssdRegistrationEnabled() {
    return "If true, the server will register its presence so that it can be found with DNS-SD/Zeroconf.";
  }
  
  public boolean isDnssdRegistrationEnabled()
  {
    return m_dnssdRegistrationEnabled;
  }

  public void setDnssdRegistrationEnabled(boolean dnssdRegistrationEnabled) {
    m_dnssdRegistrationEnabled = dnssdRegistrationEnabled;
  }
  
  public String describeDnssdRegistrationInterfaces()
  {
    return "The set of network interfaces on which this agent registers itself with DNS-SD.  Valid formats are either " +
           "the value \"All\", which is the default and indicates DNS-SD registration should occur on all interfaces, " +  
           "or a comma-separated list of interface names.";
  }

  public String getDnssdRegistrationInterfaces() {
    return m_dnssdRegistrationInterfaces;
  }

  public void setDnssdRegistrationInterfaces(String dnssdRegistrationInterfaces)
  {
    // Null input, or input that is empty after trim, such as "  ", becomes "All". Any other value
    // is stored untrimmed, so " eth0" keeps its leading space.
    if ((dnssdRegistrationInterfaces == null) ||
        (dnssdRegistrationInterfaces.trim().length() == 0))
    {
    	dnssdRegistrationInterfaces = "All";
    }

    m_dnssdRegistrationInterfaces = dnssdRegistrationInterfaces;
  }
  
  public String describeDnssdImplementation()
  {
    return "If non-empty and set to one of the supported values, this property indicates which DNS-SD implementation " +
           "to use, overriding the platform default.  Valid values are \"Bonjour\" or \"JmDNS\" (case-insensitive).";
  }
  
  public String getDnssdImplementation() {  return m_dnssdImplementation; }
  
  public void setDnssdImplementation(String dnssdImplementation) {
    m_dnssdImplementation = normalizeToEmptyString(dnssdImplementation);
  }
  
  public String describeBeacons() {
    return "List of contact information to other Remote Services servers on other subnets that " +
           "aren't reached with DNS-SD.  These hosts and the hosts reachable from them will be " +
           "included in the set of hosts seen by this server.";
  }

  public String getBeacons() {  return m_beacons; }

  /**
   * Stored exactly as given, including null. This differs from setIpFilter, which turns null into
   * an empty string.
   */
  public void setBeacons(String beacons) { m_beacons = beacons; }
  
  public String describeIpFilter() {
    return "IP address mask, like \"10.10.20.0/24\", to use for accepting requests.  Only requests " +
           "to the server from IP addresses matching the mask will be processed, others will be rejected.";
  }
  
  public String getIpFilter() { return m_ipFilter; }

  public void setIpFilter(String ipFilter) { 
    // Null becomes "", so a value set through this method is never null.
    if (ipFilter == null) {
      ipFilter = "";
    }
    m_ipFilter = ipFilter; }
  
  public String describeHardwareMonitorEnabled() {
    return "Enable or disable the hardware monitor thread.  If enabled, the hardware monitor thread " +
    		"(not currently available on all platforms) provides hardware status information, such as CPU usage data.";
  }
  
  public boolean isHardwareMonitorEnabled() {
    return m_hardwareMonitorEnabled;
  }
  
  /**
   *  Adds a listener to be notified of changes to the HardwareMonitorEnabled property on this configuration.
   *  @param ConfigurationPropertyListener listener
   */
  public void addHardwareMonitorEnabledListener(ConfigurationPropertyListener listener) {
    // The lookup uses the property name, without the m_ prefix. If no field is found the result is
    // null, and no listener is added.
    PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorEnabled");
    if (field != null) {
      field.addListener(listener);
    }
  }
  
  /**
   *  Removes a listener from this configuration's notification list.
   *  @param ConfigurationPropertyListener listener
   */
  public void removeHardwareMonitorEnabledListener(ConfigurationPropertyListener listener) {
    PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorEnabled");
    if (field != null) {
      field.removeListener(listener);
    }
  }
  
  /**
   * This is a plain assignment; the method itself notifies no listeners.
   */
  public void setHardwareMonitorEnabled(boolean hardwareMonitorEnabled) {
    m_hardwareMonitorEnabled = hardwareMonitorEnabled;
  }
  
  public String describeHardwareMonitorPollPeriod() {
    return "The number of milliseconds to wait between polls of the server's hardware state.";
  }
  
  public long getHardwareMonitorPollPeriod() {
    return m_hardwareMonitorPollPeriod;
  }
  
  /**
   * There is no range check, so zero or negative periods are stored as given.
   */
  public void setHardwareMonitorPollPeriod(long hardwareMonitorPollPeriod) {
    m_hardwareMonitorPollPeriod = hardwareMonitorPollPeriod;
  }
  
  /**
   *  Adds a listener to be notified of changes to the HardwareMonitorPollPeriod property on this configuration.
   *  @param ConfigurationPropertyListener listener
   */
  public void addHardwareMonitorPollPeriodListener(ConfigurationPropertyListener listener) {
    // As with HardwareMonitorEnabled, a failed lookup leaves the listener unregistered.
    PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorPollPeriod");
    if (field != null) {
      field.addListener(listener);
    }
  }
  
  /**
   *  Removes a listener from this configuration's notification list.
   *  @param ConfigurationPropertyListener listener
   */
  public void removeHardwareMonitorPollPeriodListener(ConfigurationPropertyListener listener) {
    PropertyField field = getFieldAndLogIfNotFound("HardwareMonitorPollPeriod");
    if (field != null) {
      field.removeListener(listener);
    }
  }
  
  /**
   * The getter repository is built lazily on first use and then shared by all instances. Creation
   * is guarded by s_gettersLock.
   */
  static private GetterRepository s_getters = null;
  static private Object s_gettersLock = new Object();
  
  /*
   * Returns the getter methods of the registered property fields, building them once.
   */
  private static Method[] getGetters() {
    // The lock lets exactly one thread build the repository, and every later caller reuses that
    // same object.
    synchronized(s_gettersLock) {
      if (s_getters == null) {
        // Build the set of "getters" as that set of methods whose property name
        // is the name of a known ManagerConfiguration property.
        final ManagerConfiguration cfg = new ManagerConfiguration();
        MethodFilter mf = new MethodFilter() {
          public boolean shouldInclude(Method m) {
            // A method is kept only when its derived property name matches a registered field.
            // Methods with no matching registered property are dropped.
            String propertyName = GetterRepository.propertyName(m);
            boolean doesExist = cfg.getField(propertyName) != null;
            return doesExist;
          }};
        // initialize the manager configuration getter method repository
        s_getters = new GetterRepository(
            (managerConfigurationClass == null) ? 
                (managerConfigurationClass = classForName("com.fenvetra.remoteservices.ManagerConfiguration")) :
                  managerConfigurationClass, mf);
      }
    }
    // This read happens outside the lock, because once the synchronized block has run, s_getters
    // is non-null and never reassigned.
    return s_getters.getGetters();
  } // getGetters()
  
  /**
   * This method creates a rule list of all the properties of the ManagerConfiguration.
   * Each property will be represented in the native data type as a Java object---e.g. as
   * a double or String, as appropriate.
   * @return Expr A rule list of all the property values.
   */
  public Expr getAsExpr() {
    Method[] methods = getGetters();
    // getGetters must run first, because it is what guarantees s_getters is non-null here. The
    // names come from the same repository as the methods.
    String[] getterNames = s_getters.getGetterNames();
    // The rule list is built from the filtered getters and their names, with values read from this
    // instance.
    Expr rulesList = MathLinkHelper.mkRuleList(methods, getterNames, this);
    return rulesList;
  }

	   static Class managerConfigurationClass; 
	   /**
	    * A checked ClassNotFoundException is turned into an unchecked NoClassDefFoundError, so
	    * callers such as getGetters need no try block.
	    */
	   static Class classForName(String s){
	      try {
	         return Class.forName(s);
	      } catch (ClassNotFoundException e) {
	        // initCause keeps the original ClassNotFoundException attached as the cause for
	        // diagnostics.
	        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	      }
	   }

  
} // class ManagerConfiguration
