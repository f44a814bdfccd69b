/*
 * Holds editable text in a StringBuffer and serves it through the AbstractSourceBuffer read and
 * write methods; putCharAt and replace notify listeners through fireEvent after each change.
 */
package com.fenvetra.eclipse.MEET.utilities;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractSourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.DefaultSourceBufferChangeEvent;

/**
 * Source buffer over a string, for source models of text that is not open in an editor.
 */
public class StringSourceBufferImpl extends AbstractSourceBuffer
{
    private StringBuffer buffer_;
    public StringSourceBufferImpl(String content)
    {
        buffer_ = new StringBuffer(content);
    }
    public int getLength()
    {
        return buffer_.length();
    }
    public char getCharAt(int i)
    {
        return buffer_.charAt(i);
    }

    public void putCharAt(int pos, char value)
    {
        buffer_.setCharAt(pos, value);
        // The event reports the whole buffer, from 0 to the current length, as both the changed
        // and the new range, rather than just the one edited character.
        fireEvent(new DefaultSourceBufferChangeEvent(this,0,buffer_.length(),0,buffer_.length()));
    }

    public void replace(int offset, int length, String text)
    {
        // The end index is offset+length, so a length of 0 inserts text at offset without removing
        // anything.
        buffer_.replace(offset,offset+length,text);
        fireEvent(new DefaultSourceBufferChangeEvent(this,0,buffer_.length(),0,buffer_.length()));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return buffer_.toString();
    }
    public String get(int pos, int len)
    {
        return buffer_.substring(pos,pos+len);
    }

   
    public void set(String text)
    {
        buffer_.delete(0,buffer_.length());
        buffer_.append(text);
    }

    public int getLineOfOffset(int offset)
    {
        return 0;
    }
}
