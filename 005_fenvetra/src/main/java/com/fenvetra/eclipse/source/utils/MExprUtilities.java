package com.fenvetra.eclipse.source.utils;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MExprFactory;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexprparser.MExprParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Useful utilities for MExpr processing.
 */
public class MExprUtilities {
	
	///////////////////////////////////////
	//                                   //
	//        STATIC UTILITIES           //
	//                                   //
	///////////////////////////////////////
	
	/**
	 * Obtain the data from this bundle
	 * @param bundle
	 * @param path (like Resources/EssentialJava.m)
	 * @return InputStream
	 */
	public static InputStream getBuildFileStream(Bundle bundle, String path)
	{
		try
		{
			IPath base = new Path(path);
			// Null when the bundle has no entry at that path. The caller must check for null
			// before reading.
			URL fileURL = FileLocator.find(bundle, base, null);
			if (fileURL == null)
			{
				return null;
			}
			// The caller owns the returned stream and must close it.
			InputStream stm = fileURL.openStream();
			return stm;
		} catch (IOException e)
		{
			MEETPlugin.log(e);
			return null;
		}		
	}
	
	/**
	 * Helper function to create MExpr
	 * 
	 * @param inp
	 * @return mexpr object
	 */
	public static MExpr parseString(String inp)
	{
		MExprParser parser = new MExprParser();

		MExpr e = parser.generate(inp);
		if (parser.isParseError())
		{
			// Any parse error discards the partial result, so callers get either a whole
			// expression or null.
			return null;
		}

		return e;
	}

	/**
	 * Transform an eclipse string to that accepted by Mathematica
	 * 
	 * @param inp
	 * @return MString
	 */
	public static MString makeString(String inp)
	{
		MExprFactory fact = new MExprFactory();

		// The text is passed through fixStringChars before wrapping, so the MString may differ
		// from the input.
		String str = fact.fixStringChars(inp);
		return new MString(str);
	}

	/**
	 * Get the file contents
	 * @return the file contents
	 */
	public static String getInputStreamAsString(InputStream res)
	{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int c = 0;
        try
        {
            // read returns -1 only at end of stream; a count of 0 writes nothing and the loop goes
            // on.
            while ((c = res.read(b)) > -1)
            {
                bos.write(b, 0, c);
            }
        } catch (Exception e)
        {
            // keep whatever was read before the failure
        } finally
        {
            try
            {
                res.close();
            } catch (IOException e)
            {
                MEETPlugin.log(e);
            }
        }
        
        return bos.toString();
	}

}
