/*
 * Hands out ids made of a prefix followed by a counter that starts at 0, so a class prefix gives
 * "com.x.Foo0", then "com.x.Foo1".
 */
package com.fenvetra.remoteservices.util;

/**
 * Generates ids each with a unique value.
 */
public class IdGenerator {
  
  private long m_nextId = 0;
  private String m_prefix;
  
  public IdGenerator() {
    this("");
  }
  
  public IdGenerator(Class cls) {
    this((cls == null) ? "" : cls.getName());
  }
  
  public IdGenerator(String prefix) {
    if (prefix == null) {
      prefix = "";
    }
    m_prefix = prefix;
  }
  
  public String allocId() {
    long nextId = allocIdCount();
    String id = m_prefix + nextId;
    return id;
  }
  
  public long allocIdCount() {
    long nextId;
    // The lock gives each concurrent caller a distinct count.
    synchronized (this) {
      nextId = m_nextId++;
    }
    return nextId;
  }
  
  /**
   * Peeks at the count the next allocation will return, without using it up.
   */
  public synchronized long getNextId() {
    return m_nextId;
  }

  
}
