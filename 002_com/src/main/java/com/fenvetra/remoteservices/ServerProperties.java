/*
 * Holds a snapshot of one server's host details, kernel count, default-service settings and CPU
 * history, and turns it into a Mathematica list of rules. getAsExpr builds one rule per getter
 * that a reflection-based GetterRepository finds; that repository is created lazily and shared by
 * every instance. It then adds a Config rule and a CpuHistory rule, built by hand, at the end.
 * getCpuHistoryExpr rebases the sample times so that the first point sits at zero seconds.
 */
package com.fenvetra.remoteservices;

import com.fenvetra.jlink.Expr;
import com.fenvetra.remoteservices.util.GetterRepository;
import com.fenvetra.remoteservices.util.MathLinkHelper;

import java.lang.reflect.Method;

public class ServerProperties implements Cloneable
{

  //////////////////// Fields ////////////////////

  private String m_contactUrl;
  /**
   * Nested manager configuration; when null, getAsExpr emits an empty list as the Config value
   * instead of failing.
   */
  private ManagerConfiguration m_config;
  private String m_operatingSystem;
  private String m_cpuArchitecture;
  private String m_operatingSystemVersion;
  private String m_agentVersion;
  private long m_megabytesPhysicalMemory;
  private String m_licenseState;
  private boolean m_launchEnabled;
  private boolean m_defaultServiceEnabled;
  private long m_defaultServiceKernelNumber;
  private String m_defaultServiceMathematicaVersion;
  private int m_numKernels;
  /**
   * Samples whose X is a time in milliseconds, since getCpuHistoryExpr divides offsets by 1000 to
   * get seconds, and whose Y is the plotted value; null is allowed.
   */
  private DatedPlotPoint[] m_cpuHistory;
  private long m_upTimeSeconds;

  /**
   * Built on the first getGetters call and then reused by all instances; it is assigned only
   * inside getGetters, under s_gettersLock.
   */
  private static GetterRepository s_getters = null;
  private static Object s_gettersLock = new Object();


  //////////////////// Methods ////////////////////

  public Object clone() throws CloneNotSupportedException
  {
    // The copy shares m_config and the m_cpuHistory array with this object, so changing either
    // through one of them is seen by both.
    return super.clone(); // shallow copy of all primitive types and references
  }

  public String getContactUrl() {
    return m_contactUrl;
  }

  public void setContactUrl(String contactUrl) {
    m_contactUrl = contactUrl;
  }

  public ManagerConfiguration getConfig() {
    return m_config;
  }

  public void setConfig(ManagerConfiguration config) {
    m_config = config;
  }

  public String getCpuArchitecture() {
    return m_cpuArchitecture;
  }

  public void setCpuArchitecture(String cpuArchitecture) {
    m_cpuArchitecture = cpuArchitecture;
  }

  public String getOperatingSystem() {
    return m_operatingSystem;
  }

  public void setOperatingSystem(String operatingSystem) {
    m_operatingSystem = operatingSystem;
  }

  public long getMegabytesPhysicalMemory() {
    return m_megabytesPhysicalMemory;
  }

  public void setMegabytesPhysicalMemory(long numMegabytesPhysicalMemory) {
    m_megabytesPhysicalMemory = numMegabytesPhysicalMemory;
  }

  public int getNumKernels() {
    return m_numKernels;
  }

  public void setNumKernels(int numKernels) {
    m_numKernels = numKernels;
  }

  public void setCpuHistory(DatedPlotPoint[] cpuHistory) {
    m_cpuHistory = cpuHistory;
  }

  public DatedPlotPoint[] getCpuHistory() {
    return m_cpuHistory;
  }

  public long getUpTimeSeconds() {
    return m_upTimeSeconds;
  }

  public void setUpTimeSeconds(long upTimeSeconds) {
    m_upTimeSeconds = upTimeSeconds;
  }

  public String getOperatingSystemVersion() {
    return m_operatingSystemVersion;
  }

  public void setOperatingSystemVersion(String operatingSystemVersion) {
    m_operatingSystemVersion = operatingSystemVersion;
  }

  public String getAgentVersion() {
    return m_agentVersion;
  }

  public void setAgentVersion(String agentVersion) {
    m_agentVersion = agentVersion;
  }

  public String getLicenseState() {
    return m_licenseState;
  }

  public void setLicenseState(String licenseState) {
    m_licenseState = licenseState;
  }

