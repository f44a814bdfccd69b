/*
 * Stores tokens as a list backed by parallel arrays: two int slots per token for character start
 * and end, two for type and token index, and one text slot. get hands out cursor tokens that read
 * those arrays at call time, so a cursor sees later set or shift changes at its slot instead of a
 * snapshot. add and set copy a token's fields into the slots, add grows the arrays when needed,
 * and remove and removeRange shift later slots down.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel;

import com.fenvetra.mexpr.IMExprToken;
import com.fenvetra.mexprparser.MExprToken;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Storage of tokens.
 * 
 * Impl. Notes:
 * Tokens are implemented as CursorMExprToken bound to this lists position. Tokens and
 * numberlist are pre-allocated to avoid frequent array resize operations.
 *
 */
public class TokenStorage extends AbstractList implements RandomAccess
{	 
 	/**
 	 * Token n uses slots 2n and 2n+1: type then token index here, start then end in fcharStartEnd.
 	 */
 	int[] ftypeIndex;
 	int[] fcharStartEnd;
 	String[] fTexts;
 	int fSize;
 	MExprToken fFlyWeight = new MExprToken();
 	
 	public TokenStorage(int capacity)
 	{
 		// Doubled because each token takes two int slots per array, while fTexts needs one.
 		ftypeIndex = new int[capacity * 2];
 		fcharStartEnd = new int[capacity * 2];
 		fTexts = new String[capacity];
 		fSize = 0;
 	}
 	
    public Object get(final int index)
    {
       int realIndex = index;
 		if (realIndex < 0)
 		{
 			realIndex = 0;
 		}
 		// The cursor stores the array offset, not the list index; a negative index reads token 0.
 		IMExprToken token = new CursorMExprToken(realIndex * 2);
 		return token;
    }
    		    
	@Override
	public Object set(int index, Object obj)
	{
		IMExprToken token = (IMExprToken)obj;
		int i = index * 2;
		fcharStartEnd[i] = token.getCharStart();
		fcharStartEnd[i+1] = token.getCharEnd();
		ftypeIndex[i] = token.getType();
		ftypeIndex[i+1] = token.getTokenIndex();
		fTexts[index] = token.getText();
		return obj;		
	}

	@Override
	public int size()
	{
		return fSize;
	}

	@Override
	public void add(int index, Object element)
	{	
		IMExprToken token = (IMExprToken)element;
		fSize++;
		int i = index * 2;
		if (index >= fTexts.length)
		{
			resize();
		}
		fcharStartEnd[i] = token.getCharStart();
		fcharStartEnd[i+1] = token.getCharEnd();
		ftypeIndex[i] = token.getType();
		ftypeIndex[i+1] = token.getTokenIndex();
		fTexts[index] = token.getText();
	}

	private void resize()
	{
		int newSize;
		// Grows to 100 tokens when small, else by 1.7, e.g. fSize 200 gives 340.
		if (fSize < 100)
		{
			newSize = 100;
		} else
		{
			newSize = (int)(fSize * 1.7);
		}
		String[] tmpText = new String[newSize];
		int[] tmpStartEnd = new int[newSize*2];
		int[] tmpTypeIndex = new int[newSize*2];
		
		System.arraycopy(fTexts, 0, tmpText, 0, fTexts.length);
		System.arraycopy(fcharStartEnd, 0, tmpStartEnd, 0, fcharStartEnd.length);
		System.arraycopy(ftypeIndex, 0, tmpTypeIndex, 0, ftypeIndex.length);

		fTexts = tmpText;
		fcharStartEnd = tmpStartEnd;
		ftypeIndex = tmpTypeIndex;
	}

	@Override
	public Object remove(int index)
	{
		System.arraycopy(fTexts, index+1, fTexts, index, fTexts.length - index - 1);
		System.arraycopy(fcharStartEnd, (index+1)*2, fcharStartEnd, index*2, fcharStartEnd.length - (index+1)*2);
		System.arraycopy(ftypeIndex, (index+1)*2, ftypeIndex, index*2, ftypeIndex.length - (index+1)*2);
		fSize--;
		return null;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex)
	{
		// Dropping a tail range only lowers fSize; otherwise the fSize - toIndex entries after it
		// move down, e.g. size 10, range [2,5) moves 5 entries and leaves size 7.
		if (fSize == toIndex)
		{
			fSize = fromIndex;
		} else
		{
			System.arraycopy(fTexts, toIndex, fTexts, fromIndex, fSize - toIndex);
			System.arraycopy(fcharStartEnd, toIndex*2, fcharStartEnd, fromIndex*2, (fSize - toIndex)*2);
			System.arraycopy(ftypeIndex, toIndex*2, ftypeIndex, fromIndex*2, (fSize - toIndex)*2);
			fSize -= (toIndex - fromIndex);
		}
	}

	private class CursorMExprToken extends MExprToken implements IMExprToken
	{
		private int fIndex;

		public CursorMExprToken(int index)
		{
			fIndex = index;
		}

		@Override
		public int getCharStart()
		{
			return fcharStartEnd[fIndex];
		}

		@Override
		public int getCharEnd()
		{
			return fcharStartEnd[fIndex+1];
		}
		
		@Override
		public String getText()
		{
			// fIndex is an int offset, so halving it yields the text slot.
			return fTexts[fIndex/2];
		}
		
		@Override
		public int getType()
		{
			return ftypeIndex[fIndex];
		}
		
		@Override
		public int getTokenIndex()
		{
			return ftypeIndex[fIndex + 1];
		}
	}
}
