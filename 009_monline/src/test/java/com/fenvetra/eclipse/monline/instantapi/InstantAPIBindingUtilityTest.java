package com.fenvetra.eclipse.monline.instantapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.eclipse.monline.instantapi.InstantAPIBindingUtility.InstantAPIInfo;

import org.junit.jupiter.api.Test;

/**
 * The parameters the InstantAPIs dialog shows: a pair for each "name" -> type rule of the API's
 * first argument, and nothing for an element with fewer than two parts.
 */
class InstantAPIBindingUtilityTest {

	@Test
	void parametersAreTheRulesOfTheFirstArgument() {
		// The "y" element has only one part, so it gives no pair; two pairs remain, in order.
		// Names and types keep their quotes.
		String text = "APIFunction[{\"x\" -> \"Integer\", \"y\", \"name\" -> \"String\"}, f[#x, #name] &, \"JSON\"]";
		InstantAPIInfo info = InstantAPIBindingUtility.create("/files/alice/api.m", text);
		assertEquals(2, info.getTypes().size());
		assertEquals("\"x\":\"Integer\"", info.getTypes().get(0)[0] + ":" + info.getTypes().get(0)[1]);
		assertEquals("\"name\":\"String\"", info.getTypes().get(1)[0] + ":" + info.getTypes().get(1)[1]);
		assertEquals(text, info.getSource());
	}
}
