/*
 * Gives each test a fresh SingleThreadGraph, created in onSetup and closed in onTearDown, plus a
 * collect helper that records a cell's values. collect wraps the source in a FunctionCell subclass
 * whose evaluate appends the source's current value, so updates holds one entry per evaluation in
 * the order they ran.
 */
package im.reactive.tests;

import im.common.Ensure;
import im.common.testing.TestBase;
import im.reactive.core.Cell;
import im.reactive.core.FunctionCell;
import im.reactive.core.SingleThreadGraph;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactiveTestBase extends TestBase {

    private static class CollectorImpl<T> extends FunctionCell<T> implements Collector<T> {

        private final Cell<T>  _source;
        private final List<T> _updates = new ArrayList<T>();

        public CollectorImpl(Cell<T> source) {
            super(source);
            this._source = source;
        }

        @Override
        protected void evaluate() {
            // Each evaluation appends, so a value repeated by the source appears repeatedly.
            this._updates.add(this._source.value());
        }

        @Override
        public String toString() {
            return "Collector{source " + this._source + "}";
        }

        @Override
        public List<T> updates() {
            // Returns the live list, so later evaluations also show up in a list obtained earlier.
            return this._updates;
        }
    }

    protected interface Collector<T> {

        List<T> updates();
    }

    /**
     * Holds Ensure.nullValue() until onSetup replaces it before each test.
     */
    protected SingleThreadGraph graph = Ensure.nullValue();

    protected <T> Collector<T> collect(Cell<T> source) {
        return new CollectorImpl<T>(source);
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        this.graph = SingleThreadGraph.create();
    }

    @Override
    protected void onTearDown() {
        // Closed before the superclass teardown, the reverse of the setup order.
        this.graph.close();
        super.onTearDown();
    }
}
