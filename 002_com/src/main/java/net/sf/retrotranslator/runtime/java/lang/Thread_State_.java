/*
 * Emulates Thread.State with six fixed constants built on Enum_. Each constant is given its name
 * and an ordinal from 0 to 5.
 */
package net.sf.retrotranslator.runtime.java.lang;

/**
 * Эмуляция Thread.State
 */
public final class Thread_State_ extends Enum_ {
  public static final Thread_State_ NEW= new Thread_State_("NEW",0);
  public static final Thread_State_ RUNNABLE= new Thread_State_("RUNNABLE",1);
  public static final Thread_State_ BLOCKED= new Thread_State_("BLOCKED",2);
  public static final Thread_State_ WAITING= new Thread_State_("WAITING",3);
  public static final Thread_State_ TIMED_WAITING= new Thread_State_("TIMED_WAITING",4);
  public static final Thread_State_ TERMINATED= new Thread_State_("TERMINATED",5);

  /**
   * The order must match the ordinals. values() returns a clone so that callers cannot reorder
   * this shared array.
   */
  private static final Thread_State_[] VALUES = {NEW, RUNNABLE, BLOCKED, WAITING, TIMED_WAITING, TERMINATED};

  public static final Thread_State_[] values() {
    return (Thread_State_[]) VALUES.clone();
  }

  public static Thread_State_ valueOf(String name) {
    return (Thread_State_) Enum_.valueOf(Thread_State_.class, name);
  }

  /**
   * The constructor is private, so no constants beyond the six declared here can exist.
   */
  private Thread_State_(String name,int ordinal) {
    super(name,ordinal);
  }
}
