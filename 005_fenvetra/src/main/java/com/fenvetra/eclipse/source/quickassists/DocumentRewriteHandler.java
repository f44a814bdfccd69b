/*
 * Applies the edits collected by a ModelRewrite to an Eclipse document as one MultiTextEdit: a
 * zero-length edit becomes an insertion, any other a replacement of fLength characters at fOffset.
 * The doc argument must be an IDocument, and failures while applying are logged as warnings
 * instead of being thrown.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.mathematica.sourcemodel.rewrite.IRewriteHandler;
import com.fenvetra.mathematica.sourcemodel.rewrite.ModelRewrite;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

public class DocumentRewriteHandler implements IRewriteHandler
{

	/* (non-Javadoc)
	 * @see com.fenvetra.mathematica.sourcemodel.rewrite.IRewriteHandler#rewrite(java.util.List, java.lang.Object)
	 */
	public void rewrite(List edits, Object doc)
	{
		MultiTextEdit multi = new MultiTextEdit();
		
		
		for (Iterator iter = edits.iterator(); iter.hasNext();) {
			ModelRewrite.Edit currEdit = (ModelRewrite.Edit) iter.next();
			TextEdit edit;
			if (currEdit.fLength == 0)
			{	edit = new InsertEdit(currEdit.fOffset, currEdit.fText); }
			else { edit = new ReplaceEdit(currEdit.fOffset, currEdit.fLength, currEdit.fText); }
			// As children of one MultiTextEdit, all offsets refer to the document before any edit
			// is applied, so later edits need no adjustment for earlier ones.
			multi.addChild(edit);
		}
		
		try
		{	multi.apply((IDocument) doc);  }
		catch (MalformedTreeException e)  { MEETPlugin.log(IStatus.WARNING, e.getMessage(), e); }
		catch (BadLocationException e)	  { MEETPlugin.log(IStatus.WARNING, e.getMessage(), e); }
	}

}
