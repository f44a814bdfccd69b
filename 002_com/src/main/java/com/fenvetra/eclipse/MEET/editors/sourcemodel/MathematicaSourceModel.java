package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import antlr.Token;
import antlr.TokenStreamException;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariable;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariableDeclaration;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariableMap;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.LocalVariableTester;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableData;
import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MOperator;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.language.ScopedVariable;
import com.fenvetra.mexpr.language.ScopingVisitor;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.ErrorListener;
import com.fenvetra.mexprparser.MExprANTLRLexer;
import com.fenvetra.mexprparser.MExprANTLRParser;
import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.mexprparser.MExprParserUtilities;
import com.fenvetra.mexprparser.MExprTokenStream;
import com.fenvetra.mexprparser.TokenStreamToListAdapter;

import org.eclipse.core.runtime.IStatus;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * This class stores an internal form of the mathematica source code
 * contained within a SourceBuffer.
 */
public class MathematicaSourceModel
	implements SourceBufferChangeEventListener {
	static MExpr BlockExpr = new MSymbol("Block");

	/**
	 * When <code>true</code>, use incremental lexing to recalculate
	 * the source model on document changes.  When  <code>false</code>
	 * the lexer is run once for the entire document after document
	 * changes.
	 */
	private boolean fIncrementalLexing = false;

	MExpr root;                     // Source model.
	Set symbols_;

	List localVariables_ = null;
	HashMap localVariablesMap_;
	HashMap localVariableConstructNameMap_ ;
	HashMap unusedVariableMap_;

	List errors_ = new ArrayList();

	LinkedList eventList_;

	private SourceBuffer outputBuffer_;
	private List packagesCache_;
	private Map ExpressionMExprCache_;


	/**
	 * Set the following flags <b>before</b> calling updateContents..., lexing.
	 *
	 * Since fIncrementalLexing is initially false (disabled),
	 * it must be explicitly set true to enable incremental lexing.
	 */
	/**
	 * Set when incremental lexing stopped in sync with the existing tokens.
	 */
	private boolean incrLexStopped;
	/**
	 * Set only when the update resulted in a re-parse of the source.
	 */
	private boolean incrReparse;


	/**
	 * Enable/disable incremental lexing.
	 */
	public void setIncrementalLexing(boolean incrementalLex) {
		fIncrementalLexing = incrementalLex;
		incrLexStopped = true;
		incrReparse = false;
	}
	
	/**
	 * Turn on or turn off the debugging information.
	 * 
	 * @param value true if debugging info should be printed, false otherwise
	 */
	public void setDebug(boolean value){
		DEBUG = value;
	}
	
	private boolean DEBUG = false;


	public String getText(int pos, int len) {
		if (outputBuffer_ != null)
			return outputBuffer_.get(pos,len);
		else
			return null;
	}
	

	public int getLineOfOffset(int offset) {
		if (outputBuffer_ != null)
			return outputBuffer_.getLineOfOffset(offset);
		else
			return -1;
	}
	/**
	 * Creates a model for the given buffer, registers it as a listener
	 * of the buffer and parses the buffer contents.
	 * @param   buffer - the source buffer to model
	 * @param   incremental - whether tokens are kept for incremental updates
	 */
	public MathematicaSourceModel (SourceBuffer buffer, boolean incremental){
		incremental_ = incremental;

		buffer.addChangeEventListener(this);
		// Tokens are lexed before outputBuffer_ is set, and listeners are registered first, so
		// edits made during parsing still reach bufferChanged.
		tokens_ = instantiateTokenList(buffer);
		if(incremental_)
			root = parseContentsIncremental(buffer, tokens_);
		else
			root = parseContents(buffer);
		outputBuffer_ = buffer;

		initializeEventList();
	}

	private List instantiateTokenList(SourceBuffer buffer) {
		// Capacity guess of one token per ten characters.
		return new ArrayList(buffer.getLength()/10);
	}

	protected MathematicaSourceModel(){}


	public MathematicaSourceModel(SourceBuffer buffer){
		this(buffer,true);
	}

	/**
	 * Finds a Mathematica expression that the source Expression is inside.
	 * <br>This method will return null if the offset is outside of the source model.
	 * <br>This method only returns expressions parsed into Mathematica's data types.
	 *    Comments are not considered. 
	 */
     public Expression getRootExpressionForOffset(int offset){
        Expression retValue = null;
        List roots = getAllRootExpressions();
        Iterator iter = roots.iterator();
        while (iter.hasNext()){
            Expression currExpr = (Expression)iter.next();
            int[] range = currExpr.getSourceRange();
            // Both ends are inclusive, so an offset on the boundary between adjacent roots matches
            // the earlier one.
            if (range[0] <= offset && range[1] >= offset){
            	retValue = currExpr;
            	break;
            }
        }
        return retValue;
     }


	/**
	 * Finds the lowest level (i.e. a Normal or Atom) expression the source offset is inside.
	 * 
	 * @param offset
	 * @return the lowest level Expression encapsulating the source offset.
	 *         If this->getRootExpressionForOffset(offset) returns null, this method will return null.
	 */
     public Expression getExpressionForOffset(int offset){
        Expression currElement = getRootExpressionForOffset(offset);
        if (currElement != null){
           // Index 0 is the head. Resetting i to 0 on a match restarts the search inside the
           // child, so the descent keeps going until no part of the current node contains offset.
           for (int i = 0; i <= currElement.length(); i++){
              Expression temp =  currElement.part(i);
              int[] sourceRange = temp.getSourceRange();
              if (sourceRange[0] <= offset && offset <= sourceRange[1]){
                currElement = temp;
                i = 0;
              }
           }
           return currElement;
        }
        return currElement;
     }

     /**
      * This is a correct but inefficient version of getExpressionForOffet.
      */
    public Expression getExpressionForOffsetCorrect(int offset)
    {
        Expression currElement = getRootExpressionForOffset(offset);
        if ( currElement != null )
        {
            for (int i = 0; i <= currElement.length(); i++)
            {
                Expression temp =  currElement.part(i);
                int[] sourceRange = temp.getSourceRange();
                if ( sourceRange[0] <= offset && offset <= sourceRange[1] )
                {
                	if ( temp.normalQ() )
                	{
                		currElement = temp;
                		// -1 so the loop's increment restarts at 0, the head. An atom containing
                		// offset is returned at once.
                		i = -1;  // For FOR, then increment =  i=0
                	}
                	else
                		return temp;
                }
            }
            return currElement;
        }
        return currElement;
    }


	/**
     * Returns a list of (two element) int arrays indicating all start/end locations of a given symbol.
     * @param symbol - A string that indicates the symbol name to get values for.
     * @return List - A list of pairs of ints indicating the location positions.
     */
    public List getSymbolPositions(final String symbol) {
		System.currentTimeMillis();
		final List positions = new ArrayList();

		// An empty name would match nothing useful, so no walk is made.
		if(symbol.length() == 0) return positions;

		if ( root != null ) {
			root.accept(new AbstractASTVisitor() {
				public boolean visit(MNormal e) {
					return true;  // Keep recursing
				}
				public void visit(MSymbol e) {
					if ( e.symbolName().equals(symbol) )
						positions.add(
							new int[] {
								startPositionFromTokenIndex(e),
								endPositionFromTokenIndex(e)
							}
						);
				}
			});
		}
		return positions;
	}



	// Returns the names of all symbols in the model.
	public Set getAllSymbols() {
		// Built once per tree; setRoot clears it through resetCaches.
		if(symbols_ == null){
			final HashSet tempAllSymbols = new HashSet();
			if ( root != null ) {
		    	root.accept(new AbstractASTVisitor() {
		    		public boolean visit(MNormal e) {
		    			return true;  // Keep recursing on all leaves
		    		}

		    		public void visit(MSymbol e) {
		    			tempAllSymbols.add(e.symbolName());
		    		}
		    	});
			}
			symbols_ = tempAllSymbols;
		}
		return symbols_;
	}

	/**
	 * Calculates the set of all SetDelayed symbols in the source model
	 * @return a List<String> of SetDelayed symbols.
	 */
	public List getAllSetDelayed(){
		final List setDelayedList = new ArrayList();
		if ( root != null ) {
			root.accept(new AbstractASTVisitor() {
				public boolean visit(MNormal e) {
					return true;
				}
				public void visit(MSymbol e) {
					// Identity compare against the shared SetDelayed symbol instance, so only
					// nodes that are that very object are collected.
					if (e == MExpr.SETDELAYEDexpr){
						setDelayedList.add(e.symbolName());
					}
				}
			});
		}	
		return setDelayedList;
	}


	public List getRootExpressionsWith(ModelElementPredicate pred){
       List retValue = new ArrayList();
       List temp = getAllRootExpressions();
       Iterator iter = temp.iterator();
       while (iter.hasNext()){
           Expression currExpr = (Expression)iter.next();
           if (currExpr.isA(pred)){
              retValue.add(currExpr);
           }
       }
       return retValue;
	}

	public List getAllExpressionsWith(ModelElementPredicate pred){
       List retValue = new ArrayList();
       List temp = getAllRootExpressions();
       Iterator iter = temp.iterator();
       while (iter.hasNext()){
           Expression currExpr = (Expression)iter.next();
           recursiveGetAllExpressionsForPredicate(retValue, currExpr, pred);
       }
       return retValue;
	}

	private void recursiveGetAllExpressionsForPredicate(List retValue, Expression currExpr, ModelElementPredicate pred) {
		if (currExpr.isA(pred)){
			retValue.add(currExpr);
		}
		int length = currExpr.length();
		if (length > 0){
		   // Parts start at 1, so heads are not visited.
		   for (int i = 1; i<=length; i++){
			  recursiveGetAllExpressionsForPredicate(retValue, currExpr.part(i), pred);	
		   }
		} //else this is an atom
	}



	public Object foldAllExpressions(ModelElementFoldFunction func){
		return foldAllExpressions(new ArrayList(), func);
	}

	public Object foldAllExpressions(Object startValue, ModelElementFoldFunction func){
		List temp = getAllRootExpressions();
		Object retValue = startValue;
		Iterator iter = temp.iterator();
		while (iter.hasNext()){
			Expression currExpr = (Expression)iter.next();
			retValue = recursiveFoldAllExpressionsForPredicate(retValue, currExpr, func);
		}
		return retValue;
	}

	private Object recursiveFoldAllExpressionsForPredicate(Object intermediate, Expression currExpr, ModelElementFoldFunction pred) {
		int length = currExpr.length();
		// The function sees each node before its children, pre-order, with the accumulator
		// threaded through.
		Object retValue = pred.evaluate(intermediate, currExpr);   // continue to compute on this expression
		if (length > 0){
		   for (int i = 1; i<=length; i++){
			  retValue = recursiveFoldAllExpressionsForPredicate(retValue, currExpr.part(i), pred);
		   }
		   return retValue;
		}else { //this is an atom
			return retValue;
		}
	}

	public List getAllComments(){
		// Only the cache read is locked; two threads may both build the list, and the last one
		// stored wins.
		synchronized (this){
			if (commentsCache_ != null)
				return commentsCache_;
		}
		List tempComments = new ArrayList();
		IMExprToken lastToken = null;
		if (tokens_ != null){
			Iterator iter = tokens_.iterator();
			while(iter.hasNext()){
				IMExprToken tok = (IMExprToken)iter.next();
				// Type 140 tokens are comments; each gets its preceding token for placement.
				if (tok.getType() == 140){
					tempComments.add(new Comment(tok, this, lastToken));
				}
				lastToken = tok;
			}
		}
		commentsCache_ = tempComments;
		return tempComments;
	}

	public List getAllRootExpressions(){
        synchronized (this){
           if (rootExpressionCache_ != null)
               return rootExpressionCache_;
        }
        final List retValue = new ArrayList();
        if (root != null) {
        	root.accept(new MExprVisitor(){
        		private boolean singleExpression = true;
        		
        		// The root is always a Package after parseFromList, so its children become the
        		// roots. singleExpression lets a lone atom root count as one.
        		public boolean visit(MNormal e) {
        			singleExpression = false;
        			if (((Object)e.head()).equals(MExpr.PACKAGEexpr)){
        				// getElem is 0-based over the arguments, unlike part(), which is 1-based.
        				for (int i = 0; i < e.length(); i++){
        					MExpr currAST =  e.getElem(i);
        					addRootExpression(currAST);
        				}
        				return false;
        			}else {
        				addRootExpression(e);
        				return false;
        			}
        		}

        		public void visit(MString e) {
            		if(singleExpression)    addRootExpression(e);
        		}

        		public void visit(MInteger e) {
        			if(singleExpression)    addRootExpression(e);
        		}

        		public void visit(MReal e) {
        			if(singleExpression)    addRootExpression(e);
        		}
        	
        		public void visit(MTypeset e) {
        			if(singleExpression)    addRootExpression(e);
        		}

        		public void visit(MSymbol e) {
        			if(singleExpression)    addRootExpression(e);
        		}

        		private void addRootExpression(MExpr e) {
        			singleExpression = false;
        			retValue.add(new Expression(null, e, MathematicaSourceModel.this));
        		}
        	});
        }
		rootExpressionCache_ = retValue;
        return retValue;
	}

	int positionStart(MExpr expr){
		// Tree nodes store token indices; these read the char positions of those tokens without
		// pending-edit fixing.
		return ((IMExprToken)tokens_.get(expr.getCharStart())).getCharStart();
	}

	int positionEnd(MExpr expr){
		return ((IMExprToken)tokens_.get(expr.getCharEnd())).getCharEnd();
	}
	
	/**
	 * Returns the 1-based index of the Package child whose range holds offset, or of the child
	 * before a gap holding offset. It expects root to be non-null and tokens_ to be in step with
	 * the tree. Out-of-range offsets clamp to 1 or size; -1 is returned only if the search fails.
	 */
	int findRootExpressionAtPosition(int offset){
		// Binary search over the elements of the top-level package expression.
		if(!(root.head() == MExpr.PACKAGEexpr) || root.length() == 0)
			return 1;
		
		int size = root.length();
		int min = 1, max = size; // offset <= (x: min <= x < max)
		int pos = max/2;
		
		// Offsets before the first child or after the last are clamped here, so the loop only sees
		// offsets within the children's span.
		if(offset <= positionStart(root.part(1))) return 1;
		if(offset >= positionEnd(root.part(size))) return size;
		if(size == 1) return 1;
		while(min < max){
			MExpr expr = root.part(pos);
			if(positionStart(expr) <= offset){
				if(offset <= positionEnd(expr))
					return pos;
				if(pos < size && offset < positionStart(root.part(pos+1)))
					return pos;
				int oldpos = pos;
				pos = (max + pos) / 2;
				// Integer halving can leave pos unchanged when max = pos + 1; jumping to max makes
				// the loop progress.
				if(pos == oldpos) pos = max; // if pos == oldpos == min also pos == max, hence a min<x<max exists
				min = oldpos;
			}else{
				// When offset is after the previous child's end but before this child, the gap
				// belongs to the previous child.
				if(pos > 0 && positionEnd(root.part(pos-1)) < offset)
					return pos - 1;
				int oldpos = pos;
				pos = (pos + min) / 2;
				max = oldpos;
			}
		}
		
		MEETPlugin.log(IStatus.ERROR,"Binary search error",null);
		return -1;
	}
	
	public void visitRootExpression(MExprVisitor visitor) {
		root.accept(visitor);
	}

	public int getMinimumOffsetFromRoot(int offset) {
		if (root != null) {
	        if (!(root.head() == MExpr.PACKAGEexpr)) 
	        	return positionStart(root);
	        else if(root.length() == 0)
	        	return offset;
	        else {
				int start = findRootExpressionAtPosition(offset);
				
				// A result that ends before offset means offset lies in a gap, so the next child,
				// if any, is used.
				if(positionEnd(root.part(start)) < offset)
					start++;
				if(start > root.length())
					start = root.length();
				
				return positionStart(root.part(start));
	        }
		}
        return offset;
	}

	public int getMaximumOffsetFromRoot(int offset) {
		if (root != null) {
	        if (!(root.head() == MExpr.PACKAGEexpr))
	        	return positionEnd(root);
	        else if(root.length() == 0)
	        	return offset;
	        else {
				int end = findRootExpressionAtPosition(offset);
								
				return positionEnd(root.part(end));
	        }
		}
        return offset;
	}
	
	public void visitRootExpressionsBetween(MExprVisitor visitor, int minOffset, int maxOffset) {
		int start, end, len;
		
		if(root.head() == MExpr.PACKAGEexpr){
			start = 1;
			end = root.length();
		
			if(minOffset >= 0){
				start = findRootExpressionAtPosition(minOffset);
			
				// Same gap rule as getMinimumOffsetFromRoot: the first child visited is the first
				// one ending at or after minOffset.
				if(positionEnd(root.part(start)) < minOffset)
					start++;
			
				end = findRootExpressionAtPosition(maxOffset);
			}
		
			MExpr rootExtra = root;
			len = rootExtra.length();
			// The index is capped at the child count before visiting; the loop runs over 1-based
			// children.
			if(end > len) end = len;
			for(int i = start; i <= end; i++)
				rootExtra.part(i).accept(visitor);
		}else{
			root.accept(visitor);
		}
	}

	public boolean isNullFile(){
		// A missing tree (parse failure) is not reported as an empty file; only an empty Package
		// is.
		if (root == null){
			return false;
		}
		else if ((root != null) && (root.head() == MExpr.PACKAGEexpr)
				&& (root.length() == 0)){
			return true;
		}else{
			return false;
		}
	}

	public boolean isPackage(){
		// Cached until the next setRoot sets the flag again.
		if (recalculatePackageProperty_){
			List beginPackageExprs = getRootExpressionsWithHead("BeginPackage");
			isPackage_ = ((beginPackageExprs != null) && (beginPackageExprs.size() > 0));
			recalculatePackageProperty_ = false;
		}
		return isPackage_;
	}

	public List getRootExpressionsWithHead(String head){
		return getRootExpressionsWithHead(head, true);
	}

	public List getRootExpressionsWithHead(String head, boolean stripCE){
		return getRootExpressionsWith(this.new HeadPredicate(head, stripCE));
	}

	public List getAllExpressionsWithHead(String head){
		return getAllExpressionsWithHead(head, true);
	}

	public List getAllExpressionsWithHead(String head, boolean stripCE){
		return getAllExpressionsWith(this.new HeadPredicate(head, stripCE));
	}


	private class HeadPredicate extends AbstractExpressionPredicate {
		private String head_;
		private boolean stripCE_;
		public HeadPredicate (String head, boolean stripCE){
			head_ = head;
			stripCE_ = stripCE;
		}
		protected boolean evaluateForExpression(Expression e) {
			if (stripCE_){
				// By default a CompoundExpression is unwrapped so that, e.g., BeginPackage[...];
				// still matches head BeginPackage.
				e = ModelElement.skipCompoundExpression(e);
			}
			return e.getHead().equals(head_);
		}

	}

	/**
	 * Sets the contents of the underlying source buffer.
	 * @param text
	 */
	public void set(String text){
		if (outputBuffer_ != null){
			outputBuffer_.set(text);
		}
	}

	public String getContents() {
		return outputBuffer_.get(0, outputBuffer_.getLength());
	}


	public List getPackage(){
		if (isPackage()){
			if (packagesCache_ == null){
				packagesCache_ = new ArrayList();
				packagesCache_.add(new Package(root, this));
			}
			return packagesCache_;
		}else {
			return Collections.EMPTY_LIST;
		}
	}



	// Members

	protected List listeners_ = new ArrayList();
	private boolean incremental_;
	private List tokens_;
    private List commentsCache_;
    private List rootExpressionCache_;
    private boolean recalculatePackageProperty_ = true;
    private boolean isPackage_ = false;

		public void addChangeEventListener(SourceModelChangeEventListener l){
			listeners_.add(l);

		}

		public void removeChangeEventListener(SourceModelChangeEventListener l){
			listeners_.remove(l);
		}

	protected void fireEvent(ModelChangeEvent e){
		// A listener that throws is logged and removed; i-- keeps the next listener from being
		// skipped.
		for(int i = 0; i < listeners_.size(); i++){
			SourceModelChangeEventListener currListener = (SourceModelChangeEventListener)listeners_.get(i);
			try{
				System.currentTimeMillis();
				currListener.modelChanged(e);
				System.currentTimeMillis();
			}catch (Exception ex){
				MEETPlugin.log(IStatus.ERROR, "Exception while delivering Event from SourceModel. Unregistering listener: " + currListener, ex);
				listeners_.remove(i);
				i--;
			}
		}
	}

	/**
	 * Reparses the parse tree without doing a lexical pass.  This
	 * may not be safe if much of the contents has changed since the
	 * last full parse of the file.
	 * 
	 * @param notifyListeners
	 */
	public void forceReparse(boolean notifyListeners){
		forceReparse(notifyListeners, false);
	}

	/**
	 * A variant of <code>forceParse(boolean)</code> which allows the caller
	 * to specify whether the source model should be marked as dirty (unsaved)
	 * following the parse.
	 * 
	 * @param notifyListeners <code>true</code> if listeners
	 *                        should be notified on the model
	 *                        change.
	 * @param dirty <code>true</code> if the source model should be marked
	 *              dirty following the parse.
	 */
	public void forceReparse(boolean notifyListeners, boolean dirty) {
		// Needs an incremental token list; for a non-incremental model tokens_ stays empty and
		// nothing happens.
		if (tokens_ != null && tokens_.size() > 0) {
			ModelChangeEvent event =
				new ModelChangeEvent(this, 0, outputBuffer_.getLength());

			// Pending buffer edits are lexed first, since parsing stale tokens would place nodes
			// at wrong offsets.
			if (eventsPending()) {
				incrementalLex(outputBuffer_, event, tokens_);
			}

			// incrementalLex may already have reparsed; skip a second parse in that case.
			if (!event.getModelReparsed()) {
				setRoot(parseFromList(tokens_));
			}

			if (notifyListeners && (outputBuffer_ != null)) {
				event =
					new ModelChangeEvent(
						this,
						0,
						outputBuffer_.getLength());
				event.setModelReparsed(true);
				event.setModelDirty(dirty);
				fireEvent(event);
			}
		}	
	}

	public void bufferChanged(SourceBufferChangeEvent e){
		// Listeners always get the event, even if updating throws; the exception is only logged.
		ModelChangeEvent modEvent = new ModelChangeEvent(this,e.getMinOffset(),e.getMaxLength());
		try{
			if(incremental_) { 
				System.currentTimeMillis();
				updateContentsIncremental(outputBuffer_, tokens_,modEvent, e);
				System.currentTimeMillis();
			}
			else
				setRoot(parseContents(outputBuffer_));
		}catch (Exception ex){
			MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
		}
		fireEvent(modEvent);
	}

	// Set internal structures
	protected void setRoot(MExpr newRoot){
		resetCaches();
		root = newRoot;
	}

	// Access internal structures
	public MExpr getRoot(){
		return root;
	}


	private void resetCaches() {
		commentsCache_ = null;
		rootExpressionCache_ = null;
		recalculatePackageProperty_ = true;
		packagesCache_ = null;
		localVariablesMap_ = null;
		localVariables_ = null;
		unusedVariableMap_ = null;
		localVariableConstructNameMap_ = null;
		ExpressionMExprCache_ = null;
		symbols_ = null;
	}

	private void fixTokenPositions (int start, int fixLen, int fixIndex, List tokens){
		for(int i = start; i < tokens.size(); i++){
			IMExprToken token = (IMExprToken)tokens.get(i);
			token.fixTokenPosition(fixLen, fixIndex);
		}
	}

	// Given the offset of the modification, return the token index where to
	// stop incremental lexing.
	private int getLexEndIndex(int index, int offset, List tokens){
		// Tokens before offset are skipped, as are types 86, 97, 98, 99 and 140 at or after it;
		// the first other token ends the window, or the last token when none qualifies.
		for(int i = index; i < tokens.size(); i++){
			IMExprToken token = (IMExprToken)tokens.get(i);
			int type = token.getType();
			if( token.getCharStart() >= offset ) {
				switch(type) {
					case 86:
					case 97:
					case 98:
					case 99:
					case 140:
						break;
					default:
						return i;
				}
			}
		}
		return tokens.size() - 1;
	}
	
	private int getLexStartIndex(int start, List tokens, SourceBuffer outputBuffer){
		int i = start - 1;
		if( i >= 0 ) {
			IMExprToken tok = (IMExprToken)tokens.get(i);
			// If the token just before the change is a terminator at a line break, lexing starts
			// right after it; otherwise the scan goes on further back.
			if(tok.getType() == 4) {
				char ch = outputBuffer.getCharAt(tok.getCharStart());
				if((ch == '\n') || (ch == '\r'))
					return i + 1;
				i--;
			}
		}
		for(; i >= 0; i--){
			if(((IMExprToken)tokens.get(i)).getType() == 4){
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Writes newTokens over tokens[start..end], deleting or inserting the difference. Returns true
	 * only when the counts are equal, so the list shape is kept.
	 */
	private boolean replaceElems(int start, int end, List tokens, List newTokens){
		int lenReplace = end - start + 1;
		boolean insertQ = lenReplace < newTokens.size();
		boolean dropQ = lenReplace > newTokens.size();
		int newPos = 0;
		int pos = start;
		if(dropQ){
			//drain
			while (newPos < newTokens.size()){
				tokens.set(pos, newTokens.get(newPos));
				pos++; newPos++;
			}
			tokens.subList(pos, end + 1).clear();
			return false;
		}else{
			//drain
			while (pos <= end){
				tokens.set(pos, newTokens.get(newPos));
				newPos++; pos++;
			}
			if(insertQ){
				List restTokens = newTokens.subList(newPos, newTokens.size());
				tokens.addAll(pos, restTokens);
				return false;
			}
		}
		return true;
	}


	// Return the start and end of the region we affect
	private int[] getTextFix(SourceBufferChangeEvent[] events){
		// array is non-empty
		SourceBufferChangeEvent event = events[events.length - 1];
		int start = event.getOffset();
		int end = start + event.getLength();
		int fixLen = event.getTextLength() - event.getLength();
		for(int i = events.length-2; i >= 0; i--){
			event = events[i];
			int fixLenT = event.getTextLength() - event.getLength();
			fixLen = fixLen + fixLenT;
			int startT = event.getOffset();
			if(startT < start) start = startT;
			int endT = startT + event.getLength();
			end = end - fixLen;
			if(end < endT) end = endT;
		}
		return new int[] {start, end, fixLen};
	}

	int getEndNestingLevel(List tokens_, int startIndex, int endIndex,
						   int nestingLevel){
		for(int i = startIndex; i <= endIndex; i++){
			int type = ((Token)tokens_.get(i)).getType();
			// Types 82/74/78 open and 83/75/79 close; depth never falls below 0, so stray closers
			// are ignored.
			if(type == 82 ||
			   type == 74 ||
			   type == 78)
				nestingLevel++;
			else if (type == 83 ||
					 type == 75 ||
					 type == 79){
				if(nestingLevel < 1)
					nestingLevel = 0;
				else
					nestingLevel--;
			}
		}
		return nestingLevel;
	}
	
	int getNextType(List tokens, int index, int type){
		for(int i = index; i < tokens.size(); i++){
			int toktype = ((Token)tokens.get(i)).getType();
			if(toktype == type)
				return i;
		}
		// When no token of that type exists, the last index, normally EOF, is returned.
		return tokens.size()-1;//return list length

	}
	
	/** 
	 *  This incrementally lexes the source according to the flags.
  	 *  Upon return, tokens constructed during lexing are inserted
  	 *  into the tokens list between positions startIndex and endIndex.
  	 *
  	 *  We lex till we come back into sink with what existed before.
  	 *  We also stop lexing into subsequent expressions till we come
  	 *  into sink accounting for the () hidden within [].
	 */
	private boolean incrementalLex(SourceBuffer outputBuffer, ModelChangeEvent modEvent, List tokens){
		boolean noreparse = true; // Token List unchanged.
		incrLexStopped = false;  // start off with this assumption
		incrReparse = false;    // start off with this assumption

		long start = System.currentTimeMillis();

		Reader inp;
		SourceBufferChangeEvent[] events;
		synchronized (this){
			inp = getSourceBufferReader(outputBuffer);
			events = getEventArray();
			initializeEventList();
		}
		// Another caller may have lexed the pending edits already; the tokens are then current.
		if (events.length == 0) {
			return true;
		}

		// get the positions for the whole region we affect.
		int[] vals = getTextFix(events);
		// Offsets from getTextFix are in pre-edit coordinates for the start and post-edit for the
		// end; fixLen is the net character change, e.g. deleting 3 and typing 5 gives fixLen 2.
		int startOffset = vals[0];       //starting char offset of change
		int endOffset   = vals[1];
		int fixLen = vals[2];

		// Get the index within token list of 1st token to rescan. It is
		// the minimum of the token containing change (if inside a token)
		// and the token starting on a new line.
		int index = getTokenIndexForOffset(startOffset);  //get existing token for startOffset

		// Re-lexing starts right after the previous statement terminator (type 4), so a change
		// inside a multi-line construct is lexed from a point where the lexer state is known.
		int startIndex = getLexStartIndex(index, tokens, outputBuffer);
		int endIndex = getLexEndIndex(index, endOffset, tokens);

		// Get nesting levels and other ending params for start token and end token.
		IMExprToken tok = (IMExprToken)tokens.get(startIndex);
		IMExprToken endToken = (IMExprToken)tokens.get(endIndex);

		// Nesting depth of brackets within the old token span; re-lexing may stop only where the
		// new stream reaches the same depth at the same (shifted) end token.
		int endNestingCount = getEndNestingLevel(tokens, startIndex, endIndex, 0);

		// The lexer must begin at a token boundary, so a start inside an existing token is moved
		// back to that token's start.
		if(tok.getCharStart() < startOffset){
			startOffset = tok.getCharStart();
		}

		try{
			inp.skip(startOffset);
		} catch (IOException e) {
			MEETPlugin.log(IStatus.ERROR, e.getMessage(),e);
			return false;
		}
		
		MExprANTLRLexer lexer = new MExprANTLRLexer(inp);
		// Character positions are counted from startOffset, so new tokens carry absolute document
		// offsets.
		lexer.setLexer(inp);
		// Positions start from this offset.
		lexer.setCharPosition(startOffset);

		//create an incremental lexer
		MExprTokenStream tokStm = new MExprTokenStream(lexer, true, startIndex, 0);
		tokStm.setTokenWarnings(true);
		List newTokens = new ArrayList(200);

		//while still nest levels greater than initial nesting levels
		//we keep lexing to the end of the present set statement.

		int endTokenType = endToken.getType();
		// The end token has not been re-lexed yet, so its old start is shifted by fixLen to
		// compare it with new token positions.
		int endTokenOffset = endToken.getCharStart() + fixLen;
		boolean nestingMessed = false;//reset this after every rescan of the end of a set statement

		// The following code tries to handle the following:
		//
		// 1. Lex upto last token till nesting changes or send position
		//    of modified text, whichever later.
		// 2. If nesting levels change, scan forward till nesting levels
		//    change back (or we get to an equivalent paren) or send
		//    position.
		// 3. If nesting terminates because of hitting an equivalent paren
		//    then stop lexing.
		// 4. upon termination store the final endPostion and endNestingCount

		try{
			boolean loop = true;
			index = startIndex;                  // current index being fixed.
			while(loop){
				tok = (IMExprToken)tokStm.nextToken();
				int tokType = tok.getType();
				newTokens.add(tok);
				// As long as each new token has the same type as the old token in the same slot,
				// the tree shape is unchanged and no reparse is needed; one mismatch or extra
				// token forces a reparse.
				if(noreparse){
					IMExprToken existingToken = null;
					if(index < tokens.size()){
						existingToken = (IMExprToken)tokens.get(index);
						index++;

					}
					else{
						noreparse = false;
					}
					if(existingToken != null && tokType != existingToken.getType()){
						noreparse = false;
					}
				}

				// Re-lexing has reached the old end token at its shifted place; stop only if the
				// bracket depth also matches, otherwise the edit changed nesting and the window
				// must grow.
				if(tokType == endTokenType && tok.getCharStart() == endTokenOffset){
					// EOF (type 1) always stops, whatever the nesting.
					if(tokType != 1 && tokStm.getNestingLevel() !=  endNestingCount){//still not at same place yet.
						// reset the enviornment to scan till the next index had we started
						// from the endIndex and repeat this once again.
						int nendIndex = getNextType(tokens, endIndex, 4);//get next terminator after right paren
						endNestingCount = getEndNestingLevel(tokens, endIndex+1, nendIndex, endNestingCount);//get endnest count for tokens in between
						endIndex = nendIndex;
						// now fixup end token, count and messup flag.
						endToken = (IMExprToken)tokens.get(endIndex);
						endTokenType = endToken.getType();
						endTokenOffset = endToken.getCharStart() + fixLen;
						nestingMessed = true;  //indicate nesting messed up flag
						continue;
					}
					loop = false; //setNesting ==  endnest count
					incrLexStopped = true;
					continue;
				}

				// At EOF the whole rest of the old list is replaced. When index is 1, only the EOF
				// token was compared, so old and new are in step.
				if(tokType == 1){//hit eof
                                        loop = false;
					endIndex = tokens.size() - 1;
					if(index == 1){
						//  input started and ended at EOF
						incrLexStopped = true;
					}
					continue;
				}
				// not the end token, this in-itself may broken into many sub-tokens
				if(tok.getCharStart() >= endTokenOffset){
					endOffset = tok.getCharEnd() + 1; 
					int nendIndex = nestingMessed ?
							getNextType(tokens, endIndex+1, 4) : // we want the next end of statement token
							getLexEndIndex(endIndex+1, endOffset, tokens);
					endNestingCount = getEndNestingLevel(tokens, endIndex+1, nendIndex, endNestingCount);
					endIndex = nendIndex;
					endToken = (IMExprToken)tokens.get(endIndex); 
					endTokenType = endToken.getType();
					endTokenOffset = endToken.getCharStart() + fixLen;
				}
			}
		} catch (TokenStreamException e){
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return false;
		}

		if(DEBUG) System.out.println("Incremental worked");
		long end = System.currentTimeMillis();
		if(DEBUG) System.out.println("Token scan: "+ (end - start));
		start = end;

		// Net change in token count over the replaced span, e.g. 5 new tokens replacing old
		// indices 10..12 gives 5 - 3 = 2; later tokens shift by this many indices.
		int fixIndex = newTokens.size() - (endIndex - startIndex + 1);

		if(DEBUG) System.out.println("fixIndex: "+ fixIndex);

		// fix positions of the tokens after the relexed region.
		fixTokenPositions(endIndex+1, fixLen, fixIndex, tokens);

		// replace elements in the token list between startIndex and endIndex. The
		// new number of elements determines which elements need to be
		// added / removed in the token list.
		noreparse = replaceElems(startIndex, endIndex, tokens, newTokens) && noreparse;

		// fixup event's offset and length
		updateEventBounds(modEvent, startOffset, newTokens);
		end = System.currentTimeMillis();
		if(DEBUG) System.out.println("Token fixup: "+ (end - start));
		start = end;

		// Reparse if needed
		if(!noreparse) {
			incrReparse = true;
			setRoot(parseFromList(tokens));
			end = System.currentTimeMillis();
			modEvent.setModelReparsed(true);
		}
		if(DEBUG) System.out.println("End incremental,  token len: "+ tokens.size());
		return true;
	}

	private void updateEventBounds(ModelChangeEvent modEvent, int startOffset, List newTokens) {
		if(newTokens.size() > 0){
			IMExprToken lastAffectedToken = (IMExprToken)newTokens.get(newTokens.size()-1);
			modEvent.setBounds(startOffset, lastAffectedToken.getCharEnd());
		}
	}

    public boolean getIncrLexStopped() {
        return incrLexStopped;
    }

    public boolean getIncrReparse() {
        return incrReparse;
    }     
    
	private void updateContentsIncremental(SourceBuffer outputBuffer, List tokens, ModelChangeEvent modEvent, SourceBufferChangeEvent sourceBufferEvent){
		System.currentTimeMillis();
		boolean comparing = true;
		boolean incrementalLexingWorked = false;
		// Incremental lexing is tried first; on any failure it returns false and the whole buffer
		// is lexed again below.
		if(fIncrementalLexing){
			incrementalLexingWorked = incrementalLex(outputBuffer, modEvent, tokens);
			if(incrementalLexingWorked){
				return;
			}
		}
		if(!incrementalLexingWorked){
			/*	Step 1 Scan
			 *  Lexically scan the new Source.  Reparse only if the new
			 *  token types differ from the old ones.
			 */

			Reader inp;
			// Taking the reader and clearing pending events under one lock keeps the token
			// positions in step with the text that was read.
			synchronized (this){
				inp = getSourceBufferReader(outputBuffer);
				initializeEventList();
			}
			MExprANTLRLexer lexer = new MExprANTLRLexer(inp);
			lexer.setLexer(inp);
			MExprTokenStream tokStm = new MExprTokenStream(lexer, true);
			tokStm.setTokenWarnings(true);

			// Step 2 Lex the input
			IMExprToken tok = null;
			int existingListIndex = 0;
			try{
				outer:
					while(true){
						tok = (IMExprToken)tokStm.nextToken();
						int tokType = tok.getType();
						IMExprToken existingToken = null;
						if(existingListIndex < tokens.size()){
							existingToken = (IMExprToken)tokens.get(existingListIndex);
							existingListIndex++;
						}else{
							comparing = false;
						}
						if(comparing){
                            // On the first type mismatch, old tokens from there on are dropped and
                            // the rest of the new stream is appended; matching tokens are swapped
                            // in place, so positions update without a reparse.
                            if (tok.getType() != existingToken.getType()) {
								// Mark the event as a reparse from this token on.
								modEvent.setModelReparsed(true);

								modEvent.setBounds(tok.getCharStart(), tok.getCharEnd());

								comparing = false;
								tokens.subList(existingListIndex-1, tokens.size()).clear();
							}else{
								tokens.set(existingListIndex-1, tok);
							}
						}
						if(!comparing){
							tokens.add(tok);
						}
						if(tokType == 1){
							break outer;
						}
					}
			}catch (TokenStreamException e){
				MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				// After a lexer error the unread old tokens are dropped and an EOF token is added,
				// so the list always ends in EOF, as parseFromList and the binary searches assume.
				tokens.subList(existingListIndex, tokens.size()).clear();

				//an error occurred during scanning.  Add an EOF Token to make sure we stop.
				tokens.add(tokStm.makeEOFToken());
				comparing = false;
			}
		}
		System.currentTimeMillis();
		// Reparse only when token types changed; otherwise the existing tree stays valid because
		// its nodes hold token indices, not char offsets.
		if(!comparing){
			System.currentTimeMillis();
			setRoot(parseFromList(tokens));
			System.currentTimeMillis();
		}
	}

	private boolean tryIncrementalLex(List tokens, ModelChangeEvent modEvent, SourceBufferChangeEvent sourceBufferEvent) {
		return true;
	}

	private MExpr parseContents(SourceBuffer buf){
		try{
			MExprParser generator = new MExprParser();
			return generator.generate(getSourceBufferReader(buf));
		}catch (Exception ex){
			MEETPlugin.log(IStatus.ERROR, ex.getMessage(), ex);
			return null;
		}
	}

	private MExpr parseContentsIncremental(SourceBuffer buffer, List tokens){
		Reader inp = getSourceBufferReader(buffer);
		MExprANTLRLexer lexer = new MExprANTLRLexer(inp);
		lexer.setLexer(inp);
		MExprTokenStream tokStm = new MExprTokenStream(lexer, true);
		tokStm.setTokenWarnings(true);
		IMExprToken tok = null;
		try{
			while(true){
				tok = (IMExprToken)tokStm.nextToken();
				int tokType = tok.getType();
				tokens.add(tok);
				if(tokType == 1){
					break;
				}
			}
		}catch (TokenStreamException e){
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			tokens.add(tokStm.makeEOFToken());
		}
		return parseFromList(tokens);
	}


	/**
	 * If the buffer starts with an encoded-string header, only that prefix of
	 * encodedStringLength() characters is read; otherwise the whole buffer is read.
	 */
	private Reader getSourceBufferReader(SourceBuffer buffer) {
		int len = MExprParserUtilities.encodedStringLength();
		if(len <= buffer.getLength()){
			String test = buffer.get(0, len);
			if (MExprParserUtilities.isEncodedString(test))
				return new StringReader(test);
		}
		return new StringReader(buffer.toString());
	}

	/**
	 * Computes the true Full Form extent for a node.<br>
	 * 
	 * @param node
	 * @return an array of ints that is {startOffset, endOffset}
	 */
	public int[] findFullFormRange(MExpr node) {
		int[] range = new int[2];

		int startNode = node.getCharStart();
		int endNode = node.getCharEnd();

		MExpr head = node.head();

		int startHead = head.getCharStart();
		int endHead = head.getCharEnd(); 

		// When the head token starts the node, the head sits in front of its arguments, so the
		// range starts at the bracket or group token after the head.
		if (startHead == startNode){
			range[0] = getNextStart(head);
			range[1] = endPositionFromTokenIndex(node);
		}else if (endHead == endNode){
			range[0] = startPositionFromTokenIndex(node);
			range[1] = getLastEnd(head);			
		}else {
			range[0] = startPositionFromTokenIndex(node);
			range[1] = endPositionFromTokenIndex(node);
		}
		return range;			
	}
	
	/**
	 * Walks back from the node's first token over comment tokens (140) only; any other token type
	 * ends the search and the node's own end is used.
	 */
	int getLastEnd(MExpr node) {
		int index = node.getCharStart();
		if (incremental_ && (index < tokens_.size()) && (index > -1)) {
			int type;
			do {
				if (index <= 0) {
					return endPositionFromTokenIndex(node);
				}
				index--;
				IMExprToken tok = (IMExprToken) tokens_.get(index);
				type = tok.getType();
				if (type == 13) {
					return fixOffset(tok.getCharEnd());
				}
			} while (type == 140);
		
			return endPositionFromTokenIndex(node);
		} else {
			return endPositionFromTokenIndex(node);
		}
	}

	/**
	 * Looks forward from the node's last token past comment tokens; a type-74 or type-58 token
	 * gives the start, any other token keeps the node's own start.
	 */
	int getNextStart(MExpr node) {
		int index = node.getCharEnd();
		if (incremental_ && (index < tokens_.size()) && (index > -1)) {
			while (index + 1 < tokens_.size()) {
				index++;
				IMExprToken tok = (IMExprToken) tokens_.get(index);
				int type = tok.getType();
				if ((type == 74) ||
					(type == 58)) {
					return fixOffset(tok.getCharStart());
				}
				if (type != 140) {
					return startPositionFromTokenIndex(node);
				}
			}
		} 
		
		return startPositionFromTokenIndex(node);
	}

	/**
	 * Like getLastEnd, but looks for a preceding type-77 token, skipping only comments.
	 */
	public int findPreviousComma(MExpr node) {
		int index = node.getCharStart();
		if (incremental_ && (index < tokens_.size()) && (index > -1)) {
			int type;
			do {
				if (index <= 0) {
					return startPositionFromTokenIndex(node);
				}
				index--;
				IMExprToken tok = (IMExprToken) tokens_.get(index);
				type = tok.getType();
				if (type == 77) {
					return fixOffset(tok.getCharStart());
				}
			} while (type == 140);
			
			return startPositionFromTokenIndex(node);
		} else {
			return startPositionFromTokenIndex(node);
		}
	}
	
	public int[] getSourceRange(MExpr e) {
		if (e == null) {
			return null;
		}
		int[] retValue = new int[2];
		retValue[0] = startPositionFromTokenIndex(e);
		retValue[1] = endPositionFromTokenIndex(e);
		// A negative start or end marks a node with no source position; null is returned instead
		// of a half range.
		if (retValue[0]  < 0 || retValue[1] < 0) {
			return null;
		}
		return retValue;
	}

	/**
	 * In incremental mode an MExpr's char start/end fields hold token indices, not offsets. The
	 * token is looked up and the result is moved forward over edits not yet lexed.
	 */
	public int startPositionFromTokenIndex(MExpr node) {
		int index = node.getCharStart();
		if(incremental_ && (index < tokens_.size()) && (index > -1))	{
			IMExprToken tok = (IMExprToken)tokens_.get(index);
			// min/max make the range correct even when a token's start and end are stored in
			// reverse.
			int res = Math.min(tok.getCharStart(), tok.getCharEnd());
			return fixOffset(res);
		}else{
			return index;
		}
	}

	public int endPositionFromTokenIndex(MExpr node) {
		int index = node.getCharEnd();
		if(incremental_ && (index < tokens_.size()) && (index > -1))	{
			IMExprToken tok = (IMExprToken)tokens_.get(index);

			int res = Math.max(tok.getCharEnd(), tok.getCharStart());
			return fixOffset(res);
		}else{
			return index;
		}
	}

		protected String textFromTokenIndex(MSymbol node){
			int index = node.getCharEnd();
			if(incremental_ && (index < tokens_.size()) && (index > -1)){
				IMExprToken tok = (IMExprToken)tokens_.get(index);
				return tok.getText();
			}
			return node.symbolName();
		}

		protected IMExprToken tokenFromTokenIndex(MSymbol node){
			int index = node.getCharEnd();
			if(incremental_ && (index < tokens_.size()) && (index > -1)){
				return (IMExprToken)tokens_.get(index);
			}
			return null;
		}
		
		/**
		 * Returns the index from the list of tokens for the end
		 * of the specified node.  Does not adjust the index
		 * for preceeding changes in the document.
		 * 
		 * @param node the MExpr that represents the symbol
		 * @return the current index or -1 if not available
		 */
		protected int indexFromTokenIndex(MSymbol node) {
			int index = node.getCharEnd();
			if(incremental_ && (index < tokens_.size()) && (index > -1)){
				return index;
			}
			return -1;
		}

		/**
		 * Returns the index from the list of tokens for the start
		 * of the specified node.  Does not adjust the index
		 * for preceeding changes in the document.
		 * 
		 * @param node
		 * @return the current index or -1 if not available
		 */
		protected int startIndexFromTokenIndex(MExpr node) {
			int index = node.getCharStart();
			if(incremental_ && (index < tokens_.size()) && (index > -1)){
				return index;
			}
			return -1;
		}

	// Construct a new parse tree.
	private MExpr parseFromList(List tokens){
		// The parser reads the stored token list instead of re-lexing, so tree nodes refer to
		// indices in tokens_.
		TokenStreamToListAdapter storedStream = new TokenStreamToListAdapter(tokens);
	    MExprANTLRParser parser = new MExprANTLRParser(storedStream);
	    parser.setParser(storedStream);
		// This is the maximum parser recursion depth for nested parentheses
		parser.setMaxParseDepth(90);
		try{
			// A fresh list for each parse; getErrors always reflects the latest parse only.
			errors_ = new ArrayList();
			ErrorListener listener = new ErrorListener(){
				public void errorHappened(String description,
								   String tokenText,
								   int type,
								   IMExprToken start,
								   IMExprToken end) {
					int startPosition = 0;
					int endPosition = 0;
					if (start != null){
						startPosition = start.getCharStart();
					}
					if (end != null){
						endPosition = end.getCharEnd();
					}else {
						endPosition = startPosition;
					}
					errors_.add(new SyntaxError(description,
												tokenText,
												type,
												startPosition,
												endPosition));
				}

				// A serious parse error happened; log it.
				public void seriousParseError(String desc)
				{
				    MEETPlugin.log(IStatus.ERROR, desc, null);
				}
			};
			parser.setErrorListener(listener);
			storedStream.setErrorListener(listener);

	        MExpr retValue = parser.topexpr();
			// The root is always a Package node: an empty parse gives an empty Package and a
			// single expression is wrapped, which the root-expression code relies on.
			if (((Object) retValue instanceof MOperator) && retValue.sameQ(MExpr.NULLexpr)){
				retValue = new MNormal(MExpr.PACKAGEexpr);
			}else if (!((Object) retValue.head()).equals(MExpr.PACKAGEexpr)){
				retValue = new MNormal(MExpr.PACKAGEexpr, retValue);
			}
			return retValue;
		}catch(Exception e){
			MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
			return null;
		}
	}

	public Collection getErrors(){
		return errors_;
	}

	public Collection getVariableErrors() {
		// The unused variables are found while the local variables are collected.
		updateLocalVariables();
		if (unusedVariableMap_ == null){
			return new ArrayList();
		}else {
			return unusedVariableMap_.values();
		}
	}

    class FindLocalVariableVisitor extends ScopingVisitor
            implements LocalVariableVisitor
    {
        List variableList = new ArrayList();
        MNormal topConstruct;
        LocalVariableMap variableMap;
        VariableComparator comparator = new VariableComparator();

        public List getVariableList()
        {
            Collections.sort(variableList, comparator);
            return variableList;
        }

        public boolean visitNormal(MNormal e)
        {
            return true;
        }

		public void registerVariable(MSymbol msym, String symName) {
			ScopedVariable var = getScopedVariable(symName);
			// The name is already bound in an enclosing scope, so this declaration shadows it.
			boolean conflict = (var != null) ? true : false;
			Integer tokIndex = new Integer(indexFromTokenIndex(msym));
			variableList.add(new VariableData(msym, symName, topConstruct, true, conflict));
			localVariablesMap_.put(tokIndex, new LocalVariableDeclaration(symName, topConstruct));
			if (unusedVariableMap_ != null){
				// A declaration seen again replaces any earlier unused-variable report for this
				// token.
				unusedVariableMap_.remove(tokIndex);
			}
					
		}

		public void unregisterVariable(ScopedVariable var, MExpr h) {
			if(var.isUsed()){
				return;
			}
			
			// Unused variables of Function, Condition and Block are not reported
			if (h.sameQ(MExpr.FUNCTIONexpr))
				return;

			if (h.sameQ(MExpr.CONDITIONexpr))
				return;

			if(h.sameQ(MathematicaSourceModel.BlockExpr))
				return;
			
			MSymbol sym = var.getVariable();

			if(unusedVariableMap_ == null)
				unusedVariableMap_ = new HashMap();
	
			int index = indexFromTokenIndex(sym);

			IMExprToken tok = tokenFromTokenIndex(sym);
			
			if(tok == null)
				return;
			
			int startPosition = tok.getCharStart();
			int endPosition = tok.getCharEnd();

			boolean isArgument = false;
			// In these heads the variable is a pattern argument, which the error reports
			// separately.
			if ( 	// multiargument expressions of assignment statements
					h.sameQ(MExpr.SETexpr) || h.sameQ(MExpr.SETDELAYEDexpr) || h.sameQ(MExpr.TAGSETexpr) ||
					h.sameQ(MExpr.TAGSETDELAYEDexpr) || h.sameQ(MExpr.UNSETexpr) ||  h.sameQ(MExpr.TAGUNSETexpr) ||
					h.sameQ(MExpr.RULEexpr) || h.sameQ(MExpr.RULEDELAYEDexpr)
				 )
					isArgument = true;

			SyntaxError error = new VariableError(tok.getText(),isArgument,
											 startPosition, endPosition);
			unusedVariableMap_.put(new Integer(index), error);
		}

        public boolean visitScopingConstruct(MExpr body, List vars, MExpr root) {
            // Update the mapping for this construct, if the first element is a symbol
            MExpr head = root.head();
            if (head instanceof MSymbol) {
                MSymbol name = (MSymbol) head;
                int tokIndex = indexFromTokenIndex(name);
                localVariableConstructNameMap_.put(new Integer(tokIndex), name.symbolName());
            }

            // Each construct gets its own map, and the outer one is restored afterwards, so names
            // do not leak between scopes.
            LocalVariableMap o_variableMap = variableMap;
            variableMap = new LocalVariableMap(this);
            body.accept(this);
            variableMap = o_variableMap;
            return false; // data not saved for outer scope
        }



        public String getSymbolName(MSymbol sym)
        {
            return textFromTokenIndex(sym);
        }

        public boolean visit(MNormal e)
        {
            // Remember the outermost construct while visiting.
            MNormal origTopConstruct = topConstruct;
            // Only the outermost normal is kept as topConstruct; inner visits restore it on the
            // way out.
            if (topConstruct == null) {
                topConstruct = e;
            }
            boolean res = super.visit(e);
            topConstruct = origTopConstruct;
            return res;
        }



        public void addSlotVariable(MNormal slot)
        {
            int tokIndex = startIndexFromTokenIndex(slot);
            boolean conflict = false;
            String name = slot.toString();

            variableList.add(new VariableData(slot, name, topConstruct, false, conflict));

            localVariablesMap_.put(new Integer(tokIndex),
                    new LocalVariableDeclaration(name, topConstruct));
        }

        public void visitSymbol(ScopedVariable locData, String name, MSymbol e)
        {
            int tokIndex = indexFromTokenIndex(e);
            if(tokIndex < 0) return;

			if (locData == null) {
				// An unscoped symbol maps to the current scope's map, which then acts as its
				// tester.
				localVariablesMap_.put(new Integer(tokIndex),variableMap);
			} else {
				variableList.add(new VariableData(e, name, topConstruct));
				localVariablesMap_.put(
					new Integer(tokIndex),
					new LocalVariable(
						name,
						topConstruct,
						locData.canBindSequence()));
			}
        }

        class VariableComparator implements Comparator
        {
            public int compare(Object o1, Object o2)
            {
                VariableData v1 = (VariableData) o1;
                VariableData v2 = (VariableData) o2;

                int start1 = v1.fVariable.getCharStart();
                int start2 = v2.fVariable.getCharStart();

                // Equal starts return -1 rather than 0, so the comparator never reports equality;
                // sorting relies on starts being distinct.
                if (start1 == start2)
                    return -1;
                if (start1 < start2)
                    return -1;
                else if (start1 > start2)
                    return 1;
                else
                    return 0;
            }

        };

    }

	LocalVariableVisitor getLocalVariableVisitor(){
	   return new FindLocalVariableVisitor();
	}

	public List getLocalVariables() {
		if (localVariables_ == null){
			updateLocalVariables();
		}
		return localVariables_;
	}

	synchronized void updateLocalVariables(){
	   // Rebuilt only after resetCaches clears the map or before the first build; synchronized so
	   // one thread builds it.
	   if ((localVariablesMap_ == null) || (localVariables_ == null)){
		if (root != null){
			localVariablesMap_ = new HashMap();
			localVariableConstructNameMap_ = new HashMap();
			LocalVariableVisitor locVar = getLocalVariableVisitor();
			root.accept(locVar);
			localVariables_ = locVar.getVariableList();
		}else {
			localVariablesMap_ = new HashMap();
			localVariableConstructNameMap_ = new HashMap();
			localVariables_ = new ArrayList();
		}
	 }
	}



	/**
	 * Binary search over tokens_ by character offset. Offsets in a gap between tokens give the
	 * next token. It requires a non-empty token list, so tokens_ always ends with an EOF token.
	 */
	public int getTokenIndexForOffset(int offset) {
		int size = tokens_.size() - 1, min = 0, max = size;
		int pos = max/2;
		
		if(offset <= ((IMExprToken)tokens_.get(0)).getCharStart()) return 0;
		// Offsets at or past the last token's start map to the last index, normally the EOF token.
		if(offset >= ((IMExprToken)tokens_.get(size)).getCharStart()) return size;
		
		while(min < max){ // Basically the same structure as findRootExpressionAtPosition
			IMExprToken tok = (IMExprToken)tokens_.get(pos);
			if(tok.getCharStart() <= offset){
				if(offset <= tok.getCharEnd())
					return pos;
				// Unlike findRootExpressionAtPosition, a gap maps forward, to pos+1.
				if(pos < size && offset < ((IMExprToken)tokens_.get(pos+1)).getCharStart())
					return pos+1;
				int oldpos = pos;
				pos = (max + pos) / 2;
				if(pos == oldpos) pos = max; // if pos == oldpos == min, then pos == max
				min = oldpos;
			}else{
				if(pos > 0 && ((IMExprToken)tokens_.get(pos-1)).getCharEnd() < offset)
					return pos;
				int oldpos = pos;
				pos = (pos + min) / 2;
				max = oldpos;
			}
		}
		
		MEETPlugin.log(IStatus.ERROR,"Binary search error.",null);
		return -1;
	}

	/**
	 * This method checks the offset and length specified to see if
	 * it includes any Local Variables that should be recolored.  If
	 * the region is not an instance of a Local Variable then null is
	 * referenced.
	 * 
	 *
	 * @param offset the offset of the region to check
	 * @param length the length of the region to check
	 *    
	 * @return a region <code>ModelRegion</code> to be displayed,
	 * or <code>null</code> if no redisplay is necessary.  This
	 * method can return incorrect regions.
	 */
	public ModelRegion checkVars(int offset, int length) {
		// Local variable maps are built lazily and must exist before localVariablesMap_ is read
		// below.
		updateLocalVariables();
		int minTokenInd = getTokenIndexForOffset(offset);
		// The last character is offset+length-1; a zero length is treated as one character at
		// offset.
		int maxTokenInd = getTokenIndexForOffset(offset+Math.max(length-1,0));
		if( (minTokenInd == -1) || (maxTokenInd == -1) )
			return null;
		
		List rescan = new ArrayList();
		int minOffset = -1;
		int maxOffset = -1;
		MNormal lastConstruct = null;
        boolean redrawQ = false;

        int lastEnd = -1;
        
		for(int i=minTokenInd; i <= maxTokenInd; i++){
			IMExprToken tok = (IMExprToken)tokens_.get(i);
			int type = tok.getType();
			// A region holding only comments or type-99 tokens leaves redrawQ false.
			if (type != 140
				&& type != 99)
			{
				redrawQ = true;
			}	

			// Only token types 86 and 104 can name a local variable or a scoping construct.
			if ( (type == 86) ||
				 (type == 104) )
			{

                LocalVariableTester tester = (LocalVariableTester)localVariablesMap_.get(new Integer(i));
                if (tester != null)
                {
                    MExpr eConstruct = tester.getConstruct();
                    if ( eConstruct != null )
                    {
                        lastEnd = endPositionFromTokenIndex(eConstruct);
                    }
                    // The tester compares the new token text with its declaration and returns the
                    // construct to rescan, if any.
                    MNormal construct = tester.rescanConstruct(tok.getText());
                    if (minOffset == -1){ minOffset = tok.getCharStart(); } //save minOffset
                    int len = tok.getCharEnd()-tok.getCharStart() + 1;
                    int testlen = tester.length(tok.getText());
                    int testMax;
                    if(testlen > len)
                        testMax = tok.getCharStart() + testlen;
                    else
                        testMax = tok.getCharEnd();
                    if (construct != null){
                        // For declarations, a changed name affects every use in the construct, so
                        // the redraw region extends to the construct's end.
                        if(tester.declareQ()) testMax = endPositionFromTokenIndex(construct);  //save maxOffset in ModelRegion
                        if(construct != lastConstruct)
                            rescan.add(construct);
                        lastConstruct = construct;
                    }
                    if(testMax > maxOffset) // don't go back
                        maxOffset = testMax;
                }
				MExpr construct = null;
                String name = (String)localVariableConstructNameMap_.get(new Integer(i));
				String tokName = tok.getText();
				// A token not recorded as a construct name that now reads Module, With or Block
				// has just become a scoping construct, so its root expression is refreshed and
				// rescanned.
				if(name == null){
					if("Module".equals(tokName) ||
					   "With".equals(tokName) ||
					   "Block".equals(tokName)){
					   construct = fixMExprAtToken(tok);  //reparse the located token
					   rescan.add(construct);
                       localVariableConstructNameMap_.put(new Integer(i), name);
					}
				}else{
					// A recorded construct name that has changed text is no longer that construct;
					// its entry is cleared and the expression rescanned.
					if(!name.equals(tokName)){
						construct = fixMExprAtToken(tok);
						rescan.add(construct);
						localVariableConstructNameMap_.put(new Integer(i), null);
					}
				}
				if (construct != null){
					if(minOffset == -1)
						minOffset = tok.getCharStart();
					else if(tok.getCharStart() < minOffset)
						minOffset = tok.getCharStart();//save minOffset
					int testMax = endPositionFromTokenIndex(construct);
					if(maxOffset < testMax)
						maxOffset = testMax;
				}
			}
		}
		
		Iterator iter = rescan.iterator();
		while(iter.hasNext()){
			MExpr construct = (MExpr)iter.next();
			updateLocalVariableList(construct);
		}
		// With redrawQ false, minOffset may still be -1 here and the region is built from it
		// unchanged.
		if (!redrawQ){
			return new ModelRegion(minOffset, 
					               Math.max(maxOffset, lastEnd) - minOffset + 1, 
					               redrawQ);
		}
		else
			if ((minOffset != -1) && (maxOffset != -1)){
                return new ModelRegion(minOffset, 
                                       Math.max(maxOffset, lastEnd) - minOffset + 1, 
                                       redrawQ);
			}else {
				return null;
			}
	}

	/**
	 * This method expands the parent expression for the token or identifier 
	 * it is passed (it uses the token for location)
	 * @param tok the token or identifier to find the enclosing expression for
	 */
	MExpr fixMExprAtToken(IMExprToken tok){
		// The token's char start is a document offset here, so the enclosing root child is found
		// by position.
		int rootPos = findRootExpressionAtPosition(tok.getCharStart());
		MExpr construct = root.part(rootPos);
		FixParseVisitor visitor = new FixParseVisitor();
		// Symbol names in the tree are refreshed from the current token text, since incremental
		// lexing replaces tokens without reparsing.
		construct.accept(visitor);
		// unwrap a CompoundExpression to its first element
		if(construct.head().sameQ(MExpr.COMPOUNDEexpr) &&
		   (construct.length() > 0))
			construct = construct.part(1);
		return construct;
	}
	
	/**
	 * Recalculates the internal name of a MSymbol.
	 * <br>This will only need to be called from inside the source model
	 * when a symbol token changes string.
	 * 
	 * @param e
	 *   a MSymbol to recalculate internal structures for.
	 *   By reference this will change the value of the symbolName attribute.
	 */
	public void checkMSymbol(MSymbol e){
		// In incremental mode getCharStart is a token index; a negative one means no token.
		int pos = e.getCharStart();
		if(pos < 0) return;
		String tokText = ((IMExprToken)tokens_.get(pos)).getText();
		e.setSymbolName(tokText);
	}
	
	class FixParseVisitor implements MExprVisitor{
		public void visit(MInteger e) { }
		public boolean visit(MNormal e) {return true;}
		public void visit(MReal e) { }
		public void visit(MString e) { }
		public void visit(MSymbol e) { checkMSymbol(e); }
		public void visit(MTypeset e) { }
	}
	
	void updateLocalVariableList(MExpr varConstruct){
		LocalVariableVisitor locVarVisitor = getLocalVariableVisitor();
		varConstruct.accept(locVarVisitor);
		List newLocalVars = locVarVisitor.getVariableList();

		// The old variables of this construct are removed from the list, which is sorted by start,
		// and the new ones are inserted at the same place.
		synchronized(localVariables_){
			boolean foundConstruct = false;
			ListIterator iter = localVariables_.listIterator();
			while(iter.hasNext()) {
			    VariableData var = (VariableData)iter.next();
				if(var.fRoot == varConstruct) {
					iter.remove();
					foundConstruct = true;
				} else if(foundConstruct) {
					// Steps back one so the insertion goes before the first variable after the
					// construct and not after it.
					iter.previous();
					break;
				}
			}

			Iterator newVarIter = newLocalVars.iterator();
			while(newVarIter.hasNext())
				iter.add(newVarIter.next());
		}
	}

	
	public IMExprToken getTokenForOffset(int offset){
		int index = getTokenIndexForOffset(offset);
		if(index == -1){ return null; }
		IMExprToken tok = (IMExprToken)tokens_.get(index);
		if((tok.getCharStart() <= offset ) && (offset <= tok.getCharEnd())){
			return tok;
		}else{
			return null;
		}
	}

    /**
	 * Fetchs a token at a position index in the token list.
	 * @param index the position of the token
	 * 
	 * @return
	 *   an <code>IMExprToken</code> or <code>null</code> if
	 *   <code>index</code> is out of bounds.
	 */
    public IMExprToken getToken(int index) {
    	if (index >= 0 && index < tokens_.size()) {
    		return (IMExprToken) tokens_.get(index);
    	}
    	return null;
    }
    

	
	public boolean isMultiArgVariable(MSymbol sym){
		updateLocalVariables();
		int index = sym.getCharStart();
		LocalVariableTester tester = (LocalVariableTester)localVariablesMap_.get(new Integer(index));
		if(tester == null)
			return false;
		return tester.canSequenceBind();
	}
	
	public boolean isRegionAtSymbol(int offset, int len){

		if(len == 0)
			return false;

		IMExprToken tok  = getTokenForOffset(offset);
		if(tok == null)
			return false;
		// True only when the region is exactly one whole symbol token, from its start to its
		// inclusive end.
		if(tok.getCharEnd() != offset + len - 1)
			return false;
		
		// if the token type is not a symbol, then return false
		if (tok.getType() != 86){
			return false;
		}
		return true;
	}


    /**
     * Maps an offset from the last lexed text to the current text by applying each pending edit in
     * order. An offset at or past an edit's end shifts by the net length change, e.g. replacing 2
     * chars at 10 with 5 moves offset 15 to 18, while offsets before 12 stay.
     */
    public int fixOffset(int offset) {

        // For each un-ACK event adjust the offset.
    	
        SourceBufferChangeEvent[] array = getEventArray();
        for (int i = 0; i < array.length; i++) {
            int eventOffset = array[i].getOffset();
            int eventLength = array[i].getLength();
            int textLength = array[i].getTextLength();
            int len = textLength - eventLength;

            // This code assumes left-gravity for offsets: the text at the
            // offset point will get pushed to the right.
            if (offset >= eventOffset + eventLength) offset += len;
        }
        return offset;
    }



    void initializeEventList(){
            synchronized(this){
            eventList_ = new LinkedList();
        }
    }

    static final SourceBufferChangeEvent[] EMPTY_EVENTS_ARRAY = new SourceBufferChangeEvent[0]; 
    /**
     * A copy is returned so callers can iterate without holding the lock while edits are queued.
     */
    SourceBufferChangeEvent[] getEventArray(){
        synchronized(this){
            if (eventList_.size() == 0){
                return EMPTY_EVENTS_ARRAY;
            }else {
                return (SourceBufferChangeEvent[])eventList_.toArray(new SourceBufferChangeEvent[eventList_.size()]);
            }
        }
    }

    // Check for events without acknowledgement
    boolean eventsPending(){
        synchronized(this){
            return (eventList_.size() > 0);
        }
    }

	/**
	 * Edits queued here are not yet lexed; fixOffset uses them until the next lex clears the list.
	 */
	public void addDocumentEvent(SourceBufferChangeEvent event) {
		synchronized(this){
			eventList_.add(event);
		}
	}

	void addToCache(Expression e, Map map) {
		MExpr mexpr = e.getRootNode();
		map.put(mexpr, e);
		if(!e.normalQ()) return;
		// Index 0 is the head, so heads are cached alongside the arguments.
		for (int i=0; i<=e.length(); i++) {
			addToCache(e.part(i), map);
		}
	}

	void createExpressionMExprCache(){
		Map map = new HashMap();
		List exprs = getAllRootExpressions();
		Iterator iter = exprs.iterator();
		while( iter.hasNext() ) {
			Expression e = (Expression) iter.next();
			addToCache(e, map);
		}
		ExpressionMExprCache_ = map;
	}

	/**
	 * Find the Expression representation of an mexpr.
	 * @param e
	 * @return an Expression that looks like e
	 */
	public Expression getExpression(MExpr e) {
		// The map is built lazily and dropped on every new root, so keys are always nodes of the
		// current tree.
		if( ExpressionMExprCache_ == null )
			createExpressionMExprCache();
		return (Expression) ExpressionMExprCache_.get(e);
	}

	public SourceBuffer getSourceBuffer() {
		return outputBuffer_;
	}

	public SourceMetadata getMetadata() {
		return new SourceMetadata(this.getAllComments());
	}

	interface LocalVariableVisitor extends MExprVisitor{
		public java.util.List getVariableList();
	}
}
