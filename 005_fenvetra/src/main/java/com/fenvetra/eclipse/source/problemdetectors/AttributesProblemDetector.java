package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.Attributes;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;

/** Class for detecting possible problems with attribute definitions. **/
public class AttributesProblemDetector implements IProblemDetector 
{

  /** Detect problems with attribute definitions.
    * 
    * @param resource The resource the document belongs to.
    * 
    * @param model The document to compile attributes for.
    * 
    * @param projModel The current project model that this document
    *                  is contained in.
    * 
    * @param event The event that triggered the detection.
    * 
    */
  public List detect(IResource resource,
                     MathematicaSourceModel model,
                     MathematicaProjectModel projModel,
                     ProblemDetectorEvent event)
   {
     // Problems are collected in a fresh list on every call, so nothing carries over between
     // detections.
     List retVal = new ArrayList();  

     /*
      get a list of all Attributes[] expressions and then get the second
      argument of the parents of these.
     */
     List attrDefinitions = model.getAllExpressionsWithHead("Attributes");

     Iterator iterator = attrDefinitions.iterator();

     while(iterator.hasNext()) {
       Expression currAttributeDefinition = (Expression) iterator.next();
	
       //this expression might be a definition, but if the parent is
       //null, the expression couldn't possibly be a definition.
       if(currAttributeDefinition.getParent() != null) {
	 Expression parent = currAttributeDefinition.getParent();
	 
	 // Only Attributes[...] = rhs is checked; the length test guarantees part(2), the right-hand
	 // side, exists.
	 if("Set".equals(parent.getHead()) && parent.length() > 1) {
	   Expression list = parent.part(2);//get the second element of the set expression
	   
	   if(list.listQ()) {//only lists of attributes are checked
	     // Parts are 1-based: part(0) is the head and parts 1..length() are the list elements.
	     for(int i = 1; i <= list.length(); i++) {//traverse the sequence
	       Expression currAttributeExpression = list.part(i);
	       // Only bare symbols and strings are compared; nested or computed entries are skipped
	       // rather than flagged.
	       if(currAttributeExpression.symbolQ() || currAttributeExpression.stringQ()) {
		 String currAttribute = currAttributeExpression.toString();
		 //then we have to check whether this is a valid attribute.
		 if(currAttribute != null && !Attributes.ATTRIBUTE_LITERALS.contains(currAttribute.trim())) {
		   // An element with no source range gets no marker, since there is nowhere to attach it.
		   int[] attrSourceRange = currAttributeExpression.getSourceRangeCorrect();
		   
		   //report the error, give the message
		   if(attrSourceRange != null) {
		     // Severity 5 is the same value SyntaxErrorProblemDetector uses for warnings, so these
		     // show as warnings rather than errors.
		     retVal.add(new DefaultProblem("com.fenvetra.eclipse.MEET.SyntaxErrorMarker",
						   attrSourceRange,
						   "\'" + currAttribute + "\' is not a valid attribute",
						   "\'" + currAttribute + "\' is not a valid attribute",
						   5,
						   model.getLineOfOffset(attrSourceRange[0])));
		     
		   }
		 }
	       }
	     }
	   }
	 }
       }
     }
    
     return retVal;
   }
  
}
