/*
 * Path list page for one kind of project resource: Java, GUI, palette or stylesheet directories.
 * The kind is chosen by fPropsType, which decides which MathematicaPathResourcesPropertyPage
 * getter fills the initial list.
 */
package com.fenvetra.eclipse.MEET.properties;

import java.util.HashSet;

public class PathResourcePropertyPage extends PathPropertyPage {
  
  MathematicaPathResourcesPropertyPage fResourcesPropertyPage;
  
  int fPropsType;
  
  static final int JAVA_PROPS = 1;
  
  static final int GUI_PROPS = 2;
  
  static final int PALETTE_PROPS = 3;
  
  static final int STYLESHEET_PROPS = 4;

  /**
   * Uses fixed Add and Remove labels. It passes false for deleteAllIllegal, so every entry may be
   * removed, and false for file selection in the add dialog.
   */
  public PathResourcePropertyPage(MathematicaPathResourcesPropertyPage propPage_, String title, String text, int propsType){
    super(propPage_, 
        title, 
        "Add", 
        "Remove", 
        text,
        false,
        false);
    
    fResourcesPropertyPage = propPage_;
    fPropsType = propsType;
  }
  
  /**
   * Defaults are an empty set, so restoring defaults clears the list.
   */
  HashSet getDefaultPathList() {
    HashSet pathList = new HashSet();
    return pathList;
  }
  
  /**
   * A propsType matching none of the four constants adds nothing, leaving the list empty.
   */
  void setInitialPathList() {
    if (fPropsType == JAVA_PROPS) {
      addStringsToPathList(fResourcesPropertyPage.getJavaDirs());
    } else if (fPropsType == GUI_PROPS) {
      addStringsToPathList(fResourcesPropertyPage.getGUIDirs());
    } else if (fPropsType == PALETTE_PROPS) {
      addStringsToPathList(fResourcesPropertyPage.getResourceDirs(MathematicaResources.PALETTES));
    } else if (fPropsType == STYLESHEET_PROPS) {
      addStringsToPathList(fResourcesPropertyPage.getResourceDirs(MathematicaResources.STYLESHEETS));
    } 
  }
}
