package com.fenvetra.mexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.mexpr.language.ScopedVariable;
import com.fenvetra.mexpr.language.ScopingVisitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Which symbols ScopingVisitor takes for local variables.
 */
class ScopingVisitorTest {

	/**
	 * Records "name:local" or "name:global" for each symbol use, the declarations and the
	 * variables that end unused.
	 */
	static class Recorder extends ScopingVisitor {
		List uses = new ArrayList();
		List declared = new ArrayList();
		List unused = new ArrayList();
		List slots = new ArrayList();

		public boolean visitNormal(MNormal e) {
			return true;
		}

		public void registerVariable(MSymbol msym, String symName) {
			declared.add(symName);
		}

		public void unregisterVariable(ScopedVariable var, MExpr h) {
			if (!var.isUsed()) {
				unused.add(var.getName());
			}
		}

		public boolean visitScopingConstruct(MExpr body, List vars, MExpr root) {
			return true;
		}

		public void visitSymbol(ScopedVariable locData, String name, MSymbol e) {
			if (!(e instanceof MOperator)) {
				uses.add(name + (locData == null ? ":global" : ":local"));
			}
		}

		public void addSlotVariable(MNormal slot) {
			slots.add(slot.toString());
		}
	}

	static MSymbol s(String name) {
		return new MSymbol(name);
	}

	@Test
	void definitionAndModule() {
		Recorder r = new Recorder();
		// f[x_] := Module[{y = x, z}, y^2 + w]
		MExpr e = new MNormal(MExpr.SETDELAYEDexpr,
				new MNormal(s("f"), new MNormal(MExpr.PATTERNexpr, s("x"), new MNormal(MExpr.BLANKexpr))),
				new MNormal(s("Module"),
						new MNormal(MExpr.LISTexpr, new MNormal(MExpr.SETexpr, s("y"), s("x")), s("z")),
						new MNormal(new MOperator("Plus"),
								new MNormal(new MOperator("Power"), s("y"), new MInteger("2")), s("w"))));
		e.accept(r);
		assertEquals("[x, y, z]", r.declared.toString());
		assertEquals("[f:global, Module:global, x:local, y:local, w:global]", r.uses.toString());
		assertEquals("[z]", r.unused.toString());
	}

	@Test
	void functionsAndRules() {
		Recorder r = new Recorder();
		// {Function[{u}, u + v], #1 + 1 &, a /. a_ -> a}
		MExpr e = new MNormal(MExpr.LISTexpr,
				new MNormal(MExpr.FUNCTIONexpr, new MNormal(MExpr.LISTexpr, s("u")),
						new MNormal(new MOperator("Plus"), s("u"), s("v"))),
				new MNormal(MExpr.FUNCTIONexpr, new MNormal(new MOperator("Plus"),
						new MNormal(new MOperator("Slot"), new MInteger("1")), new MInteger("1"))),
				new MNormal(new MOperator("ReplaceAll"), s("a"),
						new MNormal(MExpr.RULEexpr, new MNormal(MExpr.PATTERNexpr, s("a"),
								new MNormal(MExpr.BLANKexpr)), s("a"))));
		e.accept(r);
		assertEquals("[u, a]", r.declared.toString());
		assertEquals("[u:local, v:global, a:global, a:local]", r.uses.toString());
		assertEquals("[#1]", r.slots.toString());
		assertEquals("[]", r.unused.toString());
	}
}
