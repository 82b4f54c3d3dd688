/*
 * Settable input cell whose writes are staged. set and reset store a pending value, mark it
 * changed and call scheduleFire on the graph. react later copies the pending value into the
 * visible one.
 */
package im.reactive.core;

import im.common.Ensure;

import javax.annotation.Nullable;

public class VarCell<T> extends Cell<T> {

    public static <T> VarCell<T> create(Graph graph) {
        return new VarCell<>(graph, null, null);
    }

    public static <T> VarCell<T> create(Graph graph, String name) {
        return new VarCell<>(graph, name, null);
    }

    public static <T> VarCell<T> create(Graph graph, String name, T initialValue) {
        return new VarCell<>(graph, name, initialValue);
    }

    public static <T> VarCell<T> create(Graph graph, T initialValue) {
        return new VarCell<>(graph, null, initialValue);
    }

    private boolean _changed;
    @Nullable
    private final String _name;

    @Nullable
    private T _newValue;
    @Nullable
    private T _value;

    private VarCell(Graph graph, @Nullable String name, @Nullable T initialValue) {
        super(graph);
        this._name = name;
        _value = initialValue;
    }

    @Override
    public boolean hasValue() {
        return _value != null;
    }

    @Override
    protected String name() {
        if (_name != null) {
            return _name;
        }
        return "VarCell";
    }

    /**
     * Returns false when nothing is pending. Otherwise publishes the pending value, clears it and
     * reports a change, with no check that the value differs.
     */
    @Override
    public boolean react() {
        if (!_changed) {
            return false;
        }

        _value = _newValue;
        _newValue = null;
        _changed = false;

        return true;
    }

    /**
     * Staging null makes hasValue false once react runs.
     */
    public void reset() {
        scheduleSet(null);
    }

    /**
     * Two calls before react keep only the last value, though scheduleFire is called each time.
     */
    private void scheduleSet(@Nullable T newValue) {
        this._newValue = newValue;
        _changed = true;
        graph.scheduleFire(this);
    }

    public void set(T newValue) {
        scheduleSet(newValue);
    }

    @Override
    public T value() {
        return Ensure.notNull(_value);
    }
}
