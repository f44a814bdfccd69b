package com.fenvetra.remoteservices;

import com.fenvetra.remoteservices.util.HtmlHelper;

/**
 * Builds a request URL with query parameters 
 */
public class RequestUrl
{
  /**
   * This the system defined URL for the request,
   * without any query parameters
   */ 
  private String m_baseUrl = "";
  
  /**
   * This holds the URL for the request, as modified
   * by methods in this class
   */
  private String m_urlText="";
  
  /**
   * The base URL is kept separately so that addParameter can tell whether any parameters have been
   * appended yet.
   */
  public RequestUrl(String baseUrl)
  {
    m_baseUrl = baseUrl;
    m_urlText = baseUrl;
  }
  
  public String toString()
  {
    return m_urlText;
  }
  
  /**
   * Add a parameter to the request.
   * <br>
   * If the name is null, then
   * no parameter is added and this object is returned unchanged.
   * If the value is null, then
   * the parameter is added with an empty string value.
   */
  public RequestUrl addParameter(String name, String value)
  {
    // The name is appended without escaping. Only the value passes through escapeForURL.
    if (name==null)
      return this;
    if (value==null)
      value = "";
    // The capacity is only a size hint. It allows room for escaping to grow the value by about
    // half.
    StringBuffer buff = new StringBuffer( name.length()
                                          + 
                                          value.length()*3/2);
    boolean urlHasParameters = m_urlText.length() > m_baseUrl.length();
    char parameterSeparator = (urlHasParameters ? '&' : '?');
    buff.append(parameterSeparator);
    buff.append(name);
    buff.append('=');
    String escapedValue = HtmlHelper.escapeForURL(value);
    buff.append(escapedValue);
    String paramText = buff.toString();
    m_urlText = m_urlText + paramText;
    return this;
  }



}
