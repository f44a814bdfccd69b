// Stand-in for the kernel-link library: keeps the Java objects sent over a link by reference, so a
// reference that comes back can be turned into its object again.
package com.fenvetra.jlink;

import java.util.HashMap;
import java.util.Map;

public class ObjectHandler {

	private final Map objects = new HashMap();
	private int count = 0;

	synchronized Expr reference(Object obj) {
		String name = "JavaObject" + (++count);
		objects.put(name, obj);
		return new Expr(Expr.SYMBOL, name);
	}

	synchronized Object lookup(Expr e) {
		return e.symbolQ() ? objects.get(e.toString()) : null;
	}
}
