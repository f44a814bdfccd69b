/*
 * Supplies hover text both for whole lines in the ruler (IAnnotationHover) and for regions of
 * editor text (ITextHover). Both paths first look for a problem marker on the editor's file and
 * show its long-text attribute. The line hover wants a marker that starts on the line. The text
 * hover wants a marker whose span encloses the hovered region. When the text hover finds no such
 * marker, it builds the text from the project model: usage message, function template attributes
 * and options, and the fully qualified name, wrapped to 60 columns. getHoverRegion picks the
 * region that the text hover later reads: either a marker's span or the symbol at the offset.
 */
package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.utils.CodeUtilities;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.utilities.MathematicaDocumentUtils;
import com.fenvetra.eclipse.MEET.utilities.StringUtilities;
import com.fenvetra.mexpr.MSymbol;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IFileEditorInput;

/**
 * helper class for code assist hover info
 */
public class HoverInfo implements IAnnotationHover, ITextHover
{
    /**
     * Queried for the MathematicaProjectModel adapter each time usage text is built.
     */
    MathematicaSourceEditor editor_;

    /**
     * Stays null when the editor input is not a file input, and then no problem markers are ever
     * found.
     */
    IResource file_;

    /**
     * Only used to wrap the final usage text to a width of 60.
     */
    CodeUtilities processor_;

    public HoverInfo(MathematicaSourceEditor editor)
    {
        editor_ = editor;
        // Only a file-backed input has a resource to carry markers.
        if (editor_.getEditorInput() instanceof IFileEditorInput)
        {
            IFileEditorInput fileInput = (IFileEditorInput) editor_.getEditorInput();
            file_ = fileInput.getFile();
        }

        processor_ = new CodeUtilities();
    }

    /**
     * @see IAnnotationHover#getHoverInfo(ISourceViewer, int)
     */
    public String getHoverInfo(ISourceViewer sourceViewer, int lineNumber)
    {
        IDocument doc = sourceViewer.getDocument();
        // -1 lets the catch block tell whether the first lookup failed (a bad line, so no hover)
        // or only the second one (the last line).
        int offset1 = -1, offset2 = -1;
        try
        {
             offset1 = doc.getLineOffset(lineNumber);
             // The next line's start makes a half-open range [offset1, offset2) for this line.
             offset2 = doc.getLineOffset(lineNumber + 1);
        }
        catch (BadLocationException e)
        {
            // no following line: the range runs to the end of the document
            if( offset1 == -1 )
                return null;
            // Past the last character by one, so a marker starting at the very end still counts:
            // with a document of length 10, offset2 becomes 11 and a marker starting at 10 passes
            // start < offset2.
            offset2 = doc.getLength() + 1;
        }
        // true selects the test "marker starts inside the line".
        IMarker prob = getProblemMarker(offset1, offset2, true);
        if (prob == null)
            return null;
        return prob.getAttribute("com.fenvetra.eclipse.LONG_TEXT", null);
    }

    /**
     * Returns the first problem marker, in findMarkers order, that passes the test. exclusive
     * means its start lies in [offset1, offset2). Otherwise its span [charStart, charEnd] must
     * enclose [offset1, offset2]; for example a marker 5..12 matches a hover 6..9. A marker
     * without positions reads as -1/-1 and never passes the enclosing test for non-negative
     * offsets.
     */
    IMarker getProblemMarker(int offset1, int offset2, boolean exclusive)
    {
        IMarker[] probs = null;
        int depth = IResource.DEPTH_INFINITE;
        try
        {
            if (file_ == null)
                return null;
            // Includes subtypes of the problem marker type.
            probs = file_.findMarkers("org.eclipse.core.resources.problemmarker", true, depth);
        }
        catch (CoreException e)
        {
            // A failed marker lookup just means no marker hover.
            return null;
        }
        for (int i = 0; i < probs.length; i++)
        {
            int start = probs[i].getAttribute("charStart", -1);
            int end = probs[i].getAttribute("charEnd", -1);
            boolean test;

            // line annotations vs. text hover use different tests/conditions

            if (exclusive)
                test = offset1 <= start && start < offset2;
            else
                test = start <= offset1 && offset2 <= end;

            if (test)
                return probs[i];
        }
        return null;
    }

