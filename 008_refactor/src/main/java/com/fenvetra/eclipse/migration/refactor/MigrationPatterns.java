/*
 * Loads migration pattern definitions from a Mathematica source file bundled with the plugin. The
 * file text is read through the bundle, parsed into a source model, and walked as a list of
 * {category, rules} pairs. Each delayed rule becomes a pattern problem definition. Its pattern is
 * the rule's left side with wrapping parentheses stripped, its template is the right side's text,
 * and it is tagged with the pair's category label. Results keep file order in an insertion-ordered
 * set.
 */
package com.fenvetra.eclipse.migration.refactor;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBuffer;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.migration.Activator;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MSymbol;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class MigrationPatterns {
	
	private static MExpr fHoldPattern = new MSymbol("HoldPattern");
	
	/**
	 * Reparses the resource file on every call; nothing is cached.
	 */
	public static Set getAllPatterns(){
		return parseFromResourceFile();
	}
	
	static Set parseFromResourceFile(){
		Set resultPatternDefinitionSet = new LinkedHashSet();
		
		String source = getFileFromPlugin("TextResources/NotebookCompatibility.m");
		// An empty string also comes back after a failed read, so a read error and an empty file
		// both yield an empty set.
		if(source.length() > 0){
			SourceBuffer sourceBuffer = new StringSourceBufferImpl(source);
			MathematicaSourceModel model = new MathematicaSourceModel(sourceBuffer);
			List root = model.getAllRootExpressions();
			
			// The file must hold exactly one top-level expression; any other count yields no
			// patterns.
			if(root.size() != 1){
				return resultPatternDefinitionSet;
			}
			
			Expression compatPatterns = (Expression)root.get(0);
			RuleDelayedPredicate rdPred = new RuleDelayedPredicate();
			// Parts are 1-based, so the loop runs from 1 through length inclusive.
			for(int i=1; i<= compatPatterns.length(); i++){
				Expression compatI = compatPatterns.part(i);
				if(compatI.length() == 2){
					Expression category = compatI.part(1);
					Expression rules = compatI.part(2);
					// Entries whose first part is not a string or whose second part is atomic are
					// skipped silently.
					if(category.stringQ() && rules.normalQ()){
						String label = category.toJavaString(); 
						for(int j=1; j<=rules.length(); j++ ){
							Expression rule = rules.part(j);
							if(rule.isA(rdPred)){
								Expression pattern = rule.part(1);
								Expression rhs = rule.part(2);
								Expression filteredPattern = stripToPattern(pattern);
								String patternCode = filteredPattern.getText(false);
								String template = rhs.getText(false);
								// The id is "1" followed by the current set size, so definitions
								// get "10", "11", "12" and so on in the order added.
								PatternProblemDetector.PatternProblemDefinition definition = new PatternProblemDetector.PatternProblemDefinition(patternCode, "1"+resultPatternDefinitionSet.size(),  patternCode, "Warning", "true", template, "", false, "Migration", "Default");
								definition.setCategoryId(label);
								resultPatternDefinitionSet.add(definition);
							}
						}
					}
				}
			}			
		}
		
		return resultPatternDefinitionSet;
	}
	
	static class RuleDelayedPredicate extends AbstractExpressionPredicate{
		
		/**
		 * The compound expression is skipped first, then the head must be RuleDelayed with exactly
		 * two arguments.
		 */
		protected boolean evaluateForExpression(Expression e){
			Expression test = ModelElement.skipCompoundExpression(e);
			if(test.length() == 2){
				if("RuleDelayed".equals(test.getHead())){
					return true;
				}
			}
			
			return false;
		}
		
	}

	/**
	 * Opens the path relative to the migration bundle's root; on IOException it logs an error and
	 * returns "".
	 */
	public static String getFileFromPlugin(String filename) {
		try {
			IPath relative = new Path(filename);
			Bundle bundle = Activator.getDefault().getBundle();
			InputStream stm = FileLocator.openStream(bundle, relative, false);
			String content = Utils.getInputStreamAsString(stm);
			return content;
		} catch (IOException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return "";
		}
	}
	
	// Unwraps enclosing parentheses around the pattern
	private static Expression stripToPattern(Expression e){
		MExpr expr = e.getRootNode();
		// Recurses while the node is a one-argument parenthesis group, so ((x_)) reduces to x_.
		if((expr.head().sameQ(MExpr.PARENexpr) && (expr.length() == 1))){
			return stripToPattern(e.part(1));
		}
		
		return e;
	}
}
