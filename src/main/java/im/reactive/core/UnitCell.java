/*
 * Cell that carries no data: value always returns Unit.instance while hasValue always reports
 * false, so toString prints the name with null. Subclasses only supply react.
 */
package im.reactive.core;

import im.reactive.tests.ReactiveTestBase;

import org.junit.Test;

public abstract class UnitCell extends Cell<Unit> {

    public static class Tests extends ReactiveTestBase {

        @Test
        public void testUnitCell() {
            UnitCell unit = new UnitCell(graph) {
                @Override
                public boolean react() {
                    return true;
                }
            };

            assertTrue(unit.react());
            // This is false even though value still returns the shared Unit.
            assertFalse(unit.hasValue());
            assertTrue(Unit.instance == unit.value());
        }
    }

    protected UnitCell(Graph graph) {
        super(graph);
    }

    @Override
    public boolean hasValue() {
        return false;
    }

    @Override
    public Unit value() {
        return Unit.instance;
    }
}
