import im.common.logs.Log;
import im.reactive.core.Cell;
import im.reactive.core.FunctionCell;
import im.reactive.core.SingleThreadGraph;
import im.reactive.core.TimeSeries;
import im.reactive.core.VarCell;

/**
 * Two VarCells and a FunctionCell of their sum on a SingleThreadGraph: each set recomputes the sum, which
 * TimeSeries.println prints.
 */
public class ReactiveSum {
    public static void main(String[] args) {
        Log.toTempDirectory(); // the graph logs each step: keep that out of what the example prints
        SingleThreadGraph graph = SingleThreadGraph.create();
        final VarCell<Integer> a = graph.createVar("a", 3);
        final VarCell<Integer> b = graph.createVar("b", 5);
        Cell<Integer> sum = new FunctionCell<Integer>("sum", a, b) {
            @Override
            protected void evaluate() {
                update(a.value() + b.value());
            }
        };
        TimeSeries.println("a + b", sum);

        graph.start();
        graph.waitForIdle();

        a.set(4);
        graph.waitForIdle();

        b.set(7);
        graph.waitForIdle();

        graph.stop();
    }
}
