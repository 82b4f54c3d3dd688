/*
 * Builds FunctionCells on one input cell: one holds a formatted string of its value, and one
 * prints the input whenever it is evaluated.
 */
package im.reactive.core;

import im.common.testing.TestBase;

import org.junit.Test;

public class TimeSeries {

    public static class Tests extends TestBase {

        @Test
        public void testPrintln() {
            Graph graph = im.reactive.core.SingleThreadGraph.create();

            Cell<Integer> value = graph.createVar(5);
            TimeSeries.println("value", value);
        }
    }

    public static Cell<String> format(final Cell<?> cell, final String format) {
        return new FunctionCell<String>(cell) {

            @Override
            protected void evaluate() {
                // An input with no value gives null instead of passing nothing to String.format.
                if (cell.hasValue()) {
                    update(String.format(format, cell.value()));
                } else {
                    update(null);
                }
            }
        };
    }

    public static void println(final String label, final Cell<?> cell) {
        new FunctionCell<Unit>(cell) {
            @Override
            protected void evaluate() {
                // Prints the cell through its toString, not through value().
                System.out.println(label + ": " + cell);
            }
        };
    }

    private TimeSeries() {
    }
}
