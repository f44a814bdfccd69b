/*
 * Records one edit to a named configuration property as the old and new value text.
 */
package com.fenvetra.remoteservices;

public class ConfigurationEdit {
  private String m_propertyName = "";
  private String m_oldValue = "";
  private String m_newValue = "";

  public ConfigurationEdit() {
  }

  /**
   * Stores the arguments as given, so null replaces the empty-string defaults the fields start
   * with.
   */
  public ConfigurationEdit(String propertyName, String oldValue, String newValue) {
    m_propertyName = propertyName;
    m_oldValue = oldValue;
    m_newValue = newValue;
  }
  
  public String getNewValue() {
    return m_newValue;
  }
  
  public void setNewValue(String newValue) {
    m_newValue = newValue;
  }
  
  public String getOldValue() {
    return m_oldValue;
  }

  public void setOldValue(String previousValue) {
    m_oldValue = previousValue;
  }
  
  public String getPropertyName() {
    return m_propertyName;
  }
  
  public void setPropertyName(String propertyName) {
    m_propertyName = propertyName;
  }
}
