package com.fenvetra.mexpr.language;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A visitor that knows which symbols are local variables of the scoping constructs around them.
 * <p>
 * The head of a construct is visited as a symbol outside its scope. Scoping constructs and
 * their variables:
 * <ul>
 * <li><code>Module</code>, <code>Block</code>, <code>With</code>: the symbols of the list in
 * part 1 (<code>x</code> or <code>x = value</code>; the values belong to the outer scope); the
 * body is part 2.</li>
 * <li><code>Function[x, body]</code>, <code>Function[{x, y}, body]</code>: the symbols of part 1.
 * <code>Function[body]</code> has none; each <code>Slot</code> or <code>SlotSequence</code> in its
 * body is reported to <code>addSlotVariable</code>.</li>
 * <li><code>Set</code>, <code>SetDelayed</code>, <code>UpSet</code>, <code>UpSetDelayed</code>,
 * <code>Rule</code>, <code>RuleDelayed</code>, <code>Condition</code> (lhs, body) and
 * <code>TagSet</code>, <code>TagSetDelayed</code> (tag, lhs, body): the pattern names in the lhs,
 * as x in <code>f[x_] := body</code>. The lhs is visited inside the scope, so a condition in it
 * sees the variables, but the names of patterns are declarations and not visited as
 * symbols.</li>
 * </ul>
 * For each construct <code>registerVariable</code> is called for every variable (before it is
 * bound, so <code>getScopedVariable</code> shows what it shadows), then
 * <code>visitScopingConstruct</code>, and on leaving <code>unregisterVariable</code>. Every other
 * symbol goes to <code>visitSymbol</code> with the variable it refers to, or null for a symbol
 * that no enclosing construct binds.
 * </p>
 */
public abstract class ScopingVisitor implements MExprVisitor {

	static final MSymbol MODULE = new MSymbol("Module");
	static final MSymbol BLOCK = new MSymbol("Block");
	static final MSymbol WITH = new MSymbol("With");
	static final MSymbol UPSET = new MSymbol("UpSet");
	static final MSymbol UPSETDELAYED = new MSymbol("UpSetDelayed");
	static final MSymbol SLOT = new MSymbol("Slot");
	static final MSymbol SLOTSEQUENCE = new MSymbol("SlotSequence");

	/**
	 * Name to the stack of variables bound to it, innermost last.
	 */
	Map fScopes = new HashMap();

	/**
	 * Number of pure functions <code>Function[body]</code> being visited.
	 */
	int fSlotDepth = 0;

	/**
	 * Called for every normal expression before anything else.
	 * @return false to skip the expression and its parts.
	 */
	public abstract boolean visitNormal(MNormal e);

	/**
	 * Called when a scoping construct declares the variable msym with the given name, before
	 * it is bound.
	 */
	public abstract void registerVariable(MSymbol msym, String symName);

	/**
	 * Called when the scope of a variable ends; h is the head of its construct.
	 */
	public abstract void unregisterVariable(ScopedVariable var, MExpr h);

	/**
	 * Called inside a scoping construct with its variables bound.
	 * @param body The body of the construct.
	 * @param vars The <code>ScopedVariable</code>s of the construct.
	 * @param root The construct.
	 * @return true to have the body visited next; false if this method dealt with it.
	 */
	public abstract boolean visitScopingConstruct(MExpr body, List vars, MExpr root);

	/**
	 * Called for every symbol that is not a declaration.
	 * @param locData The local variable the symbol refers to, or null.
	 * @param name The symbol's name, from <code>getSymbolName</code>.
	 */
	public abstract void visitSymbol(ScopedVariable locData, String name, MSymbol e);

	/**
	 * Called for each <code>Slot</code> or <code>SlotSequence</code> inside a pure function.
	 */
	public void addSlotVariable(MNormal slot) {
	}

	/**
	 * The name under which a symbol is looked up; its symbolName.
	 */
	public String getSymbolName(MSymbol sym) {
		return sym.symbolName();
	}

	/**
	 * The innermost variable in scope with the given name, or null.
	 */
	public ScopedVariable getScopedVariable(String name) {
		// After a scope ends its name may remain with an empty stack, which counts the same as no
		// entry.
		LinkedList stack = (LinkedList) fScopes.get(name);
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		return (ScopedVariable) stack.getLast();
	}

	/**
	 * True if the symbol is a variable of an enclosing scoping construct.
	 */
	public boolean isLocalVariable(MSymbol sym) {
		return getScopedVariable(getSymbolName(sym)) != null;
	}

	/**
	 * A new map from the name of each variable in scope to the construct that binds it.
	 */
	public HashMap getVariableMap() {
		// Only the innermost binding of each name is reported, and names whose stacks are empty
		// are left out.
		HashMap map = new HashMap();
		for (Iterator it = fScopes.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			ScopedVariable var = getScopedVariable(name);
			if (var != null) {
				map.put(name, var.getConstruct());
			}
		}
		return map;
	}

