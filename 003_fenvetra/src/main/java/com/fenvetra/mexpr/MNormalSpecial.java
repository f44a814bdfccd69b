package com.fenvetra.mexpr;

/**
 * A normal expression whose head was written between or after its parts in the source, as
 * <code>x // f</code> (f[x]) or <code>a ~f~ b</code> (f[a, b]). It has one or two parts and a
 * head with a source position; the formatter writes part 1, the head, then part 2.
 */
public class MNormalSpecial extends MNormal {

	/**
	 * sameQ and sort treat it as any MNormal: x // f is sameQ to f[x], and sort returns a plain
	 * MNormal.
	 */
	public MNormalSpecial(MExpr head) {
		super(head);
	}

	public MNormalSpecial(MExpr head, MExpr... parts) {
		super(head, parts);
	}
}
