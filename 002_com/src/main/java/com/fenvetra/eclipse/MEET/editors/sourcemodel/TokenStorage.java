/*
 * Stores parser tokens as parallel primitive arrays instead of one object per token, and exposes
 * them as a random-access List. Each token occupies slot i of fTexts and slots 2i and 2i+1 of the
 * two int arrays. get hands out a lightweight cursor that reads the arrays live, so it reflects
 * later set or remove calls on the same slot. The arrays grow by copying in resize.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexprparser.MExprToken;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A class to reduce the memory footprint of the MExprTokens. It uses {@link MExprToken} as the interface into the storage.
 *
 */
public class TokenStorage extends AbstractList implements
                                               RandomAccess {

	/**
	 * Slot 2i holds the token type and slot 2i+1 its token index; fcharStartEnd holds the start
	 * and end offsets in the same layout. fSize counts stored tokens and can be smaller than the
	 * array capacity.
	 */
	int[] ftypeIndex;
	int[] fcharStartEnd;
	String[] fTexts;
	int fSize;

	/**
	 * fIndex is kept already doubled, so the int arrays are indexed directly and the text array
	 * uses fIndex / 2.
	 */
	private class CursorMExprToken extends MExprToken implements IMExprToken {
		private int fIndex;
		
		public CursorMExprToken(int index) {
			fIndex = index;
		}
		
		public int getCharStart() {
			return fcharStartEnd[fIndex];
		}

		public int getCharEnd() {
			return fcharStartEnd[fIndex + 1];
		}

		public String getText() {
			return fTexts[fIndex / 2];
		}

		public int getType() {
			return ftypeIndex[fIndex];
		}

		public int getTokenIndex() {
			return ftypeIndex[fIndex + 1];
		}
	}
	
	MExprToken fFlyWeight = new MExprToken();
	
    /**
     * Each int array gets two entries per token; for example, capacity 50 gives int arrays of
     * length 100 and a text array of length 50.
     */
    public TokenStorage(int capacity) {
    	ftypeIndex = new int[capacity * 2];
    	fcharStartEnd = new int[capacity *2];
    	fTexts = new String[capacity];
    	fSize = 0;
    }
    /* (non-Javadoc)
     * @see java.util.AbstractList#get(int)
     */
    public Object get(int index) {
    	// A negative index is clamped to token 0. No upper bound check is made here, so an index
    	// past fSize reads whatever the arrays hold.
    	int realIndex = index;
    	if(realIndex < 0) realIndex = 0;
    	IMExprToken result = new CursorMExprToken(realIndex * 2);
    	return result;
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractList#set(int, java.lang.Object)
     */
    public Object set(int index, Object obj) {
    	IMExprToken token = (IMExprToken)obj;
    	// Overwrites all five values of the slot in place and returns the argument rather than the
    	// previous token.
    	int i = index * 2;
    	fcharStartEnd[i] = token.getCharStart();
    	fcharStartEnd[i + 1] = token.getCharEnd();
    	ftypeIndex[i] = token.getType();
    	ftypeIndex[i + 1] = token.getTokenIndex();
    	fTexts[index] = token.getText();
    	return obj;
    }
    /* (non-Javadoc)
     * @see java.util.AbstractCollection#size()
     */
    public int size() {
    	return fSize;
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractList#add(int, java.lang.Object)
     */
    public void add(int index, Object element) {
		IMExprToken token = (IMExprToken)element;
		// fSize is raised before the growth check, so resize sizes the new arrays from the
		// incremented count. The token is written into slot index, and later entries are not
		// moved.
		fSize++;
    	int i = index * 2;
    	if(index >= fTexts.length) {
    		resize();
    	}
    	fcharStartEnd[i] = token.getCharStart();
    	fcharStartEnd[i + 1] = token.getCharEnd();
    	ftypeIndex[i] = token.getType();
    	ftypeIndex[i + 1] = token.getTokenIndex();
    	fTexts[index] = token.getText();
    }

	private void resize() {
		int newSize;
		// Growth goes to at least 100 slots, then to 1.7 times the count; for example, 200 tokens
		// give 340 slots.
		if(fSize < 100) {
			newSize = 100;
		}
		else
			newSize = (int)(fSize * 1.7);
		String[] tmpText = new String[newSize];
		int[] tmpStartEnd = new int[newSize * 2];
		int[] tmpTypeIndex = new int[newSize * 2];
		
		System.arraycopy(fTexts, 0, tmpText, 0, fTexts.length);
		System.arraycopy(fcharStartEnd, 0, tmpStartEnd, 0, fcharStartEnd.length);
		System.arraycopy(ftypeIndex, 0, tmpTypeIndex, 0, ftypeIndex.length);
		fTexts = tmpText;
		fcharStartEnd = tmpStartEnd;
		ftypeIndex = tmpTypeIndex;
	}
	
    /* (non-Javadoc)
     * @see java.util.AbstractList#remove(int)
     */
    public Object remove(int index) {
    	// Every later slot up to the end of the array, not just up to fSize, is shifted down by
    	// one. The method returns null rather than the removed token.
    	System.arraycopy(fTexts, index+1, fTexts, index, fTexts.length - (index + 1));
    	System.arraycopy(fcharStartEnd, (index + 1) * 2, fcharStartEnd, index * 2, fcharStartEnd.length - ((index + 1) * 2));
    	System.arraycopy(ftypeIndex, (index + 1) * 2 , ftypeIndex, index * 2, ftypeIndex.length - ((index + 1) * 2));
    	fSize--;
    	return null;
    }
    /* (non-Javadoc)
     * @see java.util.AbstractList#removeRange(int, int)
     */
    protected void removeRange(int fromIndex, int toIndex) {
    	// When the range runs to the end, only the size is cut and the old slots are left in
    	// place. Otherwise the tail is copied down; for example, fSize 10 with removeRange(2, 5)
    	// moves 5 tokens from 5 to 2 and leaves fSize at 7.
    	if(fSize == toIndex) 
    		fSize = fromIndex;
    	else {
			System.arraycopy(fTexts, toIndex, fTexts, fromIndex, (fSize - toIndex));
			System.arraycopy(fcharStartEnd, toIndex * 2, fcharStartEnd, fromIndex * 2, (fSize - toIndex) * 2);
			System.arraycopy(ftypeIndex, 2 * toIndex , ftypeIndex, fromIndex * 2, 2 * (fSize - toIndex));
			fSize -= toIndex - fromIndex;
    	}
    }
}
