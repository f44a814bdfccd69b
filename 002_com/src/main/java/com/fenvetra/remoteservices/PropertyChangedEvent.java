package com.fenvetra.remoteservices;

import java.util.EventObject;

/**
 * Instances of PropertyChangedEvent are objects sent to listeners when a property within a Configuration
 * is changed.  This event encapsulates the old and new values of the property.
 */

public class PropertyChangedEvent extends EventObject {

  /**
   * Stores the Configuration with the changed property.
   */
  private Configuration m_configuration;
  
  /**
   * The name of the property within the configuration.
   */
  private String    m_propertyName;
  
  /**
   * The value that the property has been set to.
   */
  private Object    m_newValue;
  
  /**
   * The value that the property had before the change.
   */
  private Object    m_oldValue;


  /**
   * Constructor.
   * @param config the Configuration that's changing
   * @param propertyName the name of the changing property
   * @param oldValue the previous value of the property
   * @param newValue the new value of the property
   */
    public PropertyChangedEvent(Configuration config, String propertyName, Object oldValue, Object newValue)
    {
        // The property name is used as the event source, not the configuration itself.
        super(propertyName);
        m_configuration = config;
        m_propertyName = propertyName;
        m_oldValue  = oldValue;
        m_newValue  = newValue;
    }
    
    public Configuration getConfiguration() { return m_configuration; }
    /**
     * These setters let a listener change the shared event, which every later listener then sees.
     */
    public void setConfiguration(Configuration configuration) {  m_configuration = configuration; }
    
    public String getPropertyName() {            return m_propertyName;        }
    public void setPropertyName(String propertyName) {       m_propertyName = propertyName;    }
    
    public Object getNewValue() {            return m_newValue;        }
    public void setNewValue(Object newValue) {  m_newValue = newValue;    }
    
    public Object getOldValue() {    return m_oldValue;  }
    public void setOldValue(Object oldValue) {   m_oldValue = oldValue; }
    
} // PropertyChangedEvent
