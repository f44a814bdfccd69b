/*
 * Wraps either a single DocumentEvent or an array of them as a source buffer change. Single-change
 * accessors read the lone event and indexed accessors read the array. Either kind returns 0 when
 * the event was built in the other form. For an array it also derives the smallest affected offset
 * and the length of the span covering all changes; these are computed lazily and cached.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBufferChangeEvent;

import org.eclipse.jface.text.DocumentEvent;

public class MEETSourceBufferChangeEvent implements SourceBufferChangeEvent
{
    SourceBuffer src_;

    DocumentEvent event_;

    DocumentEvent[] events_; // if non-null, then this is an array event

    /**
     * -1 marks "not yet computed"; both are filled together by calculate.
     */
    int minOffset_, maxLength_;

    public MEETSourceBufferChangeEvent(SourceBuffer s, DocumentEvent event)
    {
        src_ = s;
        event_ = event;
        events_ = null;
        minOffset_ = maxLength_ = -1;
    }

    public MEETSourceBufferChangeEvent(SourceBuffer s, DocumentEvent[] events)
    {
        src_ = s;
        event_ = null;
        events_ = events;
        minOffset_ = maxLength_ = -1;
    }

    public SourceBuffer getSource()
    {
        return src_;
    }

    public DocumentEvent getEvent()
    {
        return event_;
    }

    public int getChangeNumber()
    {
        if (events_ == null) return 0;
        return events_.length;
    }

    public int getLength(int i)
    {
        // An index past the end, or a single-event wrapper, reads as length 0.
        if (events_ == null || i >= events_.length) return 0;
        DocumentEvent e = events_[i];
        return e.getLength();
    }

    public int getOffset(int i)
    {
        if (events_ == null || i >= events_.length) return 0;
        DocumentEvent e = events_[i];
        return e.getOffset();
    }

    /* for single change */
    public int getLength()
    {
        if (event_ == null) return 0;
        return event_.getLength();
    }

    public int getOffset()
    {
        if (event_ == null) return 0;
        return event_.getOffset();
    }
    
    public int getTextLength()
    {
        if( event_ == null )    return 0;
        String txt = event_.getText();
        // A pure deletion has null text and reports 0.
        return (txt == null) ? 0  : txt.length();
    }

    /* for composite change, max and min */
    public int getMaxLength()
    {
        // The cache is retried on each call while it still holds -1, as it does after an empty
        // array.
        if (maxLength_ == -1) calculate();
        return maxLength_;
    }

    public int getMinOffset()
    {
        if (minOffset_ == -1) calculate();
        return minOffset_;
    }

    /**
     * Worked example: event A at offset 10 removing 3 chars with text "ab" gives min 9 (stepped
     * back) and max 9+2=11. Event B at offset 4, length 0, text "" gives min 4 and max 4+2=6.
     * Together that is minOffset_ 4 and maxOffset 11, so maxLength_ = 11-4+1 = 8.
     */
    void calculate()
    {
        minOffset_ = -1;
        maxLength_ = -1;

        // An empty array leaves both values at -1.
        if (events_.length == 0) return;

        int testMin = events_[0].fOffset;
        if (events_[0].fLength > 0 && testMin > 0) testMin--; // step back one char when text was removed
        String text = events_[0].fText;
        int len = text == null ? 0 : text.length();
        if (len == 0) len = 2; // empty replacement text counts as length 2
        int testMax = testMin + len;

        int maxOffset = testMax;
        minOffset_ = testMin;

        for (int i = 1; i < events_.length; i++) // mins and max from remaining
        {
            testMin = events_[i].fOffset;
            if (events_[i].fLength > 0 && testMin > 0) testMin--; // step back one char when text was removed
            text = events_[i].fText;
            len = text == null ? 0 : text.length();
            if (len == 0) len = 2; // empty replacement text counts as length 2
            testMax = testMin + len;

            if (testMin >= 0 && testMin < minOffset_) // if minOffset_ is still -1,
                                                // won't beat it
                minOffset_ = testMin;
            if (testMax > maxOffset) maxOffset = testMax;
        }

        // The +1 makes the length inclusive of the end offset.
        maxLength_ = maxOffset - minOffset_ + 1;
    }
}