	public boolean visit(MNormal e) {
		// visitNormal comes before slot and scope handling, so returning false skips the whole
		// construct, including its bindings.
		if (!visitNormal(e)) {
			return false;
		}
		MExpr h = e.head();
		int len = e.length();
		// Slots count only inside Function[body]. Anywhere else they fall through to return true
		// and their parts are visited normally.
		if (fSlotDepth > 0 && (h.sameQ(SLOT) || h.sameQ(SLOTSEQUENCE))) {
			addSlotVariable(e);
			return false;
		}
		// A pattern name outside a definition's lhs is neither a variable nor a use; only the
		// pattern after it is visited.
		if (h.sameQ(MExpr.PATTERNexpr) && len == 2 && e.part(1) instanceof MSymbol) {
			// a pattern outside a scoping construct: the name is no use of a symbol
			e.part(2).accept(this);
			return false;
		}
		// A Module, Block or With whose part 1 is not a list binds nothing and is visited as an
		// ordinary expression.
		if ((h.sameQ(MODULE) || h.sameQ(BLOCK) || h.sameQ(WITH)) && len >= 2 && e.part(1).listQ()) {
			// The head is visited before any variable is registered, so it is always resolved in
			// the outer scope.
			h.accept(this);
			visitModule(e);
			return false;
		}
		if (h.sameQ(MExpr.FUNCTIONexpr)) {
			h.accept(this);
			visitFunction(e);
			return false;
		}
		// Only the two-part forms bind; for example, Set with three parts is visited as an
		// ordinary expression.
		if ((h.sameQ(MExpr.SETexpr) || h.sameQ(MExpr.SETDELAYEDexpr) || h.sameQ(UPSET)
				|| h.sameQ(UPSETDELAYED) || h.sameQ(MExpr.RULEexpr) || h.sameQ(MExpr.RULEDELAYEDexpr)
				|| h.sameQ(MExpr.CONDITIONexpr)) && len == 2) {
			h.accept(this);
			visitDefinition(e, 1);
			return false;
		}
		if ((h.sameQ(MExpr.TAGSETexpr) || h.sameQ(MExpr.TAGSETDELAYEDexpr)) && len == 3) {
			h.accept(this);
			// The tag is visited before the lhs patterns are bound, so f in f /: g[f[x_]] := x
			// refers to the outer scope.
			e.part(1).accept(this);
			visitDefinition(e, 2);
			return false;
		}
		return true;
	}

	/**
	 * Module, Block or With: values of the variable list are visited outside the scope.
	 */
	void visitModule(MNormal e) {
		MExpr specs = e.part(1);
		List vars = new ArrayList();
		for (int i = 1; i <= specs.length(); i++) {
			MExpr spec = specs.part(i);
			if (spec instanceof MNormal && spec.length() == 2
					&& (spec.head().sameQ(MExpr.SETexpr) || spec.head().sameQ(MExpr.SETDELAYEDexpr))) {
				// Every value is visited before bind runs. In With[{x = 1, y = x}, body], the x in
				// y's value is the outer x.
				spec.part(2).accept(this);
				spec = spec.part(1);
			}
			if (spec instanceof MSymbol) {
				addVariable(vars, (MSymbol) spec, e, false);
			} else {
				// A spec that is not a symbol, such as x[1] or x[1] = 2, declares nothing and is
				// visited as an ordinary expression.
				spec.accept(this);
			}
		}
		visitScope(e, 2, vars);
	}

	/**
	 * Function[body] with slots, or Function[vars, body, ...].
	 */
	void visitFunction(MNormal e) {
		List vars = new ArrayList();
		if (e.length() == 1) {
			fSlotDepth++;
			visitScope(e, 1, vars);
			fSlotDepth--;
			return;
		}
		if (e.length() == 0) {
			return;
		}
		// a pure function inside this one has slots of its own, this one has none
		int slotDepth = fSlotDepth;
		fSlotDepth = 0;
		MExpr params = e.part(1);
		if (params instanceof MSymbol) {
			addVariable(vars, (MSymbol) params, e, false);
		} else {
			for (int i = 1; i <= params.length(); i++) {
				MExpr p = params.part(i);
				if (p instanceof MSymbol) {
					addVariable(vars, (MSymbol) p, e, false);
				} else {
					p.accept(this);
				}
			}
		}
		// Any parts after the body, such as attributes, are also visited inside the scope by
		// visitBody.
		visitScope(e, 2, vars);
		fSlotDepth = slotDepth;
	}

	/**
	 * An assignment, rule or condition whose lhs is part lhsPos and body the part after it.
	 */
	void visitDefinition(MNormal e, int lhsPos) {
		MExpr lhs = e.part(lhsPos);
		List vars = new ArrayList();
		collectPatternNames(lhs, e, vars);
		// Binding comes before the lhs is visited, so the test in f[x_ /; x > 0] sees x as local.
		bind(vars);
		visitPatternSide(lhs);
		visitBody(e, lhsPos + 1, vars);
	}

