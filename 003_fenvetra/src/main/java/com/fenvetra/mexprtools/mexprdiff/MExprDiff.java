package com.fenvetra.mexprtools.mexprdiff;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.utilities.StripByHead;
import com.fenvetra.mexprparser.MExprParser;

/**
 * Structural difference of two expressions, given as input text, for the compare views.
 * <p>
 * The result is a copy of each expression, wrapped as <code>rootSym[e]</code>, in which
 * <ul>
 * <li><code>diffSym[e]</code> marks a subexpression that differs from its counterpart (another
 * atom, an atom against a normal expression, a different head, or a difference below the depth
 * limit), and <code>diffSym[]</code> stands where the other side has a part this one lacks;</li>
 * <li><code>treeDiffSym[e]</code> marks a normal expression that contains differences.</li>
 * </ul>
 * Parentheses are ignored. When the lengths of two normal expressions differ, the longer run of
 * equal parts at the front or at the end is kept aligned and the parts only one side has are
 * marked; without any equal part at either end the two are marked as different as a whole.
 * </p>
 */
public class MExprDiff {

	public static MSymbol rootSym = new MSymbol("MExprDiff`Root");
	public static MSymbol diffSym = new MSymbol("MExprDiff`Diff");
	public static MSymbol treeDiffSym = new MSymbol("MExprDiff`TreeDiff");

	MExpr fInput1;
	MExpr fInput2;
	MExpr fResult1 = null;
	MExpr fResult2 = null;

	/**
	 * Levels compared part by part; deeper, two expressions are compared as a whole. 0 means
	 * no limit.
	 */
	int fDepthLimit = 0;

	/**
	 * Parses both texts; text that does not parse counts as an empty expression.
	 */
	public MExprDiff(String text1, String text2) {
		// Parentheses are stripped first, so (a+b) and a+b compare equal.
		StripByHead stripper = new StripByHead(MExpr.PARENexpr);
		fInput1 = stripper.strip(parse(text1));
		fInput2 = stripper.strip(parse(text2));
	}

	static MExpr parse(String text) {
		MExpr e = new MExprParser().generate(text);
		// A null result becomes NULLexpr, so compare never gets null.
		return (e == null) ? MExpr.NULLexpr : e;
	}

	/**
	 * Limits the levels compared part by part; must be called before the results are read.
	 */
	public void setDepthLimit(int depth) {
		fDepthLimit = depth;
		// Clearing both results makes the next read compare again with the new limit.
		fResult1 = null;
		fResult2 = null;
	}

	/**
	 * The first expression with the differences marked, as <code>rootSym[...]</code>.
	 */
	public MExpr getFirstExpr() {
		runCompare();
		return fResult1;
	}

	/**
	 * The second expression with the differences marked, as <code>rootSym[...]</code>.
	 */
	public MExpr getSecondExpr() {
		runCompare();
		return fResult2;
	}

	void runCompare() {
		// fResult1 is the done flag. Both results are always set together.
		if (fResult1 != null) {
			return;
		}
		MExpr[] res = compare(fInput1, fInput2, 1);
		fResult1 = new MNormal(rootSym, res[0]);
		fResult2 = new MNormal(rootSym, res[1]);
	}

	/**
	 * The two marked copies of e1 and e2 at the given level.
	 */
	MExpr[] compare(MExpr e1, MExpr e2, int level) {
		// Equal parts are returned unchanged, without a mark.
		if (e1.sameQ(e2)) {
			return new MExpr[] {e1, e2};
		}
		// Level 1 is the whole expression. With limit 2, levels 1 and 2 are split into parts, and
		// a differing part at level 3 is marked as a whole.
		if (!(e1 instanceof MNormal) || !(e2 instanceof MNormal)
				|| (fDepthLimit > 0 && level > fDepthLimit) || !e1.head().sameQ(e2.head())) {
			return new MExpr[] {new MNormal(diffSym, e1), new MNormal(diffSym, e2)};
		}
		MNormal n1 = (MNormal) e1;
		MNormal n2 = (MNormal) e2;
		MNormal res1 = new MNormal(n1.head());
		MNormal res2 = new MNormal(n2.head());
		int len1 = n1.length();
		int len2 = n2.length();
		int front = 0;
		// The front and back runs may overlap, as in {a,a,a} against {a,a}. The split below stays
		// within the shorter length.
		while (front < len1 && front < len2 && n1.part(front + 1).sameQ(n2.part(front + 1))) {
			front++;
		}
		int back = 0;
		while (back < len1 && back < len2
				&& n1.part(len1 - back).sameQ(n2.part(len2 - back))) {
			back++;
		}
		// With equal lengths parts are compared position by position, with no realignment.
		if (len1 != len2) {
			if (front == 0 && back == 0) {
				return new MExpr[] {new MNormal(diffSym, e1), new MNormal(diffSym, e2)};
			}
			// keep the longer equal run aligned; the parts only the longer side has come right
			// after the front run, or right before the back run
			int min = Math.min(len1, len2);
			// For {x,a,b} against {a,b}: front 0, back 2, min 2, split 0. Then x is marked against
			// diffSym[], and a and b line up. For {a,b,c} against {a,c}: split 1, so b is the
			// extra part.
			int split = (back > front) ? min - back : front;
			for (int i = 1; i <= split; i++) {
				append(res1, res2, compare(n1.part(i), n2.part(i), level + 1));
			}
			// This adds exactly |len1 - len2| pairs. The longer side's parts after split are
			// marked, and the shorter side gets an empty diffSym[].
			for (int i = split + 1; i <= split + Math.abs(len1 - len2); i++) {
				if (len1 > len2) {
					res1.append(new MNormal(diffSym, n1.part(i)));
					res2.append(new MNormal(diffSym));
				} else {
					res1.append(new MNormal(diffSym));
					res2.append(new MNormal(diffSym, n2.part(i)));
				}
			}
			for (int i = split + 1; i <= min; i++) {
				// After the gap, the longer side's index is shifted by the length difference, so
				// the back run lines up.
				int i1 = (len1 > len2) ? i + len1 - len2 : i;
				int i2 = (len2 > len1) ? i + len2 - len1 : i;
				append(res1, res2, compare(n1.part(i1), n2.part(i2), level + 1));
			}
		} else {
			for (int i = 1; i <= len1; i++) {
				append(res1, res2, compare(n1.part(i), n2.part(i), level + 1));
			}
		}
		return new MExpr[] {new MNormal(treeDiffSym, res1), new MNormal(treeDiffSym, res2)};
	}

	void append(MNormal res1, MNormal res2, MExpr[] parts) {
		res1.append(parts[0]);
		res2.append(parts[1]);
	}
}
