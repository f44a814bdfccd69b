/*
 * Holds a project's server and local folder mapping and converts it to and from the resources
 * file's expression form. consume accepts an expression under either the legacy head or the
 * current mapping head, with exactly two string parts, and stores them. getExpression always
 * rebuilds it under the current head, so a mapping read under the legacy head comes back out under
 * the new one. getMResourcesContributor and writeResources reach the same data through the
 * project's resources manager.
 */
package com.fenvetra.eclipse.monline.projectproperties;

import com.fenvetra.eclipse.MEET.properties.MResourcesFileReader;
import com.fenvetra.eclipse.MEET.properties.MathematicaResources;
import com.fenvetra.eclipse.MEET.properties.MathematicaResourcesManager;
import com.fenvetra.eclipse.MEET.wizards.exts.IMResourcesContributor;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Our access to the Mathematica Resource File. An object of this
 * class has 2 tasks - convert from MExpr to fields when
 * a file is read, and convert from fields to
 * MExpr when data is needed.
 */
public class MResourcesContributor implements IMResourcesContributor
{
	/**
	 * Lookup key passed to getContributor by this class and by the property page, and returned by
	 * getName.
	 */
	public static String Name =
			"com.fenvetra.eclipse.monline.projectproperties.MResourcesContributor";

	
	String fServerFolder = null;
	String fProjectFolder = null;
	
	private MSymbol fMOnlineMappingHeadLEGACY =
		new MSymbol("MathematicaOnlineMapping");

	private MSymbol fWolframCloudMappingHead = 
		new MSymbol("WolframCloudMapping");
	
	public MResourcesContributor()
	{
	}
	
	public String getServerFolder()
	{
		return fServerFolder;
	}
	
	public void setServerFolder(String loc)
	{
		fServerFolder = loc;
	}
	
	public String getProjectFolder()
	{
		return fProjectFolder;
	}
	
	public void setProjectFolder(String loc)
	{
		fProjectFolder = loc;
	}
	
	/**
	 * Returns the Java text of a string expression; for anything else it flags an error on the
	 * reader and returns null.
	 */
	String getString(MExpr arg,MResourcesFileReader rdr)
	{
		if (!(arg instanceof MString))
		{
			rdr.returnError();
			return null;
		}
		return ((MString)arg).toJavaString();
	}
	
	/**
	 * Reads the server and project folders from a mapping expression
	 * holding two strings.
	 */
	public boolean consume(MExpr h, MNormal e, MResourcesFileReader rdr)
	{
		// Both these may already have been set. If they have,
		// they are overwritten.
		if (!h.sameQ(fMOnlineMappingHeadLEGACY) && !h.sameQ(fWolframCloudMappingHead))
		{
			// not of interest
			return false;
		}
		// Exactly two parts are required, as in head["srv", "local"]; extra or missing parts flag
		// a reader error and leave the fields unchanged.
		if (e.length() != 2)
		{
			rdr.returnError();
			return false;
		}
		MExpr e1 = e.part(1);
		MExpr e2 = e.part(2);
		if (!(e1 instanceof MString) || !(e2 instanceof MString))
		{
			rdr.returnError();
			return false;
		}
		// The type check above guarantees getString succeeds for both parts here.
		fServerFolder = getString(e1,rdr);
		fProjectFolder = getString(e2,rdr);
		return true;
	}
	
	/**
	 * Text that is blank after trimming counts as null, so " " is treated as absent.
	 */
	boolean isNull(String str)
	{
		if (str == null || str.trim().length() == 0)
		{
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("rawtypes")
	public MExpr getExpression(Map unknownMap) 
	{
		// A blank server folder or a null project folder clears both fields and yields null, while
		// an empty but non-null project folder is still written.
		if (isNull(fServerFolder) || (fProjectFolder == null))
		{
			fServerFolder = null;
			fProjectFolder = null;
			return null;
		}
		MNormal data = new MNormal(fWolframCloudMappingHead);
		data.append(new MString(fServerFolder));
		data.append(new MString(fProjectFolder));
		return data;
	}
	
	public String getName()
	{
		return Name;
	}
	
	/**
	 * Null when the project's resources file holds no contributor of this class under Name.
	 */
	public static MResourcesContributor getMResourcesContributor(IProject proj)
	{
		MathematicaResourcesManager manager =
			MathematicaResourcesManager.getManager();
		
		MathematicaResources mRes = manager.getMathematicaResources(proj);
		IMResourcesContributor contrib = mRes.getContributor(Name);
		
		if (!(contrib instanceof MResourcesContributor))
		{
			return null;
		}
		return (MResourcesContributor)contrib;
	}
	
	/**
	 * Writes the project's resources file through the manager, without reading this instance's
	 * fields directly.
	 */
	public void writeResources(IProject proj)
	{
		MathematicaResourcesManager manager =
			MathematicaResourcesManager.getManager();
		MathematicaResources mRes = manager.getMathematicaResources(proj);
		mRes.writeResources();
	}
}
