package com.fenvetra.remoteservices;

import java.io.File;
import java.util.Iterator;

/**
 * Service configuration persisted to a file whose base name is the service name. Each field listed
 * with addField becomes a property, and describeX, getX, setX or initX, and validateX go with it
 * by name.
 */
public class ServiceConfiguration extends Configuration
{
  public static void main(String[] args)
  {
    ServiceConfiguration config = new ServiceConfiguration();
    Configuration.commandLineMain(config, args);
  }


  //////////////////// Fields ////////////////////

  private String m_configVersion = "1";
  private String m_name = "";
  private boolean m_enabled = true;
  /**
   * Read when the instance is created, so it picks up the current default kernel command at that
   * moment.
   */
  private String m_kernelCommand = RemoteServicesProperties.instance().getDefaultKernelCommand();
  private String m_linkHost = "";
  private String m_frontEndLaunchName = "";
  private String m_frontEndLaunchFlags = "";

  private String m_licenseState = "unknown";
  private String m_mathId = "";
  private String m_hostname = "";
  private String m_versionNumber = "";
  private String m_platform = "";
  
  private long m_kernelNumber = 0;
  private long m_kernelTimeout = 0;
  private long m_kernelInactiveTimeout = 0;
  /**
   * Setting this through setKernelInitialization can make it null, unlike the other string fields.
   */
  private String m_kernelInitialization = "$ProcessID";

  private Validator m_kernelCommandValidator;
  private Object m_kernelCommandValidatorLock = new Object();

  public static final String VALID = "valid";
  public static final String INVALID_SECURED = "invalid:secured";
  public static final String INVALID_UNSECURED = "invalid:unsecured";
  public static final String UNKNOWN = "unknown";

  //////////////////// Methods ////////////////////

  /**
  Create a configuration bound to the default file name, which is
  the value of RemoteServicesProperties.getServiceConfigExtension().
  */
  public ServiceConfiguration()
  {
    this(null);
  }

  /**
  @param filename  The path to the configuration file used to
     persist instances of this object.  If this parameter is null,
     the value of RemoteServicesProperties.getServiceConfigExtension()
     is used.
  */
  public ServiceConfiguration(String filename)
  {
    super(filename);

    // The names passed here must match the declared field names exactly; a field not registered
    // here is not part of the persisted properties.
    addField("m_configVersion");
    addField("m_name");
    addField("m_enabled");
    addField("m_kernelCommand");
    addField("m_linkHost");
    addField("m_frontEndLaunchName");
    addField("m_frontEndLaunchFlags");

    addField("m_licenseState");
    addField("m_mathId");
    addField("m_hostname");
    addField("m_versionNumber");
    addField("m_platform");

    addField("m_kernelNumber");
    addField("m_kernelTimeout");
    addField("m_kernelInactiveTimeout");
    addField("m_kernelInitialization");

    finishedRegistration();
    // Must run after registration, since setFilename calls setName, which looks up the registered
    // "Name" field and notifies its listeners.
    setFilename(filename); // note that instance fields must be initialized before this is called (in particular m_logger must be non-null by this time)
  }

  /**
   * Derives the service name from the file name. For example, with extension ".cfg", "dir/foo.cfg"
   * gives the name "foo". When filename is null it becomes the bare extension, which gives an
   * empty name.
   */
  public void setFilename(String filename) {
    String ext = RemoteServicesProperties.instance().getServiceConfigExtension();
    if (filename == null) {
      filename = ext;
    }

    File configFile = new File(filename); // filename should end with the service config extension
    String configFileName = configFile.getName(); // file name without path

    // A wrong extension is only logged. The filename is still stored, and the name is left
    // unchanged.
    if (configFileName.endsWith(ext)) { // the service name is the file name minus the extension
      String serviceName = configFileName.substring(0, configFileName.length() - ext.length());
      setName(serviceName);
    }
    else { // major problem
      m_logger.error("Service config file name \"" + configFileName
        + "\" does not end in the expected " + ext + " extension.  "
        + "It will fail to load by design.");
    }

    super.setFilename(filename);
  }

  public String describeConfigVersion()
  {
    return "Revision of this configuration layout.  It is changed "
      + "when properties are added, removed, or changed in internal structure or meaning.";
  }

  public String getConfigVersion()
  {
    return m_configVersion;
  }

