/*
 * Wraps a JFace document as a source buffer: reads and edits go straight to the document, and its
 * change notifications become batched change events. Once a listener is added, the buffer listens
 * to the document and owns a background job. Each document change is handed to that job under
 * eventLock, and the job is rescheduled one second ahead, so a burst of typing leads to a single
 * run. While collecting, the job merges adjacent insertions and adjacent deletions. When it runs,
 * it sends the whole batch to the listeners as one event, after telling a MathematicaDocument
 * which range was touched.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractSourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBufferChangeEventListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

public class SourceBuffer extends AbstractSourceBuffer implements IDocumentListener
{
    /**
     * The wrapped document; every read and write of this buffer is delegated to it.
     */
    IDocument doc_;
    BackgroundEventJob eventJob_;
    /**
     * Guards the job's pending events and eventInQueue_, which are touched both by the thread that
     * edits the document and by the job's worker thread.
     */
    Object eventLock = new Object();
    
    /**
     * Set by the first event of a batch and cleared when the job takes that batch.
     */
    boolean eventInQueue_ = false;
    
    public SourceBuffer(IDocument doc)
    {
        doc_ = doc;
    }
    

	/**
	 * Each call registers this buffer on the document again and replaces eventJob_ with a new job,
	 * so later events go only to the newest job. Until the first call, eventJob_ is null and
	 * addEvent drops every change. DECORATE is the lowest job priority, so this job gives way to
	 * other work.
	 */
	public void addChangeEventListener(SourceBufferChangeEventListener l)
	{
		super.addChangeEventListener(l);
		doc_.addDocumentListener(this);
        eventJob_ = new BackgroundEventJob();
        eventJob_.setPriority(Job.DECORATE);
	}

    
    public int getLength()
    {
        return doc_.getLength();
    }
    
    /**
     * A bad index is turned into IndexOutOfBoundsException, so callers see the same failure as
     * with an array.
     */
    public char getCharAt(int i)
    {
        try {
            return doc_.getChar(i);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException("Invalid index: " + i);
        }
    }
    
    public void putCharAt(int pos, char value)
    {
        try {
            // The edit reaches the listeners through documentChanged.
            doc_.replace(pos, 0, Character.toString(value));
        } catch (BadLocationException e) {
            // An invalid position is logged and the character is not inserted.
            MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
        }
    }
    
    /**
     * On a bad range this logs and returns "", the same value a zero-length read gives.
     */
    public String get(int pos, int len)
    {
        try {
            return doc_.get(pos, len);
        } catch (BadLocationException e) {
            MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            return "";
        }
    }
    
    public void replace(int offset, int length, String text)
    {
        try {
            doc_.replace(offset, length, text);
        } catch (BadLocationException e) {
            MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
        }
    }
    
    public void set(String text)
    {
        doc_.set(text);
    }
    
    public String toString()
    {
        return doc_.get();
    }
    
    public int getLineOfOffset(int offset)
    {
        try {
            return doc_.getLineOfOffset(offset);
        } catch (BadLocationException e) {
            // FIXME: If we get a bad offset here, something is very, very wrong.
            return -1;
        }
    }

    // the listener to keep our MathematicaSourceModel up-to-date...
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent)
     */
    public void documentAboutToBeChanged(DocumentEvent event)
    {
        // ignore
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.IDocumentListener#documentChanged(org.eclipse.jface.text.DocumentEvent)
     */
    public void documentChanged(DocumentEvent event)
    {
        addEvent(new MEETSourceBufferChangeEvent(this, event));
    }


    /**
     * Debounces changes. For example, edits at 0 s, 0.3 s and 0.5 s schedule the job for 1.0 s,
     * then 1.3 s, then 1.5 s, so it runs once at about 1.5 s with all three events. Events that
     * arrive while no listener has been added are ignored.
     */
    protected void addEvent(MEETSourceBufferChangeEvent e)
    {
        if (eventJob_ != null) {
            synchronized (eventLock) {
                eventJob_.addDocumentEvent(e.getEvent());
                if (!eventInQueue_) {
                    eventInQueue_ = true;
                } else {
                    // Cancels the pending run so that the schedule below restarts the one-second
                    // delay from this event.
                    eventJob_.cancel();
                }
                eventJob_.schedule(1000);
            }
        }
    }
    
    class BackgroundEventJob extends Job {
        List eventList = new ArrayList();
        /**
         * The newest event, possibly already merged, that is not yet in eventList; it stays out of
         * the list so the next event can still be merged into it.
         */
        DocumentEvent lastEvent_ = null;
        
        public BackgroundEventJob() {
        	super("Document SourceBuffer Event thread");
        }
        
        /**
         * Called with eventLock held. Only two cases merge: an insertion that continues the
         * previous insertion, and a deletion that ends where the previous deletion began.
         */
        public void addDocumentEvent(DocumentEvent e)
        {
            if (lastEvent_ == null) {
                lastEvent_ = e;
                return;
            }
            
            // consolidate on-the-fly
            
            // two consequtive, contiguous insertions
            // two consequtive, contiguous deletions
            if (e.fDocument != lastEvent_.fDocument) {
                // Events from different documents are never merged; the held event is queued in
                // order.
                eventList.add(lastEvent_);
                lastEvent_ = e;
            } else {
                if (e.fLength == 0 && lastEvent_.fLength == 0) {
                    // two insertions
                    
                    // | lastEvent_ |
                    //              |     e      |
                    if (e.fOffset - lastEvent_.fOffset == lastEvent_.fText.length()) {
                        // Example: "ab" inserted at offset 10, then "c" at offset 12; 12 - 10
                        // equals 2, the length of "ab", so the two become one insertion of "abc"
                        // at 10.
                        lastEvent_ = new DocumentEvent(lastEvent_.fDocument,
                                lastEvent_.fOffset, 0, lastEvent_.fText + e.fText);
                        return;
                    }

                } else if ((e.fText == null || e.fText.length() == 0) &&
                        (lastEvent_.fText == null || lastEvent_.fText.length() == 0)){
                    // two deletions
                    
                    //              | lastEvent_ |
                    //   | e |     
                    if (e.fOffset + e.fLength == lastEvent_.fOffset) {
                        // Example: 3 characters deleted at offset 10, then 2 at offset 8
                        // (backspacing); 8 + 2 = 10, so they become one deletion of 5 at offset 8.
                        // Repeated deletions at the same offset, as the Delete key makes, fail
                        // this test and stay separate.
                        lastEvent_ = new DocumentEvent(lastEvent_.fDocument,
                                e.fOffset, e.fLength + lastEvent_.fLength, "");
                        return;
                    }
                }

                // they do not coalesce...
                eventList.add(lastEvent_);
                // The held event is queued in its original order and e becomes the new merge
                // candidate.
                lastEvent_ = e;
            }
        }
        
        /**
         * Takes the batch while holding the lock and fires it after the lock is released, so new
         * edits can queue while listeners are still working.
         */
        public IStatus run(IProgressMonitor monitor)
        {
            DocumentEvent[] events;
            synchronized (eventLock) {
                if (lastEvent_ != null)
                    eventList.add(lastEvent_);
                events = (DocumentEvent[])eventList.toArray(new DocumentEvent[eventList.size()]);
                // Starts an empty list for the next batch; the array already holds this batch.
                eventList = new ArrayList();
                lastEvent_ = null;
                if (eventInQueue_) {
                    eventInQueue_ = false;
                }
            }
            
            // One change event carries every collected event, in the order they arrived.
            MEETSourceBufferChangeEvent changeEvent = new MEETSourceBufferChangeEvent(SourceBuffer.this, events);
            
            // The document is told the combined range before any listener sees the event.
            if (doc_ instanceof MathematicaDocument) {
                ((MathematicaDocument)doc_).addLoggerModelEvents(changeEvent.getMinOffset(), changeEvent.getMaxLength());
            }
            // Listeners are called on the job's worker thread, not on the UI thread.
            fireEvent(changeEvent);
                
            return Status.OK_STATUS;
        }
    }

}
