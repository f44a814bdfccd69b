/*
 * A JFace document that builds a Mathematica source model over itself on first request and passes
 * each edit on to it. Each change reaches the model at once and is also queued in a background
 * job. The job merges adjacent typing or deleting and, once edits pause for a delay set in
 * preferences, fires one batched event to the buffer's listeners and reports its range to an
 * optional editor logger. A document at or over the parsing size limit gets an empty model and no
 * buffer, so flushEvents, cancelUpdate and dispose do nothing for it.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractSourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.EmptySourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBufferChangeEventListener;
import com.fenvetra.eclipse.MEET.loggers.EditorLogger;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

public class MathematicaDocument extends Document {
    /**
     * Set once, on the first getSourceModel call; it is never replaced afterwards.
     */
    MathematicaSourceModel model_;
    /**
     * Stays null when the document was too large for a real model at the first getSourceModel
     * call.
     */
    DocumentSourceBuffer documentSourceBuffer_;
    EditorLogger logger_;
    /**
     * Copied into the model when the model is created, so it only has effect if a constructor set
     * it before then.
     */
    boolean DEBUG = false;
    private static final java.lang.String DOCUMENT_DEBUG = "com.fenvetra.eclipse.MEET/debug/document";

    /**
     * Presents the document as an AbstractSourceBuffer and turns document edits into buffer change
     * events. BadLocationException is handled differently per method: getCharAt rethrows as
     * IndexOutOfBoundsException, get logs and returns "", getLineOfOffset returns -1, and edits
     * are logged and dropped.
     */
    class DocumentSourceBuffer
    extends AbstractSourceBuffer
    implements IDocumentListener {
        IDocument doc_;
        BackgroundEventJob eventJob_;
        /**
         * Guards the job's pending-event state and eventInQueue_, which addEvent and run use from
         * different threads.
         */
        Object eventLock = new Object();
        /**
         * True from the first queued event until run drains the queue; it tells addEvent whether a
         * run is already pending.
         */
        boolean eventInQueue_ = false;
        // Get update timeout parameters
        private int delay_ = 1000;
        /**
         * A missing preference store keeps 1000 ms, and a zero or negative "EditorUpdateTimeout"
         * also falls back to 1000 ms.
         */
        public DocumentSourceBuffer(IDocument doc) {
            super();
            doc_ = doc;
            IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
            if (meetPrefs != null) {
                int delay = meetPrefs.getInt("EditorUpdateTimeout");
                if (delay > 0) {
                    delay_ = delay;
                } else {
                    delay_ = 1000;
                }
            }
        }
        
        /**
         * With eventJob_ null, addEvent drops any further events.
         */
        public void dispose() {
            MathematicaDocument.this.removeDocumentListener(this);
            eventJob_ = null;
        }
        
        /**
         * The buffer starts listening to the document only once it has a listener of its own. Each
         * call builds a new job, and DECORATE priority runs it behind more urgent jobs.
         */
        public void addChangeEventListener(SourceBufferChangeEventListener l) {
            super.addChangeEventListener(l);
            MathematicaDocument.this.addDocumentListener(this);
            eventJob_ = new BackgroundEventJob();
            eventJob_.setPriority(Job.DECORATE);
        }
        
        public int getLength() {
            return doc_.getLength();
        }

        public char getCharAt(int i) {
            try {
                return doc_.getChar(i);
            } catch (BadLocationException e) {
                throw new IndexOutOfBoundsException("Invalid index: " + i);        
            }
        }
        
        public void putCharAt(int pos, char value) {
            try {
                // Inserts rather than overwrites, since the replaced length is 0: putCharAt(3,'x')
                // on "abcd" gives "abcxd".
                doc_.replace(pos, 0, Character.toString(value));
            } catch (BadLocationException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            }
        }
        
        public String get(int pos, int len) {
            try {
                return doc_.get(pos, len);
            } catch (BadLocationException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            }
            return "";
        }
        
        public void replace(int offset, int length, String text) {
            try {
                doc_.replace(offset, length, text);
            } catch (BadLocationException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            }
        }    
        
        public void set(String text) {
            doc_.set(text);
        }
        
        public String toString() {
            return doc_.get();
        }  
        
        public int getLineOfOffset(int offset) {
            try {
                return doc_.getLineOfOffset(offset);
            } catch (BadLocationException e) {
                return -1;
            }
        }
        
        public void documentAboutToBeChanged(DocumentEvent event) {
            
        }

        /**
         * The model is told at once, while buffer listeners hear of the same change only after the
         * delay in addEvent.
         */
        public void documentChanged(DocumentEvent event) {
        	// pass the change on to the document's source model
        	getSourceModel().addDocumentEvent( new MEETSourceBufferChangeEvent(this, event) );
            // queue the change for the delayed background notification of listeners
        	addEvent(new MEETSourceBufferChangeEvent(this, event) );
        }
        /**
         * Debounces: while a run is pending, each new event cancels it and schedules it again
         * delay_ ms later, so listeners fire only after delay_ ms without edits. Events are
         * dropped when no job exists yet.
         */
        protected void addEvent(MEETSourceBufferChangeEvent e) {
            if (eventJob_ != null) {
                synchronized (eventLock) {
                    eventJob_.addDocumentEvent(e.getEvent());
                    if (!eventInQueue_) {
                        eventInQueue_ = true;
                    } else {
                        eventJob_.cancel();
                    }
                    eventJob_.schedule(delay_);
                }
            }
        }
        
        /**
         * lastEvent_ is the event still open for merging, and eventList holds the finished ones.
         * Both are used only under eventLock.
         */
        class BackgroundEventJob extends Job {
            List eventList = new ArrayList();
            DocumentEvent lastEvent_ = null;
            
            public BackgroundEventJob() {
                super("Document SourceBuffer Event thread");
            }
            /**
             * Merges into lastEvent_ where it can. Typing "a" at 10 and then "b" at 11 gives one
             * insert "ab" at 10, because 11-10 equals the length of "a". Backspacing a length-1
             * deletion at 5 and then one at 4 gives a deletion at 4 of length 2, because 4+1
             * equals 5. Anything else closes lastEvent_ into the list.
             */
            public void addDocumentEvent(DocumentEvent e) {
                if (lastEvent_ == null) {
                    lastEvent_ = e;
                    return;
                }
                if (e.fDocument != lastEvent_.fDocument) {
                    eventList.add(lastEvent_);
                    lastEvent_ = e;
                    return;

                }
                if (e.fLength == 0 && lastEvent_.fLength == 0) {
                    if ((e.fOffset - lastEvent_.fOffset) == lastEvent_.fText.length()) {
                        lastEvent_ = new DocumentEvent(lastEvent_.fDocument, lastEvent_.fOffset,
                                0, lastEvent_.fText + e.fText);
                        return;
                    }
                } else if ((e.fText == null || e.fText.length() == 0) &&
                        (lastEvent_.fText == null || lastEvent_.fText.length() == 0)) {
                    if ((e.fOffset + e.fLength) == lastEvent_.fOffset) {
                        lastEvent_ = new DocumentEvent(lastEvent_.fDocument, e.fOffset,
                                e.fLength + lastEvent_.fLength, "");
                        return;
                    }
                }               
                eventList.add((lastEvent_));
                lastEvent_ = e;
            }
            /**
             * Takes the queued events under the lock and fires them outside it, so new edits can
             * queue while listeners run. When nothing is queued, it fires nothing.
             */
            public IStatus run(IProgressMonitor monitor) {
                DocumentEvent[] events = null;
                boolean doIt = true;
                synchronized (eventLock) {
                    if(lastEvent_  != null) {
                        eventList.add(lastEvent_);
                    }
                    if (eventList.size() < 1) {
                        doIt = false;
                    } else {
                        events = (DocumentEvent[]) eventList.toArray(new DocumentEvent[eventList.size()]);
                        eventList = new ArrayList();
                        lastEvent_ = null;
                        // Once this is cleared, the next addEvent only schedules the job and does
                        // not cancel it first.
                        if (eventInQueue_) {
                            eventInQueue_ = false;
                        }
                    }
                }
                if (doIt) {
                    MEETSourceBufferChangeEvent changeevent =
                        new MEETSourceBufferChangeEvent(DocumentSourceBuffer.this, events);

                    if (logger_!= null) {
                        logger_.addModelEvents(changeevent.getMinOffset(),changeevent.getMaxLength());
                    }
                    try {
                        // Listener failures, including Errors, are logged as warnings so the job
                        // still returns OK.
                        fireEvent(changeevent);
                    } catch (Exception ex) {
                        MEETPlugin.log(IStatus.WARNING, ex.getMessage(), ex);
                    } catch (Throwable error) {
                        MEETPlugin.log(IStatus.WARNING, error.getMessage(), error);
                    }
                }
                return Status.OK_STATUS;
            }
        }
    }
    
    /**
     * DEBUG becomes true only when the debug option equals "true", ignoring case.
     */
    public MathematicaDocument(String contents) {
        super(contents);
        String option = Platform.getDebugOption(DOCUMENT_DEBUG);
        if (option != null) {
            DEBUG = option.equalsIgnoreCase("TRUE");
        }
    }
    
    public MathematicaDocument() {
        super();
        String option = Platform.getDebugOption(DOCUMENT_DEBUG);
        if (option != null) {
            DEBUG = option.equalsIgnoreCase("TRUE");
        }
    }
    
    /**
     * The logger is also added as a document listener, so it sees each raw edit as well as the
     * batched ranges from the job.
     */
    public void addEditorLogger(EditorLogger logger) {
        logger_ = logger;
        addDocumentListener(logger);
    }
    
    /**
     * Both callbacks only call toString on the event and discard the result.
     */
    void addListener() {
        addDocumentListener(new IDocumentListener() {

            public void documentAboutToBeChanged(DocumentEvent e) {
                e.toString();
            }

            public void documentChanged(DocumentEvent e) {
                e.toString();
            }
        });
    }
    
    /**
     * The size check runs only on the first call. A small document that later grows keeps its real
     * model, and a large one keeps the empty model. Incremental lexing and debug settings are
     * applied to either kind of model.
     */
    public MathematicaSourceModel getSourceModel() {
        if (model_ == null) {
            IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
        	boolean incrementalLex = meetPrefs.getBoolean("com.fenvetra.eclipse.editors.sourcemodel.incrementallexer");
            if (this.getLength() < 
            		ExtraPreferencesPage.getFileSizeLimitForParsing(meetPrefs)) {
            	documentSourceBuffer_ = new DocumentSourceBuffer(this);
            	model_ = new MathematicaSourceModel(documentSourceBuffer_);
            }
            // document too large; don't create a real source model
            else {
            	model_ = new EmptySourceModel();
            }
            model_.setIncrementalLexing(incrementalLex);

            if (DEBUG) model_.setDebug(true);
        }
        return model_;
    }
    
    public void addLoggerModelEvents(int offset, int length) {
        if (logger_ != null) {
            logger_.addModelEvents(offset, length);
        }
    }
    
    /**
     * Runs the job on the calling thread with a null monitor, so queued events fire now. A run
     * that is still scheduled later finds an empty queue and fires nothing.
     */
    public void flushEvents() {
        if (documentSourceBuffer_ != null) {
            documentSourceBuffer_.eventJob_.run(null);
        }
    }
    
    /**
     * Cancels any pending run and then waits for a run already in progress to finish, so no
     * batched event is being fired when this returns.
     */
    public void cancelUpdate() { 
        if (documentSourceBuffer_ == null) {
            return;
        }
        DocumentSourceBuffer.BackgroundEventJob bJob =documentSourceBuffer_.eventJob_;
        if (bJob != null) {
            documentSourceBuffer_.eventJob_.cancel();
            try {
                bJob.join();
            } catch (InterruptedException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
            }}
    }
    /**
     * Only detaches the buffer from the document; the model itself is left as it is.
     */
    public void dispose() {
        if (documentSourceBuffer_ != null) {
            documentSourceBuffer_.dispose();
        }
    }
}
