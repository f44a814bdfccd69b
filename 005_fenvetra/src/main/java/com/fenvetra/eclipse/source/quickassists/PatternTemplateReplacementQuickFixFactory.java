/*
 * Builds a quick fix from pattern problem definitions when a semantic warning marker whose id
 * matches one of them covers the offset. Definitions contributed to PatternProblemDetector come
 * first, followed by those stored in this plugin's preferences. The first definition with a
 * matched marker, valid charStart and charEnd, a pattern and a non-blank template yields the
 * single proposal. Applying the proposal creates a NewTransformer from that pattern and template.
 * It then runs replaceAllNested through a DocumentTransformHandler on the document.
 */
package com.fenvetra.eclipse.source.quickassists;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickFixCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.source.SourceRefactorPlugin;
import com.fenvetra.eclipse.source.preferences.PatternProblemFixesPage;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector;
import com.fenvetra.eclipse.source.utils.DocumentTransformHandler;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternCreateException;
import com.fenvetra.mathematica.sourcemodel.replace.ITransformHandler;
import com.fenvetra.mathematica.sourcemodel.replace.NewTransformer;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public class PatternTemplateReplacementQuickFixFactory implements
		IQuickAssistFactory {

	@SuppressWarnings("unchecked")
	public List createProposalsIfApplicable(ITextViewer viewer, int offset,
			MathematicaDocument doc, IResource resource) {
		List retVal = new java.util.ArrayList();
		List patternDefs = new java.util.ArrayList();
		// Order matters: contributed definitions are tried before preference definitions, and the
		// first qualifying one wins.
		patternDefs.addAll( PatternProblemDetector.getAllContributedPatternProblemDefinitions());
		patternDefs.addAll( PatternProblemFixesPage.getPatternProblemDefinitions(
				SourceRefactorPlugin.getDefault().getPreferenceStore()) );
		
		Iterator iter = patternDefs.iterator();
		while ( iter.hasNext() ) {
			PatternProblemDetector.PatternProblemDefinition def = (PatternProblemDetector.PatternProblemDefinition) iter.next();
			
			String id = def.getId();

			// Definitions without an id cannot be matched against a marker's warning id, so they
			// are skipped.
			if ( id != null ) {
				// if we want to create a quick fix for this kind of marker, then figure
				// out if there's a marker attached to this location with the correct kind
				IMarker marker = QuickFixCompletionProposal.findMarkerForOffset(resource, offset, 
						"com.fenvetra.eclipse.MEET.SemanticWarningMarker", 
						"com.fenvetra.eclipse.MEET.warningIDs", id );
							
				if (marker != null) {
					// -1 is returned when the marker lacks the attribute, which the following
					// check treats as unusable.
					int start = marker.getAttribute("charStart", -1); //$NON-NLS-1$
					int end = marker.getAttribute("charEnd", -1); //$NON-NLS-1$					
					
					if ( start > -1 && end > -1 ) {
						if ( def.getPattern() != null && def.getTemplate() != null && def.getTemplate().trim().length() > 0) {
							retVal.add(new PatternTemplateReplacementQuickFix(viewer, def.getMessage(), start, end, def));
							// Returns as soon as one proposal exists, so at most one fix is
							// offered per call.
							return retVal;
						}
					}
				}
			}
		}

		return retVal;
	}	
	
	class PatternTemplateReplacementQuickFix extends QuickFixCompletionProposal {

		private PatternProblemDetector.PatternProblemDefinition fDef;
		
		/**
		 * start and end are accepted but not stored; apply does not use them.
		 */
		public PatternTemplateReplacementQuickFix(ITextViewer viewer,
				String msg, int start, int end, PatternProblemDetector.PatternProblemDefinition def) {
			super(viewer, msg);
			fDef = def;
		}
		
		public void apply(IDocument document) {
			// The cast requires the document passed in to be a MathematicaDocument.
			MathematicaDocument doc = (MathematicaDocument) document;
			
			MathematicaSourceModel sourceModel = doc.getSourceModel();
			// With no source model, apply does nothing.
			if ( sourceModel != null ) {				
				try {
					NewTransformer t = NewTransformer.create(fDef.getPattern(), 
							fDef.getTemplate());
					
					ITransformHandler transformHandler = new DocumentTransformHandler(doc);		
					// No marker range is passed to the transformer; the handler receives only the
					// document.
					t.replaceAllNested(transformHandler);
				} catch (PatternCreateException e) {
					MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}
			}			
		}
		
	}

}
