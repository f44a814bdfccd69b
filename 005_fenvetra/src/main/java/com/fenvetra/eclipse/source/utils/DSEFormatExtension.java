/*
 * Reads DSEFormat contributions from the platform extension registry: each contribution names a
 * file inside its bundle, and that file's text is loaded and parsed into a DSEFormat.
 * getAllDSEFormats rebuilds the static list through getContributions on every call.
 * getContributions hands back the previous list unchanged when its size matches the current number
 * of extensions.
 */
package com.fenvetra.eclipse.source.utils;

import com.fenvetra.dse.formatchecker.DSEFormat;
import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Loads DSEFormat contributions from the "com.fenvetra.eclipse.source.DSEFormat" extension point
 * and keeps them in a static list.
 */
public class DSEFormatExtension
{
    private static List/* DSEFormat */fDSECache;
    
    
    public static List/* DSEFormat */getAllDSEFormats()
    {
        initDSECache();
        return fDSECache;
    }

    private static void initDSECache()
    {
        fDSECache = getContributions();
    }
    
    private static List/* DSEFormat */getContributions()
    {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        // Only extension points in this namespace are returned; the loop picks out the one whose
        // full identifier names the DSEFormat point, and exts stays null if none does.
        IExtensionPoint[] points = reg.getExtensionPoints("com.fenvetra.eclipse.source");
        
        IExtension[] exts = null;
        for (int i = 0; i < points.length; i++)
        {
            IExtensionPoint point = points[i];
            if (point.getUniqueIdentifier().equals("com.fenvetra.eclipse.source.DSEFormat"))
            {
                exts = point.getExtensions();
            }
        }        
        
        List retVal = new ArrayList();

        if (exts != null)
        {
            // hasn't changed
            if (fDSECache != null && fDSECache.size() == exts.length)
            {
                return fDSECache;
            }

            // if here, it's changed.
            for (int i = 0; i < exts.length; i++)
            {
                IExtension currExtension = exts[i];
                IConfigurationElement[] currElement = currExtension.getConfigurationElements();

                try
                {
                    // Only the first configuration element is read. An extension with no elements
                    // throws here and, like any read or parse failure, is logged and left out of
                    // the list.
                    Object path = currElement[0].getAttribute("path");
                    if (path != null)
                    {
                        Bundle bundle = Platform
                            .getBundle(currExtension.getContributor().getName());
                        String src = MExprUtilities
                            .getInputStreamAsString(MExprUtilities.getBuildFileStream(bundle, path.toString()));
                       
                        retVal.add(new DSEFormat(src));
                    }
                } catch (Exception ex)
                {
                    MEETPlugin.log(ex);
                }
            }
            
            return retVal;
        }

        return retVal; // empty
    }
}
