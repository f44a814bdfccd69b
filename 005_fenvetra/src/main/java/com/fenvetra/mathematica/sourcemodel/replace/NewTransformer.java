/*
 * Rewrites Mathematica source by matching one pattern, or several PatternRules merged into one
 * multi-pattern, and substituting the paired templates. String inputs are wrapped in a
 * StringBufferReplace handler. Each pass asks the handler for its current source model, collects
 * matches with ReplaceAllTextVisitor and lets Rewriter apply the edits through the handler.
 * Repeated variants feed each pass the ranges the previous pass changed, and nested variants ask
 * the visitor for nested matching. The MExpr and parse variants work on expression trees instead.
 */
package com.fenvetra.mathematica.sourcemodel.replace;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.mathematica.sourcemodel.matcher.Matcher;
import com.fenvetra.mathematica.sourcemodel.matcher.PatternRule;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternCreateException;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexprparser.MExprParser;

import java.util.List;

public class NewTransformer {
	Matcher fMatcher;
	MExprParser fParser;
	
	String[] fTemplates;
	MathematicaSourceModel[] fTemplateModels;
	
	/**
	 * Pass cap for the repeated variants; because of the stop test at the end of the loop, this is
	 * the exact maximum number of passes.
	 */
	int fIterationLimit = 14;
	
	/**
	 * Explicit constructor only called by public factory methods
	 */
	private NewTransformer( String pattern, String[] templates ) throws PatternCreateException {
		fMatcher = Matcher.create(pattern);
		// Templates keep the same order as the patterns, since create fills both arrays from the
		// same rule index.
		fMatcher.setTemplates( templates );
		fParser = new MExprParser(false);
		fTemplates = templates;
		fTemplateModels = null;
	}
	
	
	public static NewTransformer create( List patternList ) throws PatternCreateException {
		String[] patterns = new String[patternList.size()];
		String[] templates = new String[patternList.size()];
		for (int i = 0; i < patternList.size(); i++) {
			PatternRule rule = (PatternRule) patternList.get(i);
			patterns[i] = rule.getPattern();
			templates[i] = rule.getTemplate();
		}
		String pattStr = Matcher.createMultiPattern(patterns);
		return new NewTransformer(pattStr, templates);
	}
	
	public static NewTransformer create( String pattern, String template ) throws PatternCreateException {
		return new NewTransformer( pattern, new String[] {template} );
	}
	
	
	MathematicaSourceModel createSourceModel( String input ) {
		StringSourceBufferImpl buf = new StringSourceBufferImpl( input );
		return new MathematicaSourceModel( buf );
	}
	
	/**
	 * Parses each template into a source model on first use and caches the array, so every pass
	 * and later call shares it.
	 */
	MathematicaSourceModel[] getTemplateModels() {
		if( fTemplateModels == null ) {
			int len = fTemplates.length;
			fTemplateModels = new MathematicaSourceModel[len];
			for (int i = 0; i < len; i++) {
				fTemplateModels[i] = createSourceModel(fTemplates[i]);
			}
		}
		return fTemplateModels;
	}
	
	public String replaceAll( String input ) {
		StringBufferReplace rep = new StringBufferReplace( input );
		replaceAll(rep);
		return rep.toString();
	}
	
	/**
	 * A single tree walk that builds a new expression rather than editing text, so the repeated
	 * and nested options do not apply here.
	 */
	public MExpr replaceAll( MExpr expr ) {
		ReplaceAllVisitor visitor = new ReplaceAllVisitor( fMatcher );
		expr.accept(visitor);
		return visitor.getExpr();
	}
	
	public void replaceAll( ITransformHandler handler ) {
		replaceAllImpl( handler, 0, false );
	}
	
	public String replaceAllRepeated( String input ) {
		StringBufferReplace rep = new StringBufferReplace( input );
		replaceAllRepeated(rep);
		return rep.toString();
	}
	
	public void replaceAllRepeated( ITransformHandler handler ) {
		replaceAllImpl( handler, fIterationLimit, false );
	}
	
	public String replaceAllNested( String input ) {
		StringBufferReplace rep = new StringBufferReplace( input );
		replaceAllNested(rep);
		return rep.toString();
	}
	
	public void replaceAllNested( ITransformHandler handler ) {
		replaceAllImpl( handler, 0, true );
	}
	
	public String replaceAllNestedRepeated( String input ) {
		StringBufferReplace rep = new StringBufferReplace( input );
		replaceAllNestedRepeated(rep);
		return rep.toString();
	}
	
	public void replaceAllNestedRepeated( ITransformHandler handler ) {
		replaceAllImpl( handler, fIterationLimit, true );
	}
	
	
	void replaceAllImpl( ITransformHandler handler, int limit, boolean nested ) {
		boolean applyReplace = true;
		int iter = 0;
		// Ranges changed by the previous pass; null on the first pass
		MExprLocator locator = null;
		
		while( applyReplace ) {
			MathematicaSourceModel model = handler.getSourceModel();
			// A new visitor is made for each pass because the model is fetched again after the
			// previous pass's edits.
			ReplaceAllTextVisitor visitor = new ReplaceAllTextVisitor( fMatcher, model, getTemplateModels(), locator, nested);
			model.visitRootExpression(visitor);
			
			Rewriter rewriter = new Rewriter();
			rewriter.applyEdits(visitor, model, handler);
			
			// We stop repeating when we reach the iteration limit given by
			// limit, or if nothing changed.
			locator = rewriter.getChangeLocator();
			// With limit 0, the first pass raises iter to 1 and stops, so the plain variants run
			// once. With 14, passes stop when iter reaches 14, or earlier once a pass changes
			// nothing.
			if( locator == null || locator.length() == 0 || ++iter >= limit) {
				applyReplace = false;
			}
		}
	}
	
	/**
	 * The output text comes from the rewritten expression's toString, not from the input's
	 * original layout.
	 */
	public String replaceAllParse( String input ) {
		MExpr expr = fParser.generate(input);
		return replaceAll(expr).toString();
	}
}
