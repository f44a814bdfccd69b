/*
 * Adapts a JFace document to the source buffer interface, forwarding reads and edits to it.
 * Document failures become logged errors, -1, an empty string or IndexOutOfBoundsException,
 * depending on the method. Each edit made through the buffer, and each document change seen once a
 * listener is registered, fires a change event spanning the whole document from offset 0 to its
 * current length, not the edited range.
 */
package com.fenvetra.eclipse.source.refactor.refactorings.patternreplace;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractSourceBuffer;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.DefaultSourceBufferChangeEvent;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.SourceBufferChangeEventListener;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

public class DocumentSourceBuffer extends AbstractSourceBuffer implements IDocumentListener {

	IDocument doc_;
	
	public DocumentSourceBuffer(IDocument doc) {
		doc_ = doc;
	}
	
    public void addChangeEventListener(SourceBufferChangeEventListener l) {
        super.addChangeEventListener(l);
        // The buffer only starts watching the document when a listener is registered, so direct
        // document edits made before that fire nothing.
        doc_.addDocumentListener(this);
    }
	
	@Override
	public int getLength() {
		return doc_.getLength();
	}

	@Override
	public char getCharAt(int i) {
		try {
			return doc_.getChar(i);
		}
		
		catch (BadLocationException e) {
			throw new IndexOutOfBoundsException("Invalid index: " + i);
		}
	}
	
    public void putCharAt(int pos, char value) {
    	try {
    		// Inserts rather than overwrites: with text "ab", putCharAt(1, 'x') gives "axb".
    		doc_.replace(pos, 0, Character.toString(value));
            fireEvent(new DefaultSourceBufferChangeEvent(this, 0, doc_.getLength(), 0, doc_.getLength()));

    	} catch(BadLocationException e) {
    		MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
    	}
    }	
    
	public String get(int pos, int len) {
		try {
			return doc_.get(pos, len);
			
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR,  e.getMessage(), e);
			// A bad range is logged and read as empty text, so callers cannot tell it apart from a
			// zero-length read.
			return "";
		}
	}
	
	/**
	 * This is the method that should be used for replacing text in the document
	 * @param offset
	 * @param length
	 * @param text
	 */
	public void replace(int offset, int length, String text) {
    	try {
    		doc_.replace(offset, length, text);
            // Once the buffer is registered as a document listener, documentChanged also fires for
            // this edit, so listeners may receive the whole-document event twice.
            fireEvent(new DefaultSourceBufferChangeEvent(this, 0, doc_.getLength(), 0, doc_.getLength()));			
    	} catch (BadLocationException e) {
    		MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
    	}	
	}
	
	public void set(String text) {
		doc_.set(text);
        fireEvent(new DefaultSourceBufferChangeEvent(this, 0, doc_.getLength(), 0, doc_.getLength()));
	}

	public String toString() {
		return doc_.get();
	}

	@Override
	public int getLineOfOffset(int offset) {
		try {
			return doc_.getLineOfOffset(offset);
		}
		
		catch (BadLocationException e) {
			return -1;
		}
	}

	@Override
	public void documentAboutToBeChanged(DocumentEvent event) {
		
	}

	
	@Override
	public void documentChanged(DocumentEvent event) {
        fireEvent(new DefaultSourceBufferChangeEvent(this, 0, doc_.getLength(), 0, doc_.getLength()));
	}

}
