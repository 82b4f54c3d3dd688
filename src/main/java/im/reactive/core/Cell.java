/*
 * Abstract node tied to one Graph. Subclasses supply react, hasValue and value, and toString
 * combines the name with the value.
 */
package im.reactive.core;

import im.common.logs.Log;
import im.common.logs.Logger;

public abstract class Cell<T> {
    protected static final Logger _log = Log.loggerFor("reactive");
    

    public Graph graph;

    protected Cell(Graph graph) {
        this.graph = graph;
    }

    public void connectTo(Cell<?> toCell) {
        graph.connect(this, toCell);
    }

    public abstract boolean hasValue();

    protected String name() {
        return "Cell";
    }

    public abstract boolean react();

    @Override
    public String toString() {
        // value is not called when hasValue is false, and "null" is printed instead.
        if (hasValue()) {
            return name() + "{" + value() + "}";
        }
        return name() + "{null}"; 
    }

    public abstract T value();
}