  /**
  Initialize the internal m_configVersion field without calling any
  property notification handlers.
  */
  public void initConfigVersion(String configVersion)
  {
    if (configVersion == null) {
      configVersion = "";
    }
    m_configVersion = configVersion;
  }

  public String describeName()
  {
    return "Name of Service to which this configuration is applied.";
  }

  /**
  Set the internal m_name field and adjust the m_fileName (path)
  to the config file accordingly.
  */
  public void setName(String name)
  {
    // Captured before normalization so that listeners receive the previous value.
    Object oldName = m_name;

    if (name == null) {
      name = "";
    }

    if (name.equals(oldName)) { // short circuit if no actual change
      return;
    }

    // Assumes m_filename is already set. The new path keeps the old directory. When the old path
    // has no parent directory, the new path is the bare file name.
    File oldConfigFile = new File(m_filename);
    String configDir = oldConfigFile.getParent();
    File newConfigFile = new File(configDir, name
      + RemoteServicesProperties.instance().getServiceConfigExtension());
    String newConfigFilename = newConfigFile.getPath();

    // Renaming the file and updating the path and name together keeps writers from seeing a path
    // that does not match the name. The result of renameTo is not checked.
    synchronized (this) { // don't want another thread to try to write using the wrong filename
      // the config file is renamed only if it has already been written to disk
      if (oldConfigFile.exists()) {
        oldConfigFile.renameTo(newConfigFile);
      }
      m_filename = newConfigFilename;
      m_name = name;
    }

    // Listeners are notified outside the lock and only on a real change.
    PropertyField field = getFieldAndLogIfNotFound("Name");
    if (field != null) {
      field.notifyListenersOfPropertyChange(oldName, m_name);
    }
  }

  public String getName()
  {
    return m_name;
  }

  public void addNameListener(ConfigurationPropertyListener listener)
  {
    PropertyField field = getFieldAndLogIfNotFound("Name");
    if (field != null) {
      field.addListener(listener);
    }
  }

  public void removeNameListener(ConfigurationPropertyListener listener)
  {
    PropertyField field = getFieldAndLogIfNotFound("Name");
    if (field != null) {
      field.removeListener(listener);
    }
  }

  public String describeEnabled()
  {
    return "Whether to enable this service on startup.";
  }

  public boolean getEnabled()
  {
    return m_enabled;
  }

  public void setEnabled(boolean enabled)
  {
    m_enabled = enabled;
  }

  public String describeKernelCommand()
  {
    return "The command-line command for starting the Mathematica kernel.";
  }

  /**
  Return the MathKernel command line to use when starting this Service.
  */
  public String getKernelCommand()
  {
    return m_kernelCommand;
  }

  public void setKernelCommand(String kernelCommand)
  {
    m_kernelCommand = kernelCommand;
  }

  public void installKernelCommandValidator(Validator validator)
  {
    synchronized (m_kernelCommandValidatorLock) {
      m_kernelCommandValidator = validator;
    }
  }

  public boolean isKernelCommandValidatorInstalled()
  {
    boolean retval;
    synchronized (m_kernelCommandValidatorLock) {
      retval = m_kernelCommandValidator != null;
    }
    return retval;
  }

  /**
   * The validator is read under the lock and called outside it, so a slow validator does not block
   * install.
   */
  public void validateKernelCommand(MessageAccumulator acc, String newValue)
  {
    Validator validator;
    synchronized (m_kernelCommandValidatorLock) {
      validator = m_kernelCommandValidator;
    }
    if (validator != null) {
      validator.validate(acc, newValue);
    }
  }

  public String describeLinkHost()
  {
    return "Passed as an argument to the MathLink -linkhost option, "
      + "this property overrides the default behavior of which network interface to use "
      + "when creating the link used by the caller for connecting.  This property may "
      + "be overridden for example "
      + "to specify a high-speed network connection dedicated to distributed computing "
      + "rather than the default Ethernet connection.";
  }

  public String getLinkHost()
  {
    return m_linkHost;
  }

  public void setLinkHost(String linkhost)
  {
    if (linkhost == null) {
      linkhost = "";
    }
    m_linkHost = linkhost;
  }

  public String describeFrontEndLaunchName()
  {
    return "The path to the Mathematica front end executable, "
      + "needed only if configuring an X windows display server.";
  }

  public String getFrontEndLaunchName()
  {
    return m_frontEndLaunchName;
  }

