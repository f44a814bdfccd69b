/*
 * Represents a kernel state as an integer index into RemoteKernelStateConstants.NAMES, plus a
 * completion fraction. A state is built from a number or from its name; names are resolved through
 * a shared name-to-index map that is filled on first use. setValue ignores values outside -1
 * through NUM_STATES - 1. Equality and hashing use only the index.
 */
package com.fenvetra.remoteservices;

import java.util.HashMap;
import java.util.Map;

public class RemoteKernelState
  implements RemoteKernelStateConstants, Cloneable
{
  protected int m_value = 0;
  protected double m_percentDone = 0.0;
  

  public RemoteKernelState()
  {
  }

  public RemoteKernelState(int value)
  {
    setValue(value);
  }

  public RemoteKernelState(int value, double percentDone)
  {
    setValue(value);
    setPercentDone(percentDone);
  }

  private static /* Map<String,Integer> */ HashMap s_stateNameMap = new HashMap();

  /**
   * Build a kernel state object by name.
   */

  public RemoteKernelState(String stateName)
  {
    // Null becomes the empty string, which is not a name in the map, so the value stays 0.
    if (stateName == null) {
      stateName = "";
    }
    else {
      stateName = stateName.trim().toUpperCase();
    }
    Map stateNameMap = obtainStateNameMap();
    // Matching is exact after trimming and upper-casing: " available " gives 3, while "AVAIL"
    // matches nothing.
    Object entry = stateNameMap.get(stateName);

    if (entry instanceof Integer)
    {
      int value = ((Integer)entry).intValue();
      setValue(value);
    }
  }

  /**
   * Internal helper method to return a map from state names to state values.
   * <br>
   * This method may cause the initialization of the internal name-value map.
   */
  private static /* Map<String,Integer> */ Map obtainStateNameMap()
  {
    // lock the state map for creation and modification
    synchronized (s_stateNameMap)
    {
      // Fills the map once, mapping each name to its array index, so "DEAD" maps to 7; the lock
      // stops two first callers from filling it at the same time.
      if (s_stateNameMap.size() == 0)
      {
        for (int i = 0; i < NAMES.length; i++) 
        {
          s_stateNameMap.put(NAMES[i], new Integer(i));
        }
      }
    }
    return s_stateNameMap;
  }

  /**
   * Retrieves the numeric value for the kernel state.
   */
  public int getValue()
  {
    return m_value;
  }

  /**
   * Sets the numeric value for the kernel state.
   */
  public synchronized void setValue(int value)
  {
    // Accepts -1 (ANY_STATE) through 7; anything else, such as 8 or -2, is dropped and the old
    // value is kept.
    if (value < FIRST_STATE ||
        value >= RemoteKernelStateConstants.NUM_STATES)
    {
      return;
    }
    // Moving from CONNECTED (4) to CONNECTED_BUSY (5) resets progress to 0.0; every other change
    // keeps the current fraction.
    if (this.isIdle() && value == RemoteKernelStateConstants.CONNECTED_BUSY)
    {
      // Clear percent done
      m_percentDone = 0.0;
    }
    
    
    m_value = value;
  }

  public synchronized boolean isConnected()
  {
    // True only for CONNECTED (4) and CONNECTED_BUSY (5).
    return m_value >= RemoteKernelStateConstants.CONNECTED  &&
           m_value <= RemoteKernelStateConstants.CONNECTED_BUSY;
  }

  public synchronized boolean isAlive()
  {
    // True for LAUNCHING through CONNECTED_BUSY, indices 2 to 5.
    return m_value > RemoteKernelStateConstants.CONSTRUCTED  &&
           m_value < RemoteKernelStateConstants.DISCONNECTED;
  }

  public boolean isIdle()
  {
    return m_value == RemoteKernelStateConstants.CONNECTED;
  }

  public boolean isBusy()
  {
    return m_value == RemoteKernelStateConstants.CONNECTED_BUSY;
  }

  public double getPercentDone()
  {
    return m_percentDone;
  }

  public void setPercentDone(double newValue)
  {
    double normalizedValue = newValue;
    // Clamps to the range 0 to 1, so 1.5 is stored as 1 and -0.2 as 0.
    if (normalizedValue < 0) 
    {
      normalizedValue = 0;
    }
    else if (normalizedValue > 1) 
    {
      normalizedValue = 1;
    }
    m_percentDone = normalizedValue;
  }

  public String getText()
  {
    return this.toString();
  }
  
  public String toString()
  {
    String[] table = RemoteKernelStateConstants.NAMES;
    // -1 has no entry in NAMES, so it gets its own label.
    if (m_value == RemoteKernelStateConstants.ANY_STATE)
    {
      return "ANY_STATE";
    }
    else
    {
      if (m_value >= table.length)
      {
        return "UNKNOWN";
      }
      return table[m_value];
    }
  }

  protected Object clone()
    throws CloneNotSupportedException
  {
    // The copy carries only the index, so its completion fraction starts at 0.0.
    RemoteKernelState newstate = new RemoteKernelState(m_value);
    return newstate;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof RemoteKernelState))
      return false;
    return m_value == ((RemoteKernelState)obj).m_value;
  }

  public int hashCode()
  {
    return m_value;
  }


}
