package com.fenvetra.remoteservices;

import java.util.Vector;

/**
 * This class contains the Result of an "edit configuration" operation.
 * This includes the success status of this attempt, the list of attempted
 * edits and individual edit statuses as well as any reported errors.
 */
public class ConfigurationEditResult extends Result {
  /**
   * Holds ConfigurationEdit records in the order they were added; setEdit replaces the whole
   * Vector rather than appending.
   */
  Vector m_edits = new Vector();
  private int m_numErrors = 0;
  private boolean m_hasFileSaveError = false;

  public ConfigurationEditResult() {
    // A new result starts with error code 0 and keeps it until addError sets error code 3.
    setErrorCode(0);
  }

  /**
   * Add an edit record to this result.
   */
  public void addEdit(String propertyName, String oldValue, String newValue) {
    ConfigurationEdit edit = new ConfigurationEdit(propertyName, oldValue, newValue);
    m_edits.add(edit);
  }

  /**
   * Add an error to the list of errors for this Result.
   */
  public void addError() {
    // Every error, file-save errors included, raises the count and sets error code 3, so one
    // failure marks the whole edit as failed.
    m_numErrors++;
    setErrorCode(3);
  }

  /**
   * Add an error to this list indicating a problem in saving the configuration contents.
   */
  public void addFileSaveError() {
    // Counted as an ordinary error first, then flagged so callers can tell a save failure from
    // other errors.
    addError();
    m_hasFileSaveError = true;
  }

  /**
   * Indicate whether this error list has a file save error.
   */
  public boolean hasFileSaveError() {
    return m_hasFileSaveError;
  }

  /**
   * Return the number of edit records in the list of "Edit" entries
   * for this Result.
   */
  public int getNumEdits() {
    return m_edits.size();
  }

  /**
   * Return the list of edit records as an array of objects.
   */
  public ConfigurationEdit[] getEdit() {
    int numEdits = m_edits.size();
    ConfigurationEdit[] edits = new ConfigurationEdit[numEdits];
    for (int i = 0; i < numEdits; i++) {
      edits[i] = (ConfigurationEdit)m_edits.get(i);
    }

    return edits;
  }

  /**
   * Set the edit entry list for this Result.
   */
  public void setEdit(ConfigurationEdit[] edits) {
    // Null is treated as an empty list, so the result ends up with zero edits and no exception.
    if (edits == null) {
      edits = new ConfigurationEdit[0];
    }
    m_edits = new Vector();
    for (int i = 0; i < edits.length; i++) {
      m_edits.add(edits[i]);
    }
  }

  /**
   * Return the number of errors reported for this Result object.
   */
  public int getNumErrors() {
    return m_numErrors;
  }
}
