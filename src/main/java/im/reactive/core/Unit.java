/*
 * Value with no data, printed as "Unit". The private constructor keeps instance the sole object,
 * and the nested test checks its text and identity.
 */
package im.reactive.core;

import im.common.testing.TestBase;

import org.junit.Assert;
import org.junit.Test;

public final class Unit {

    public static class Tests extends TestBase {

        @Test
        public void testToString() {
            assertEquals("Unit", Unit.instance.toString());
            Assert.assertSame(Unit.instance, Unit.instance);
        }
    }

    public static final Unit instance = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
