/*
 * Builds a RemoteServicesClient by loading
 * com.fenvetra.remoteservices.client.impl.RemoteServicesClientImpl reflectively through a class
 * loader, so this package needs no compile-time reference to it. The overloads without a loader
 * use the system class loader. On a failure to load or construct the class, or a failed type
 * check, the methods print the stack trace and return null instead of throwing. Callers must check
 * for null.
 */
package com.fenvetra.remoteservices.client;

import java.lang.reflect.Constructor;

public class RemoteServicesClientFactory {
    public RemoteServicesClientFactory() {
    }

    public static RemoteServicesClient createClient() {
        return createClient(ClassLoader.getSystemClassLoader());
    }

    public static RemoteServicesClient createClient(String logFile) {
        return createClient(ClassLoader.getSystemClassLoader(), logFile);
    }

    public static RemoteServicesClient createClient(ClassLoader loader, String logFile) {
        RemoteServicesClient client = null;
        try {
            final String IMPL_PACKAGE = "com.fenvetra.remoteservices.client.impl";
            final String IMPL_FACTORY = "RemoteServicesClientImpl";
            final String fullName = IMPL_PACKAGE + "." + IMPL_FACTORY;
            Class clientCls = loader.loadClass(fullName);
            // Looks up the public constructor taking a single String and passes logFile to it. The
            // String class is resolved once and cached in stringClass.
            Constructor ctor = clientCls.getConstructor(new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String"))
                                                                                      : stringClass });
            Object newObj = ctor.newInstance(new Object[] { logFile });
            // An object that does not implement the interface leaves client null rather than
            // causing a ClassCastException.
            if (newObj instanceof RemoteServicesClient) {
                client = (RemoteServicesClient)newObj;
            }
        } catch (Exception exn) {
            exn.printStackTrace();
        }
        return client;
    }

    static Class stringClass;

    public static RemoteServicesClient createClient(ClassLoader loader) {
        RemoteServicesClient client = null;
        try {
            final String IMPL_PACKAGE = "com.fenvetra.remoteservices.client.impl";
            final String IMPL_FACTORY = "RemoteServicesClientImpl";
            final String fullName = IMPL_PACKAGE + "." + IMPL_FACTORY;
            Class clientCls = loader.loadClass(fullName);
            // Needs an accessible no-argument constructor. Anything the constructor throws reaches
            // the catch below and ends as a null result.
            Object newObj = clientCls.newInstance();
            if (newObj instanceof RemoteServicesClient) {
                client = (RemoteServicesClient)newObj;
            }
        } catch (Exception exn) {
            exn.printStackTrace();
        }
        return client;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError with the original exception as its cause.
     * Being an Error, it is not caught by the catch (Exception) blocks above.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw(NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
