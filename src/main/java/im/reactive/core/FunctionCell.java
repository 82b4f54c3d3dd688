/*
 * Derived cell whose subclass computes its value in evaluate and reports it through update.
 * Constructors require all inputs to share one graph and connect each input to this cell. react
 * returns whether evaluate called update.
 */
package im.reactive.core;

import im.common.Ensure;
import im.common.ProgramError;

import javax.annotation.Nullable;

public abstract class FunctionCell<T> extends Cell<T> {

    private boolean _changed;
    @Nullable
    private final String _name;
    @Nullable
    private T _value;

    /**
     * Fails on an empty array. Otherwise returns the first input's graph, failing at the first
     * later input whose graph differs by reference.
     */
    private static Graph checkInputs(Cell<?>[] inputs) {
        if (inputs.length == 0) {
            throw ProgramError.withMessage("There must be at least one input to the function");
        }
        Graph graph = inputs[0].graph;
        for (int i = 1; i < inputs.length; i++) {
            if (inputs[i].graph != graph) {
                throw ProgramError.withMessage("Input " + i + " is on a different graph");
            }
        }

        return graph;
    }

    protected FunctionCell(Cell<?>... inputs) {
        super(checkInputs(inputs));
        this._name = null;

        for (Cell<?> input : inputs) {
            graph.connect(Ensure.notNull(input), this);
        }
    }

    protected FunctionCell(String name, Cell<?>... inputs) {
        super(checkInputs(inputs));
        this._name = name;
        for (Cell<?> input : inputs) {
            graph.connect(Ensure.notNull(input), this);
        }
        // Only this named constructor schedules the new cell to fire after wiring its inputs.
        graph.scheduleFire(this);
    }

    protected abstract void evaluate();

    @Override
    public boolean hasValue() {
        return _value != null;
    }

    @Override
    protected String name() {
        if (_name != null) {
            return _name;
        }
        return "FunctionCell";
    }

    @Override
    public boolean react() {
        // Cleared first so that a run where evaluate never calls update reports no change.
        _changed = false;
        evaluate();
        return _changed;
    }

    protected void update(@Nullable T newValue) {
        _value = newValue;
        _changed = true;
    }

    @Override
    public T value() {
        return Ensure.notNull(_value);
    }
}
