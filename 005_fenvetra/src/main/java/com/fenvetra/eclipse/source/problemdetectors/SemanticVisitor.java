/*
 * Walks an expression tree and checks each normal expression whose head is a symbol against the
 * project's function templates. Left-hand sides of assignments are skipped, because they hold
 * patterns being defined rather than calls. visit(MNormal) tracks whether the walk is on such a
 * side in fInsideAssign, saving the flag before visiting parts and restoring it afterwards.
 * Problems are appended with severity 5 to the list that the caller passes in.
 */
package com.fenvetra.eclipse.source.problemdetectors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.DefaultProblem;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.List;

/**
* This class implements a Visitor Pattern
* for semantic processing of a source model,
* reporting function template warnings.
*/
public class SemanticVisitor implements MExprVisitor 
{
	
	FunctionTemplateManager templateModel_;
	MathematicaSourceModel srcModel_;
    boolean fContinuous;
    List fWarningList;
    /**
     * True while visiting part 1 of Set, SetDelayed, UpSet or UpSetDelayed, or part 2 of TagSet or
     * TagSetDelayed.
     */
    boolean fInsideAssign;
	
	public SemanticVisitor(boolean continuous, List warningList, 
							MathematicaProjectModel model, MathematicaSourceModel mmaSource) 
	{
		super();
		templateModel_ = model.getFunctionTemplateManager();
       	srcModel_ = mmaSource;
		fContinuous = continuous;
		fWarningList = warningList;
		fInsideAssign = false;
        
	}
    
    boolean isAssignment(String name) {
      if(name != null)
	{
	  if(name.equals("Set") ||
	     name.equals("SetDelayed") ||
	     name.equals("UpSet") ||
	     name.equals("UpSetDelayed"))
	    return true;
	}
      return false;
    }

    boolean isTagAssignment(String name) {
      if(name != null)
	{
	  if(name.equals("TagSet") ||
	     name.equals("TagSetDelayed"))
	    return true;
	}
      return false;
    }
    
    //We need to treat patterns (i.e. f[x_])
    //as well as unifs, so we need to keep track
    //where we are in the expression
    public boolean visit(MNormal node) 
    {
      // Saved so that each part starts from the caller's state, and so that the caller sees its
      // own state again on return.
      boolean outerInsideAssign = fInsideAssign;
      /* We need to check the head first, as without this
       * valid definitions are picked up.
       */
      MExpr h = node.head();
      
      // The head is checked before any part is visited, and only when the walk is outside a
      // defined side.
      if(!fInsideAssign && h instanceof MSymbol) 
	{
	  visitNode(h, node);
	}
      String name = (h instanceof MSymbol)?((MSymbol)h).symbolName():null;
      boolean isAssign = isAssignment(name);
      boolean isTagAssign = isTagAssignment(name);
      boolean isCondition = "Condition".equals(name);
      
      // Index 0 is included. For f[x_] := g[x], part 1 (f[x_]) is visited with the flag true and
      // is not checked, while part 2 (g[x]) gets the outer false and is checked.
      for(int i=0;i<=node.length();i++) {
	fInsideAssign = outerInsideAssign;
	// The test of a Condition is checked even inside a defined side. In f[x_] /; x > 0 := ...,
	// Greater[x, 0] is checked but f[x_] is not.
	if(isCondition && i==2)
	  fInsideAssign = false;
	if (isAssign && i==1)
	  fInsideAssign = true;
	if (isTagAssign && i==2)
	  fInsideAssign = true;
	node.part(i).accept(this);
      }
      fInsideAssign = outerInsideAssign;
      return false;
    }
	
	/**
	 * The caller passes h only when it is an MSymbol, so the cast holds. A template error's line
	 * is taken from the start of its range.
	 */
	void visitNode(MExpr h, MNormal expr) {
      if(fContinuous) {
	srcModel_.checkMSymbol((MSymbol)h);
      }
      FunctionTemplateManager.FunctionTemplateError error = templateModel_.checkTemplate(expr, srcModel_);
      if(error != null) {
          int linenum = srcModel_.getLineOfOffset(error.getRange()[0]);
          fWarningList.add(new DefaultProblem(error.getType(),
                  error.getRange(),
                  error.getText(),
                  error.getLongText(),
                  5,
                  linenum));
      }
    }
    
    /**
     * Atoms carry no call to check, so strings, integers, reals and typeset values are ignored.
     */
    public void visit(MString value) 
    {

    }
    
    public void visit(MInteger value) 
    {

    }
    
    public void visit(MReal value) 
    {

    }
    
    public void visit(MSymbol value) 
    {
		/* do nothing - handled by visitNode() */
    }
	
	public void visit(MTypeset value) {}
	
}
