/*
 * A named, ordered list of strings, paired with an MSymbol head built from the same name so it can
 * be matched against expressions. Data can be given at construction or appended later, and is read
 * back as an array in insertion order.
 */
package com.fenvetra.eclipse.MEET.properties;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

import java.util.Arrays;
import java.util.LinkedList;

public class ResourceData{
  
  MExpr fHead;
  
  LinkedList fDataList;
  
  String fName;
  
  public ResourceData(String name){
    fName = name;
    fHead = new MSymbol(fName);
    fDataList = new LinkedList();
  }

  public ResourceData(String name, String[] data){
    this(name);
    for(int i = 0; i<data.length; i++){
      fDataList.add(data[i]);
    }
  }

  public MExpr getHead(){
    return fHead;
  }
  
  public void addData(String data){
    fDataList.add(data);
  }
  
  public String[] getDataList(){
    return (String[])fDataList.toArray(new String[fDataList.size()]);
  }
  
  public String getName(){
    return fName;
  }
  
  /**
   * Overloads rather than overrides Object.equals, so it is used only where the argument's static
   * type is ResourceData. It compares names, then the lists element by element in order.
   */
  public boolean equals(ResourceData test){
    if(!test.getName().equals(getName())){
      return false;
    }
    
    Object[] oData = test.fDataList.toArray();
    Object[] tData = fDataList.toArray();
    return Arrays.equals(oData, tData);
  }
  
  /**
   * True only when no data has been added.
   */
  public boolean zeroLength(){
    if(fDataList.size()==0){
      return true;
    }
    return false;
  }
}
