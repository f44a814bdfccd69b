/*
 * A Result recording the link name of one killed kernel. The factories build a failed result that
 * holds an error name and details, or an exception, instead of a link name.
 */
package com.fenvetra.remoteservices;

/**
 * This class represents the result of killing a single remote kernel, identified by its link name.
 */
public class KilledKernel extends Result {
  private String m_linkname;

  public KilledKernel() {
  }

  public KilledKernel(String linkname) {
    this.setLinkname(linkname);
    this.setErrorCode(0);
  }

  public static KilledKernel createFailedKill(String errorName, String errorDetails) {
    KilledKernel kk = new KilledKernel();
    kk.setError(errorName, errorDetails);
    return kk;
  }

  public static KilledKernel createFailedKill(Exception exn) {
    KilledKernel kk = new KilledKernel();
    kk.setError(exn);
    return kk;
  }

  public String getLinkname() {
    return m_linkname;
  }

  public void setLinkname(String linkname) {
    this.m_linkname = linkname;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof KilledKernel)) {
      return false;
    }
    
    KilledKernel that = (KilledKernel)obj;
    
    // Equality also needs the inherited Result state to match before link names are compared, with
    // two null link names counted as equal.
    if (!super.equals(obj)) {
      return false;
    }
    if (this.m_linkname == null ? that.m_linkname != null : !this.m_linkname.equals(that.m_linkname)) {
      return false;
    }
    
    return true;
  }
  
  public int hashCode() {
    // The hash is the link name hash, or 1 when the link name is null, multiplied by the Result
    // hash.
    int linknameHc = m_linkname == null ? 1 : m_linkname.hashCode();
    int superHc = super.hashCode();
    
    return linknameHc * superHc;
  }
}
