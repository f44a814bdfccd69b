/*
 * Holds the descriptive record of one remote kernel: link name, URL, process id, protocol, state,
 * launch date, version strings, machine and system ids, plus a free-form decorations map. The
 * string constructor converts its text arguments, parsing the state by name through
 * RemoteKernelState and the launch date through dateFromText, and leaves the version, machine and
 * system fields null. Equality compares eleven fields but not the decorations, and hashCode uses
 * only the link name, so equal records hash alike.
 */
package com.fenvetra.remoteservices;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteKernelInformation
{
  private Logger m_logger = LoggerFactory.getLogger(this.getClass());
  
  protected String m_linkname;
  protected String m_url;
  /**
   * Starts null so that setPid accepts the first non-null id; see setPid.
   */
  protected String m_pid = null;
  /**
   * Default for the no-argument constructor; the string constructor overwrites it, even with null.
   */
  protected String m_protocol = "TCPIP";
  /**
   * A fresh state has value 0, which is CONSTRUCTING in RemoteKernelStateConstants.
   */
  protected RemoteKernelState m_state = new RemoteKernelState();
  protected Date m_launchDate;
  protected String m_version;
  protected String m_versionNumber;
  protected String m_machineId;
  protected String m_machineName;
  protected String m_systemId;
  /**
   * Keys and values are untyped; entries come from addDecoration or are replaced as a whole by
   * setDecorations, and they take no part in equals.
   */
  protected HashMap m_decorations = new HashMap();
  
  public RemoteKernelInformation()
  {
  }
  public RemoteKernelInformation(String linkname,
                                 String url,
                                 String pid,
                                 String protocol,
                                 /* RemoteKernelState */
                                 String state,
                                 /* Date */
                                 String launchDateText,
                                 String versionNumber)
  {


    setLinkname(linkname);
    setUrl(url);
    setPid(pid);
    setProtocol(protocol);
    // An unrecognised or null state name leaves the new state at CONSTRUCTING rather than failing;
    // for example "busy" matches nothing while " connected_busy " becomes CONNECTED_BUSY.
    setState(new RemoteKernelState(state));
    setLaunchDate(dateFromText(launchDateText));
    setVersionNumber(versionNumber);    
  }

  /**
   * First tries the text as epoch milliseconds, for example "1000" gives one second after the
   * epoch. If that fails, the default locale format is tried. Returns null and logs an error if
   * neither works. A null argument fails the long parse and then returns null.
   */
  private Date dateFromText(String launchDateText)
  {
    Date retval = null;
    try
    {
      long tstamp = Long.parseLong(launchDateText);
      retval = new Date(tstamp);
    }
    catch (NumberFormatException nfexn)
    {
      // DateFormat.getInstance uses the SHORT date and time style of the default locale, so text
      // in any other layout ends in the ParseException branch.
      DateFormat format = DateFormat.getInstance();
      try
      {
        // Guards the null case, which reaches this branch because Long.parseLong(null) throws
        // NumberFormatException.
        if (launchDateText != null)
          retval = format.parse(launchDateText);        
      }
      catch (ParseException pexn)
      {
        m_logger.error("Can't deduce date from string \""+launchDateText+"\"", pexn);
      }
    }
    return retval;
  }  

  public String getLinkname()
  {
    return m_linkname;
  }

  public void setLinkname(String linkname)
  {
    m_linkname = linkname;
  }

  public String getPid()
  {
    return m_pid;
  }

  public void setPid(String pid)
  {
    // Only the first non-null pid is kept: after setPid("12"), a call to setPid("34") leaves "12";
    // a null argument keeps the field null, so a later call can still set it.
    if (m_pid==null) // Only set this once
      m_pid = pid;
  }

  public String getProtocol()
  {
    return m_protocol;
  }

  public void setProtocol(String protocol)
  {
    m_protocol = protocol;
  }

  public String getUrl()
  {
    return m_url;
  }

  public void setUrl(String url)
  {
    m_url = url;
  }

  public Date getLaunchDate()
  {
    return m_launchDate;
  }

  public void setLaunchDate(Date launchDate)
  {
    m_launchDate = launchDate;  // FIXME copy
  }
  public String getVersion()
  {
    return m_version;
  }

  public void setVersion(String version)
  {
    m_version = version;
  }
  public String getVersionNumber()
  {
    return m_versionNumber;
  }

  public void setVersionNumber(String versionNumber)
  {
    m_versionNumber = versionNumber;
  }
  public String getMachineId()
  {
    return m_machineId;
  }
  public void setMachineId(String machineId)
  {
    // Null is stored as the empty string, so getMachineId returns null only if this setter was
    // never called.
    if (machineId==null)
      machineId = "";
    m_machineId = machineId;
  }
  public String getMachineName()
  {
    return m_machineName;
  }
  public void setMachineName(String machineName)
  {
    m_machineName = machineName;
  }
  public String getSystemId()
  {
    return m_systemId;
  }
  public void setSystemId(String systemId)
  {
    m_systemId = systemId;
  }


  public RemoteKernelState getState()
  {
    return m_state;
  }

  public void setState(RemoteKernelState state)
  {
    m_state = state;   // FIXME copy
  }

  public /* Map<Object, Object> */ Map getDecorations()
  {
    // Recreates the map if the field was nulled, so this getter never returns null; changes made
    // through the returned map are seen by this object.
    if (m_decorations==null)
    {
      m_decorations = new HashMap();
    }
    return m_decorations;
  }

  public void setDecorations(/* Map<Object, Object> */ Map decorations)
  {
    // Copies the entries into the existing map instead of keeping the caller's map, so later
    // changes to the argument do not reach this object.
    m_decorations.clear();
    m_decorations.putAll(decorations);
  }

  public void addDecoration(Object key, Object value)
  {
    m_decorations.put(key, value);
  }
  

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof RemoteKernelInformation))
      return false;
    RemoteKernelInformation that = (RemoteKernelInformation)obj;
    
    // Each field check treats two nulls as equal and a null against a non-null as different.
    if (this.m_linkname==null ? that.m_linkname!=null
                              : !this.m_linkname.equals(that.m_linkname))
      return false;
    if (this.m_url==null ? that.m_url!=null
                         : !this.m_url.equals(that.m_url))
      return false;
    if (this.m_pid==null ? that.m_pid!=null
                         : !this.m_pid.equals(that.m_pid))
      return false;
    if (this.m_protocol==null ? that.m_protocol!=null
                              : !this.m_protocol.equals(that.m_protocol))
      return false;
    if (this.m_state==null ? that.m_state!=null
                           : !this.m_state.equals(that.m_state))
      return false;
    if (this.m_launchDate==null ? that.m_launchDate!=null
                                : !this.m_launchDate.equals(that.m_launchDate))
      return false;
    if (this.m_version==null ? that.m_version!=null
                             : !this.m_version.equals(that.m_version))
      return false;
    if (this.m_versionNumber==null ? that.m_versionNumber!=null
                                     : !this.m_versionNumber.equals(that.m_versionNumber))
      return false;
    if (this.m_machineId==null ? that.m_machineId!=null
                                     : !this.m_machineId.equals(that.m_machineId))
      return false;
    if (this.m_machineName==null ? that.m_machineName!=null
                                     : !this.m_machineName.equals(that.m_machineName))
      return false;
    if (this.m_systemId==null ? that.m_systemId!=null
                                     : !this.m_systemId.equals(that.m_systemId))
      return false;
    return true;
  }

  public int hashCode()
  {
    // Consistent with equals because equal records share the same link name; a null link name
    // hashes to 1.
    return m_linkname==null ? 1 : m_linkname.hashCode();
  }
}
