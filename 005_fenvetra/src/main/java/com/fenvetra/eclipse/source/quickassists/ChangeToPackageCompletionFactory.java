/*
 * Offers a "Convert to package" quick assist for a file whose source model is not already a
 * package, excluding test files. It applies the change by inserting BeginPackage and a Private
 * Begin at the top and End[] and EndPackage[] at the bottom. The space between the package-name
 * quotes becomes a linked position so the user types the name in place.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class ChangeToPackageCompletionFactory implements	IQuickAssistFactory
{

	public ChangeToPackageCompletionFactory()
	{
	}

	public List createProposalsIfApplicable(ITextViewer viewer, int offset,
			MathematicaDocument doc, IResource resource)
	{
		List retVal = new ArrayList();
		
		//This only applies to real .m files
		if (resource instanceof IFile)
			if (ResourceTools.isMathematicaTestFile((IFile)resource))
				return retVal;

		if (!doc.getSourceModel().isPackage())
			retVal.add(new ChangeToPackageCompletionProposal(viewer, doc));
		
		return retVal;
	}


	class ChangeToPackageCompletionProposal extends QuickAssistCompletionProposal
	{

		public ChangeToPackageCompletionProposal(ITextViewer viewer, MathematicaDocument doc)
		{
			super(viewer, "Convert to package");
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org.eclipse.jface.text.IDocument)
		 */
		public void apply(IDocument document)
		{
			String beginPackage = "\n\nBeginPackage[ \"";
			try
			{
				document.replace(0,0,beginPackage);
				String intermediate = " \"";
				// beginPackage is 17 characters long, so this space and quote go at offset 17 and
				// the next insert at 19, leaving the header as BeginPackage[ " " with the space at
				// offset 17.
				document.replace(beginPackage.length(), 0, intermediate);
				String beginPrivate = "] \n\nBegin[\"`Private`\"]\n";
				document.replace(beginPackage.length() + intermediate.length(), 0, beginPrivate);
				// Each append reads the current length, so End[] lands after the original text and
				// EndPackage[] after End[].
				document.replace(document.getLength(), 0, "\nEnd[]");				
				document.replace(document.getLength(), 0, "\n\nEndPackage[]\n\n");				
				
				//link
				List groupList = new ArrayList();
				List posList = new ArrayList();
				// Offset 17, length 1 is the space between the quotes, the linked field for the
				// package name.
				posList.add(new int[]{beginPackage.length(), 1});
				groupList.add(createLinkedPositionGroup(document, posList));
				setupLinkedModel(groupList, document);
			}
			catch (BadLocationException e)
			{ MEETPlugin.log(IStatus.ERROR, e.getMessage(), e); }
		}
		
	}
	
}
