package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.IMExprToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Point;

/**
 * Extension of default double click strategy which, when multiple clicks
 * are registered in a short period of time, on the same source,
 * expands selection to look at syntactically valid contiguous
 * blocks until entire source has been selected.
 * 
 *
 */


public class ClickStrategy implements ISelectionChangedListener, ITextDoubleClickStrategy
{
	/**
	 * State 1 is idle, 2 has seen a double click, 3 is expanding through candidate ranges.
	 */
	byte current_state_ = 1;
	long lastChange_ = 0;
	int lastPos = -1;
    Expression rootExpr;
    int [] currRange;
	Iterator exprIterator;
	ISelectionProvider fSelectionProvider;
	DefaultTextDoubleClickStrategy fDefault = null;
	Object lastExpansion;
	/**
	 * Milliseconds allowed between clicks before the expansion sequence is abandoned.
	 */
	final int pauseLen = 1100;
	boolean fUseMouseEventClickCountForExpand = false;
	private int fClickCount;

	// elements of exprIterator will be Expressions
	// or instances of this inner class
	class ClickRange
	{
		/**
		 * Reused array: each getRange call overwrites the previous result.
		 */
		int[] range_;
		MathematicaSourceModel model_;
		int left_, right_;
		ClickRange( MathematicaSourceModel model, int l, int r )
		{
			left_ = l; right_ = r;
			range_ = new int[2];
			model_ = model;
		}
		int[] getRange()
		{
			// Offsets are mapped through the model on every call, not fixed when the range is
			// built.
			range_[0] = model_.fixOffset( left_ );
			range_[1] = model_.fixOffset( right_ );
			return range_;
		}
	}
	
	public ClickStrategy( ISelectionProvider selectionProvider, boolean useMouseEventClickCountForExpand )
	{
		fSelectionProvider = selectionProvider;
		fUseMouseEventClickCountForExpand = useMouseEventClickCountForExpand;
	}
	
	
	/*
	 * p.y should be zero (if not, then the user has selected some text...)
	 */

	public void doubleClicked(ITextViewer part) {
		Point p = part.getSelectedRange();
		int pos = p.x;
		// An existing non-empty selection is left to other handling.
		if( p.y > 0 )
		{
			return;
		}
		
		long currentTimeMillis = System.currentTimeMillis();
		
		// Were in state 1 and we just received a double click
		if( current_state_ == 1 )
		{
			// change state
			current_state_ = 2;
			// Setting the timestamp here means the timeout check below cannot reset on the first
			// double click.
			lastChange_ = currentTimeMillis;
		}
		
		// if interval between events is too far apart, then reset
		if( ( currentTimeMillis - lastChange_ ) > pauseLen )
		{
			resetState();
		}
		else if( current_state_ == 2 )
		{
			// On success the first candidate range is already selected; later expansions come from
			// selection changes or click counts.
			if( processState( part, pos ) )
			{
				current_state_ = 3;
				lastChange_ = currentTimeMillis;
			}
			else
			{
				if( fDefault == null )
				{
					fDefault = new DefaultTextDoubleClickStrategy();
				}
				// No syntax range was found, so the word selection of the default strategy is used
				// and state stays 2.
				fDefault.doubleClicked( part );
				
				// remain in state 2
				current_state_ = 2;
				lastChange_ = currentTimeMillis;
			}
		}
		
		lastPos = pos;
	}

	public void selectionChanged(SelectionChangedEvent event)
	{
		// nothing to do...
		if (fUseMouseEventClickCountForExpand)
			return;
		
		// selection changed event
		// do we already have a selection, if it is in range
		// then do nothing
		// if we are in another state, then reset state
		// so that in short time, if there is a double click, then
		// expansion happens in the correct state
		// if have a selection which spans multiple tokens
		// reset state;
		ISelection sel = event.getSelection();
		if( sel instanceof TextSelection )
		{
			TextSelection textSel = (TextSelection)sel;
			int pos = textSel.getOffset();
			if( textSel.getLength() > 0 )
			{
				// propagate selection, do nothing, our expansion
				// strategy would not have been used if this was the case
				return;
			}
			// a click outside the current range resets the state
			if( currRange != null  )
			{
				// The start offset itself counts as outside, since the test uses <= on the left.
				if( pos <= currRange[0] || currRange[1] < pos )
				{
					resetState();
					return;
				}
			}
		}
		
		if( current_state_ == 3 )
		{
			long currentTimeMillis = System.currentTimeMillis();
			if( ( currentTimeMillis - lastChange_ ) > pauseLen )
			{
				resetState();
			}
			else
			{
				lastChange_ = currentTimeMillis;
				// Each selection change inside the time window advances to the next, wider range.
				updateExprSelection();
			}
		}
		else
		{
			resetState();
		}
	}
	
	
	public void handleClick(ITextViewer part, int offset, int clickCount)
	{
		fClickCount = clickCount;
		
		// A single click ends any expansion; a double click is left to doubleClicked; three or
		// more clicks widen the selection.
		if (fClickCount == 1)
			// reset state
			resetState();
		else if (fClickCount > 2)
			updateExprSelection();
	}
	
