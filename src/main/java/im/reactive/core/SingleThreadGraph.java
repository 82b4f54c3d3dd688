/*
 * Runs a reactive cell graph on one background thread. Callers on any thread append work to a
 * lock-guarded task list: connecting cells, marking a cell dirty, or any runnable. The processor
 * thread copies the list, runs the copied tasks and then walks the dependency graph. During the
 * walk it calls react on each dirty cell, and when that returns true it marks the cell's
 * dependents dirty. start must be called before anything is processed, waitForIdle waits until the
 * list is empty, and stop ends the loop and waits for the thread to end.
 */
package im.reactive.core;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.threading.ThreadEx;
import im.common.threading.Wait;
import im.reactive.graphs.DependencyGraph;
import im.reactive.graphs.Node;
import im.reactive.graphs.SimpleDependencyGraph;
import im.reactive.tests.ReactiveTestBase;
import im.reactive.tests.TestCell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SingleThreadGraph implements Graph {

    public static class Tests extends ReactiveTestBase {

        @Test
        public void testSimpleGraph() {

            final VarCell<Integer> a = graph.createVar("a", 3);
            final VarCell<Integer> b = graph.createVar("b", 5);
            Cell<Integer> sum = new FunctionCell<Integer>("sum", a, b) {
                @Override
                protected void evaluate() {
                    _log.info("update sum to " + a.value() + " + " + b.value());
                    update(a.value() + b.value());
                }
            };
            // Expected updates are 3+5=8, then 4+5=9, then 4+7=11. Each waitForIdle lets one batch
            // finish before the next set; if both sets landed in one batch, sum would react once
            // and give only 11.
            Collector<Integer> collector = collect(sum);

            graph.start();
            graph.waitForIdle();

            a.set(4);
            graph.waitForIdle();

            b.set(7);
            graph.waitForIdle();

            graph.stop();

            assertEquals(3, collector.updates().size());
            assertEquals(8, (int) collector.updates().get(0));
            assertEquals(9, (int) collector.updates().get(1));
            assertEquals(11, (int) collector.updates().get(2));
        }

        @Test
        public void testVarCellUpdate() {
            final VarCell<String> someValue = graph.createVar("hello");
            TestCell<String> tester = new TestCell<>(someValue);

            graph.start();

            someValue.set("goodbye");
            assertEquals("goodbye", tester.input.get());
        }

        @Test
        public void testWaitForIdleWaitsForTheWork() {
            final VarCell<Integer> a = graph.createVar("a", 1);
            Cell<Integer> slow = new FunctionCell<Integer>("slow", a) {
                @Override
                protected void evaluate() {
                    // The sleep keeps the traversal busy, so the test shows waitForIdle waits for
                    // reactions and not just for the task to be taken, since tasks leave the list
                    // only after traversal.
                    ThreadEx.sleep(200);
                    update(a.value() * 2);
                }
            };

            graph.start();
            a.set(5);
            graph.waitForIdle();

            assertEquals(10, (int) slow.value());
        }

        @Test
        public void testAFailingCellLeavesTheGraphWorking() {
            final VarCell<Integer> a = graph.createVar("a", 1);
            Cell<Integer> inverse = new FunctionCell<Integer>("inverse", a) {
                @Override
                protected void evaluate() {
                    update(12 / a.value());
                }
            };

            graph.start();
            // 12 / 0 throws ArithmeticException inside react; the run loop catches it as a
            // RuntimeException and keeps going, so the later set to 4 still yields 12 / 4 = 3.
            a.set(0);
            graph.waitForIdle();

            a.set(4);
            graph.waitForIdle();
            assertEquals(3, (int) inverse.value());
        }

    }

    private class Processor extends Thread {

        /**
         * A task that only marks its cell dirty; the reaction waits for traverseGraph, so several
         * cells scheduled in one batch share a single walk.
         */
        private class CellRunnable implements Runnable {
            private final Cell<?> _cell;

            public CellRunnable(Cell<?> cell) {
                _cell = cell;
            }


            @Override
            public void run() {
                _log.info("Marking cell " + _cell + " as dirty");
                _dirtyCells.add(_cell);
            }

            @Override
            public String toString() {
                return "CellRunnable{" + _cell + "}";
            }
        }

        /**
         * Cleared by doStop under the lock; the loop checks it before every batch.
         */
        private boolean _active = true;
        /**
         * Cells still to react in the current batch; only the processor thread reads or changes
         * it.
         */
        private final Set<Cell<?>> _dirtyCells = new HashSet<>();

        /**
         * Guards _tasks and is the monitor that the processor waits on and that schedule and
         * doStop notify.
         */
        Object _lockObject = new Object();
        List<Runnable> _tasks = new ArrayList<>();

        /**
         * Clears the flag and wakes the thread, then waits until it has ended; before start the
         * thread is not alive, so the wait ends at once.
         */
        public void doStop() {
            Log.info("doStop");
            synchronized (_lockObject) {
                _active = false;
                _lockObject.notify();
            }
            Wait.forTrue(new Functions.Func<Boolean>() {

                @Override
                public Boolean run() {
                    return !_processor.isAlive();
                }
            });
        }

        @Override
        public void run() {
            _log.info("run enter");
            while (_active) {
                try {
                    List<Runnable> tasks;
                    _log.info("runner - lock");
                    synchronized (_lockObject) {

                        // Waits only when nothing is queued; after waking, the empty check below
                        // sends control back to the _active test, which covers both stop and
                        // spurious wakeups.
                        if (_tasks.isEmpty() && _active) {
                            _log.info("runner - wait");
                            this._lockObject.wait();
                            _log.info("runner - wait done");
                        }

                        if (_tasks.isEmpty()) {
                            continue;
                        }
                        // Copying lets the tasks run outside the lock while other threads keep
                        // appending.
                        tasks = new ArrayList<>(_tasks);
                    }

                    // OK outside the lock
                    _log.info("Processing " + tasks.size() + " tasks:");
                    for (int i = 0; i < tasks.size(); i++) {
                        Log.info("  Task[" + i + "] " + tasks.get(i));
                    }

                    try {
                        // Dirty marks from an earlier, possibly failed batch must not carry over.
                        _dirtyCells.clear();
                        for (Runnable action : tasks) {
                            action.run();
                        }

                        // Traversal runs after every task in the batch, so cells marked together
                        // react in one walk.
                        traverseGraph();
                    } finally {
                        synchronized (_lockObject) {
                            // Removes exactly the processed prefix; schedule only appends, so
                            // newer tasks stay. Example: a copy of 3, then 2 more scheduled,
                            // leaves 2 of 5. Doing this in finally removes a failing batch too, so
                            // it is not rerun forever.
                            _tasks.subList(0, tasks.size()).clear();
                        }
                    }

                } catch (InterruptedException theException) {
                    continue;
                } catch (RuntimeException theException) {
                    _log.error(theException, "A cell failed while the graph was traversed");
                }

            }
            _log.info("run leave");
        }

        public void schedule(Cell<?> cell) {
            schedule(new CellRunnable(cell));
        }

        /**
         * Holds the lock, so any thread may call it; notify wakes the one processor thread if it
         * is waiting.
         */
        public void schedule(Runnable runnable) {
            _log.info("schedule - lock");
            synchronized (this._lockObject) {
                _tasks.add(runnable);
                _log.info("schedule - task list has " + _tasks.size() + " items");

                _log.info("schedule - notify");
                _lockObject.notify();
                _log.info("schedule - notify done");
            }
        }

        // ============================================================================================================
        // graph traversal
        // ============================================================================================================

        private void traverseGraph() {

            _log.info("Traversing graph. dirty cells count = " + _dirtyCells.size());

            // A dependent marked below reacts in this pass only if it comes later in the order
            // walk returns. Example: with edge a to sum, a dirty a reacts and adds sum, and sum
            // then reacts when reached.
            LinqList<Node<Cell<?>>> order = _dependencyGraph.walk();
            for (Node<Cell<?>> node : order) {

                Cell<?> current = node.current();
                _log.info("Looking at node " + current);
                if (_dirtyCells.contains(current)) {
                    _log.info("Node is dirty");
                    boolean reacted = node.current().react();
                    _log.info("react returned " + reacted);
                    if (reacted) {
                        // This node has reacted and therefore all its dependents must be marked as dirty
                        // in order to be reacted
                        for (Cell<?> dependent : node.dependents()) {
                            _dirtyCells.add(dependent);
                        }
                    }
                }
            }

            _log.info("Traverse complete");
        }

        /**
         * The list empties only after traversal, so a return means the last batch's reactions are
         * done as well.
         */
        public void waitForIdle() {
            Wait.forTrue(new Functions.Func<Boolean>() {
                @Override
                public Boolean run() {
                    synchronized (_lockObject) {
                        return Ensure.notNull(_tasks.isEmpty());
                    }
                }
            });
        }
    }

    public static SingleThreadGraph create() {
        return new SingleThreadGraph();
    }

    protected static final Logger _log = Log.loggerFor("reactive");
    /**
     * Changed only by connect's task on the processor thread, so edges never change in the middle
     * of a walk.
     */
    private final DependencyGraph<Cell<?>> _dependencyGraph = new SimpleDependencyGraph<>();
    /**
     * Thread.start may run only once, so a graph cannot be started again after stop.
     */
    private final Processor _processor = new Processor();

    private SingleThreadGraph() {
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public void connect(final Cell<?> fromCell, final Cell<?> toCell) {
        // The checks run on the caller's thread and throw at once, but the edge only exists after
        // the processor runs the scheduled task.
        if (fromCell.graph != this) {
            throw ProgramError.withMessage("fromCell does not belong to this graph");
        }
        if (toCell.graph != this) {
            throw ProgramError.withMessage("toCell does not belong to this graph");
        }
        if (fromCell == toCell) {
            throw ProgramError.withMessage("You cannot connect a node with itself");
        }
        _processor.schedule(new Runnable() {

            @Override
            public void run() {
                _dependencyGraph.addNode(fromCell);
                _dependencyGraph.addNode(toCell);
                _dependencyGraph.addEdge(fromCell, toCell);
            }

            @Override
            public String toString() {
                // Shows up in the per-task log line written before each batch.
                return "Connect{" +
                        "fromCell " + fromCell +
                        ", toCell " + toCell +
                        "}";
            }
        });
    }

    @Override
    public <T> VarCell<T> createVar() {
        return VarCell.create(this);
    }

    @Override
    public <T> VarCell<T> createVar(String name) {
        return VarCell.create(this, name);
    }

    @Override
    public <T> VarCell<T> createVar(String name, T initialValue) {
        return VarCell.create(this, name, initialValue);
    }

    @Override
    public <T> VarCell<T> createVar(T initialValue) {
        return VarCell.create(this, initialValue);
    }


    @Override
    public void schedule(final Runnable runnable) {
        _processor.schedule(runnable);
    }

    @Override
    public void scheduleFire(Cell<?> cell) {
        _log.info("scheduleFire " + cell);
        // Cells from another graph are rejected here, before anything is queued.
        if (cell.graph != this) {
            throw ProgramError.withMessage("Cell belongs to a different graph");
        }
        _processor.schedule(cell);
    }

    @Override
    public void start() {
        _processor.start();
    }

    @Override
    public void stop() {
        _processor.doStop();
    }

    public void waitForIdle() {
        _processor.waitForIdle();
    }
}
