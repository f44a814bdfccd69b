/*
 * A boolean test over model elements, used to filter and search expression trees.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

public interface ModelElementPredicate {

    public boolean evaluate(ModelElement el);

}
