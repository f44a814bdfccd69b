package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.IProblemDetector;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;

/** Class used to find errors where opening and closing pairs
  *  of contexts do no match up correctly.
 */
public class ContextMisMatchProblemDetector extends QuickAssistCompletionProposal implements IProblemDetector 
{
  /** Matches Begin, BeginPackage, End and EndPackage expressions. */
   private class ContextPredicate extends AbstractExpressionPredicate
   {
     
     /**
      * Checks whether the expression, after skipping compound
      * expressions, is a context opening or closing expression.
      */
     protected boolean evaluateForExpression(Expression e) 
     {
       Expression temp = e;
       // The head is read after unwrapping compound expressions, so "x; Begin[...]" still counts
       // as a context expression.
       temp = ModelElement.skipCompoundExpression(e);
       
       String head = temp.getHead();
       // The non-short-circuit | is harmless here because every operand is a plain equals call.
       boolean context =  head.equals("BeginPackage") |
	 head.equals("Begin") |
	 head.equals("End") |
	 head.equals("EndPackage");
       return context;
     }
     
   }
  
  /** Locate mismatched contexts by traversing Begin,BeginPackage,
   End, and EndPackage expressions,*/
  public List detect(IResource resource,
		     MathematicaSourceModel model,
		     MathematicaProjectModel projModel,
		     ProblemDetectorEvent event) 
   {
     List retVal = new ArrayList();

     //first, analyze the current model and pull out all of the paired expressions. currently only two are handled
     ArrayList contexts = (ArrayList) model.getAllExpressionsWith(new ContextPredicate());

     //store a copy to be used for iteration
     ArrayList contextsCopy = (ArrayList) contexts.clone();

     //iterate over all of the elements and match the contexts up, last first, so that each End
     //closes the innermost Begin still open before it
     for(Object object : contextsCopy.reversed() ) {
       Expression e  = (Expression) object;

       //try skipping compound expressions and see if we have a hiding error.
       //for example, CompoundExpression[l_, Begin[k_]]
       e = ModelElement.skipCompoundExpression(e);

       if(e.getHead().equals("BeginPackage")) {
	 // indexOf returns the first equal element, so if equal expressions repeat, the search starts
	 // after the first of them.
	 List rest = contextsCopy.subList(contextsCopy.indexOf(object)+1, contextsCopy.size());
	 for(Object object2 : rest ) {
	   Expression end = (Expression) object2;
	   end = ModelElement.skipCompoundExpression(end);

	   // Every later EndPackage causes a removal attempt, not just the nearest one; nesting order
	   // is not checked.
	   if(end.getHead().equals("EndPackage")) {
	     contexts.remove(object);
	     contexts.remove(object2);
	   }//if
	 }//for
       }

       if(e.getHead().equals("Begin")) {
	 List rest = contextsCopy.subList(contextsCopy.indexOf(object)+1, contextsCopy.size());
	 for(Object object2 : rest ) {
	   Expression end = (Expression) object2;
	   end = ModelElement.skipCompoundExpression(end);

	   // The nearest later End that is still unpaired is paired with this Begin.
	   if(end.getHead().equals("End") && contexts.contains(object2)) {
	     contexts.remove(object2);
	     contexts.remove(object);
	     break;
	   }//if
	 }//for
       }
     }

     for(Object object : contexts ) {
       Expression e = (Expression) object;
       // Anything left unpaired, whether an opener or a closer, gets severity 10, the value used
       // for errors.
       retVal.add(new DefaultProblem("com.fenvetra.eclipse.MEET.SyntaxErrorMarker",
				     e.getSourceRangeCorrect(),
				     "Mismatched context",
				     "Context not opened or closed correctly",
				     10,
				     model.getLineOfOffset(e.getSourceRangeCorrect()[0])));
     }

     return retVal;
   }
  
}
