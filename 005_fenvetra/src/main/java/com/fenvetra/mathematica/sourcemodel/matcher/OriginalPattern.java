/*
 * Finds expressions, either in a parsed Mathematica source model or under one expression, that
 * match a pattern text such as f[x_, y__]. The pattern text is parsed lazily. A trailing Condition
 * is split off, and the rest becomes one PatternElement per argument. matchPattern pops these
 * elements off a stack in order. Each element consumes the candidate's child elements from the
 * front of a shared list and writes captures into a shared map. A candidate matches only if every
 * element succeeds, no child is left over and any condition holds.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractExpressionPredicate;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElement;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.ModelElementPredicate;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Matches a pattern written in Mathematica pattern syntax against the
 * expressions of a source model.
 */
public class OriginalPattern implements ModelElementPredicate {
	
	/**
	 * Wraps one argument of the pattern. Its match methods consume from the front of the element
	 * list and store captures as lists keyed by pattern name. Sequence elements peek at the next
	 * element on the pattern stack to decide where to stop.
	 */
	public static class PatternElement {
		private Expression fPat;
		private boolean fContainsSequence;
		/**
		 * Set by preparePattern on the last element, in pattern order, whose pattern contains a
		 * sequence blank; it changes how matchBlankSequence decides to stop.
		 */
		private boolean fLastBlank;

		
		public static ModelElementPredicate CONDITION_PREDICATE = new AbstractExpressionPredicate() {
			protected boolean evaluateForExpression(Expression e) {
				return e.getHead().equals("Condition");
			}			
		};
		
		/**
		 * True for heads that start with Blank and end with Sequence, e.g. BlankSequence and
		 * BlankNullSequence but not Blank.
		 */
		public static ModelElementPredicate SEQUENCE_PREDICATE = new AbstractExpressionPredicate() {
			protected boolean evaluateForExpression(Expression e) {
				if(e.getHead().startsWith("Blank") && e.getHead().endsWith("Sequence")) {
					return true;
				}
				return false;
			}
		};
		
		public PatternElement(Expression pat) {
			fPat = pat;			
		}
		
		/**
		 * If this pattern is not itself a Condition, returns the nearest enclosing Condition
		 * expression, or null. If it is one, returns its test part, or null when it has no second
		 * part.
		 */
		public Expression getConditionExpression() {
			if(!fPat.isA(CONDITION_PREDICATE)) {
				Expression parent = fPat.getParent();
				return extractExpression(parent, "Condition");
			}
			
			if(fPat.length() > 1) {
				return fPat.part(2);
			}
			return null;
		}
		
		public Expression getOptionalExpression() {
			Expression parent = fPat.getParent();
			return extractExpression(parent, "Optional");
		}
		
		/**
		 * Walks up from parent and returns the first ancestor, parent included, whose head equals
		 * head, or null on reaching the root.
		 */
		private Expression extractExpression(Expression parent, String head) {
			if(parent != null && parent.getHead().equals(head)) {
				return parent;
			} else {
				if(parent != null && parent.getParent() != null) {
					return extractExpression(parent.getParent(), head);
				}
			}
			return null;
		}
		
