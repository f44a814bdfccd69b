package com.fenvetra.eclipse.MEET.editors.autoindent;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedRegion;

/**
 * Heuristic backward scanner for Mathematica code. Finds braces and
 * brackets in the default partition of a document.
 *
 */
public class MathematicaHeuristicScanner {
	IDocument fDocument;
	int fChar;
	int fPos;
	
	
	static final int NOT_FOUND= -1;

	/**
	 * Starts as an empty region at -1 so the first lookup always fetches a real partition.
	 */
	private ITypedRegion fCachedPartition= new TypedRegion(-1, 0, "__no_partition_at_all");  //$NON-NLS-1$
	
	/** The default partitioning. */
	private final String fDefaultPartition;
	/** The default partition content type. */
	private final String fDefaultPartitionType;
	
	/**
	 * Create a new heuristic scanner based on the given document.
	 * 
	 * @param d
	 *            the underlying document
	 */
	public MathematicaHeuristicScanner(IDocument d) {
		fDocument= d;
		fDefaultPartition="__dftl_partitioning";
		fDefaultPartitionType="__dftl_partition_content_type";
		
	}

	/**
	 * Returns the current position.
	 * 
	 * @return the current position
	 */
	public int getPosition() {
		// fPos has already moved one before the token, so this returns the token's own offset.
		return fPos + 1;
	}

	/**
	 * Sets the scanner to the specified position.
	 * 
	 * @param pos
	 * @return the zero-based offset
	 */
	public int setPosition(int pos) {
		fPos = pos;
		
		return pos;
	}

	
	/**
	 * Scan backwards for the first non whitespace character.
	 * 
	 * @param bound
	 *            the first position to check, -1 if the scanner should stop at
	 *            document begin.
	 * @return narrowest position of non whitespace between <code>bound</code>
	 *         and <code>pos</code>, or <code>NOT_FOUND</code>
	 */
	int scanBackward(int bound) {
		// -1 lets the scan run down to offset 0 inclusive.
		Assert.isLegal(bound >= -1);
		Assert.isLegal(fPos < fDocument.getLength());
		
		try {
			while (fPos > bound) {
				fChar= fDocument.getChar(fPos);
				// Whitespace, and any character outside the default partition, is skipped.
				if (!Character.isWhitespace((char) fChar))
					if(isDefaultPartition(fPos))
						return fPos;
				
				fPos--;
			}
		} catch (BadLocationException e) {
		}
		
		return NOT_FOUND;
		
	}

	/**
	 * Returns the previous non-whitespace token in the default partition
	 * before the current position and moves the position past it. If there
	 * is no such token, returns {@link Symbols#EOF}.
	 * 
	 * @return one of the {@link Symbols} constants
	 */
	public int previousToken() {
		int pos= scanBackward(-1);
		if (pos == NOT_FOUND) {
			return Symbols.EOF;
		}
		
		// Steps past the found character so the next call continues before it.
		fPos--;
		switch (fChar) {
			case '{':
				return Symbols.OPENBRACE;
			case '}':
				return Symbols.CLOSEBRACE;
			case '[':
				return Symbols.OPENBRACKET;
			case ']':
				return Symbols.CLOSEBRACKET;
		}
		
		return Symbols.UNKNOWN;
	}

	private boolean isDefaultPartition(int position) {
		return fDefaultPartitionType.equals(getPartition(position).getType());
	}
	
	
	private ITypedRegion getPartition(int position) {
		// Consecutive backward positions usually share a partition, so the cached region avoids a
		// lookup per character.
		if (!contains(fCachedPartition, position)) {
			Assert.isTrue(position >= 0);
			Assert.isTrue(position <= fDocument.getLength());
			
			try {
				fCachedPartition= TextUtilities.getPartition(fDocument, fDefaultPartition, position, false);
			} catch (BadLocationException e) {
				// An empty region here never contains a position, so the next call retries the
				// lookup.
				fCachedPartition= new TypedRegion(position, 0, "__no_partition_at_all");  //$NON-NLS-1$
			}
		}
		return fCachedPartition;
	}

	private boolean contains(IRegion region, int position) {
		int offset= region.getOffset();
		if (offset <= position && position < offset + region.getLength())
			return true;
		return false;
	}

	
}
