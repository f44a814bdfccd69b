/*
 * Turns an Eclipse file into MarkElement entries. getText reads the contents into a string, and
 * parse runs a MathTokenizer over it, creating one element per function definition found. Each
 * element is labelled with the definition's left-hand side after filterChars flattens it to one
 * line. parse1 instead marks every identifier and tracks line and column itself. Every element
 * gets the file as parent and is returned in source order.
 */
package com.fenvetra.eclipse.MEET.parsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;

public class MathematicaDefaultParser implements IMathematicaFileParser {

    /**
     * Reads the stream in 1 KB chunks and decodes it with the platform default charset; on
     * CoreException or IOException it returns an empty string, which gives an empty result array.
     */
    protected String getText(IFile file) {
        try {
            InputStream in = file.getContents();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read;
            for (read = in.read(buf); read > 0; read = in.read(buf)) {
                out.write(buf, 0, read);
            }
            return out.toString();
        } catch (CoreException ex) {
        } catch (IOException ex) {
        }
        return "";
    }

    /**
     * Drops CR and LF and turns tabs into spaces, so "f[x_,\n\ty_]" becomes the label "f[x_, y_]".
     */
    String filterChars(String text) {
        StringBuffer res = new StringBuffer();
        char ch;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if (ch == '\n' || ch == '\r') {
                continue;
            } else if (ch == '\t') {
                res.append(' ');
            } else {
                res.append(ch);
            }
        }
        return res.toString();
    }

    public MarkElement[] parse(IFile file) {
        Hashtable markTable = new Hashtable(40);
        Vector topLevel = new Vector();
        String str = this.getText(file);

        // parse out the functions
        MathTokenizer tokenizer = new MathTokenizer(str);

        MarkElement me;
        IAdaptable parent = file;
        while (tokenizer.getNextFunctionDef()) {
            int start = tokenizer.getTokenStart();
            int end = tokenizer.getTokenEnd();

            int lineno = tokenizer.getTokenLineCount();
            int linepos = tokenizer.getLinePosition();

            String IDtext = str.substring(start, end);
            IDtext = filterChars(IDtext);

            // Offset and length come from the unfiltered text, so they still cover any line breaks
            // removed from the label; linepos is the token start offset.
            me = new MarkElement(parent, IDtext, start, end - start, lineno, linepos);
            markTable.put(IDtext, me);
            if (parent == file) {
                topLevel.add(me);
            }
        }
        MarkElement[] results;
        results = new MarkElement[topLevel.size()];
        topLevel.copyInto(results);

        return results;
    }

    /**
     * Marks every identifier, including ones inside comments and strings. Columns are 1-based
     * because linepos is bumped before each character and reset to 0 on a newline.
     */
    public MarkElement[] parse1(IFile file) {
        Hashtable markTable = new Hashtable(40);
        Vector topLevel = new Vector();
        String str = this.getText(file);

        int str_len = str.length();
        int pos = -1, idend;
        int lineno = 1, linepos = 0;
        MarkElement me;

        IAdaptable parent = file;
        String IDtext;

        while (++pos < str_len) {
            linepos++;
            if (str.charAt(pos) == '\n') {
                lineno++;
                linepos = 0;
                continue;
            }

            if (Character.isLetter(str.charAt(pos))) {
                idend = getIDEnd(str, pos);
                IDtext = str.substring(pos, idend);
                me = new MarkElement(parent, IDtext, pos, idend - pos, lineno, linepos);
                markTable.put(IDtext, me);
                if (parent == file) {
                    topLevel.add(me);
                }
                // The loop's ++pos then moves to the character just after the identifier.
                linepos += idend - pos - 1;
                pos = idend - 1;
            }
        }
        MarkElement[] results;
        results = new MarkElement[topLevel.size()];

        topLevel.copyInto(results);

        return results;
    }

    private int getIDEnd(String buffer, int pos) {
        int idPos = pos;
        int len = buffer.length();
        while (idPos < len && Character.isLetterOrDigit(buffer.charAt(idPos))) {
            idPos++;
        }
        return idPos;
    }

}