	/*
	 * Change state, should be called either from doubleClick or
	 * selectionChanged when we already have some preselected ranges
	 * to choose from. return whether the state change is successful. If
	 * not then guess we should fall back to default behavior
	 */
	
	boolean processState( ITextViewer part, int pos )
	{
		// Cleared so a failed attempt cannot reuse the expansion from an earlier sequence.
		lastExpansion = null; 

		if( pos < 0 )
		{
			return false;
		}
		
		IDocument doc = part.getDocument();
		MathematicaSourceModel model = null;
		if( doc instanceof MathematicaDocument )
		{
			model = ((MathematicaDocument)doc).getSourceModel();
		}
		if( model == null )
		{
			return false;
		}
		
		List exprs = new ArrayList();
		
		// Comment ranges are added first so they are tried before the enclosing expressions.
		findCommentWithPosition( model, pos, exprs );

		rootExpr = model.getRootExpressionForOffset( pos );

		if( rootExpr != null )
		{
			findAtomicExpressionWithPosition(model, doc, rootExpr, pos, exprs );
		}

		
		if( exprs.size() == 0 )
		{
			return false;
		}
		
		
		// Ranges run from innermost to outermost, so each step selects a wider range.
		exprIterator = exprs.iterator();
		
		
		updateExprSelection();
		return true;
	}
	
	private void updateExprSelection()
	{
		// After the list runs out the root expression is reselected; once it is cleared, the last
		// selection is kept.
		Object e = ( exprIterator != null && exprIterator.hasNext() ) ? 
			exprIterator.next() :
			// last option
			rootExpr;
		
		if (e == null)
			e = lastExpansion;
		
		if (e == null)
			return;
		
		lastExpansion = e;
		
		boolean z = (e instanceof Expression);
		
		currRange = (e instanceof Expression) ? 
				((Expression)e).getSourceRange() :
				((ClickRange)e).getRange();
	
		updateSelection( currRange );
	}
	
	private boolean findAtomicExpressionWithPosition(MathematicaSourceModel model, IDocument doc, Expression e, int pos, List exprs  )
	{
		int[] rng = e.getSourceRange();
		if( pos < rng[0]  || pos > rng[1] )
		{
			return false;
		}
		if( e.errorQ() )
		{
			exprs.add( e );
			return true;
		}
		if( e.normalQ() )
		{
			int len = e.length();
			// Uses <= so that part 0, the head, is searched as well as the arguments.
			for( int i = 0; i <= len; i++ )
			{
				// Stops at the first child containing the position; children are added before
				// their parent, keeping the list inner-to-outer.
				if( findAtomicExpressionWithPosition(model, doc, e.part(i), pos, exprs ) )
				{
					break;
				}
			}
		}

		if( e.stringQ() )
		{
			// to figure out start of word
			addStringContents( model, doc, e, pos, exprs );
		}
		else if( e.symbolQ() )
		{
			// to figure out start of word
			addSymbolContents( model, doc, e, pos, exprs );
		}

		exprs.add( e );
		return true;
	}
	
	private void updateSelection( int[] range )
	{
		// Ranges are inclusive at both ends, hence the plus one; for example 4 to 9 selects 6
		// characters.
		fSelectionProvider.setSelection( new TextSelection( range[0], range[1] - range[0] + 1 ) );
	}
	
	private void resetState()
	{
		current_state_ = 1;
		lastChange_ = 0;
		currRange = null;
		rootExpr = null;
		exprIterator = null;
	}
	
	private void addSymbolContents( MathematicaSourceModel model, IDocument doc, Expression e, int pos, List exprs )
	{
		int[] rng = e.getSourceRange();
		try
		{
			String text = doc.get( rng[0], rng[1] - rng[0] + 1 );
			
			// arrange so that in both symbol`sub`subsub`context.symbol
			// clicking on any character returns the entire 'context.symbol'
			int tokOffset = rng[0];
			// Both scans start from the clicked character, as an index into the token text.
			int strLeft = pos - tokOffset; 
			int strRight = strLeft;
			// we're looking for the longest segment that doesn't
			// contain a backquote
			
			strLeft = findSymbolSegment( strLeft, text, false );
			strRight = findSymbolSegment( strRight, text, true );
			
			    // could be -1 from the above two functions
			    // but what if both are -1 (which would be bizarre
			    // because of line details below). maintain argument
			    // arrangement so we dont inadvertently add edit
			    // range into list
			if( strLeft == -1 && strRight == -1 )
			{
				// bail
				return;
			}
			
		    if( strLeft == -1 )
			{
				strLeft = 0;
			}
		    if( strRight == -1 )
			{
				// With no backquote on a side, the segment runs to that end of the token.
				strRight = text.length() - 1;
			}
		    
		    // make sure the right selection doesn't go past the end of document.
		    
		    int rightEndOfSymbol = tokOffset + strRight;
		    if( doc != null )
		    {
		    	int docLength = doc.getLength();
		    	if( rightEndOfSymbol >= docLength )
		    	{
		    		// Clamps to the document length, but only strRight changes; the range added
		    		// below uses rightEndOfSymbol.
		    		strRight = docLength;
		    	}
		    }

		    // A segment of one character is not added.
		    if( strLeft < strRight )
		    {
			    exprs.add( new ClickRange( model, tokOffset + strLeft, rightEndOfSymbol ) );
		    }
		}
		catch (BadLocationException e1)
		{
			// do nothing, query fails
		}
	}

