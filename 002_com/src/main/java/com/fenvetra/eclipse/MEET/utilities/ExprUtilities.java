/*
 * Converts a FrontEnd`FileName expression shaped as FileName[{part, ...}, name] into an Eclipse
 * IPath. It returns null when the head, argument count, list or any string part does not fit that
 * shape. A leading $RootDirectory entry makes the path absolute, and a next part ending in a colon
 * becomes the device instead of a segment.
 */
package com.fenvetra.eclipse.MEET.utilities;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ExprUtilities {

	public static IPath convertFileNameToPath(Expr fileInp) {
		boolean absolute=false;
		String device=null;
		Expr h=fileInp.head();
		if (!h.equals(new Expr(Expr.SYMBOL, "FrontEnd`FileName"))) 
			return null;
		if (fileInp.length()<2) 
			return null;
		Expr e=fileInp.part(1);
		if (!e.listQ()) 
			return null;
		if (e.length()<2) 
			return null;
		Expr e1=e.part(1);
		int start=1;
		if (e1.equals(new Expr(Expr.SYMBOL, "$RootDirectory"))) {
				absolute=true;
				start=2;
		}
		String part=getString(e.part(start));
		if (part==null) 
			return null;
		// For example {$RootDirectory, "C:", "a"} with name "f.m" gives start 3, segments a/f.m,
		// device C: and an absolute result.
		if(part.endsWith(":")) {
			device=part;
			start++;
		}
		IPath path=null;
		for(int i=start; i<=e.length(); i++) {
			part=getString(e.part(i));
			if (part==null) 
				return null;
			if (path==null) 
				path=new Path(part);
			else 
				path=path.append(part);
		}
		part=getString(fileInp.part(2));
		if (part==null) return null;
		
		path=(path==null) ? new Path(part) : path.append(part);
		
		if (device!=null) 
			path=path.setDevice(device);
			
		if (absolute) 
			path=path.makeAbsolute();
		return path;
	}
	
	static String getString(Expr e) {
		if(!e.stringQ()) return null;
		
		try {
		      return(e.asString());

		    } catch (ExprFormatException ee) { 
		      return(null);
		    }
	}

	
	
}
