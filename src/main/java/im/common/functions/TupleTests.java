/*
 * Checks that Tuple3.from keeps three values of mixed types and returns each from its matching
 * accessor.
 */
package im.common.functions;

import im.common.testing.TestBase;

import org.junit.Test;

public class TupleTests extends TestBase {
	@Test
	public void testTuple3() {
		Tuple3<String, Integer, Double> value = Tuple3.from("hi", 1, 99.5);
		assertEquals("hi", value.item1());
		assertEquals(Integer.valueOf(1), value.item2());
		assertEquals(Double.valueOf(99.5), value.item3());
	}
}
