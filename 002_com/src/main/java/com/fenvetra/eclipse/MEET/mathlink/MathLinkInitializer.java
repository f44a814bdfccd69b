/*
 * Keeps at most one listen-mode kernel link for the plugin: initMathLink creates it lazily and
 * closeMathLink closes and drops it, both synchronized on the class so they cannot race on the
 * shared instance. A failure to create the link is logged rather than thrown, which leaves an
 * instance in place that holds no link.
 */
package com.fenvetra.eclipse.MEET.mathlink;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.MathLinkFactory;

import org.eclipse.core.runtime.IStatus;

public class MathLinkInitializer {

    private static MathLinkInitializer fInitializer;
    private KernelLink fLink;

    private MathLinkInitializer() {
        try {
            fLink = MathLinkFactory
                .createKernelLink(" -linkmode listen -linkoptions mldontinteract  "); //$NON-NLS-1$
        } catch (MathLinkException e) {
            MEETPlugin.log(IStatus.ERROR, "Exception creating initializer link", e); //$NON-NLS-1$
        }
    }

    private void closeLink() {
        // Does nothing if the constructor failed to create the link, since fLink is then null.
        if (fLink != null) {
            fLink.close();
        }
    }

    public static synchronized void closeMathLink() {
        if (fInitializer == null) {
            return;
        }
        fInitializer.closeLink();
        // Clearing the instance lets a later initMathLink build a fresh link.
        fInitializer = null;
    }

    public static synchronized void initMathLink() {
        if (fInitializer != null) {
            return;
        }
        fInitializer = new MathLinkInitializer();
    }
}
