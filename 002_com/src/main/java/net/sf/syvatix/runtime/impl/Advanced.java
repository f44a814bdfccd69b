package net.sf.syvatix.runtime.impl;

import net.sf.syvatix.runtime.java.lang.annotation.Annotation_;

/**
 * The string values supplied by this annotation type.
 */
public interface Advanced extends Annotation_ {
  String[]  value();
}
