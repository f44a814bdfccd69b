/*
 * Annotation-style interface whose only member, value(), returns an array of strings.
 */
package net.sf.retrotranslator.runtime.impl;

import net.sf.retrotranslator.runtime.java.lang.annotation.Annotation_;

public interface Advanced extends Annotation_ {
  String[]  value();
}
