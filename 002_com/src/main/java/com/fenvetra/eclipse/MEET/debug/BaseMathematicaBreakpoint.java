/*
 * Abstract line breakpoint whose breakpoints report the MEET debug model identifier unless a
 * subclass overrides it.
 */
package com.fenvetra.eclipse.MEET.debug;

import org.eclipse.debug.core.model.LineBreakpoint;

public abstract class BaseMathematicaBreakpoint extends LineBreakpoint {
  
    @Override
    public String getModelIdentifier() {
        return "com.fenvetra.eclipse.MEET";
    }
}