  public void setFrontEndLaunchName(String frontEndLaunchName)
  {
    if (frontEndLaunchName == null) {
      frontEndLaunchName = "";
    }
    m_frontEndLaunchName = frontEndLaunchName;
  }

  public String describeFrontEndLaunchFlags()
  {
    return "Used as the value for the LaunchFlags option of "
      + "Developer`InstallFrontEnd, this is the place to specify things like the X windows display server.";
  }

  public String getFrontEndLaunchFlags()
  {
    return m_frontEndLaunchFlags;
  }

  public void setFrontEndLaunchFlags(String frontEndLaunchFlags)
  {
    if (frontEndLaunchFlags == null) {
      frontEndLaunchFlags = "";
    }
    m_frontEndLaunchFlags = frontEndLaunchFlags;
  }

  ////////////////////////////////////////////////////////////////
  //// These properties are only settable by internal methods ////
  ////////////////////////////////////////////////////////////////

  public String describeLicenseState()
  {
    return "Indicates what is known about whether the kernel "
      + "has a valid license.";
  }

  public String getLicenseState()
  {
    return m_licenseState;
  }

  public void initLicenseState(String licenseState)
  {
    m_licenseState = licenseState;
  }


  /**
   * The check is case-insensitive, and null counts as empty, which fails. It only adds messages;
   * it never stores the value.
   */
  public void validateLicenseState(MessageAccumulator acc, String value)
  {
    if (value == null) value = "";
    value = value.toLowerCase();
    if ( ! (UNKNOWN.equals(value)
         || VALID.equals(value)
         || INVALID_SECURED.equals(value)
         || INVALID_UNSECURED.equals(value)
         )
       )
    {
      acc.addMessage(new ErrorMessage("LicenseState must be one of the following values: "
        + VALID + ", " + INVALID_SECURED + ", " + INVALID_UNSECURED
        + ", or " + UNKNOWN + "."));
    }
  }


  ////////////////////////////////////////////////////////////////
  //// These properties are only settable by internal methods ////
  ////////////////////////////////////////////////////////////////

  public String describeMathId()
  {
    return "MathID of the kernel indicated by KernelCommand, or the empty string if unknown";
  }

  public String getMathId()
  {
    return m_mathId;
  }

  public void initMathId(String mathId)
  {
    if (mathId == null) {
      mathId = "";
    }
    m_mathId = mathId;
  }


  ////////////////////////////////////////////////////////////////
  //// These properties are only settable by internal methods ////
  ////////////////////////////////////////////////////////////////

  public String describeHostname()
  {
    return "Name of the computer hosting the service.";
  }

  public String getHostname()
  {
    return m_hostname;
  }

  public void initHostname(String hostname)
  {
    if (hostname == null) {
      hostname = "";
    }

    m_hostname = hostname;
  }

  ////////////////////////////////////////////////////////////////
  //// These properties are only settable by internal methods ////
  ////////////////////////////////////////////////////////////////

  public String describeVersionNumber()
  {
    return "The Mathematica version number of this service's kernel.";
  }

  public String getVersionNumber()
  {
    return m_versionNumber;
  }

  public void initVersionNumber(String versionNumber)
  {
    if (versionNumber == null) {
      versionNumber = "";
    }
    m_versionNumber = versionNumber;
  }


  ////////////////////////////////////////////////////////////////
  //// These properties are only settable by internal methods ////
  ////////////////////////////////////////////////////////////////

  public String describePlatform()
  {
    return "The operating system of the computer hosting this service.";
  }

  public String getPlatform()
  {
    return m_platform;
  }

  public void initPlatform(String platform)
  {
    m_platform = platform;
  }

  public String describeKernelInitialization()
  {
    return "Mathematica commands to run on a newly launched kernel";
  }

  public String getKernelInitialization()
  {
    return m_kernelInitialization;
  }

  public void setKernelInitialization(String kernelInitialization)
  {
    m_kernelInitialization = normalizeToNull(kernelInitialization);
  }


  public String describeKernelNumber()
  {
    return "The maximum number of kernels that can be running at the same time.  A value of 0 means no limit.";
  }

  public long getKernelNumber()
  {
    return m_kernelNumber;
  }

  public void setKernelNumber(long kernelNumber)
  {
    m_kernelNumber = kernelNumber;
  }

  public void validateKernelNumber(MessageAccumulator acc, String value)
  {
    validateNonnegativeLong(acc, value);
  }


