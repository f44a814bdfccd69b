package com.fenvetra.remoteservices;

/**
 * Remote kernel states 
 */
public interface RemoteKernelStateConstants
{
  /**
   *  Wildcard constant indicating any state
   */
  public int FIRST_STATE = -1;
  /**
   *  Wildcard state matching any kernel state
   */
  public int ANY_STATE = FIRST_STATE;
  /**
   * Concrete states run from 0 to 7 and double as indexes into NAMES. The values and the array
   * order must stay aligned.
   */
  public int FIRST_CONCRETE_STATE = 0;

  //////////////////////////////////////////////////////////////////////////////
  //
  //  enumeration of possible kernel states
  //
  /**
   *  kernel initializing
   */
  public int CONSTRUCTING = FIRST_CONCRETE_STATE;
  /**
   *  kernel initialized (possibly not yet launched)
   */
  public int CONSTRUCTED = 1;
  /**
   *  kernel is being launched
   */
  public int LAUNCHING = 2;
  /**
   *  (local) kernel running and available for use
   */
  public int AVAILABLE = 3;
  /**
   *  (remote) kernel connection established
   */
  public int CONNECTED = 4;
  /**
   *  kernel is evaluating
   */
  public int CONNECTED_BUSY = 5;
  /**
   *  kernel temporarily unavailable
   */
  public int DISCONNECTED = 6;
  /**
   *  kernel no longer running/available
   */
  public int DEAD = 7;

  public int LAST_STATE = DEAD;
  //  end kernel state enumeration
  //////////////////////////////////////////////////////////////////////////////
  //
  //  kernel state descriptions
  //
  //////////////////////////////////////////////////////////////////////////////
  public String[] NAMES = {
    "CONSTRUCTING",
    "CONSTRUCTED",
    "LAUNCHING",
    "AVAILABLE",
    "CONNECTED",
    "CONNECTED_BUSY",
    "DISCONNECTED",
    "DEAD"
  };
  /**
   * Derived from NAMES, so adding a state needs both a new constant and a matching name at the
   * same index.
   */
  public int NUM_STATES = NAMES.length;  
}
