/*
 * Forwards every find/replace call to one wrapped target. That object is held under the base
 * interface and both extension interfaces, and each method delegates to whichever interface
 * declares it. fixWholeWord is a separate helper that rewrites a search string and does not touch
 * the target.
 */
package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IFindReplaceTargetExtension;
import org.eclipse.jface.text.IFindReplaceTargetExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

public class MathematicaFindReplaceTarget implements IFindReplaceTarget, IFindReplaceTargetExtension, IFindReplaceTargetExtension3 {
    IFindReplaceTarget fFindReplaceTarget;
    IFindReplaceTargetExtension fFindReplaceTargetExtension;
    IFindReplaceTargetExtension3 fFindReplaceTargetExtension3;

    /**
     * The casts require obj to implement both extensions, or construction fails with
     * ClassCastException; all three fields refer to the same object.
     */
    public MathematicaFindReplaceTarget(IFindReplaceTarget obj) {
        fFindReplaceTarget = obj;
        fFindReplaceTargetExtension = (IFindReplaceTargetExtension) obj;
        fFindReplaceTargetExtension3 = (IFindReplaceTargetExtension3) obj;
    }

    public void beginSession() {
        fFindReplaceTargetExtension.beginSession();
    }

    public void endSession() {
        fFindReplaceTargetExtension.endSession();
    }

    public Point getLineSelection() {
        return fFindReplaceTargetExtension.getLineSelection();
    }

    public IRegion getScope() {
        return fFindReplaceTargetExtension.getScope();
    }

    public void setReplaceAllMode(boolean replaceAll) {
        fFindReplaceTargetExtension.setReplaceAllMode(replaceAll);
    }

    public void setScope(IRegion scope) {
        fFindReplaceTargetExtension.setScope(scope);
    }

    public void setScopeHighlightColor(Color color) {
        fFindReplaceTargetExtension.setScopeHighlightColor(color);
    }

    public void setSelection(int offset, int length) {
        fFindReplaceTargetExtension.setSelection(offset, length);
    }

    public boolean canPerformFind() {
        return fFindReplaceTarget.canPerformFind();
    }

    /**
     * The five-argument form goes to the base interface, with no regular-expression flag.
     */
    public int findAndSelect(int widgetOffset, String findString, boolean searchForward, boolean caseSensitive, boolean wholeWord) {

        return fFindReplaceTarget.findAndSelect(widgetOffset, findString, searchForward, caseSensitive, wholeWord);
    }

    public Point getSelection() {
        return fFindReplaceTarget.getSelection();
    }

    public String getSelectionText() {
        return fFindReplaceTarget.getSelectionText();
    }

    public boolean isEditable() {
        return fFindReplaceTarget.isEditable();
    }

    public void replaceSelection(String text) {
        fFindReplaceTarget.replaceSelection(text);
    }

    /**
     * The six-argument form carries the regular-expression flag and so goes to the third
     * extension.
     */
    public int findAndSelect(int offset, String findString, boolean searchForward, boolean caseSensitive, boolean wholeWord, boolean regExSearch) {
        return fFindReplaceTargetExtension3.findAndSelect(offset, findString, searchForward, caseSensitive, wholeWord, regExSearch);
    }

    public void replaceSelection(String text, boolean regExReplace) {
        fFindReplaceTargetExtension3.replaceSelection(text, regExReplace);
    }

    // Escapes every '$' in the search string with a backslash.
    String fixWholeWord(String findString) {
        // Example: "a$b" becomes "a\$b", which makes '$' a literal character when the string is
        // used as a regular expression.
        StringBuffer buff = new StringBuffer();
        char[] chars = findString.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch == '$')
                buff.append('\\');
            buff.append(ch);
        }
        return buff.toString();
    }
}
