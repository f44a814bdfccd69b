/*
 * Maps a given string to a new name chosen by the implementation.
 */
package com.fenvetra.remoteservices.util;

public interface Renamer {
  public String newNameOf(String s);
}
