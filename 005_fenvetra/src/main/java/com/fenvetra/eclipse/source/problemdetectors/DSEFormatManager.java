package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.dse.formatchecker.DSEFormat;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.FilenameToSymbols;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.source.utils.DSEFormatExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;

/**
 * This class manages most of the data storage and updating related to DSEFormats.
 */
public class DSEFormatManager 
{

  /** Stores a copy of all DSE formats defined in a given document.
   *  The key for the map is the formatName of the corresponding DSE,
   *  and the value is the DSE with that name.
   */
  static Map fFormats;

  /** Stores a collection of format names that are defined in
   *  a given Mathematica source document.
   *
   *  The key for the map is the file name of a resource, 
   *  and the value is the a Set of DSE format names contained 
   *  in that resource. 
   *  <p>
   *  See also: fFormats
   *  </p>
   */
  static Map fResourceNameToSetOfFormatNames;


  static {
    // Both maps are static and shared by every resource and caller for the whole session.
    fFormats = new HashMap();
    fResourceNameToSetOfFormatNames = new HashMap();
  }

  /**
   * This instance list is never read inside this class.
   */
  List retVal = new ArrayList();


  /** Given a resource, retrieve all of the DSE formats
    * that are currently defined.
    *
    */ 
  public static Collection getFormatsFor(IResource res,
					 MathematicaProjectModel projModel) {
    //first, store in a temporary map:
    Map tmpFormats = new HashMap();

    //put in the contributed dse formats.
    tmpFormats.putAll(contributedDSEFormats());

    //put all of the previously found dse formats. Note that these will override contributed DSE's currently
    //defined
    tmpFormats.putAll(fFormats);
    
    // The result is a view over a fresh temporary map, so later edits to fFormats do not change
    // it.
    return tmpFormats.values();
  }



    /** Pull out and prepare a list of contributed DSE formats that are currently available */
  private static Map contributedDSEFormats() {
    List allDSEFormats = DSEFormatExtension.getAllDSEFormats();

    Map tmpFormats = new HashMap();
      
    Iterator iterator = allDSEFormats.iterator();
    while(iterator.hasNext()) {
      DSEFormat currFormat = (DSEFormat) iterator.next();
      String formatName = currFormat.getFormatName();
      // If two contributed formats share a name, the later one in the list wins.
      tmpFormats.put(formatName, currFormat);
    }//while


    return tmpFormats;
  }
  
  /**
   * Add a DSEFormat for a specific resource.
   */
  public static void putFormat(IResource resource, DSEFormat format) {
    
    String formatName = format.getFormatName();

    //now, associate the format name with the given format.
    fFormats.put(formatName, format);

  }

  public static void putFormat(IResource resource, MathematicaSourceModel model) {
    DSEFormat f = new DSEFormat(model.getRoot(), model.getContents());
    putFormat(resource, f);
  }

  /**
   * Register format info for a resource.
   */
  public static void register(String fileName, String formatName) {
    Set names = new HashSet();
      
    //insert all of the known format names within the
    //resource into the set.
    if(fResourceNameToSetOfFormatNames.containsKey(fileName)) {
      names.addAll((Collection) fResourceNameToSetOfFormatNames.get(fileName));
      names.add(formatName);
    }
    else {
      names.add(formatName);
    }
      
    //now, associate the name of the resource 
    //with the format names contained within.
    fResourceNameToSetOfFormatNames.put(fileName, Collections.unmodifiableSet(names));
    
    
    Set syms = new HashSet();
    DSEFormat dse = (DSEFormat) fFormats.get(formatName);

    // If the format name has no stored format, only the name mapping is recorded and no symbols
    // are registered.
    if(dse != null) {
      syms = dse.getAllExpressionHeads();
      
      FilenameToSymbols.registerDSEinFile(fileName,
					  dse.getFormatName(),
					  syms,
					  dse.getSource(),
					  dse.getRestrictToHeads(),
					  dse.getRestrictToSetExpressionsWithLhsHeads(),
					  dse.getAutoCompleteTemplates(),
					  dse.getDocMessageMap());
    }
  }


  /**
   * Retrieve the format names registered for a resource.
   */
  public Set getFormatNamesInResource(String name) {
    Object set = fResourceNameToSetOfFormatNames.get(name);
    if(set != null) {
      return (Set) set;
    }

    // For an unknown resource this returns an immutable empty set rather than null.
    return Collections.EMPTY_SET;
  }
  
  public static void resetFile(String filename) {
    // This clears both the name mapping here and the symbol registration held by
    // FilenameToSymbols, so the two stay in step.
    fResourceNameToSetOfFormatNames.remove(filename);
    FilenameToSymbols.resetFile(filename);
  }

}
