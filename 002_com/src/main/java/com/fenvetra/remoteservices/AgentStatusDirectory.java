/*
 * Declares a directory of AgentStatus entries looked up by contact URL.
 */
package com.fenvetra.remoteservices;

public interface AgentStatusDirectory {
  AgentStatus getStatus(String contactUrl);

  void add(AgentStatus status);

  void add(String contactUrl, boolean isUp);

  AgentStatus[] getAll();

  int getSize();
}