		/**
		 * A bare Blank[] with no arguments accepts any element, while Blank[h] accepts only
		 * elements whose head equals the text of h. A null element, meaning the list is used up,
		 * never passes.
		 */
		private boolean headMatchCheck(Expression pat, Expression currMatched) {
			if(currMatched == null) {
				return false;
			}
			
			if(pat.length() > 0) {
				String headToCheck = pat.part(1).toString();
				return headToCheck.equals(currMatched.getHead());
			}
			return true;
		}
		
		
		public boolean match(Stack patternQueue, List elements, Map map) {
			// Starts with no capture name; a Pattern wrapper further down supplies one.
			return matchRecursive(null, fPat, patternQueue, elements, map);
		}
		
		
		/**
		 * Dispatches on the pattern's head. Alternatives, HoldPattern, Pattern, Optional and
		 * Except recurse into their parts, and every other head goes to handleBasicPatterns. name
		 * is the capture name inherited from an enclosing Pattern.
		 */
		private boolean matchRecursive(String name, Expression pat, Stack patternQueue, List elements, Map map) {
			String head = pat.getHead();
			boolean match = false;
			
			if(head.equals("Alternatives")) {
				boolean foundOne = false;
				// Tries each alternative in order and stops at the first one that matches.
				for(int i=1; i<=pat.length(); i++) {
					Expression tmp = consume(elements);
					pushback(elements, tmp);
					foundOne = matchRecursive(name, pat.part(i), patternQueue, elements, map);
					if(foundOne) {
						match = true;
						break;
					}
					pushback(elements, tmp);
				}
			} else if(head.equals("HoldPattern")) {
				
				if(pat.length() > 0) {
					match = handleHoldPattern(pat.part(1), elements, map);
				}
				
			} else if(head.equals("Pattern")) {
				
				// Pattern[x, p]: part 1 is the name and part 2 is the subpattern matched under
				// that name.
				if(pat.length() > 1) {
					String patternName = pat.part(1).toString();
					match = matchRecursive(patternName, pat.part(2), patternQueue, elements, map);
				} else {
					match = matchRecursive(null, pat.part(1), patternQueue, elements, map);
				}
				
			} else if(head.equals("Optional")) {
				
				// The inner result is ignored, so Optional always succeeds, whether or not it
				// consumed an element.
				matchRecursive(name, pat.part(1), patternQueue, elements, map);
				match = true;
				
			} else if(head.equals("Except")) {
				
				// Snapshot of the elements before the excluded pattern is tried, used later either
				// to work out what it consumed or to restore the list.
				List copyOfElements = new ArrayList();
				copyOfElements.addAll(elements);
				
				boolean m = matchRecursive(name, pat.part(1), patternQueue, elements, map);
				match = !m;
				// Except[c] succeeds when c fails. The name captures the elements that the failed
				// attempt consumed, i.e. the snapshot minus what remains.
				if(pat.length() == 1) {
					if(match && name != null) {
						copyOfElements.removeAll(elements);
						storeVariable(map, name, copyOfElements);
					}
				} else if(pat.length() == 2) {
					if(match) {
						elements.clear();
						elements.addAll(copyOfElements);
						match = matchRecursive(name, pat.part(2), patternQueue, elements, map);
					}
				}
				
			} else {			
				match = handleBasicPatterns(name, patternQueue, pat, elements, map, match);
			}

			return match;
		}
		
		
		/**
		 * Compares a held pattern literally. The next element and the pattern are both visited and
		 * their heads compared pair by pair in visit order. The result is true only if every pair
		 * agrees and the pattern has nothing left over.
		 */
		private boolean handleHoldPattern(Expression pat, List elements, Map map) {
			
			Expression currExpr = consume(elements);
			if(currExpr == null) {
				return false;
			}
			
			// undo any pattern objects
			Expression parent = currExpr.getParent();
			// When the element sits inside a Pattern, the whole Pattern is compared instead, and
			// its other parent.length()-1 parts are dropped from the front of the list; a two-part
			// Pattern drops one entry.
			if(parent != null && parent.getHead().equals("Pattern")) {
				currExpr = parent;
				int toRemove = parent.length()-1;
				if(toRemove >= 1 && elements.size() > 0) {
					for(int i=0; i<toRemove; i++) {
						elements.remove(0);
					}
				}
			}
			
			final List flattenedPattern = new ArrayList();
			pat.accept(new AbstractExpressionPredicate() {
				
				protected boolean evaluateForExpression(Expression e) {
					flattenedPattern.add(e);
					return false;
				}
			});
			
			final boolean[] retValue = new boolean[] { true };
			final Iterator flattened = flattenedPattern.iterator();
			
			currExpr.accept(new AbstractExpressionPredicate() {
				
				protected boolean evaluateForExpression(Expression e) {
					if(flattened.hasNext()) {
						Expression next = (Expression) flattened.next();
						// Every compared pair must agree, and the visit stops at the first
						// difference or once the pattern runs out.
						if(!e.getHead().equals(next.getHead())) {
							retValue[0] = false;
							return true;
						}
					} else {
						retValue[0] = false;
						return true;
					}
					return false;
				}
			});
			
			return retValue[0] && !flattened.hasNext();
		}
		
		
		/**
		 * Consumes exactly one element up front, then decides by the pattern's head; the sequence
		 * and options handlers keep consuming from the same list. If the list is empty and the
		 * head is none of the Blank kinds, the incoming match value is returned unchanged.
		 */
		private boolean handleBasicPatterns(final String captureName, final Stack patternQueue, Expression pat, final List elements, final Map map, boolean match) {
			
			final Expression currMatched = consume(elements);
			
			Expression theExpr = pat;
			if(theExpr.getHead().equals("Blank")) {
				
				match = matchBlank(patternQueue, captureName, theExpr, map, currMatched);

			} else if(theExpr.getHead().equals("BlankSequence")) {
				
				match = matchBlankSequence(patternQueue, captureName, elements, map, currMatched, theExpr);
				
			} else if(theExpr.getHead().equals("BlankNullSequence")) {

				match = matchBlankNullSequence(patternQueue, captureName, elements, map, currMatched, theExpr);

			} else if(theExpr.getHead().equals("OptionsPattern")) {

				// NOTE:  this is a simple implementation of OptionsPattern -- the 0 or more Rule case.  This code
				// will eat any Rule objects!
				match = matchOptionsPattern(patternQueue, captureName, elements, map, currMatched);
				
			} else if(currMatched != null) {
				
				// last resort trying to compare patterns to expressions as source...
				
				String patternHead = (pat).toString();
				String currMatchHead = currMatched.toString();
				
				if(patternHead != null && currMatchHead != null) {
				
					// Symbols and strings match only when their source text is identical.
					if(pat.symbolQ()) {
						
						match = (patternHead.equals(currMatchHead));
	
					} else if(pat.stringQ()) {
						
						match = (patternHead.equals(currMatchHead));
	
					} else if(pat.getHead().equals(currMatched.getHead())) {
						
						// Same head, e.g. pattern g[a_] against g[1]: the pattern's arguments are
						// matched against the element's children by a nested matchPattern with no
						// condition, and its captures are merged into this map.
						List patternDefs = createPatternDefinitions(pat);
						
						Match recursiveMatch = OriginalPattern.matchPattern(currMatched, patternDefs, null, null);
						match = recursiveMatch != null;
						if(recursiveMatch != null) {
							// add all of the captures from the successful recursive match
							Iterator iter = recursiveMatch.getKeys().iterator();
							while (iter.hasNext()) {
								String currKey = (String) iter.next();
								map.put(currKey, recursiveMatch.getCapture(currKey));		
							}
	
							// The name captures the whole matched element, not its parts.
							if(captureName != null) {
								storeVariable(map, captureName, recursiveMatch.getExpression());
							}
						}
	
					} else {
	
						match = false;
					}
				}
			}
			return match;
		}
		
		
		/**
		 * Collects the run of Rule elements at the front of the list and pushes back the first
		 * element that is not a Rule. It always succeeds, even when there are no rules.
		 */
		private boolean matchOptionsPattern(final Stack patternQueue, final String captureName, final List elements, final Map map, Expression currMatched) {
			boolean match;
			
			List collectedSequence = new ArrayList();
			
			boolean cont = true;
			while(currMatched != null) {
				
				cont = (currMatched.getHead().equals("Rule"));
				
				if(cont) {
					collectedSequence.add(currMatched);
					currMatched = consume(elements);						
				} else {
					if(currMatched != null) {
						// we didn't consume the rule, so place it in the queue
						pushback(elements, currMatched);
					}
				}
				
				if(!cont) {
					break;
				}
			}
			
			match = true;
			storeVariable(map, captureName, collectedSequence);
			return match;
		}

		
		/**
		 * Collects zero or more matching elements, stopping as soon as the
		 * next pattern element matches.
		 */
		private boolean matchBlankNullSequence(Stack patternQueue, String captureName, List elements, Map map, Expression currMatched, Expression blankExpr) {
			boolean match;
			List collectedSequence = new ArrayList();
			
			// apply the next pattern object as a filter, by pushing
			// back on to the list just to check for a match recursively
			PatternElement lookAhead = null;
			// Only the next pattern element is consulted; with an empty stack, this sequence takes
			// every qualifying element that remains.
			if(!patternQueue.isEmpty()) {
				lookAhead = (PatternElement) patternQueue.peek();
			}
			
			boolean cont = true;			
			do {
				// A null element (list used up) or one that fails the head check ends the loop; a
				// non-null one is pushed back for the next pattern element.
				cont = headMatchCheck(blankExpr, currMatched);
				
				if(cont) {
								
					if(lookAhead != null) {
						pushback(elements, currMatched);
						// The look-ahead match consumes elements and may store captures, so the
						// remaining elements are restored after a successful look-ahead and left in
						// place for the next pattern element.
						List beforeLookAhead = new ArrayList(elements);
						// The look-ahead runs against a clone of the stack with itself popped, so
						// the real stack is untouched and the look-ahead sees the elements that
						// follow it.
						Stack restOfQueue = (Stack) patternQueue.clone();
						restOfQueue.pop();
						boolean lookAheadMatch = matchRecursive(null, lookAhead.fPat, restOfQueue, elements, map);
						if(lookAheadMatch) {
							elements.clear();
							elements.addAll(beforeLookAhead);
						}
						
						if(lookAheadMatch) {
							// the next pattern element matches here, so the sequence ends
							break;
						}
					}
					
					// When the look-ahead fails, the element joins the sequence and the next one
					// is taken.
					collectedSequence.add(currMatched);
					currMatched = consume(elements);		
					
				} else {
					if(currMatched != null) {
						// we didn't consume the sequence, so place it in the queue
						pushback(elements, currMatched);						
					}
				}
				
			} while(cont);

			// Zero elements is a valid match, so the result is always true.
			match = true;
			storeVariable(map, captureName, collectedSequence);
			return match;
		}

		
		/**
		 * Like matchBlankNullSequence, but needs at least one element. The first qualifying
		 * element is taken without a look-ahead, and a failing head check before anything is
		 * collected returns false.
		 */
		private boolean matchBlankSequence(Stack patternQueue, String captureName, List elements, Map map, Expression currMatched, Expression blankExpr) {
			boolean match;
			List collectedSequence = new ArrayList();
			
			// apply the next pattern object as a filter, by pushing
			// back on to the list just to check for a match recursively
			PatternElement lookAhead = null;
			if(!patternQueue.isEmpty()) {
				lookAhead = (PatternElement) patternQueue.peek();
			}
			
			do {
				match = headMatchCheck(blankExpr, currMatched);
				
				if(match) {
								
					// From the second element on, the current element is pushed back and the next
					// pattern element is tried here on the shared stack, which may consume
					// elements from the list.
					if(lookAhead != null && collectedSequence.size() > 0) {
						pushback(elements, currMatched);
						boolean lookAheadMatch = matchRecursive(null, lookAhead.fPat, patternQueue, elements, map);
						
						// NOTE:  that odds are that this isn't right in the general case ?
						int q = patternQueue.size();
						int e = elements.size()+1;
						
						if(q == e && fLastBlank) {
							pushback(elements, currMatched);
							break;
						}
						
						if(lookAheadMatch && !fLastBlank) {
							pushback(elements, currMatched);
							break;
						}
												
					}
					
					collectedSequence.add(currMatched);
					
				} else {
					
					// at this point, if the match is false, we don't consume
					// the element which didn't match
					
					if(collectedSequence.size() > 0) {
						// Running out, or meeting a non-qualifying element, after at least one
						// element has been collected ends the sequence successfully and leaves
						// that element for the next pattern.
						match = true;
						if(currMatched != null) {
							pushback(elements, currMatched);						
						}
						break;
					}					
					// Nothing collected, so the sequence fails and match stays false.
					break;
				}

				currMatched = consume(elements);				
			} while(match);

			storeVariable(map, captureName, collectedSequence);
			return match;
		}

		
		/**
		 * Matches exactly one element and captures it as a one-element list.
		 */
		private boolean matchBlank(Stack patternQueue, String captureName, Expression blankExpr, Map map, Expression currMatched) {
			boolean match = false;
			
			if(currMatched != null) {
				match = headMatchCheck(blankExpr, currMatched);	
				
				if(match) {				
					storeVariable(map, captureName, currMatched);
				}
			} else {
				match = false;
			}
			return match;
		}

		
		/**
		 * Reports what accepting SEQUENCE_PREDICATE over the pattern returns, and caches that
		 * result in fContainsSequence.
		 */
		public boolean containsSequence() {
			return containsSequence(fPat);
		}
		
