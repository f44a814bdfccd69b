/*
 * Inserts Mathematica section-marker comments such as "(* ::Section:: *)" into the source, picking
 * Section, Subsection or Subsubsection from the command or action id. With a selection, the range
 * is widened to whole root expressions or moved to comment starts, and markers go before and after
 * it. Without a selection, one marker plus a title placeholder goes before the root expression,
 * the comment or the caret. Edits are applied as a DocumentChange holding a MultiTextEdit, after
 * the source model is reparsed. The class runs either as a command handler through the base
 * class's execute or as an editor action through run.
 */
package com.fenvetra.eclipse.source.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.mexpr.IMExprToken;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class AddSection extends BaseActionAndCommandHandler {
    /**
     * Key under which run(IAction) passes the action id in the event parameters.
     * determineDelimiterToInsert checks it before the command id.
     */
    private static final String COMMAND_ID_KEY = "CommandId"; //$NON-NLS-1$

    public boolean isEnabled() {
        return true;
    }

    @Override
    Object runWithEditor(ExecutionEvent event, MathematicaSourceEditor editor) {
        ISelection selection = null;
        event.getApplicationContext();
        String textToAdd = determineDelimiterToInsert(event);
        if (editor != null) {
            selection = editor.getSelectionProvider().getSelection();
            ITextSelection currentTextSelection = (ITextSelection) selection;
            int offset = currentTextSelection.getOffset();
            int length = currentTextSelection.getLength();
            IDocumentProvider docProvider = editor.getDocumentProvider();
            IDocument doc = docProvider.getDocument(editor.getEditorInput());

            Object adapter = editor.getAdapter(MathematicaSourceModel.class);
            if (adapter instanceof MathematicaSourceModel) {
                MathematicaSourceModel sourceModel = (MathematicaSourceModel) adapter;

                if (doc instanceof MathematicaDocument) {
                    MathematicaDocument mdoc = (MathematicaDocument) doc;
                    // Pending events are flushed and the model is reparsed before any lookup, so
                    // the token and expression offsets used below come from the current text.
                    mdoc.flushEvents();
                }

                sourceModel.forceReparse(true);
                try {

                    if (length > 0) {

                        //capture all text in selection even if it is in a comment.
                        int start = offset;
                        int end = start + length;

                        // The start snaps back to the start of the root expression that contains
                        // it. If no expression contains it, the start moves to the start of a
                        // comment token it sits in, or else stays where it is.
                        Expression leadingExpression = sourceModel.getRootExpressionForOffset(start);
                        if (leadingExpression != null) {
                            start = leadingExpression.getSourceRange()[0];
                        } else {
                            start = positionOutsideComment(sourceModel, start);
                        }

                        // The end snaps to one past the root expression containing it. For
                        // example, an expression spanning 5..12 inclusive gives end = 13.
                        Expression trailingExpression = sourceModel.getRootExpressionForOffset(end);
                        if (trailingExpression != null) {
                            //source range end is inclusive
                            end = trailingExpression.getSourceRange()[1] + 1;
                        } else {
                            end = positionOutsideComment(sourceModel, end);
                        }

                        DocumentChange change = new DocumentChange("Wrap in Section", doc);
                        MultiTextEdit multi = new MultiTextEdit();
                        change.setEdit(multi);
                        // Both inserts are children of one MultiTextEdit, so their offsets refer
                        // to the document before either insert and the opening marker does not
                        // shift the closing one.
                        multi.addChild(new InsertEdit(start, "\n(* ::" + textToAdd + ":: *)\n(* Region Title *)\n"));
                        // The closing marker has no "Region Title" line, only the level marker.
                        multi.addChild(new InsertEdit(end, "\n(* ::" + textToAdd + ":: *)\n"));
                        change.perform(new NullProgressMonitor());
                    } else {
                        //non selection case.
                        IMExprToken token = sourceModel.getTokenForOffset(offset);
                        boolean isComment = false;
                        if (token != null) {
                            //140 is the comment token type
                            isComment = (token.getType() == 140);
                        }
                        DocumentChange change = new DocumentChange("Add Section", doc);

                        Expression rootExpressionForOffset = sourceModel.getRootExpressionForOffset(offset);
                        // Priority order: the start of the enclosing root expression, then the
                        // start of the comment under the caret, then the caret itself.
                        int insertOffset = -1; //-1 means no edit
                        if (rootExpressionForOffset != null) {
                            int[] sourceRange = rootExpressionForOffset.getSourceRange();
                            // A root expression without a range, or with a negative start, leaves
                            // insertOffset at -1, so no edit is made.
                            if (sourceRange != null && sourceRange[0] > -1) {
                                insertOffset = sourceRange[0];
                            }
                        } else if (isComment) {
                            // token is non-null here, because isComment can only be true when a
                            // token was found.
                            insertOffset = token.getCharStart();
                        } else { // Whitespace outside of a root expression.
                            insertOffset = offset;
                        }

                        if (insertOffset > -1) {
                            MultiTextEdit multi = new MultiTextEdit();
                            change.setEdit(multi);
                            multi.addChild(new InsertEdit(insertOffset, "\n(* ::" + textToAdd + ":: *)\n(* Region Title *)\n"));
                            change.perform(new NullProgressMonitor());
                        }
                    }
                } catch (CoreException e) {
                    // Failures are logged as warnings and not rethrown; the method still returns
                    // null.
                    MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
                }
            }
        }

        return null;
    }

    /**
     * Moves a position that lies in a comment token (type 140) to the comment's start.
     */
    private int positionOutsideComment(MathematicaSourceModel sourceModel, int position) {
        IMExprToken token;
        token = sourceModel.getTokenForOffset(position);
        if (token != null) {
            // Positions with no token, or inside a non-comment token, come back unchanged.
            position = token != null && token.getType() == 140 ? token.getCharStart() : position;
        }
        return position;
    }

    /**
     * Get command and pull section from command id, default to section.
     */
    private String determineDelimiterToInsert(ExecutionEvent event) {
        // The parameter set by run(IAction) comes first; the command's own id is the fallback.
        String id = event.getParameter(COMMAND_ID_KEY);
        if (id == null) {
            Command command = event.getCommand();
            if (command != null) {
                id = command.getId();
            }
        }
        String textToAdd;
        // For example, an id ending in "AddSubSection" gives "Subsection". Any id without either
        // suffix, including this handler's command id, gives "Section".
        if (id.endsWith("AddSubSubSection")) {
            textToAdd = "Subsubsection";
        } else if (id.endsWith("AddSubSection")) {
            textToAdd = "Subsection";
        } else {
            textToAdd = "Section";
        }
        return textToAdd;
    }

    @Override
    public void run(IAction action) {
        // Until setActiveEditor has given the base class an editor, and so a handler service, the
        // action does nothing.
        if (fHandlerService == null) {
            return;
        }
        try {
            Map arguments = new HashMap();
            arguments.put(COMMAND_ID_KEY, action.getId());
            // The event carries no application context, so execute falls back to the editor
            // remembered by setActiveEditor. The action id stored under COMMAND_ID_KEY picks the
            // section level.
            ExecutionEvent event = new ExecutionEvent(null, arguments, null, null);
            execute(event);
        } catch (Exception e) {
            MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
        }
    }

    @Override
    String getCommandId() {
        // The base class also uses this id to look up the command in the window's command service.
        return "com.fenvetra.eclipse.source.actions.AddSection";
    }

}