    /**
     * @see ITextHover#getHoverInfo(ITextViewer, IRegion)
     */
    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
    {
        // Region end is offset plus length; the marker must enclose it entirely.
        IMarker prob = getProblemMarker(hoverRegion.getOffset(), hoverRegion.getOffset()
                + hoverRegion.getLength(), false);
        if (prob != null)
        { // return/use the problem marker's long text
            // A matching marker wins even if it has no long text, in which case the hover is null.
            return prob.getAttribute("com.fenvetra.eclipse.LONG_TEXT", null);
        }

        IDocument doc = textViewer.getDocument();
        try
        {
            MathematicaProjectModel model = null;

            if (editor_ != null)
            {
                model = (MathematicaProjectModel) editor_.getAdapter(MathematicaProjectModel.class);
            }

            // Without a project model there is no usage information to show.
            if (model == null) return null;

            // The hovered text itself is used as the symbol name; its extent came from
            // getHoverRegion.
            String symbol = doc.get(hoverRegion.getOffset(), hoverRegion.getLength());
            String usageMessage = null;

            MathematicaSourceModel sourceModel = null;

            // Only a MathematicaDocument carries a source model; otherwise the plain lookup at the
            // else branch is used.
            if (doc instanceof MathematicaDocument)
            {
                MathematicaDocument mDoc = (MathematicaDocument) doc;

                sourceModel = mDoc.getSourceModel();
            }

            if (symbol == null || symbol.length() == 0) return null;

            if (sourceModel != null)
            {
                usageMessage = model.getUsageForSymbol(sourceModel, symbol);
                if (usageMessage != null)
                {
                    usageMessage = StringUtilities.stripQuotes(usageMessage);
                }

                // Stays empty for non-package sources, so the template lookup uses the bare
                // symbol.
                String pkgName = "";

                if (sourceModel.isPackage())
                {
                    List pkgList = sourceModel.getPackage();
                    // Only the first package in the list supplies the prefix, and it is
                    // concatenated directly onto the symbol.
                    com.fenvetra.eclipse.MEET.editors.sourcemodel.Package pkg = (com.fenvetra.eclipse.MEET.editors.sourcemodel.Package) pkgList.get(0);
                    pkgName = pkg.getPackageName();
                }

                FunctionTemplateManager.BaseFunctionTemplate template = model.getFunctionTemplateManager().getTemplate(
						new QualifiedSymbolName(pkgName + symbol));
                
                // in case user's definition overrides existing system definition, check System` context
                if (template == null && model.isSystemSymbol(symbol))
                {
                    // Falls back to the unqualified symbol's template when the package-qualified
                    // lookup found nothing.
                    template = model.getFunctionTemplateManager().getTemplate(new MSymbol(symbol));
                }

                if (template != null)
                {
                    // With an existing usage, the extra "\n" plus the leading "\n" of each section
                    // leaves a blank line between the usage and the attributes.
                    if (usageMessage == null)
                    {
                        usageMessage = "";
                    }
                    else
                    {
                        usageMessage = usageMessage + "\n";
                    }

                    // Sections are added only for non-empty lists, so a template with neither adds
                    // nothing beyond the separator.
                    List attributes = template.getAttributes();

                    if (attributes.size() > 0)
                    {
                        usageMessage += "\nAttributes: " + formatList(attributes);
                    }

                    List opts = template.getOptionSymbols();

                    if (opts.size() > 0)
                    {
                        usageMessage += "\nOptions: " + formatList(opts);
                    }
                }

                // add long (full) name if applicable
                QualifiedSymbolName fullName = model.lookupQualifiedNameForSymbol(sourceModel, symbol);
                // The name is appended through its string form after a blank line.
                if (fullName != null)
                {
                    usageMessage += "\n\nFull name: " + fullName;
                }
            }
            else
            {
                usageMessage = model.getUsageForSymbol(symbol);
            }

            if (usageMessage == symbol) return null;

            if (usageMessage != null)
            {
                usageMessage = usageMessage.trim();
                // Trimmed first so leading and trailing whitespace does not count against the
                // 60-column wrap.
                usageMessage = processor_.format(usageMessage, 60);
            }

            return usageMessage;
        }
        catch (BadLocationException bl)
        {
            // An out-of-range hover region yields no hover.
            return null;
        }
    }

    /**
     * Renders list elements through toString as a brace list: [] gives "", [A] gives "{A}", [A, B,
     * C] gives "{A,B,C}".
     */
    private String formatList(List opts)
    {
        if (opts.size() < 1)
        {
            return "";
        }

        if (opts.size() == 1)
        {
            return "{" + opts.get(0) + "}";
        }

        StringBuffer buf = new StringBuffer("{");

        // Every element but the last gets a trailing comma; the last is appended after the loop so
        // the list does not end with one.
        for (Iterator iter = opts.subList(0, opts.size() - 1).iterator(); iter.hasNext();)
        {
            String currOpt = iter.next().toString();
            buf.append(currOpt);
            buf.append(',');
        }
        buf.append(opts.get(opts.size() - 1));
        buf.append('}');

        return buf.toString();
    }

    /**
     * @see ITextHover#getHoverRegion(ITextViewer, int)
     */
    public IRegion getHoverRegion(ITextViewer textViewer, int offset)
    {
        // A one-character probe, so a marker whose span covers the offset takes priority over the
        // symbol under the cursor.
        IMarker prob = getProblemMarker(offset, offset + 1, false);
        if (prob != null)
        {
            int start = prob.getAttribute("charStart", -1);
            int end = prob.getAttribute("charEnd", -1);
            // Rejects markers without positions (-1) or with an end before the start.
            if (start >= 0 && end >= 0 && end >= start)
            {
                return new Region(start, end - start);
            }
        }

        IDocument doc = textViewer.getDocument();

        // With no marker, the region is the Mathematica symbol around the offset as found by the
        // document utilities.
        return MathematicaDocumentUtils.getMathematicaSymbolRegionAtOffset(doc, offset);
    }
}