		private boolean containsSequence(Expression pat) {
			fContainsSequence = pat.accept(SEQUENCE_PREDICATE);
			return fContainsSequence;
		}
		
		public void setLastBlank(boolean b) {
			fLastBlank = b;
		}
	}
	
	
	/**
	 * Pattern source text; it is parsed into fParsedPattern on the first match call.
	 */
	private String fPattern;
	private MathematicaSourceModel fParsedPattern;	
	/**
	 * Condition evaluators keyed by the head of the condition expression; checkCondition looks
	 * them up.
	 */
	private Map fConditionEvaluators;

	
	
	public static OriginalPattern create(String pattern) {
		return new OriginalPattern(pattern);
	}
	
	private OriginalPattern(String pattern) {
		fPattern = pattern;
		fConditionEvaluators = new HashMap();
		
		fConditionEvaluators.put("Element", new IEvaluator() {
			public Boolean evaluate(Expression currMatched, Expression cond) {
				// Element[x, Parents[]] holds when any ancestor of the matched expression has a
				// head equal to the text of x, e.g. Element[Module, Parents[]] for code inside a
				// Module. Any other second argument gives false.
				if(cond.length() > 1) {
					Expression elementToFind = cond.part(1);
					Expression list = cond.part(2);
					
					if(list.getHead().equals("Parents")) {
						Expression parent = currMatched.getParent();
						while(parent != null) {
							if(parent.getHead().equals(elementToFind.toString())) {
								return Boolean.TRUE;
							}
							parent = parent.getParent();							
						}
						return Boolean.FALSE;
					}
				}
				return Boolean.FALSE;					
			}
		});
		
		
	}
	
