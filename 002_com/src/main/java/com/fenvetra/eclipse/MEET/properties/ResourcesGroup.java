/*
 * Holds exactly two ResourceData entries, palettes in slot 0 and stylesheets in slot 1, built
 * either empty or from given directory arrays. Lookups go by head symbol or by name, and equality
 * and emptiness are checked slot by slot.
 */
package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.mexpr.MExpr;

public class ResourcesGroup {

  ResourceData[] fResources = new ResourceData[2];
  
  public ResourcesGroup(){
    fResources[0] = new ResourceData(MathematicaResources.PALETTES);
    fResources[1] = new ResourceData(MathematicaResources.STYLESHEETS);
  }
  
  public ResourcesGroup(String[] palDirs, String[] styleDirs){
    fResources[0] = new ResourceData(MathematicaResources.PALETTES,palDirs);
    fResources[1] = new ResourceData(MathematicaResources.STYLESHEETS,styleDirs);
  }
  
  /**
   * Matches h against each slot's head with sameQ and returns null when neither matches.
   */
  public ResourceData getResourceData(MExpr h){
    for(int i = 0; i<fResources.length; i++){
      if(h.sameQ(fResources[i].getHead())){
        return fResources[i];
      }
    }
    
    return null;
  }

  /**
   * An unknown name gives an empty array rather than null.
   */
  public String[] getResourceDataArray(String name){
    for(int i = 0; i<fResources.length; i++){
      if(name.equals(fResources[i].getName())){
        return fResources[i].getDataList();
      }
    }
    
    return new String[0];
  }

  /**
   * Compares slot by slot, relying on both groups having the fixed palette-then-stylesheet order;
   * this is also an overload of Object.equals.
   */
  public boolean equals(ResourcesGroup other){
    for(int i = 0; i<fResources.length; i++){
      if(!fResources[i].equals(other.fResources[i])){
        return false;
      }
    }
    return true;
  }
  
  /**
   * True only when both the palette and the stylesheet lists are empty.
   */
  public boolean zeroLength(){
    for(int i = 0; i<fResources.length; i++){
      if(!fResources[i].zeroLength()){
        return false;
      }
    }
    return true;
  }
  
  public int length(){
    return fResources.length;
  }
  
  public ResourceData getResourceData(int i){
    return fResources[i];
  }
}
