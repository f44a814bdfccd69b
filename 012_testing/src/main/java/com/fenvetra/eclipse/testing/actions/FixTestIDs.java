/*
 * An editor action that repairs test ids in a Mathematica test file open in the source editor.
 * setActiveEditor enables the action only for test files and keeps the editor's file and
 * MathematicaDocument. run reparses the source model and applies every proposal from the empty-id
 * and missing-id quick-fix factories to the active editor. It then walks the parsed tests, keeps
 * the first test with each id, and replaces the id string of each later duplicate with text
 * produced from the DefaultTestId template.
 */
package com.fenvetra.eclipse.testing.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickFixCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.AbstractASTVisitor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.testing.TestUtilities;
import com.fenvetra.eclipse.testing.quickfixes.MultipleEmptyTestIdQuickFixFactory;
import com.fenvetra.eclipse.testing.quickfixes.MultipleMissingTestIdQuickFixFactory;
import com.fenvetra.eclipse.testing.quickfixes.TestIdQuickFixUtils;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class FixTestIDs implements IEditorActionDelegate  {

	/**
	 * Set by setActiveEditor and never cleared there, so both keep the values from the last editor
	 * that supplied them.
	 */
	MathematicaDocument fMathematicaDocument;
	IFile fFile;
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Disabled by default. Only a file-backed editor whose file is a Mathematica test file
		// enables it, though fFile is stored for any file-backed editor.
		action.setEnabled(false);
		if(targetEditor instanceof MathematicaSourceEditor) {
			MathematicaSourceEditor editor = (MathematicaSourceEditor) targetEditor;
			IEditorInput input = editor.getEditorInput();
			if (input instanceof FileEditorInput) {
				IFile file = ((FileEditorInput) input).getFile();
				if(ResourceTools.isMathematicaTestFile(file)) {
					action.setEnabled(true);
				}
				fFile = file;
			}
			IDocumentProvider documentProvider = editor.getDocumentProvider();
			if (documentProvider != null) {
				IDocument doc = documentProvider.getDocument(editor.getEditorInput());
				if(doc instanceof MathematicaDocument) {
					fMathematicaDocument = (MathematicaDocument)doc;	
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void run(IAction action) {
		
		if(fMathematicaDocument == null) {
			return;
		}
		
		MathematicaSourceModel model = fMathematicaDocument.getSourceModel();
		
		// Reparsing first lets the quick fixes and the later duplicate search see the current
		// text.
		model.forceReparse(false);

		// run any quick fixes related to Test Ids
		IWorkbenchPage wp = MEETPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if(wp!=null){
			IEditorPart activeEditor = wp.getActiveEditor();
			if(activeEditor != null && activeEditor instanceof MathematicaSourceEditor) {
				MathematicaSourceEditor mse = (MathematicaSourceEditor)activeEditor;
				ISourceViewer viewer = mse.getEditorSourceViewer();
				if(viewer != null) {
					// Empty ids are fixed first, then missing ones, both on the viewer of the
					// current active editor.
					runTestIdQuickFixes(viewer, new MultipleEmptyTestIdQuickFixFactory());
					runTestIdQuickFixes(viewer, new MultipleMissingTestIdQuickFixFactory());
				}
			}
		}
		// flush pending document events before searching for duplicate ids
		fMathematicaDocument.flushEvents();
		
		final List testexprsToFix = new ArrayList();
		final Set testIDSet = new HashSet();
		
		// collect tests whose id has already been seen
	    MExprVisitor visitor = new AbstractASTVisitor() {
	        // The first test seen with an id adds it to the set, and each later test with the same
	        // id is queued in visit order. Tests without an id are skipped. Returning true for
	        // non-test expressions keeps the walk going inside them.
	        public boolean visit(MNormal expr){
	        	if(!TestUtilities.isTestExpression(expr)) {
	        		return true;
	        	}

	        	String testID = TestUtilities.getTestIDString(expr, true);
	        	if(testID != null) {
	        		if(testIDSet.contains(testID)) {
	        			testexprsToFix.add(expr);
	        		} else {
	        			testIDSet.add(testID);
	        		}
	        	}
	        	// don't descend into test expressions
	        	return false;
	        }
	        
	    };
	    
		
		model.visitRootExpression(visitor);
		
		// replace duplicate test ids, last first so earlier offsets stay valid
		for (int i = testexprsToFix.size() - 1; i >= 0; i--) {
			MExpr test = (MExpr)testexprsToFix.get(i);
			MString testID = TestUtilities.getTestID(test,true);
			if(testID != null) {
				// The start offset of the whole test expression is the position given to the
				// template when a new id is generated.
				int[] rng = model.getSourceRange(test);
				if(rng != null) {
					int offset = rng[0];
					replaceTestId(model,offset, testID);
				}
			}
		}
	}
	
	/**
	 * Proposals are requested for offset 0 with the cached document and file, and each is applied
	 * in turn to that document.
	 */
	private void runTestIdQuickFixes(ISourceViewer viewer, IQuickAssistFactory quickFixFactory) {
		List changes = quickFixFactory.createProposalsIfApplicable(viewer, 0, fMathematicaDocument, fFile);
		for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
			QuickFixCompletionProposal currChange = (QuickFixCompletionProposal) iterator.next();
			currChange.apply(fMathematicaDocument);
		}
	}
	
	/**
	 * Generates the new id from the DefaultTestId template at the test's offset and writes it over
	 * the text between the quotes of the existing id string. Nothing changes if the id has no
	 * source range, and a bad location is logged rather than thrown.
	 */
	void replaceTestId(MathematicaSourceModel model, int offset, MString testId) {
		String toInsert = TestIdQuickFixUtils.getEvalutatedValueForTemplate(fFile, fMathematicaDocument, offset, "DefaultTestId", "");
		int[] rng = model.getSourceRange(testId);
		if(rng==null) {
			return;
		}
		int start = rng[0];
		int end = rng[1];
		
		try {
			// +1 and -1 skip quotes
			fMathematicaDocument.replace(start + 1, end - start - 1, toInsert);
		} catch (BadLocationException e) {
			MEETPlugin.log(IStatus.ERROR, e.toString(), e);
		}
	}

}
