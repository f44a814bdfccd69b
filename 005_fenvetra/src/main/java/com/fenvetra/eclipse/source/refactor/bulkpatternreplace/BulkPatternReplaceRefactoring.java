/*
 * Rewrites every Mathematica source file under one resource with a chosen set of pattern
 * replacement rules, as an LTK refactoring. The constructor takes the available definitions, and
 * setMigrationIds must be called before createChange. createChange looks up each selected ID in
 * fPatterns, compiles the rules into one NewTransformer and applies it to an in-memory Document
 * for each file. Each file whose document changed adds a TextFileChange to a CompositeChange,
 * while both condition checks return a new, empty RefactoringStatus.
 */
package com.fenvetra.eclipse.source.refactor.bulkpatternreplace;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.ResourceTools;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector;
import com.fenvetra.eclipse.source.quickassists.DocumentRewriteHandler;
import com.fenvetra.eclipse.source.refactor.refactorings.patternreplace.DocumentSourceBuffer;
import com.fenvetra.eclipse.source.search.ResourceCollector;
import com.fenvetra.eclipse.source.utils.DocumentTransformHandler;
import com.fenvetra.mathematica.sourcemodel.matcher.PatternRule;
import com.fenvetra.mathematica.sourcemodel.matcher.Transformer;
import com.fenvetra.mathematica.sourcemodel.matcher.patternobjects.PatternCreateException;
import com.fenvetra.mathematica.sourcemodel.replace.NewTransformer;
import com.fenvetra.mathematica.sourcemodel.rewrite.IRewriteHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringTickProvider;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

/**
 * Applies the pattern replacements selected on a BulkPatternReplacePage.
 */
public class BulkPatternReplaceRefactoring extends Refactoring {

    /**
     * IDs of the rules to apply; must be set before createChange, which calls toArray on it.
     */
    private Set/*<String>*/ fSelectedMigrations;

    private IResource fSelectedResource;
    /**
     * All definitions on offer; getPatternDefinition resolves the selected IDs against this set,
     * and the page's viewer is built from it.
     */
    private final Set/*<PatternProblemDefinition>*/ fPatterns;

    public BulkPatternReplaceRefactoring(IResource selectedResource, Set patterns) {
        fSelectedResource = selectedResource;
        fPatterns = patterns;
    }

    protected RefactoringTickProvider doGetRefactoringTickProvider() {
        // Tick weights for initial check, final check, change creation and change initialization,
        // so all progress is assigned to createChange.
        return new RefactoringTickProvider(0, 0, 100, 0);
    }

