package com.fenvetra.remoteservices;

/**
 * One sample of a time series: x is the time in milliseconds, y the value (e.g. CPU use in
 * percent). A default point is time zero, value zero.
 */
public class DatedPlotPoint {
  /**
   * Set only by a constructor and never changed afterwards.
   */
  private long m_x;
  private double m_y;

  public DatedPlotPoint() {
  }

  public DatedPlotPoint(long x, double y) {
    m_x = x;
    m_y = y;
  }

  public long getX() {
    return m_x;
  }

  public double getY() {
    return m_y;
  }
}
