/*
 * Contract for linking cells, creating variable cells, scheduling runnables and cell firing, and
 * starting or stopping; it is also Disposable.
 */
package im.reactive.core;

import im.common.Disposable;

public interface Graph extends Disposable {

    void connect(Cell<?> fromCell, Cell<?> toCell);
    <T> VarCell<T> createVar();
    <T> VarCell<T> createVar(String name);
    <T> VarCell<T> createVar(String name, T initialValue);
    <T> VarCell<T> createVar(T initialValue);
    void schedule(Runnable runnable);
    void scheduleFire(Cell<?> cell);
    void start();
    void stop();
}