    public RefactoringStatus checkFinalConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        return new RefactoringStatus();
    }

    public RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException,
            OperationCanceledException {
        return new RefactoringStatus();
    }

    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        CompositeChange cc = new CompositeChange(fSelectedResource.getName());
        // The IDs are copied in the set's iteration order, which becomes the order of rules given
        // to the transformer.
        final String[] patternReplacementIds = (String[]) fSelectedMigrations.toArray(new String[fSelectedMigrations.size()]);
        
        List/*<PatternRule>*/ patternList = new ArrayList/*<PatternRule>*/();
        for (int i = 0; i < patternReplacementIds.length; i++) {
            com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition currDef = getPatternDefinition(patternReplacementIds, i);
            // Each definition becomes a PatternRule of its pattern and template, in the same order
            // as the IDs.
            PatternRule pt = new PatternRule(currDef.getPattern(), currDef.getTemplate());
            patternList.add(pt);
        }
        NewTransformer transformerN = null;
        try {
            transformerN = NewTransformer.create(patternList);
        } catch (PatternCreateException e1) {
            // If the rules fail to compile, the error is logged and the still-empty composite
            // change is returned, so no file is edited.
            MEETPlugin.log(IStatus.ERROR, e1.getMessage(), e1);
            return cc; 
        }


        List rootResources = new ArrayList();
        rootResources.add(fSelectedResource);
        List workResources = ResourceCollector.collectFrom(rootResources, false);
        
        // Progress has one unit per collected resource, whether or not it turns out to be a source
        // file.
        pm.beginTask("Pattern Replace", workResources.size());
        for (Iterator iter = workResources.iterator(); iter.hasNext();) {
            pm.worked(1);
            IResource currFile = (IResource) iter.next();
            pm.setTaskName(currFile.getName());
            if (currFile instanceof IFile && ResourceTools.isMathematicaSourceFile((IFile) currFile)) {
                IFile file = (IFile) currFile;
                // get the source file
                try {
                    // The file is edited as an in-memory Document; a CoreException from
                    // getContents is not caught here and leaves createChange.
                    Document doc = new Document(Utils.getInputStreamAsString(file.getContents()));
                    int oldDocumentLength = doc.getLength();
                    // Length and stamp taken before transforming tell later how much original text
                    // to replace and whether the document was edited at all.
                    long docModificationStamp = doc.getModificationStamp();
                    TextFileChange tfc = new TextFileChange(file.getName(), file);
                    tfc.setEdit(new MultiTextEdit());
                    
                    /** technique 0 : use one pattern at a time.
                     */
                    /** technique 1 : use a set of replacement rules at a time using a replacement list.
                     */
                    /** technique 2 : use a set of rules at a time wrapped up in a Transformer.
                     */
                    int technique = 1;
                    if (technique == 1) {
                        // The transformer's edits reach doc through this handler, which is what
                        // the stamp check afterwards detects.
                        DocumentTransformHandler handler = new DocumentTransformHandler(doc);
                        transformerN.replaceAllRepeated(handler);
                    }
                    else if (technique == 2) {
                        MathematicaSourceModel input = new MathematicaSourceModel(new DocumentSourceBuffer(doc));
                        transformBulk(input, patternReplacementIds, doc);
                    }
                    else /* (technique == 0) */{
                        MathematicaSourceModel input = new MathematicaSourceModel(new DocumentSourceBuffer(doc));
                        int patternNumber = 0;
                        for (int i = 0; i < patternReplacementIds.length; i++) {
                            patternNumber++;
                            pm.setTaskName(currFile.getName() + "(Rule " + patternNumber + ")");
                            com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition currDef = getPatternDefinition(patternReplacementIds, i);
                            //
                            // Use the current technique of transformation one rule at a time. 
                            //
                            Transformer transformer = Transformer.create(currDef.getPattern(), currDef.getTemplate());
                            IRewriteHandler handler = new DocumentRewriteHandler();
                            transformer.transform(input, doc,  handler);
                            
                            if (pm.isCanceled()) {
                                return cc;
                            }
                        }
                        
                    }
                    // A changed document becomes one edit replacing the whole original text, e.g.
                    // ReplaceEdit(0, 120, newText) for a 120-character file; unchanged files add
                    // no change.
                    if (docModificationStamp != doc.getModificationStamp()) {
                        tfc.addEdit(new ReplaceEdit(0, oldDocumentLength, doc.get()));
                        cc.add(tfc);
                    }
                } catch (IOException e) {
                    // A read failure is logged and only that file is skipped.
                    MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
                }
            }
            // On cancel, the changes gathered so far are returned without calling pm.done.
            if (pm.isCanceled()) {
                return cc;
            }
        }
        pm.done();
        return cc;
    }

    /**
     * Builds one Transformer from all selected rules and runs it over the parsed model, writing
     * rewrites into doc through a DocumentRewriteHandler.
     */
    void transformBulk(MathematicaSourceModel input, final String[] patternReplacementIds, Document doc) {
        List/*<PatternRule>*/ patternList = new ArrayList/*<PatternRule>*/();
        for (int i = 0; i < patternReplacementIds.length; i++) {
            com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition currDef = getPatternDefinition(patternReplacementIds, i);
            PatternRule pt = new PatternRule(currDef.getPattern(), currDef.getTemplate());
            patternList.add(pt);
        }
        Transformer transformer = Transformer.create(patternList);
        IRewriteHandler handler = new DocumentRewriteHandler();
        transformer.transform(input, doc,  handler);
    }

    /**
     * Linear search of fPatterns for the definition whose non-null ID equals
     * patternReplacementIds[i]; with duplicate IDs the first in iteration order wins, and null is
     * returned when nothing matches.
     */
    private com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition getPatternDefinition(final String[] patternReplacementIds, int i) {
        String currId = patternReplacementIds[i];
        for (Iterator patternIter = fPatterns.iterator(); patternIter.hasNext(); ) {
            com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition currDef = (com.fenvetra.eclipse.source.problemdetectors.pattern.PatternProblemDetector.PatternProblemDefinition) patternIter.next();
            if (currDef.getId() != null && currDef.getId().equals(currId)) {
                return currDef;
            }
        }
        return null;
    }

    public String getName() {
        return "Migration to Mathematica 6.0 code";
    }

    public void setMigrationIds(Set/*<String>*/ selectedMigrations) {
        // The set is kept by reference, so later changes to it by the caller are seen by
        // createChange.
        fSelectedMigrations = selectedMigrations;
    }

    public Set getPatterns() {
        return fPatterns;
    }
}
