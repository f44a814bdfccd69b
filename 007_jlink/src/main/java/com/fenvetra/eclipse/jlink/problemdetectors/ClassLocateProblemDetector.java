package com.fenvetra.eclipse.jlink.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceMetadata;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * A detector for the JavaNew[] and LoadJavaClass[] functions.
 *  
 */
public class ClassLocateProblemDetector
    implements IProblemDetector {
  public final static String         CLASS_LOCATE_PROBLEM_DETECTOR_ID = "com.fenvetra.eclipse.jlink.classlocator";                      
  final static String                SHORT_ID                         = "classlocator";                       
  final static String                PROBLEM_METADATA                 = "ProblemDetectorDisable";             
  
  public final static String fText       = "Class not found";
  public final static String fLongText1  = "The class ";
  public final static String fLongText2  = " cannot be found.";

  /**
   * Caches, per IProject, Boolean.TRUE or Boolean.FALSE for whether the project has the Java
   * nature, so each project's description is read only once.
   */
  Map projectMap;
  /**
   * Matches a run of zero or more leading '[' characters; find() always succeeds, so the match end
   * is the count of brackets, and 0 when there are none.
   */
  Pattern arrayPattern = Pattern.compile("\\[*");


  /**
   * Constructor for ClassLocateProblemDetector.
   * 
   */
  public ClassLocateProblemDetector() {
    super();
    projectMap = new Hashtable();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector#detect (org.eclipse.core.resources.IResource,
   *      com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel,
   *      com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel,
   *      com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent)
   */
  public List detect(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel,
      ProblemDetectorEvent event) {
    // Incremental updates report nothing; classes are checked only on full updates.
    if (!event.isFullUpdate()) {
      return Collections.EMPTY_LIST;
    }

    IProject proj = resource.getProject();
    Object test = projectMap.get(proj);
    try {
      // A miss reads the project description and caches the result; a CoreException yields FALSE
      // for this call, but FALSE is not stored, so the next call reads the description again.
      if (test == null) {
        IProjectDescription desc = proj.getDescription();
        test = desc.hasNature("org.eclipse.jdt.core.javanature") ? Boolean.TRUE : Boolean.FALSE;
        projectMap.put(proj, test);
      }
    }
    catch (CoreException e) {
      test = Boolean.FALSE;
    }
    // Not a Java nature
    if (test == Boolean.FALSE) {
      return Collections.EMPTY_LIST;
    }
    
    // this detector has been turned off
    SourceMetadata metadata = model.getMetadata();
    // A source file opts out through metadata "ProblemDetectorDisable" with the value
    // "classlocator".
    if (metadata.hasMetadata(PROBLEM_METADATA, SHORT_ID)) {
      return Collections.EMPTY_LIST;
    }

    // First, check for a JavaNew call that references a class that doesn't exist
    // for example JavaNew["x.y.z"].

    // Get a Java project based on the resource
    IJavaProject jProj = JavaCore.create(proj);
    List probsList = new ArrayList();
    try {
      // Both heads add to the same list; a JavaModelException in either pass discards every
      // problem found so far.
      getAllProblems(model, jProj, "JavaNew", probsList);
      getAllProblems(model,jProj, "LoadJavaClass", probsList);
      return probsList;
    }
    catch (JavaModelException e) {
      return Collections.EMPTY_LIST;
    }
  }

    /**
     * Adds a problem for every call with the given head whose class name
     * argument cannot be resolved.
     * @param model
     * @param jProj
     * @param name
     * @param probsList
     * @throws JavaModelException
     */
    void getAllProblems(MathematicaSourceModel model, IJavaProject jProj, String name, List probsList)
    throws JavaModelException
    {
      List allJavaNew = model.getAllExpressionsWithHead(name);
      for (Iterator iter = allJavaNew.iterator(); iter.hasNext();) {
        Expression expr = (Expression) iter.next();
        // Expression might be a symbol
        if (!expr.getHead().equals(name) || expr.length() <= 0) {
          continue;
        }
        Expression arg1 = expr.part(1);
        if (!arg1.stringQ()) {
          // Could be something fancy such as resolvefileindependent.
          // We could look for other cases like this: String[],
          // javanew_L3, etc.
          continue;
        }
        String className = arg1.toJavaString();
        // Nested-class names such as "a.B$C" become "a.B.C", the dotted form findType expects.
        className = className.replace('$', '.');
        IType type = jProj.findType(className);
        if (type == null) {
          // It's possible that the class name is in the format
          // [[[L"+"typeName"+";
          // or something like this, which would indicate an array.
          // Strip off the [ and make sure that we're in 1 of 2
          // cases:
          // type name is a primitive
          // type name is namespace followed by a simple name
          if (isArraySpecification(className, jProj)) {
            continue;
          }
          // The problem is reported at the start offset of the whole call expression.
          int linenum = model.getLineOfOffset(expr.getSourceRange()[0]);
          String longMess = fLongText1+className+fLongText2;
          probsList.add(new DefaultProblem(
              CLASS_LOCATE_PROBLEM_DETECTOR_ID, 
              expr.getSourceRange(), fText, 
              longMess, 11,
              linenum));          
        }
      }    
    }
  
  /**
   * Accepts JVM array descriptors: one or more '[' then a primitive code, as in "[[I", or 'L' +
   * type + ';', as in "[Ljava.lang.String;". Plain "I" with no bracket also passes, since the
   * pattern allows zero brackets.
   */
  boolean isArraySpecification(String className, IJavaProject jProj) throws JavaModelException {
    Matcher matcher = arrayPattern.matcher(className);
    if (!matcher.find()) {
      return false;
    }
    int end = matcher.end();
    int len = className.length();
    // An empty name or a name made only of brackets, such as "[[", has no element type.
    if (end >= len) {
      return false;
    }
    char ch;
    switch (ch = className.charAt(end)) {
      case 'I':
      case 'Z':
      case 'B':
      case 'C':
      case 'S':
      case 'J':
      case 'D':
      case 'F':
        // A primitive code must be the last character; "[IX" is rejected.
        if ((end+1) == len) {
          return true;
        }
        return false;
      case 'L':
        if (className.endsWith(";")) {
          // For "[Ljava.lang.String;", end is 1, so this takes "java.lang.String" between 'L' and
          // the trailing ';'.
          className = className.substring(end+1, len-1);
          IType type = jProj.findType(className);
          if (type != null) {
            return true;
          }
          return false;
        }
        break;
      default:
        break;
    }
    return false;
  }}
