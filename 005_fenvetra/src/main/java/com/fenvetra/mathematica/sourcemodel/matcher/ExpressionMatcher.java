/*
 * Runs a Matcher over every subexpression of source-model expressions and converts each
 * MExpr-level MatchResult into a Match whose matched expression and captures are source-model
 * Expressions. The public match and matchRepeated entry points record the source model in
 * fSourceModel first, because adaptMExpr looks each MExpr up there. evaluate reuses that path as a
 * predicate that is true when any match is found.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.mexpr.MExpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Tie the match code into the existing source model code
public class ExpressionMatcher implements ModelElementPredicate  {

	private Matcher fMatcher;
	/**
	 * The package-private matchRepeated(Expression) relies on this already being set by a public
	 * entry point.
	 */
	private MathematicaSourceModel fSourceModel;

	private ExpressionMatcher(String pattern) {
			fMatcher = Matcher.create( pattern);
	}
	
	public static ExpressionMatcher create(String pattern) {
		return new ExpressionMatcher( pattern);
	}

	
	// Do I need to set the indexes
	List matchRepeated( Expression expr) {
		// Every subexpression of the root is tried, so one root can yield several results.
		List resultMatches = fMatcher.matchRepeated( expr.getRootNode());
		List resultList = new ArrayList();
		
		Iterator iter = resultMatches.iterator();
		while(  iter.hasNext()) {
			MatchResult mRes = (MatchResult) iter.next();
			Match mAdapt = adaptMatch( mRes);
			if( mAdapt != null)
				resultList.add( mAdapt);
		}
		return resultList;
	}
	
	
	public List matchRepeated( MathematicaSourceModel model) {
		fSourceModel = model;
		// Results from all root expressions are concatenated in the order the model returns them.
		List exprs = model.getAllRootExpressions();
		List resultMatches = new ArrayList();
		
		Iterator iter = exprs.iterator();
		while( iter.hasNext()) {
			Expression expr = (Expression) iter.next();
			List matches = matchRepeated( expr);
			resultMatches.addAll( matches);
		}
		return resultMatches;
	}
		
		
	public List match(Expression e) {
		fSourceModel = e.getSourceModel();
		return matchRepeated(e);
		
	}
	
	public List match(MathematicaSourceModel model) {
		return matchRepeated( model);
	}
	
	Expression adaptMExpr( MExpr e) {
		// Is this just a lookup in the source model
		Expression expr = fSourceModel.getExpression( e);
		return expr;
	}
	
	Match adaptMatch( MatchResult mRes) {
		Map newMap = new HashMap();
		Set keys = mRes.getKeys();
		Iterator iter = keys.iterator();
		while( iter.hasNext()) {
			String key = (String) iter.next();
			// Process the captures 
			MExpr capture = mRes.getCapture( key);
			List sequence = new ArrayList(1);

			// A capture headed by the sequence symbol is split into its parts, so
			// Matcher`Sequence[a, b] becomes a two-element list. Any other capture becomes a
			// one-element list.
			if( capture.head().sameQ( fMatcher.fSequenceExpr)) {
				for( int i=1;i<=capture.length();i++) {
					Expression eAdapt = adaptMExpr( capture.part(i));
					sequence.add( eAdapt);
				}
				
			} else {

				Expression eAdapt = adaptMExpr( capture);
				sequence.add( eAdapt);
			}
			
			newMap.put( key, sequence);
		}
		
		MExpr expr = mRes.getExpr();
		Expression eAdapt = adaptMExpr( expr);
		
		// Carries over the pattern index that the bindings recorded.
		return new Match( eAdapt, newMap, mRes.getPatternIndex());
	}
	
	
	//ModelElementPredicate testing methods
	public boolean evaluate( ModelElement el) {
		if( el instanceof Expression) {
			Expression expr = (Expression) el;
			// match takes the source model from the element itself before matching.
			List list = match( expr);
			if( list != null && list.size() > 0)
				return true;
			return false;

		}
		return false;
	}
	
	
	
}
