/*
 * Rewrites Mathematica source by matching expressions with either a Pattern or an
 * ExpressionMatcher and filling in a template for each match. transform gets the matches. When
 * some of them overlap, it keeps only the non-overlapping root matches, then hands them to
 * rewriteWithTemplate, which builds one ModelRewrite over the input model. For each match, the
 * template chosen by the match's pattern index is parsed into its own model.
 * generateReplacementFromTemplate then replaces each capture key's symbols in that model with the
 * captured source text plus nearby comments found by findComments. Multi-line replacements are
 * re-indented to the line of the match before being queued.
 */
package com.fenvetra.mathematica.sourcemodel.matcher;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.Comment;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.mathematica.sourcemodel.rewrite.IRewriteHandler;
import com.fenvetra.mathematica.sourcemodel.rewrite.ModelRewrite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Transformer {
    /**
     * Templates indexed by a match's pattern index; the single-template constructors store a
     * one-element array, so only index 0 resolves there.
     */
    private String[] fTemplate;

    /**
     * Each constructor sets exactly one of fPattern and fMatcher and leaves the other null;
     * getMatches uses fPattern whenever it is non-null.
     */
    private Pattern fPattern;

    private ExpressionMatcher fMatcher;

    /**
     * Optional and may stay null; it is only read when filling a capture key in
     * generateReplacementFromTemplate.
     */
    private ITemplateVariableProvider fVariableProvider;

    public Transformer(Pattern pattern, String template) {
        fPattern = pattern;
        fTemplate = new String[] { template };
        fMatcher = null;
    }

    /**
     * Used by create(List): templates[i] has to line up with the i-th pattern combined into the
     * multi-pattern.
     */
    public Transformer(Pattern pattern, String[] templates) {
        fPattern = pattern;
        fTemplate = templates;
        fMatcher = null;
    }

    public Transformer(ExpressionMatcher matcher, String template) {
        fMatcher = matcher;
        fTemplate = new String[] { template };
        fPattern = null;
    }

    public Transformer(Pattern pattern, String template, ITemplateVariableProvider prov) {
        this(pattern, template);
        fVariableProvider = prov;
    }

    public Transformer(ExpressionMatcher matcher, String template, ITemplateVariableProvider prov) {
        this(matcher, template);
        fVariableProvider = prov;
    }

    /**
     * Queues one replacement per match into a single ModelRewrite over model but does not apply
     * it. Template models are built once per call, and each match picks its template through
     * getPatternIndex, so an index past the end of the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private ModelRewrite rewriteWithTemplate(MathematicaSourceModel model, String[] template, List matches) {
        ModelRewrite rewrite = ModelRewrite.create(model);
        MathematicaSourceModel[] templateModels = createModel(template);
        Iterator iter = matches.iterator();
        while (iter.hasNext()) {
            Match currMatch = (Match) iter.next();
            int index = currMatch.getPatternIndex();
            String replacementText = generateReplacementFromTemplate(model, templateModels[index], template[index],
                    currMatch);

            // for multi-line expressions, we need to deal with
            // indentation. Make all lines after the first one have
            // the same indentation as the first one.
            if (replacementText.indexOf('\n') > 0) {
                // Walks back from the match start one character at a time until a newline is read
                // or offset reaches 0; if no newline is found, the replacement stays unindented.
                Expression matched = currMatch.getExpression();
                int offset = matched.getSourceRangeCorrect()[0];

                String text = "";
                do {
                    text = model.getText(offset, 1);
                } while (--offset > 0 && !text.equals("\n"));

                if (text.equals("\n")) {
                    // offset currently points one character before the
                    // '\n' at the end of the previous line.
                    // When we append an indentation string, it has to
                    // happen after that newline character

                    offset++;
                    // Collects the leading whitespace of the match's line, starting right after
                    // the newline and stopping at the first non-whitespace character; a line "
                    // x = f[a]" gives four spaces, which then follow every newline in the
                    // replacement.
                    StringBuffer indentString = new StringBuffer(); // make indentation string
                    do {
                        offset++;
                        text = model.getText(offset, 1);
                        char currWS = text.charAt(0);
                        if (Character.isWhitespace(currWS)) {
                            indentString.append(currWS);
                        }
                    } while (Character.isWhitespace(text.charAt(0)));

                    replacementText = replace(replacementText, "\n", "\n" + indentString);
                }
            }

            rewrite.replace(currMatch.getExpression(), replacementText);
        }
        return rewrite;
    }

    /**
     * Returns indentDepth spaces, e.g. 3 gives "   " and 0 gives the empty string.
     */
    private String indentString(int indentDepth) {
        if (indentDepth == 0) {
            return "";
        } else {
            char[] blanks = new char[indentDepth];
            for (int i = 0; i < blanks.length; i++) {
                blanks[i] = ' ';
            }

            return new String(blanks);
        }
    }

    /**
     * Parses each template string into its own model; models[i] belongs to source[i], which keeps
     * the pattern-index lookup aligned with the template array.
     */
    private MathematicaSourceModel[] createModel(String[] source) {
        MathematicaSourceModel[] models = new MathematicaSourceModel[source.length];
        for (int i = 0; i < source.length; i++) {
            StringSourceBufferImpl buf = new StringSourceBufferImpl(source[i]);
            models[i] = new MathematicaSourceModel(buf);
        }
        return models;
    }

    /**
     * Builds the replacement for one match. A ModelRewrite over the template model collects, for
     * every capture key, a replacement of each template symbol named by that key, then applies
     * them all to a copy of the template source. Keys with no symbol in the template add nothing,
     * and template text outside those symbols is kept as is.
     */
    private String generateReplacementFromTemplate(MathematicaSourceModel sourceModel, MathematicaSourceModel template,
            String templateSource, Match currMatch) {
        Set keys = currMatch.getKeys();
        StringBuffer res = new StringBuffer(templateSource);
        ModelRewrite rewrite = ModelRewrite.create(template);
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String currKey = (String) iter.next();
            StringBuffer text = new StringBuffer();

            // Get the captured expression corresponding to the wildcard char sequence

            List capture = currMatch.getCapture(currKey);

            // Now, check for comments. We only want to grab any comments if there
            // is any source text corresponding to this wildcard. If the wildcard
            // was captured as 'sequence' (eg: "___"), it might be that the captured
            // expression is an empty StringBuffer. In this case, we want to avoid
            // all comments, or it is possible that the replacement string will
            // contain only comments and no code.

            if (capture.size() > 0)
            {
                // A null at either end marks a capture that is not one contiguous source span;
                // findComments is skipped then, so comments stays empty and the later
                // appendComments call never reads the null last.
                Expression first = (Expression) capture.get(0);
                Expression last = (Expression) capture.get(capture.size() - 1);
                List comments = (first == null || last == null) ? new ArrayList()
                        : findComments(sourceModel, first, last);

                if (comments.size() > 0)
                    prependComments(text, comments, first);

                if (first == null || last == null) // If this is a wildcard but not a sequence wildcard
                {
                    // Joins the text of the non-null captured expressions in order; a null text
                    // falls back to the capture list's toString, and if text is still empty, the
                    // key name itself is used.
                    Iterator captureSequenceIter = capture.iterator();
                    while (captureSequenceIter.hasNext()) {
                        Expression currExprInSequence = (Expression) captureSequenceIter.next();
                        if (currExprInSequence == null)
                            continue;

                        if (capture == null || capture.size() <= 0) {
                            if (fVariableProvider != null) {
                                text.append(fVariableProvider.getValue(currKey));
                            }
                        } else {
                            String exprText = currExprInSequence.getText(false);
                            if (exprText == null) // Happens when the captured expression is a *_
                            {
                                exprText = capture.toString();
                            }
                            text.append(exprText);
                        }

                        if (text.length() < 1) // Happens when the seq was a "*_"
                            text.append(currKey);
                    }

                    appendComments(text, comments, last);
                } else {
                    // Copies the source span from the start of first through the end of last, so
                    // everything between them is kept verbatim; the end offset is inclusive, e.g.
                    // start 10 and end 14 copy 5 characters.
                    int[] sourceRangeCorrect = first.getSourceRangeCorrect();
                    int[] sourceRangeCorrect2 = last.getSourceRangeCorrect();
                    if (sourceRangeCorrect == null || sourceRangeCorrect2 == null) {
                        text.append(first.toString()); // redundant, but better than crashing
                    } else {
                        int start = sourceRangeCorrect[0];
                        int end = sourceRangeCorrect2[1];
                        text.append(sourceModel.getText(start, end - start + 1));
                        appendComments(text, comments, last);
                    }
                }
            }

            // Now, replace every symbol with text.

            List symPositions = template.getSymbolPositions(currKey);
            // Every position of the key's symbol in the template gets the same text, so a key used
            // twice in the template repeats the capture.
            if (symPositions.size() > 0) {
                Iterator positionIter = symPositions.iterator();
                while (positionIter.hasNext()) {
                    int[] currPos = (int[]) positionIter.next();
                    Expression placeholder = template.getExpressionForOffsetCorrect(currPos[0]);

                    String replacementText = text.toString();

                    rewrite.replace(placeholder, replacementText);
                }
            }
        }
        // The queued replacements are applied to res only here, after every key has been
        // processed.
        rewrite.rewrite(res);
        return res.toString();
    }

    /**
     * Appends comments in list order until the first one that starts at or after first's start, so
     * only comments listed before that point are added.
     */
    private void prependComments(StringBuffer buf, List comments, Expression first) {
        Iterator iter = comments.iterator();
        while (iter.hasNext()) {
            Comment currComment = (Comment) iter.next();
            if (currComment.getSourceRange()[0] >= first.getSourceRange()[0])
                break;

            buf.append(currComment.getSource());
        }
    }

    /**
     * Unlike prependComments, it does not stop early: every comment starting at or after last's
     * start is appended, in list order.
     */
    private void appendComments(StringBuffer buf, List comments, Expression last) {
        Iterator iter = comments.iterator();
        while (iter.hasNext()) {
            Comment currComment = (Comment) iter.next();
            if (currComment.getSourceRange()[0] >= last.getSourceRange()[0])
                buf.append(currComment.getSource());
        }
    }

    /**
     * Returns the comments that lie in the slot of the parent's argument list between the
     * separator before first and the one after last, but outside the captured span itself.
     */
    private List findComments(MathematicaSourceModel sourceModel, Expression firstExpression, Expression lastExpression) {
        List foundComments = new ArrayList<Comment>();
        Expression parent = firstExpression.getParent();
        int parentStart = -1;

        // If first is the parent's first part, the slot starts at the parent's start; otherwise it
        // starts at the comma before first, as given by findPreviousComma.
        if (parent != null && parent.length() > 0 && parent.part(1).getRootNode() == firstExpression.getRootNode())
            parentStart = parent.getSourceRangeCorrect()[0];
        else
            parentStart = sourceModel.findPreviousComma(firstExpression.getRootNode());

        int[] sourceRangeCorrect = lastExpression.getSourceRangeCorrect();
        // When there is no parent or no range, parentEnd stays 0, so only comments starting below
        // offset 0 could pass the window test below.
        int parentEnd = 0;
        if (sourceRangeCorrect == null || parent == null) {
            parentEnd = 0; // redundant, but better than crashing
        } else {
            parentEnd = sourceRangeCorrect[1];
            // Finds last among the parent's parts: if it is the final part, the slot ends at the
            // parent's end; otherwise it ends one before the comma that precedes the next part.
            for (int i = 1; i <= parent.length(); i++) {
                Expression curr = parent.part(i);
                if (curr.getRootNode() == lastExpression.getRootNode()) {
                    if (i == parent.length())
                        parentEnd = parent.getSourceRangeCorrect()[1];
                    else {
                        parentEnd = sourceModel.findPreviousComma(parent.part(i + 1).getRootNode());
                        parentEnd--;
                    }

                    break;
                }
            }
        }

        int start = firstExpression.getSourceRange()[0];
        int end = lastExpression.getSourceRange()[1];

        List comments = sourceModel.getAllComments();
        Iterator iter = comments.iterator();
        while (iter.hasNext()) {
            Comment currComment = (Comment) iter.next();
            int[] sourceRange = currComment.getSourceRange();
            if (sourceRange == null) // redundant, but avoids crash
                continue;

            // Both window bounds are exclusive. Example: parentStart 5, parentEnd 40, start 12,
            // end 20 keeps comments starting at 8 or 30 and drops those starting at 15 or 45.
            if (sourceRange[0] > parentStart && sourceRange[0] < parentEnd) {
                if (sourceRange[0] < start || sourceRange[0] > end)
                    foundComments.add(currComment);
            }
        }

        return foundComments;
    }

    /**
     * Parses pattern with Pattern.create and pairs it with a single template.
     */
    public static Transformer create(String pattern, String template) {
        return create(Pattern.create(pattern), template);
    }

    public static Transformer create(Pattern pattern, String template) {
        return new Transformer(pattern, template);
    }

    public static Transformer create(ExpressionMatcher matcher, String template) {
        return new Transformer(matcher, template);
    }

    /**
     * Combines the rules' patterns with Matcher.createMultiPattern in list order and keeps the
     * templates in the same order, so a match's pattern index selects its rule's template. Each
     * element must be a PatternRule, or the cast throws ClassCastException.
     */
    public static Transformer create(List patternList) {
        String[] patts = new String[patternList.size()];
        String[] templates = new String[patternList.size()];
        for (int i = 0; i < patternList.size(); i++) {
            PatternRule pt = (PatternRule) patternList.get(i);
            patts[i] = pt.getPattern();
            templates[i] = pt.getTemplate();
        }

        String pattStr = Matcher.createMultiPattern(patts);

        return new Transformer(Pattern.create(pattStr), templates);
    }

    /**
     * Delegates to whichever of fPattern and fMatcher the constructor set.
     */
    List getMatches(MathematicaSourceModel input) {
        return (fPattern == null) ? fMatcher.match(input) : fPattern.match(input);
    }

    /**
     * Returns a rewrite that has not been applied yet. When matches overlap, only root matches are
     * rewritten; the model is then reparsed and matched again, but that second match does not
     * change the returned rewrite.
     */
    public ModelRewrite transform(MathematicaSourceModel input) {
        List matches = getMatches(input);
        boolean hasNestedMatches = hasNestedMatches(matches);
        ModelRewrite rewrite = null;

        if (hasNestedMatches) {
            List rootMatches = getRootMatches(matches);

            rewrite = rewriteWithTemplate(input, fTemplate, rootMatches);

            // Transform the replaced input, check for more matches;
            // clear buffers, force re-parse

            input.forceReparse(false);

            List newMatches = getMatches(input);
            List newRootMatches = getRootMatches(newMatches);
            newMatches.removeAll(newRootMatches);

            if (newMatches.size() > 0) {
                getRootMatches(newMatches);
                // TODO: Either throw an exception here or handle this case
            }
        } else {
            rewrite = rewriteWithTemplate(input, fTemplate, matches);
        }
        return rewrite;
    }

    /**
     * Works like transform(input) but applies each rewrite to target through handler. With
     * overlapping matches it runs up to two passes: first the root matches, then, after a reparse,
     * the root matches among the new matches that were not roots of the new list.
     */
    public void transform(MathematicaSourceModel input, Object target, IRewriteHandler handler) {
        ModelRewrite rewrite = null;
        List matches = getMatches(input);
        boolean hasNestedMatches = hasNestedMatches(matches);

        if (hasNestedMatches) {
            List rootMatches = getRootMatches(matches);

            rewrite = rewriteWithTemplate(input, fTemplate, rootMatches);
            rewrite.setRewriteHandler(handler);
            rewrite.rewrite(target);

            // Transform the replaced input, check for more matches;
            // clear buffers, force re-parse

            input.forceReparse(false);

            List newMatches = getMatches(input);
            List newRootMatches = getRootMatches(newMatches);
            newMatches.removeAll(newRootMatches);

            if (newMatches.size() > 0) {
                List levelOneMatches = getRootMatches(newMatches);

                rewrite = rewriteWithTemplate(input, fTemplate, levelOneMatches);
                rewrite.setRewriteHandler(handler);
                rewrite.rewrite(target);
            }
            // TODO: Either throw an exception here or handle this case
        } else {
            rewrite = rewriteWithTemplate(input, fTemplate, matches);
            rewrite.setRewriteHandler(handler);
            rewrite.rewrite(target);
        }
    }

    /**
     * Greedy scan in list order: keeps the first match, then each match that starts at or after
     * the end of the last kept one. Example: ranges [0,10], [3,5], [10,15] keep [0,10] and [10,15]
     * and skip [3,5].
     */
    private List getRootMatches(List matches) {
        List retValue = new ArrayList();

        if (matches.size() > 0) {
            Match currRootMatch = (Match) matches.get(0);
            retValue.add(currRootMatch);

            for (int i = 1; i < matches.size(); i++) {
                Match currMatch = (Match) matches.get(i);
                Expression expr = currRootMatch.getExpression();
                int[] sourceRangeCorrect = expr.getSourceRangeCorrect();

                if (sourceRangeCorrect == null) // redundant, but avoids crash
                    continue;

                int thisEnd = sourceRangeCorrect[1];
                Expression nextExpr = currMatch.getExpression();
                int[] nextSourceRange = nextExpr.getSourceRangeCorrect();
                int nextStart = nextSourceRange[0];

                if (thisEnd <= nextStart) {
                    retValue.add(currMatch);
                    currRootMatch = currMatch;
                }
            }
            return retValue;
        }
        return retValue;
    }

    /**
     * Checks only adjacent pairs in list order and returns true when a match ends past the start
     * of the next one, e.g. [0,10] followed by [3,5]. Empty and single-element lists give false,
     * because the loop bound size - 1 is then at most 0.
     */
    private boolean hasNestedMatches(List matches) {
        for (int i = 0; i < matches.size() - 1; i++) {
            Match currMatch = (Match) matches.get(i);
            Expression expr = currMatch.getExpression();
            int[] sourceRangeCorrect = expr.getSourceRangeCorrect();

            if (sourceRangeCorrect == null) // redundant, but avoids crash
                continue;

            int thisEnd = sourceRangeCorrect[1];
            Match nextMatch = (Match) matches.get(i + 1);
            Expression nextExpr = nextMatch.getExpression();
            int[] nextSourceRange = nextExpr.getSourceRangeCorrect();

            if (nextSourceRange == null)
                continue;

            int nextStart = nextSourceRange[0];

            if (thisEnd > nextStart) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every occurrence of oldText with newText, scanning left to right and skipping past
     * each hit. The buffer is only created at the first hit, so text comes back unchanged when
     * oldText is absent. Example: replace("a\nb", "\n", "\n  ") gives "a\n  b".
     */
    String replace(String text, String oldText, String newText) {
        int len = text.length();
        StringBuffer res = null;
        for (int i = 0; i < len; i++) {
            if (text.startsWith(oldText, i)) {
                if (res == null)
                    res = new StringBuffer(text.substring(0, i));

                res.append(newText);

                if (oldText.length() > 0)
                    i += oldText.length() - 1;
            } else if (res != null) {
                res.append(text.charAt(i));
            }

        }
        return (res == null) ? text : res.toString();
    }
}
