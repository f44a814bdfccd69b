package com.fenvetra.remoteservices.io;

/** 
 * Interface to be implemented for legacy on-wire compatibility
 * Methods of implementing classes return objects that have a different
 * representation on the wire than the source code
 * Used after unmarshalling to obtain the target object
 *
 */
public interface LegacyDelegator
{
  /**
   * XmlBinding.fromXml returns this value in place of the unmarshalled object.
   */
  public Object getLegacyTarget();
}
