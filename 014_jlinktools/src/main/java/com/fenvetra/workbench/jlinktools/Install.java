package com.fenvetra.workbench.jlinktools;

import com.fenvetra.jlink.Utils;

//
// The main() method of this class invokes the normal
// com.fenvetra.jlink.Install, but it forces the native library
// path to be that of the workbench.
//
// This class looks for the path following the switch
// -com.fenvetra.workbench.oslibpath, removes the switch and its
// value from the arguments, and sets com.fenvetra.jlink.libdir to
// the platform specific directory below that path.
//


public class Install {

    public static void main(String[] args) {
        System.out.println("Workbench J/Link Launcher");
        printArguments(args);
        String path = null;
        String[] newargs = args;
        //
        // Check for the alternate switch that forces the native library path.
        //
        for(int i = 0; i < args.length-1; i++) {
            // The loop stops one short of the end so that a value always follows the switch. A
            // switch given as the last argument is ignored.
            String arg = args[i];
            if(arg.equals("-com.fenvetra.workbench.oslibpath")) {
                path = args[i+1];
                // rebuild the command line without the switch and its value.
                newargs = new String[args.length-2];
                // When j reaches the switch, j is advanced past its value too, so both are
                // dropped. For example, {"a", "-com.fenvetra.workbench.oslibpath", "/x", "b"}
                // becomes {"a", "b"} with path "/x".
                for(int j = 0, pos = 0; j < args.length; j++) {
                    if(j == i){ j++; continue; }
                    newargs[pos++] = args[j];
                }
            }
        }

        String libPath = System.getProperty("com.fenvetra.jlink.libdir");
        // An existing com.fenvetra.jlink.libdir setting takes precedence over the switch, but the
        // switch and its value are still removed from the arguments.
        if(libPath != null) {
            // We already have a system library path.
            com.fenvetra.jlink.Install.main(newargs);
            return;
        }

        if(path != null)
            path = getLibraryPath(path);

        // No matching platform ID leaves the library directory unset, and the launch goes ahead
        // anyway.
        if(path == null) {
            com.fenvetra.jlink.Install.main(newargs);
            return;
        }

        System.out.println("Native Library Path " + path);
        System.setProperty("com.fenvetra.jlink.libdir", path);
        com.fenvetra.jlink.Install.main(newargs);
    }

    static String getLibraryPath(String osPath) {
        String[] IDs = Utils.getSystemID();
        String path = null;
        if (isSystemID(IDs,"Windows")) {
            path = osPath + "\\"+"win32";
        } else if (isSystemID(IDs,"Linux")) {
            path = joinPath(osPath,"/linux/x86", "'");
        } else if (isMacOSX64(IDs)) {
            path = joinPath(osPath,"/macosx/x86_64", "'");
        } else if (isMacOSX(IDs)) {
            path = joinPath(osPath,"/macosx/x86", "'");
        } else if (isSystemID(IDs,"Solaris-SPARC")) {
            path = joinPath(osPath, "/solaris/sparc", "'");
        } else if (isSystemID(IDs,"Solaris-x86-64")) {
            path = joinPath(osPath,"/solaris/x86", "'");
        } else
            return null;

        return path;
    }

    static boolean isMacOSX64(String[] ids) {
        for(int i = 0; i < ids.length; i++) {
            String tst = ids[i];
            if(tst.equals("MacOSX-x86-64"))
                return true;
        }
        return false;
    }

    static boolean isMacOSX(String[] ids) {
        for(int i = 0; i < ids.length; i++) {
            String tst = ids[i];
            if(tst.equals("Darwin") || tst.startsWith("MacOSX"))
                return true;
        }
        return false;
    }

    // Strips surrounding quotes from path1 before appending path2.
    static String joinPath(String path1, String path2, String quote) {
        // Quotes are stripped only when they wrap both ends. For example, "'/opt/wb'" joined with
        // "/linux/x86" gives "/opt/wb/linux/x86".
        int len = quote.length();
        if(path1.startsWith(quote) && path1.endsWith(quote)) {
            path1 = path1.substring(len,path1.length() - len);
        }
        return path1 + path2;
    }

    static boolean isSystemID(String[] IDs, String test) {
        for(int i = 0; i < IDs.length; i++)
            if(IDs[i].equals(test))
                return true;
        return false;
    }

    static void printArguments(String[] args) {
        System.out.println("Arguments: ");
        for(int i = 0; i < args.length; i++) {
            System.out.println("  " + args[i]);
        }
    }
}
