/*
 * Maps debug stack frames to editor inputs and editor ids. For tagged positions it highlights the
 * tag in the front end instead of opening an editor. getSourceElement hands the frame back
 * unchanged, and getEditorInput(Object) reads file name, line and tag from a
 * MathematicaStackFrame, then delegates to the four-argument overload. That overload first clears
 * the tag kept in lastTag, then either highlights the new tag or resolves a file. It tries the
 * workspace file, then a file under the workspace root found by walking up parent folders, and
 * otherwise falls back to a RemoteFileEditorInput.
 */
package com.fenvetra.eclipse.MEET.debug;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.RemoteFileEditorInput;
import com.fenvetra.eclipse.MEET.mathlink.FrontEndLink;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDebug;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.ui.ISourcePresentation;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class SimpleSourceLocator
    implements ISourceLocator, ISourcePresentation {
  /**
   * Tag passed to the most recent getEditorInput call, or -1 before the first call;
   * clearFrontEndTag reads it to remove the previous highlight.
   */
  int lastTag = -1;
  /**
   * Project sent with every highlight or clear request to FrontEndLink.
   */
  IProject fProject;

  String[] fSourceDirs;

  public SimpleSourceLocator(IProject proj) {
      fProject = proj;
  }

  /**
   * The frame itself is the source element, so getEditorInput receives the frame back as its
   * element.
   */
  public Object getSourceElement(IStackFrame stackFrame) {
      return stackFrame;
  }

/**
   * Returns the editor input associated with the given stack frame or <code>null</code>
   * if none.
   *
   * @param element the source element
   * @return the corresponding editor input for the given element.
   */
  public IEditorInput getEditorInput(Object element) {
      if (element instanceof MathematicaStackFrame) {
          MathematicaStackFrame mathStackFrame = (MathematicaStackFrame) element;
          MscrapbookDebugTarget target =
              (MscrapbookDebugTarget) mathStackFrame.getDebugTarget();

          String fileName = null;
          int lineNumber = 0;
          int tag = 0;
          try {
              fileName = mathStackFrame.getFileName();
              lineNumber = mathStackFrame.getLineNumber();
              tag = mathStackFrame.getTagNumber();
          }
          catch (DebugException e) {
              MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
              fileName = null;
          }
          return getEditorInput(target, tag, fileName, lineNumber);
      }
      return null;
  }

  /**
   * Builds the path of file relative to the workspace root by prepending parent folder names until
   * a parent equals the root folder, and returns that resource only if it exists. Example: root
   * /ws and file /ws/proj/a.m give "a.m", then "proj/a.m", then the parent /ws matches and
   * root.getFile("proj/a.m") is checked. A file outside the root, or a root missing on disk, gives
   * null.
   */
  IFile getWorkspaceRelative(File file)
  {
      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
      File rootFile = root.getLocation().toFile();
      if(!rootFile.exists())
          return null;
      IPath newPath = new Path(file.getName());
      file=file.getParentFile();
      // Caps the upward walk at roughly a thousand ancestor steps before giving up with null.
      int cnt=1000;
      while(true)
      {
          if(file==null)
              return null;
          // File.equals compares path names, not the files they denote, so the root must be
          // reached under the same spelling.
          if(rootFile.equals(file))
          {
              IFile resFile=root.getFile(newPath);
              return resFile.exists()?resFile:null;
          }
          newPath=new Path(file.getName()).append(newPath);
          file=file.getParentFile();
          if(cnt--<0)
              return null;
      }
  }


  public IEditorInput getEditorInput(MscrapbookDebugTarget target,
                                     int tag,
                                     String fileName,
                                     int lineNumber) {

      // Clear out the most recent tag position if it's set
      {
          // Clear before storing the new tag, so the old highlight is removed rather than the new
          // one; the tag is stored even when it is not a front-end tag.
          clearFrontEndTag(target);
          lastTag = tag;
      }

      // If this is a TaggingRule position, highlight it in the front end
      if (MathematicaDebug.frontEndTag(tag,target.getKernelVersion())) {

          // Highlight tag in the front end
          highlightTag(target, tag);
      }
      else {
          // Null or empty names, such as after a failed frame read, open no editor.
          if (fileName == null || fileName.equals("")) {
              return null;
          }
          else {
              try {
                  // A file the debug target maps into the workspace is opened directly when it
                  // exists.
                  IFile file = target.getWorkspaceIFile(fileName);
                  FileEditorInput input = new FileEditorInput(file);
                  if(file.exists())
                      return input;
                  // The remote wrapper is returned as is when fileName is not an existing regular
                  // file on local disk.
                  RemoteFileEditorInput remoteInput = new RemoteFileEditorInput(input);
                  File absFile=new File(fileName);
                  if(!absFile.exists() || !absFile.isFile())
                      return remoteInput;
                  // An existing local file under the workspace root opens as that resource;
                  // outside the root, the remote input carries the absolute name.
                  IFile testFile=getWorkspaceRelative(absFile);
                  if(testFile==null)
                  {
                      remoteInput.setFilename(fileName);
                      return remoteInput;
                  }
                  else
                      return new FileEditorInput(testFile);
              } catch (Exception e) {
                  // Any failure during resolution is logged and yields no editor input.
                  MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
                  return null;
              }
          }
      }
      // Front-end tag positions are shown by highlighting only, so no editor input is returned.
      return null;
  }

  /**
   * Looks up the workbench's default editor registered for the input's name.
   */
  public String getEditorId(IEditorInput input, Object element) {
      String name = input.getName();
      IEditorRegistry edRegistry = PlatformUI.getWorkbench().getEditorRegistry();
      return edRegistry.getDefaultEditor(name).getId();
  }



  /**
   * Sends lastTag again with clear=true, but only when it counts as a front-end tag for the
   * target's kernel version.
   */
  public void clearFrontEndTag(MscrapbookDebugTarget target)
  {
      if (MathematicaDebug.frontEndTag(lastTag,target.getKernelVersion())) {
          highlightTag(target, lastTag, true);
      }
  }

  private void highlightTag(MscrapbookDebugTarget debugTarget, int tag) {
      highlightTag(debugTarget,tag,false);
  }

  /**
   * Forwards only the locator's project, the tag and the flag; clear=false adds a highlight and
   * true removes it.
   */
  private void highlightTag(MscrapbookDebugTarget debugTarget, int tag,
                            boolean clear) {
      FrontEndLink.highLightTag(fProject, tag,clear);
  }

}