	public List match(MathematicaSourceModel model, IEvaluator eval) {
		// Stores eval under this key in the shared evaluator map, where it stays for later calls,
		// so conditions with that head are decided by it.
		fConditionEvaluators.put("Foo", eval);
		return match(model);
	}
	
	/**
	 * Visits expr and its subexpressions and returns one Match for each visited expression that
	 * matches.
	 */
	public List match(Expression expr) {
		
		if(expr == null) {
			return Collections.EMPTY_LIST;
		}
		
		if(fParsedPattern == null) {
			fParsedPattern = parsePattern(fPattern);				
		}
		
		// Only the first root expression of the pattern text is used, and a top-level Condition is
		// split into the pattern and its test.
		List rootExprs = fParsedPattern.getAllRootExpressions();

		final Expression thePattern;
		final Expression condition;
		if(rootExprs.size() > 0) {			
			final Expression tempPattern = (Expression) rootExprs.get(0);
			if(tempPattern.isA(PatternElement.CONDITION_PREDICATE)) {
				thePattern = tempPattern.part(1);
				condition = tempPattern.part(2);				
			} else {
				thePattern = (Expression) rootExprs.get(0);
				condition = null;
			}			
		} else {
			return Collections.EMPTY_LIST;
		}
		
		final List patternDefs = createPatternDefinitions(thePattern);

		final List retVal = new ArrayList();
		
		expr.accept(new AbstractExpressionPredicate() {
			protected boolean evaluateForExpression(Expression e) {
				Match match = null;
				// A bare pattern declaration such as x_ is tried on every visited expression; any
				// other pattern is tried only on expressions with its head.
				if(thePattern.isA(PatternDeclaration.PATTERN_PREDICATE)) {
					match = matchPattern(e, patternDefs, condition, fConditionEvaluators);					
				} else if(e.getHead().equals(thePattern.getHead())) {
					match = matchPattern(e, patternDefs, condition, fConditionEvaluators);
				}
				if(match != null) {
					retVal.add(match);
				}
				// Returning false lets the visit go on to further expressions.
				return false;				
			}
		});
		return retVal;
	}
	

