package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.text.source.projection.ProjectionAnnotation;

/**
 * Simple extension to the ProjectionAnnotation class.
 */
public class PersistentProjectionAnnotation extends ProjectionAnnotation {
}
