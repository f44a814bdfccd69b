/*
 * Holds the position of a tagged expression, read once from a rules map under fixed keys, and
 * answers whether a character offset lies inside that expression. Missing keys leave their fields
 * at 0 or null.
 */
package com.fenvetra.eclipse.MEET.debug;

import java.util.Map;

public class TagInformation {
    private int characterCount_;
    private int lineNumber_;
    private String filename_;
    private String expr_;
    private String tagNumber_;

    /**
     * The first three keys contain literal double quote characters, so the map must hold them
     * quoted; Expression and TagNumber are looked up unquoted.
     */
    private static final String RULE_FILENAME = "\"FileName\"";
    private static String RULE_LINE_NUMBER = "\"LineCount\"";
    private static final String RULE_CHAR_COUNT = "\"CharacterCount\"";
    private static final String RULE_EXPRESSION = "Expression";
    private static final String RULE_TAG_NUMBER = "TagNumber";

    public TagInformation(Map rules) {
        Object temp = rules.get(RULE_FILENAME);
        if(temp != null)
            filename_ = temp.toString();

        // Both counts share one try, so a non-integer line count also skips parsing the character
        // count and both stay 0.
        try {
            if( (temp = rules.get(RULE_LINE_NUMBER)) != null){
                lineNumber_ = Integer.parseInt(temp.toString());
            }
            if( ( temp = rules.get(RULE_CHAR_COUNT)) != null){
                characterCount_ = Integer.parseInt(temp.toString());
            }
        }
        catch (NumberFormatException ex){

        }

        if( (temp = rules.get(RULE_EXPRESSION)) != null){
            expr_ = temp.toString();
        }

        if( (temp = rules.get(RULE_TAG_NUMBER)) != null){
            tagNumber_ = temp.toString();
        }
    }

    /**
     * characterCount_ is taken as the offset just past the expression, so the inside range is
     * [count - length, count). Example: count 20 and expression "f[x]" put offsets 16 to 19
     * inside, while 20 is outside.
     */
    public boolean isPositionInsideTaggedExpression(int offset){

        if(offset < characterCount_  && offset >= (characterCount_ - expr_.length())){
            return true;
        }
        return false;
    }

    public int getCharacterCount() {
        return characterCount_;
    }

    public String getExpr() {
        return expr_;
    }
    public String getFilename() {
        return filename_;
    }

    public String getTag(){
        return tagNumber_;
    }

    public int getLineNumber() {
        return lineNumber_;
    }
}