	/**
	 * Follows the same steps as match(Expression), but takes candidates from the whole model:
	 * every expression for a bare declaration, otherwise only those with the pattern's head, e.g.
	 * pattern f[x_] looks only at f[...] expressions.
	 */
	public List match(MathematicaSourceModel model) { 
		if(model == null) {
			return Collections.EMPTY_LIST;
		}
		
		if(fParsedPattern == null) {
			fParsedPattern = parsePattern(fPattern);				
		}
		
		Expression thePattern = null;
		Expression condition = null;
		
		List rootExprs = fParsedPattern.getAllRootExpressions();
		
		if(rootExprs.size() > 0) {
			Expression tempPattern = (Expression) rootExprs.get(0);
		
			if(tempPattern.isA(PatternElement.CONDITION_PREDICATE)) {
				thePattern = tempPattern.part(1);
				condition = tempPattern.part(2);
				
			} else {
				thePattern = (Expression) rootExprs.get(0);
			}
		} else {
			return Collections.EMPTY_LIST;
		}
		
		List patternDefs = createPatternDefinitions(thePattern);
		
		List retVal = null;
		
		// grab the head.  if the pattern is just Pattern, then match
		// all of the expressions in the model, else filter based on the head

		if(thePattern.isA(PatternDeclaration.PATTERN_PREDICATE)) {
			retVal = model.getAllExpressionsWith(new ModelElementPredicate() {
				public boolean evaluate(ModelElement el) {
					return true;
				}
			});
		} else {
			retVal = model.getAllExpressionsWithHead(thePattern.getHead());
		}
		
		List intermediate = new ArrayList();
		// A pattern with no arguments, such as f[], yields no definitions and so no matches.
		if(patternDefs.size() > 0) {
			Iterator iter = retVal.iterator();
			while(iter.hasNext()) {
				Expression currExpr = (Expression) iter.next();
				Match tmpMatch = matchPattern(currExpr, patternDefs, condition, fConditionEvaluators);
				if(tmpMatch != null) {
					intermediate.add(tmpMatch);
				}
			}
		
			retVal = intermediate;
		} else {
			retVal = Collections.EMPTY_LIST;
		}
		
		return retVal;
	}

	
	/**
	 * A pattern declaration becomes a single element; any other pattern gives one element per
	 * argument, e.g. f[a_, b__] gives two.
	 */
	private static List createPatternDefinitions(Expression thePattern) {
		List patternDefs = new ArrayList();
		
		if(!thePattern.isA(PatternDeclaration.PATTERN_PREDICATE)) {
			for(int i=1;i<=thePattern.length();i++) {
				Expression currPat = thePattern.part(i);
				patternDefs.add(new PatternElement(currPat));
			}
		} else {
			patternDefs.add(new PatternElement(thePattern));
		}
		return patternDefs;
	}
	

