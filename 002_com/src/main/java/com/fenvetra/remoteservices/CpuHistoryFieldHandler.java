/*
 * Converts the CPU history of a ServerProperties object to and from one space-separated text
 * value, as a Castor FieldHandler. getValue writes a header of "ver:", "size:" and, when points
 * exist, "time0:", then one "time,cpu" pair per point with each time relative to the first point.
 * setValue parses that text back into a DatedPlotPoint array and stores it on the object. Parsing
 * is lenient: header problems are mostly logged, and an unreadable point is replaced by a copy of
 * the point before it.
 */
package com.fenvetra.remoteservices;

import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.mapping.ValidityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serializes the CPU history array of a ServerProperties object
 * into a compact string and re-constructs the array from such a string.
 */
public class CpuHistoryFieldHandler implements FieldHandler {
  private Logger m_logger = LoggerFactory.getLogger(getClass());

  /**
   * Written after "ver:" and compared as text with the parsed version on read; a mismatch is only
   * logged and parsing continues.
   */
  public static final String SERIALIZATION_VERSION = "1";

  public void checkValidity(Object object) throws ValidityException, IllegalStateException {
    // NYI
  }

  public Object getValue(Object object) throws IllegalStateException {
    // Example: points at times 1000 and 1500 with usage 12.4 and 50.6 give "ver:1 size:2
    // time0:1000 0,12 500,51".
    StringBuffer buff = new StringBuffer(2048);
    ServerProperties serverProps = (ServerProperties)object;
    DatedPlotPoint[] cpuHistory = serverProps.getCpuHistory();
    // A null history is written as "ver:1 size:0" with no time0 field and no points.
    if (cpuHistory == null) {
      cpuHistory = new DatedPlotPoint[0];
    }

    buff.append("ver:").append(SERIALIZATION_VERSION);
    buff.append(" size:").append(cpuHistory.length);
    if (cpuHistory.length > 0) {
      // getNormalizedDatum swaps in a default point for a null entry, so null slots in the array
      // do not throw here.
      long t0 = getNormalizedDatum(cpuHistory, 0).getX();
      buff.append(" time0:").append(t0);
      for (int i = 0; i < cpuHistory.length; i++) {
        DatedPlotPoint point = getNormalizedDatum(cpuHistory, i);
        long time = point.getX() - t0;
        // Rounds to a whole number; setValue reads it back with Integer parsing, so the decimal
        // part is lost on a round trip.
        long cpuUse = Math.round(point.getY()); // Round off to usable precision.
        buff.append(" ").append(time).append(",").append(cpuUse);
      }
    }

    String serializedValue = buff.toString();
    return serializedValue;
  }

  /**
   * Extract a DatedPlotPoint from the given array at the given index.
   * If there is no data there or the array is empty, synthesize a default DatedPlotPoint.
   */
  private DatedPlotPoint getNormalizedDatum(DatedPlotPoint[] data, int index) {
    // A null array, an out-of-range index or a null element each yield a new default point rather
    // than null.
    if (data != null && index >= 0 && index < data.length) {
      DatedPlotPoint datum = data[index];
      if (datum == null) {
        datum = new DatedPlotPoint();
      }
      return datum;
    }
    else {
      return new DatedPlotPoint();
    }
  }

  public Object newInstance(Object parent) throws IllegalStateException {
    // NYI
    return null;
  }

  public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException {
    // NYI
  }

  /**
   * A target that is not a ServerProperties is ignored. A non-String value, or text too short to
   * carry points, leaves the history as an empty array.
   */
  public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
    if (!(object instanceof ServerProperties)) {
      return; // No way to set this anywhere else.
    }

    ServerProperties serverProperties = (ServerProperties)object;
    if (!(value instanceof String)) {
      serverProperties.setCpuHistory(new DatedPlotPoint[0]);
      return;
    }
    String serializedValue = (String)value;

