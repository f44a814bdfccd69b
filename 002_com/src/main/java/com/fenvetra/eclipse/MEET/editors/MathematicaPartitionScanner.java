/*
 * Splits a document into comment and string partitions with two predicate rules, leaving all other
 * text in the default partition. A string runs between double quotes, backslash escapes the next
 * character, and an unterminated string runs to the end of the document. setPartialRange lets
 * rescanning start at the beginning of the partition that contains the range.
 */
package com.fenvetra.eclipse.MEET.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * This is the partition scanner for the Mathematica source viewer configuration.
 */
public class MathematicaPartitionScanner extends RuleBasedPartitionScanner {

    /**
     * Content-type names that the rule tokens carry as their data.
     */
    public final static String MATHEMATICA_COMMENT = "__mathematica_comment";
    public final static String MATHEMATICA_STRING = "__mathematica_string";

    public MathematicaPartitionScanner(ColorManager manager) {
	super();
    
    IToken comment = new Token(MATHEMATICA_COMMENT);
	List rules = new ArrayList();
    rules.add(new CommentRule(comment));
    
    IToken string = new Token(MATHEMATICA_STRING);
	rules.add(new MultiLineRule("\"", "\"", string, '\\', true));
    
	// Rules are tried in list order at each position, so the comment rule comes before the string
	// rule.
	IPredicateRule[] result = new IPredicateRule[rules.size()];
	rules.toArray(result);
	setPredicateRules(result);
  }
    
    // When the range starts inside a partition, scanning begins at the
    // partition's start and the remembered partition offset is kept.
    public void setPartialRange(IDocument document, int offset, int length, String contentType, int partitionOffset) {
		// Example: offset 120 inside a partition starting at 100 gives delta 20, so scanning
		// starts at 100 with length+20 and still ends at offset+length. fContentType and
		// fPartitionOffset are set after the super call because that call is passed null and -1.
		if (partitionOffset > -1) {
			int delta = offset - partitionOffset;
			if (delta > 0) {
				super.setPartialRange(document, partitionOffset, length+delta, null, -1);
				fContentType = contentType;
				fPartitionOffset= partitionOffset;
				return;
			} 
		}

		super.setPartialRange(document, offset, length, null, -1);
		fContentType = contentType;
		fPartitionOffset= -1;
	}
}