	/**
	 * Matches the pattern elements in order against all child elements of currExpr and returns a
	 * Match of currExpr with its captures, or null. Each element is popped before it matches, so
	 * the stack top is always the next element, which the sequence matchers peek at.
	 */
	protected static Match matchPattern(Expression currExpr, List patterns, Expression condition, Map conditionEvaluators) {

		List elements = currExpr.elementsForPredicate(new ModelElementPredicate() {
			public boolean evaluate(ModelElement el) {
				return true;
			}
		});
		
		Map map = new HashMap();

		Stack patternQueue = preparePattern(patternExprToStack(patterns));
		if(!patternQueue.empty()) {

			boolean match = false;
			while(!patternQueue.empty()) {
				PatternElement pat = (PatternElement) patternQueue.pop();
				match = pat.match(patternQueue, elements, map);
				if(!match) {
					break;
				}
			}
			
			// Leftover children mean the pattern covered only a prefix, which does not count as a
			// match.
			if(elements.size() > 0) {
				match = false;
			}

			if(match) {						
				if(condition != null) {
					boolean cond = checkCondition(currExpr, condition, conditionEvaluators);				
					if(cond) {
						return new Match(currExpr, map);	
					} else {
						return null;
					}
				} else {					
					return new Match(currExpr, map);
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Flags the last element, in pattern order, that contains a sequence blank. The copy lists the
	 * stack bottom first, and the bottom is the last pattern element, so the first hit is the last
	 * in pattern order. The stack itself is returned unchanged.
	 */
	private static Stack preparePattern(Stack stack) {
		List tempStack = new java.util.Stack();
		boolean lastBlankFound = false;
		
		tempStack.addAll(stack);
		
		while(!tempStack.isEmpty()) {
			PatternElement tempElement = (PatternElement) tempStack.remove(0);
			boolean containsSequence = tempElement.containsSequence();
			if(containsSequence && !lastBlankFound) {
				lastBlankFound = true;
				tempElement.setLastBlank(true);
			}
		}		
		return stack;
	}
	

	/**
	 * Equal[Parent[], h] and Unequal[Parent[], h] compare the head of the direct parent with the
	 * text of h. Otherwise, or when there is no parent, the evaluator registered for the
	 * condition's head decides, and a missing evaluator gives false.
	 */
	private static boolean checkCondition(Expression currMatched, Expression cond, Map conditionEvaluators) {

		String condFunc = cond.getHead();
		if(condFunc.equals("Equal") && cond.length() > 1) {
			Expression left = cond.part(1);
			Expression right = cond.part(2);
			
			// Parent stands for the direct parent of the matched expression
			if(left.getHead().equals("Parent")) {
				Expression parent = currMatched.getParent();
				if(parent != null) {
					return parent.getHead().equals(right.toString());
				}
			}
	
		}

		if(condFunc.equals("Unequal") && cond.length() > 1) {
			Expression left = cond.part(1);
			Expression right = cond.part(2);
			
			// Parent stands for the direct parent of the matched expression
			if(left.getHead().equals("Parent")) {
				Expression parent = currMatched.getParent();
				if(parent != null) {
					return !parent.getHead().equals(right.toString());
				}					
			}

		}
		
		if(conditionEvaluators != null) {
			IEvaluator eval = (IEvaluator) conditionEvaluators.get(condFunc);
			if(eval != null) {
				return eval.evaluate(currMatched, cond);
			}
		}

		return false;
	}
	
	
	private static void storeVariable(Map map, String captureName, List collectedSequence) {
		if(captureName != null) {
			map.put(captureName, collectedSequence);
		}
	}
	
	
	/**
	 * A single capture is wrapped in a one-element list so that every capture in the map is a
	 * list; a null name stores nothing.
	 */
	static void storeVariable(Map map, String captureName, Expression expr) {
		if(captureName != null) {
			List sequence = new ArrayList(1);
			sequence.add(expr);
			map.put(captureName, sequence);
		}
	}
		
	
	/**
	 * The element list works as a queue with its front at index 0; pushback undoes a consume.
	 */
	private static void pushback(List elements, Expression currMatched) {
		elements.add(0, currMatched);
	}
	
	
	/**
	 * Returns null once the list is empty, which the matchers treat as running out of input.
	 */
	private static Expression consume(List elements) {				
		if(elements.size() > 0) {
			return (Expression) elements.remove(0);
		}
		return null;
	}
	
	
	/**
	 * Reverses the definitions before pushing, so the first one ends up on top and is popped
	 * first.
	 */
	private static Stack patternExprToStack(List patterns) {
		Stack s = new Stack();
		List theList = new ArrayList();
		theList.addAll(patterns);
		Collections.reverse(theList);
		s.addAll(theList);
		return s;
	}
	
	
	private MathematicaSourceModel parsePattern(String pattern) {
		StringSourceBufferImpl buf = new StringSourceBufferImpl(pattern);
		MathematicaSourceModel model = new MathematicaSourceModel(buf);
		return model;
	}

	/**
	 * True when the expression, or any subexpression that match(Expression) visits, matches;
	 * elements that are not expressions give false.
	 */
	public boolean evaluate(ModelElement el) {
		if(el instanceof Expression) {
			Expression expr = (Expression) el;
			List list = match(expr);
			if(list != null && list.size() > 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}	
}
