/*
 * Notebook property page that reuses the launch properties page, passing true.
 */
package com.fenvetra.eclipse.MEET.properties;

import org.eclipse.ui.IWorkbenchPropertyPage;

public class NotebookProperties extends MLaunchPageProperties implements IWorkbenchPropertyPage {

  public NotebookProperties(){
      super(true);
  }

}
