/*
 * Gathers quick assist proposals from the extensions registered at the QuickAssistProvider
 * extension point. On each request it flushes the MathematicaDocument's pending events and finds
 * the file resource behind the editor, if there is one. It then instantiates each extension's
 * class and asks those that implement IQuickAssistFactory for proposals at the caret offset.
 * Results are concatenated in extension order, and providers that throw are logged and skipped.
 * The remaining content assist hooks return null, so no context information or auto activation is
 * offered.
 */
package com.fenvetra.eclipse.MEET.editors.quickassist;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.MathematicaStatus;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/**
 * Controller class for the extension point 'com.fenvetra.eclipse.MEET.QuickAssistProvider'
 * <p>
 * Collects the code actions submitted to this extension point.
 */
public class QuickAssistContentProcessor implements IContentAssistProcessor {

	/**
	 * May be null; factories then get a null resource.
	 */
	private IEditorPart editor_;

    public QuickAssistContentProcessor(IEditorPart editor) {
    	this.editor_ = editor;
    }
	
	/**
	 * Main function which finds all QuickAssists and appends them to the result list.
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,
			int offset) {
		IDocument doc = viewer.getDocument();
		MathematicaDocument mathDoc = null;
		// Documents of any other type leave mathDoc null, and the factories receive null for it.
		if (doc instanceof MathematicaDocument) {
			mathDoc = (MathematicaDocument)doc;
			mathDoc.flushEvents();
		}
		IResource resource = null;
		IEditorInput editorInput = null;
		if (editor_ != null) {
			editorInput = editor_.getEditorInput();
			if (editorInput instanceof IFileEditorInput) {
				IFileEditorInput fileinput = (IFileEditorInput) editorInput;
				resource = fileinput.getFile();
			}
		}
		
		List allQuickAssists = new ArrayList();
		
		// find the extensions registered at the quick assist provider extension point
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// All extension points of the plugin namespace are scanned for the one with the matching
		// id. If none matches, exts stays null and an empty proposal array is returned.
		IExtensionPoint[] points = reg.getExtensionPoints("com.fenvetra.eclipse.MEET");
		IExtension[] exts = null;
		for (int i = 0; i < points.length; i++ ) {
			IExtensionPoint point = points[i];
			if (point.getUniqueIdentifier().equals("com.fenvetra.eclipse.MEET.QuickAssistProvider")) {
				exts = point.getExtensions();
			}
		}
		
		
		if (exts != null) {
			MathematicaSourceModel sourceModel = mathDoc != null ? mathDoc.getSourceModel() : null;
			if (doc instanceof MathematicaDocument) {
				MathematicaDocument mdoc = (MathematicaDocument) doc;
				mdoc.flushEvents();
			} else {
				if (sourceModel != null)
					sourceModel.forceReparse(false);
			}
			
			for (int i = 0; i < exts.length; i++) {
				IExtension currExtension = exts[i];
				IConfigurationElement []currElement = currExtension.getConfigurationElements();
				try {
					// Only the first configuration element of each extension is used, and a new
					// instance of its class is created on every request. An extension with no
					// elements throws here and is logged like any other failure.
					Object tempProv = currElement[0].createExecutableExtension("class");
					// Classes that do not implement the factory interface are ignored without
					// logging.
					if (tempProv instanceof IQuickAssistFactory) {
						IQuickAssistFactory prop = (IQuickAssistFactory)tempProv;
						List proposals = prop.createProposalsIfApplicable(viewer, offset, mathDoc, resource);
						if (proposals != null)
							allQuickAssists.addAll(proposals);
					}
				} catch (Exception e) {
					// Catching Exception keeps one failing provider from stopping the others.
					MEETPlugin.getDefault().getLog().log(new MathematicaStatus(IStatus.ERROR, e.getMessage(), e));
				}
			}
			
		}
		// Every item the factories return must be an ICompletionProposal, or toArray throws
		// ArrayStoreException.
		return (ICompletionProposal[])allQuickAssists.toArray(new ICompletionProposal[allQuickAssists.size()]);
	}

	/**
	 * Returning null here and in the methods below means no context information, no auto
	 * activation characters and no error message.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