	/*
	 * Scan left or right as said by the search param until
	 * we hit a backquote.
	 */
	private int findSymbolSegment( int pos, String text, boolean forwardQ )
	{
		int strlen = text.length();
		// Returns -1 when either end of the text is reached with no backquote.
		while( pos != -1 && pos != strlen )
		{
			char c = text.charAt( pos );
			if( c == '`' )
			{
				// notice the inversion of search strategy
				return ( pos + ( forwardQ ? -1 : +1 ) );
			}
			pos += forwardQ ? +1 : -1;
		}
		return -1;
	}
	
	private void addStringContents( MathematicaSourceModel model, IDocument doc, Expression e, int pos, List exprs )
	{
		int[] rng = e.getSourceRange();
		try
		{
			String text = doc.get( rng[0], rng[1] - rng[0] + 1 );
			// Only a fully quoted token is split into words; anything else adds no word range.
			if( text.charAt( 0 ) != '"' || text.charAt( text.length() - 1 ) != '"' )
			{
				return;
			}
			
			int tokOffset = rng[0];
			int strLeft = pos - tokOffset; // start at one to the right
			int strRight = strLeft; // start at one to the right
			
			// There are no other contexts inside strings...*what* to do ???
			
			// find words
			strLeft = findWordStart( strLeft, text );
			strRight = findWordEnd( strRight, text );
			
		    if( strLeft < strRight )
		    {
			    exprs.add( new ClickRange( model, tokOffset + strLeft, tokOffset + strRight ) );
		    }
		}
		catch (BadLocationException e1)
		{
			// do nothing, query fails
		}
	}
	
	private int findWordStart( int strLeft, String text )
	{
		int strlen = text.length();
		while( strLeft >= 0 && strLeft < strlen )
		{
			char c = text.charAt( strLeft );
			// '$' counts as part of a word when scanning left but not when scanning right.
			if( !Character.isLetterOrDigit( c ) && c != '$' )
			{
				// one to the right
				return ( strLeft + 1 );
			}
			strLeft--;
		}
		// Reaching the start returns -1, which still makes a valid left bound after the caller's
		// comparison.
		return strLeft;
	}
	
	private int findWordEnd( int strRight, String text )
	{
		int strlen = text.length();
		while( strRight >= 0 && strRight < strlen )
		{
			char c = text.charAt( strRight );
			if( !Character.isLetterOrDigit( c ) )
			{
				// one to the left
				return ( strRight - 1 );
			}
			strRight++;
		}
		// Reaching the end returns the text length, one past the last character.
		return strRight;
	}

	private void findCommentWithPosition( MathematicaSourceModel model, int pos, List exprs )
	{
		IMExprToken tok = model.getTokenForOffset( pos );
		if( tok == null )
		{
			return;
		}
		// Token types 140 and 102 are compared as raw values; for 102 the text must also start or
		// end with comment delimiters.
		boolean comment = ( tok.getType() == 140 );
		if( !comment && tok.getType() == 102 )
		{
			String txt = tok.getText();
			if( txt != null && ( txt.startsWith( "(*" ) || txt.endsWith( "*)" ) ) )
			{
				comment = true;
			}
		}
		if( !comment )
		{
			return;
		}
		String text = tok.getText();
		int tokOffset = tok.getCharStart();
		int strLeft = pos - tokOffset; // start at one to the right
		int strRight = strLeft; // start at one to the right
		
		// find words
		strLeft = findWordStart( strLeft, text );
		strRight = findWordEnd( strRight, text );
		
	    if( strLeft < strRight )
	    {
		    exprs.add( new ClickRange( model, tokOffset + strLeft, tokOffset + strRight ) );
	    }
	    
	    // find whitepsace scan inside comment 
		int strlen = text.length();
		// space immediately after open comment
		strLeft = 2;
		// space immediately before close of comment
		strRight = strlen - 3;
		while( strLeft > 0 && strLeft < strlen )
		{
			char c = text.charAt( strLeft );
			if( !Character.isWhitespace( c ) )
			{
				break;
			}
			strLeft++;
		}
		while( strRight > 0 && strRight < strlen )
		{
			char c = text.charAt( strRight );
			if( !Character.isWhitespace( c ) )
			{
				break;
			}
			strRight--;
		}
	    if( strLeft < strRight )
	    {
		    exprs.add( new ClickRange( model, tokOffset + strLeft, tokOffset + strRight ) );
	    }
	    
	    // put range that spans entire comment token
 	    exprs.add( new ClickRange( model, tokOffset, tokOffset + strlen - 1) );
	}
}