    // Two spaces in a row yield an empty field, which later fails to parse as a point.
    String[] fields = serializedValue.split(" "); // Split on spaces. No other whitespace.
    if (fields.length < 2) {
      serverProperties.setCpuHistory(new DatedPlotPoint[0]);
      return;
    }
    Long versionObj = parseField(fields[0], "ver");
    boolean versionIsAsExpected = versionObj != null && SERIALIZATION_VERSION.equals(String.valueOf(versionObj));
    if (!versionIsAsExpected) {
      m_logger.warn("Format error: expected format version " + SERIALIZATION_VERSION + " but got \"" + fields[0] + "\"");
    }
    Long sizeObj = parseField(fields[1], "size");
    if (sizeObj == null) {
      m_logger.warn("Format error: expected size=N, got \"" + fields[1] + "\"");
    }
    // The indicated size is used only for the mismatch warning below; the array length comes from
    // the fields actually present.
    long indicatedSize = sizeObj == null ? 0 : sizeObj.longValue();
    if (fields.length < 3) {
      serverProperties.setCpuHistory(new DatedPlotPoint[0]);
      return;
    }
    Long time0Obj = parseField(fields[2], "time0");
    if (time0Obj == null) {
      m_logger.error("Format error: expected time0=N, got [" + fields[2] + "]");
      serverProperties.setCpuHistory(new DatedPlotPoint[0]);
      return;
    }
    long time0 = time0Obj.longValue();
    if (fields.length < 4) {
      serverProperties.setCpuHistory(new DatedPlotPoint[0]);
      return;
    }
    // For "ver:1 size:2 time0:1000 0,12 500,51" there are 5 fields, so 2 points remain and are
    // rebuilt at times 1000 and 1500 with usage 12.0 and 51.0.
    int numFieldsLeft = fields.length - 3;
    if (numFieldsLeft != indicatedSize) {
      m_logger.warn("Number of indicated fields (" + indicatedSize + ") does not match actual number of fields found (" + numFieldsLeft + ")");
    }
    DatedPlotPoint[] points = new DatedPlotPoint[numFieldsLeft];
    DatedPlotPoint previous = new DatedPlotPoint();
    for (int i = 0; i < numFieldsLeft; i++) {
      String pointText = fields[3 + i];
      String[] pointFields = pointText.split(","); // Split on comma.
      if (pointFields.length == 2) {
        Long timeObj = parseLong(pointFields[0]);
        // Usage must be a plain integer within int range; text such as "12.5" fails and the point
        // falls back below.
        Integer pctObj = parseInt(pointFields[1]);
        if (timeObj != null && pctObj != null) {
          long relTime = timeObj.longValue();
          long time = time0 + relTime;
          int pct = pctObj.intValue();
          double pctDouble = pct;
          DatedPlotPoint point = new DatedPlotPoint(time, pctDouble);
          points[i] = point;
        }
        else {
          if (timeObj == null) {
            m_logger.error("Format error: expected integer, got [" + pointFields[0] + "]");
          }
          if (pctObj == null) {
            m_logger.error("Format error: expected integer, got [" + pointFields[1] + "]");
          }
        }
      }
      else {
        m_logger.error("Format error: expected N,M but got [" + pointText + "]");
      }
      // A bad first point copies the fresh default point held in previous; a later bad point
      // copies the entry before it, which may itself be a copy.
      if (points[i] == null) {
        points[i] = new DatedPlotPoint(previous.getX(), previous.getY()); // If something failed, insert a copy of the previous time sample. Though this could be better... should use last-known-good, not last-sample-was-bad.
      }
      previous = points[i];
    }

    serverProperties.setCpuHistory(points);
  }

  /**
   * Parse the given string as "expectedLabel:int".
   */
  private Long parseField(String src, String expectedLabel) {
    Long retval = null;
    if (src == null) {
      src = "";
    }
    // "ver:1" splits into exactly two parts; a wrong label or extra colons make the field
    // unreadable and the result null.
    String[] fields = src.split(":");
    boolean formatOk = fields.length == 2 && expectedLabel.equals(fields[0]);
    if (formatOk) {
      String valueText = fields[1];
      retval = parseLong(valueText);
      if (retval == null) {
        m_logger.warn("Format error: expected \"" + expectedLabel + "\" to be an integer (long) but got [" + valueText + "]");
      }
    }
    else {
      m_logger.warn("Format error: expected format version " + SERIALIZATION_VERSION + " but got \"" + fields[0] + "\"");
    }

    return retval;
  }

  /**
   * Returns null instead of throwing when the text is not a decimal long, so callers can log and
   * fall back.
   */
  private Long parseLong(String src) {
    Long retval = null;
    try {
      retval = Long.valueOf(src);
    }
    catch (NumberFormatException exn) {
      // Fall through with null.
    }

    return retval;
  }

  /**
   * Returns null instead of throwing when the text is not a decimal int.
   */
  private Integer parseInt(String src) {
    Integer retval = null;
    try {
      retval = Integer.valueOf(src);
    }
    catch (NumberFormatException exn) {
      // Fall through with null.
    }

    return retval;
  }
}