  public boolean getLaunchEnabled() {
    return m_launchEnabled;
  }

  public void setLaunchEnabled(boolean launchEnabled) {
    m_launchEnabled = launchEnabled;
  }

  public boolean getDefaultServiceEnabled() {
    return m_defaultServiceEnabled;
  }

  public void setDefaultServiceEnabled(boolean defaultServiceEnabled) {
    m_defaultServiceEnabled = defaultServiceEnabled;
  }

  public long getDefaultServiceKernelNumber() {
    return m_defaultServiceKernelNumber;
  }

  public void setDefaultServiceKernelNumber(long defaultServiceKernelNumber) {
    m_defaultServiceKernelNumber = defaultServiceKernelNumber;
  }

  public String getDefaultServiceMathematicaVersion() {
    return m_defaultServiceMathematicaVersion;
  }

  public void setDefaultServiceMathematicaVersion(String defaultServiceMathematicaVersion) {
    m_defaultServiceMathematicaVersion = defaultServiceMathematicaVersion;
  }

  /**
  <p>Return an Expr representing the m_cpuHistory data as a list of {time,value} pairs.  The Expr starts with t=0
  and the units of time are in seconds.</p>
  */
  public Expr getCpuHistoryExpr() {
    // A null history is treated as empty, so the result is an empty List rather than an exception.
    DatedPlotPoint[] points = m_cpuHistory;
    if (points == null) {
      points = new DatedPlotPoint[0];
    }
    Expr[] destPoints = new Expr[points.length];

    // Every time is an offset from the first point's X, so the first pair always has t=0. For
    // example, X values 5000 and 7500 give times 0.0 and 2.5. Points are not sorted here, so a
    // later entry with a smaller X gives a negative time.
    long t0 = 0;
    if (points.length > 0) { // need to handle empty lists
      t0 = points[0].getX();
    }

    for (int i=0; i < destPoints.length; i++)
    {
      DatedPlotPoint dpp = points[i];
      double t = (dpp.getX() - t0) / 1000.0; // units are seconds
      double pct = dpp.getY();
      // Each point becomes List[t, pct], with t as a double in seconds.
      destPoints[i] = new Expr(new Expr(Expr.SYMBOL, "List"), new Expr[] {new Expr(t), new Expr(pct)});
    }

    Expr head = new Expr(Expr.SYMBOL, "List");
    Expr retval = new Expr(head, destPoints);
    return retval;
  }

  private static Method[] getGetters() {
    // The lock stops two threads that arrive together on the first call from each building a
    // repository.
    synchronized (s_gettersLock) {
      if (s_getters == null) {
        s_getters = new GetterRepository(ServerProperties.class);
        String[] names = s_getters.getGetterNames();
        for (int i=0; i < names.length; i++) {
          String name = names[i];
          // The rule for getNumKernels is published as NumKernelsRunning. The rename is written
          // into the array returned by getGetterNames, and getAsExpr fetches names through that
          // call again, so it relies on getting the same array back.
          if (name.equals("NumKernels")) {
            names[i] = "NumKernelsRunning";
          }
        }
      }
    }
    // Read outside the lock; this is reached only after s_getters has been assigned, and it is not
    // reset afterwards.
    return s_getters.getGetters();
  }

  public Expr getAsExpr()
  {
    Method[] methods = getGetters();
    String[] getterNames = s_getters.getGetterNames();
    // Two slots past the reflected getters hold the hand-built Config and CpuHistory rules, which
    // always come last and in that order.
    Expr[] rules = new Expr[methods.length + 2]; // extra space for Config and CpuHistory

    for (int i=0; i < methods.length; i++) {
      Method m = methods[i];
      String propname = getterNames[i];
      // Pairs each name with the getter at the same index, so the repository's names array and its
      // getters array must stay in the same order.
      Expr rule = MathLinkHelper.mkRule(propname, m, this);
      rules[i] = rule;
    }

    Expr configExpr = (m_config == null)
      ? MathLinkHelper.mkList(new Expr[0])
      : m_config.getAsExpr();

    rules[methods.length + 0] = MathLinkHelper.mkRule("Config", configExpr);
    rules[methods.length + 1] = MathLinkHelper.mkRule("CpuHistory", getCpuHistoryExpr());

    Expr rulesList = MathLinkHelper.mkList(rules);
    return rulesList;
  }
}