	/**
	 * Binds the variables, visits the body (part bodyPos and any after it) and ends the scope.
	 */
	void visitScope(MNormal e, int bodyPos, List vars) {
		bind(vars);
		visitBody(e, bodyPos, vars);
	}

	void visitBody(MNormal e, int bodyPos, List vars) {
		// A construct with no body part passes NULLexpr to the callback, and the loop that follows
		// visits nothing.
		MExpr body = (bodyPos <= e.length()) ? e.part(bodyPos) : MExpr.NULLexpr;
		if (visitScopingConstruct(body, vars, e)) {
			for (int i = bodyPos; i <= e.length(); i++) {
				e.part(i).accept(this);
			}
		}
		// Unbinding runs in reverse order. Inner scopes have already popped their own entries, so
		// removeLast removes exactly what this construct pushed. unregisterVariable runs after the
		// pop, so at that point lookups see the outer binding.
		for (int i = vars.size() - 1; i >= 0; i--) {
			ScopedVariable var = (ScopedVariable) vars.get(i);
			((LinkedList) fScopes.get(var.getName())).removeLast();
			unregisterVariable(var, e.head());
		}
	}

	void addVariable(List vars, MSymbol sym, MNormal construct, boolean canBindSequence) {
		String name = getSymbolName(sym);
		// The same name twice in one construct gives one variable, and registerVariable is called
		// only for the first, as in f[x_, x_] or Module[{x, x}, ...].
		for (int i = 0; i < vars.size(); i++) {
			if (((ScopedVariable) vars.get(i)).getName().equals(name)) {
				return;
			}
		}
		registerVariable(sym, name);
		vars.add(new ScopedVariable(sym, name, construct, canBindSequence));
	}

	void bind(List vars) {
		for (int i = 0; i < vars.size(); i++) {
			ScopedVariable var = (ScopedVariable) vars.get(i);
			LinkedList stack = (LinkedList) fScopes.get(var.getName());
			if (stack == null) {
				stack = new LinkedList();
				fScopes.put(var.getName(), stack);
			}
			// The innermost binding goes last, which is where getScopedVariable reads it.
			stack.add(var);
		}
	}

	/**
	 * Adds the names of the patterns in a lhs, as x and y in <code>f[x_, y__]</code>; the same
	 * name twice is one variable.
	 */
	void collectPatternNames(MExpr e, MNormal construct, List vars) {
		if (!(e instanceof MNormal)) {
			return;
		}
		MExpr h = e.head();
		if (h.sameQ(MExpr.PATTERNexpr) && e.length() == 2 && e.part(1) instanceof MSymbol) {
			MExpr p = e.part(2);
			boolean sequence = p.head().sameQ(MExpr.BLANKSEQUENCEexpr)
					|| p.head().sameQ(MExpr.BLANKNULLSEQUENCEexpr);
			addVariable(vars, (MSymbol) e.part(1), construct, sequence);
			// The pattern itself is searched too, so x:(y_ | z_) declares x, y and z.
			collectPatternNames(p, construct, vars);
			return;
		}
		if (h.sameQ(MExpr.CONDITIONexpr) && e.length() == 2) {
			// Only the pattern side of a condition can declare names; the test is not searched.
			collectPatternNames(e.part(1), construct, vars);
			return;
		}
		// The head is searched too, so f[x_][y_] := ... declares both x and y.
		collectPatternNames(h, construct, vars);
		for (int i = 1; i <= e.length(); i++) {
			collectPatternNames(e.part(i), construct, vars);
		}
	}

	/**
	 * Visits a lhs whose pattern names are already bound: pattern names are skipped, the tests
	 * of conditions are visited normally.
	 */
	void visitPatternSide(MExpr e) {
		if (!(e instanceof MNormal)) {
			// Atoms in the lhs are ordinary uses; for example, f in f[x_] reaches visitSymbol.
			e.accept(this);
			return;
		}
		MExpr h = e.head();
		if (h.sameQ(MExpr.PATTERNexpr) && e.length() == 2 && e.part(1) instanceof MSymbol) {
			visitPatternSide(e.part(2));
			return;
		}
		if (h.sameQ(MExpr.CONDITIONexpr) && e.length() == 2) {
			visitPatternSide(e.part(1));
			e.part(2).accept(this);
			return;
		}
		// This lhs walk does not go through accept, so visitNormal is called here to give it the
		// same chance to skip a part.
		if (!visitNormal((MNormal) e)) {
			return;
		}
		visitPatternSide(h);
		for (int i = 1; i <= e.length(); i++) {
			visitPatternSide(e.part(i));
		}
	}

	public void visit(MSymbol e) {
		String name = getSymbolName(e);
		ScopedVariable var = getScopedVariable(name);
		if (var != null) {
			// The variable is marked used before the callback runs, so visitSymbol already sees
			// isUsed() as true.
			var.setUsed();
		}
		visitSymbol(var, name, e);
	}

	public void visit(MInteger e) {
	}

	public void visit(MReal e) {
	}

	public void visit(MString e) {
	}

	public void visit(MTypeset e) {
	}
}
