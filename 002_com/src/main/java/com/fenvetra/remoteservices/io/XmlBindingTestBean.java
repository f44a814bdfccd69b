/*
 * Bean with a single string property, used in a mapping round-trip check; two beans are equal when
 * their contents match or both are null.
 */
package com.fenvetra.remoteservices.io;

/**
 * Simple Java bean for testing Castor Mapping
 *
 *
 */
public class XmlBindingTestBean
{
  private String m_content;
  
  /** Required default constructor */
  public XmlBindingTestBean()
  {
  }
  
  public XmlBindingTestBean(String content)
  {
    setContent(content);
  }
  
  public String getContent()
  {
    return m_content;
  }
  
  public void setContent(String content)
  {
    m_content = content;
  }
  
  public boolean equals(Object other)
  {
    // Null and any other type are unequal.
    if (!(other instanceof XmlBindingTestBean)) {
      return false;
    }
    XmlBindingTestBean that = (XmlBindingTestBean) other;
    return (m_content == null) ? (that.m_content == null) : m_content.equals(that.m_content);
  }
}