  /**
   * A value that is not an integer, or does not fit in a long, fails parsing and gets the range
   * message; 0 is accepted.
   */
  private void validateNonnegativeLong(MessageAccumulator acc, String value)
  {
    try {
      long n = Long.parseLong(value);
      if (n < 0) {
        acc.addMessage(new ErrorMessage("Negative numbers not allowed."));
      }
    }
    catch (NumberFormatException nfexn) {
      acc.addMessage(new ErrorMessage("Not an integer in the range 0 to 9223372036854775807"));
    }
  }


  public String describeKernelTimeout()
  {
    return "A maximum amount of time in milliseconds that a kernel is allowed to run "
      + "before it is closed.  A value of 0 means no limit.";
  }

  public long getKernelTimeout()
  {
    return m_kernelTimeout;
  }

  public void setKernelTimeout(long kernelTimeout)
  {
    m_kernelTimeout = kernelTimeout;
  }

  public void validateKernelTimeout(MessageAccumulator acc, String value)
  {
    validateNonnegativeLong(acc, value);
  }


  public String describeKernelInactiveTimeout()
  {
    return "A maximum amount of time that a kernel is allowed to remain idle "
      + "before it is closed.  A value of 0 means no limit.";
  }

  public long getKernelInactiveTimeout()
  {
    return m_kernelInactiveTimeout;
  }

  public void setKernelInactiveTimeout(long kernelInactiveTimeout)
  {
    m_kernelInactiveTimeout = kernelInactiveTimeout;
  }

  public void validateKernelInactiveTimeout(MessageAccumulator acc, String value)
  {
    validateNonnegativeLong(acc, value);
  }


  /**
   * Whitespace is trimmed; a blank or all-whitespace value becomes null, and null stays null.
   */
  private static String normalizeToNull(String src) {
    String dest = src;
    if (dest == null) {
      return dest;
    }
    dest = dest.trim();
    if ("".equals(dest)) {
      dest = null;
    }
    return dest;
  }

  /**
  Given this config and a new name, construct a new config that is the same as
  this one except for its name.
  */
  public ServiceConfiguration copyAs(String newName)
  {
    if (m_filename == null) {
      return null;
    }

    File thisConfigFile = new File(m_filename);
    File configDir = thisConfigFile.getParentFile();
    String ext = RemoteServicesProperties.instance().getServiceConfigExtension();
    // Example: with "/etc/svc/a.cfg" and newName "b", the path is "/etc/svc/b.cfg".
    String newConfigPath = new File(configDir, newName + ext).getPath();

    ServiceConfiguration newCfg = new ServiceConfiguration(newConfigPath);
    Iterator it = getPropertyNames();
    while (it.hasNext()) {
      String propertyName = (String) it.next();
      if (propertyName.equals("Name")) {
        continue; // we set it above
      }
      Object value = getPropertyObject(propertyName);
      boolean ok = newCfg.setProperty(propertyName, value);
      if (!ok) {
        m_logger.error("Error setting property \"" + propertyName + "\" in new config \"" + newName + "\"");
        return null;
      }
    }
    return newCfg;
  }


  /**
  Given a new Service name, derive the complete path to the new configuration file
  basing it on the directory this config lives in.
  */
  public String deriveConfigPath(String newName)
  {
    String oldConfigPath = getFilename();
    File oldConfigFile = new File(oldConfigPath);
    String configDirPath = oldConfigFile.getParent();
    String newConfigPath = new File(configDirPath, newName + RemoteServicesProperties.instance().getServiceConfigExtension()).getPath();
    return newConfigPath;
  }


  /**
  Copy all fields except Name from this config to the destCfg.
  Returns false if there was a problem during the copy operation.
  @param destCfg This argument is filled with the contents of this config.
  @return True if the copy operation completed successfully.
  */
  public boolean copy(ServiceConfiguration destCfg)
  {
    // Stops at the first property that fails, so destCfg may be left partly updated.
    if (m_filename == null || destCfg == null) {
      return false;
    }

    Iterator it = getPropertyNames();
    while (it.hasNext()) {
      String propertyName = (String) it.next();
      if (propertyName.equals("Name")) {
        continue; // leave destCfg's Name alone
      }
      Object value = getPropertyObject(propertyName);
      boolean ok = destCfg.setProperty(propertyName, value);
      if (!ok) {
        m_logger.error("Error setting property \"" + propertyName + "\" in new config to \"" + value + "\".");
        return false;
      }
    }
    return true;
  }

}
