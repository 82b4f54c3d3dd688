/*
 * Keeps a directed acyclic graph as a vertex set and an edge list, and caches a topological order
 * built with Kahn's algorithm. Any change that could alter the order clears the cache in _order,
 * and walk and topologicalOrder rebuild it on demand through computeTopologicalOrder. addEdge
 * first builds the order over a tentative copy of the edges, so an edge that would close a cycle
 * is rejected with a ProgramError before the stored edges change. The nested Tests class checks
 * ordering, cycle rejection and node removal.
 */
package im.reactive.graphs;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.collections.CollectionEx;
import im.common.collections.IterableEx;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.junit.Test;

public class SimpleDependencyGraph<T> implements DependencyGraph<T> {

    /**
     * Directed edge whose equality compares both endpoints by reference, not by equals(); the
     * graph's other lookups use the same identity rule.
     */
    private static class Edge<V> {

        public final V fromNode;
        public final V toNode;

        public Edge(V fromNode, V toNode) {
            this.fromNode = fromNode;
            this.toNode = toNode;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Edge)) return false;
            return this.fromNode == ((Edge) obj).fromNode && this.toNode == ((Edge) obj).toNode;
        }

        @Override
        public int hashCode() {
            return this.fromNode.hashCode() * 31 + this.toNode.hashCode();
        }

        @Override
        public String toString() {
            return this.fromNode + " -> " + this.toNode;
        }
    }

    /**
     * Pairs one vertex with the targets of its outgoing edges as they were when the order was
     * computed.
     */
    private static class NodeImpl<T> implements Node<T> {

        private final T          _current;
        private final LinqList<T> _dependents;

        public NodeImpl(T current, LinqList<T> dependents) {
            this._current = current;
            this._dependents = dependents;
        }

        @Override
        public T current() {
            return this._current;
        }

        @Override
        public LinqList<T> dependents() {
            return this._dependents;
        }
    }

    public static class Tests extends TestBase {

        @Test
        public void testAddAndOrder() {

            SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            graph.addNode("c");
            graph.addNode("b");
            graph.addNode("a");

            graph.addEdge("a", "b");
            graph.addEdge("b", "c");
            graph.addEdge("a", "c");

            // The edges a -> b -> c plus a -> c leave exactly one valid order.
            assertEquals("a, b, c", graph.topologicalOrder().toString());

            graph.addNode("d");
            graph.addEdge("c", "d");

            assertEqualsAnyOf(
                    new String[] {"a, b, c, d", "a, b, d, c"}, graph.topologicalOrder().toString());
        }

        @Test
        public void testNoCycles() {

            final SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            graph.addNode("c");
            graph.addNode("b");
            graph.addNode("a");
            graph.addNode("d");

            graph.addEdge("a", "b");
            graph.addEdge("b", "c");

            // The edge c -> a would close the cycle a -> b -> c -> a; c -> d succeeding afterwards
            // shows that the rejected edge left the graph usable.
            expectProgramError(
                    "Check no cycles are allowed",
                    new Code() {
                        @Override
                        public void run() throws Throwable {
                            graph.addEdge("c", "a");
                        }
                    });

            graph.addEdge("c", "d");
        }

        @Test
        public void testRemoveVertex() {

            SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            assertEquals("", graph.topologicalOrder().toString());

            graph.addNode("a");
            assertEquals("a", graph.topologicalOrder().toString());

            graph.addNode("b");
            assertEqualsAnyOf(new String[] {"a, b", "b, a"}, graph.topologicalOrder().toString());

            graph.removeNode("a");
            assertEquals("b", graph.topologicalOrder().toString());

            // Removing a vertex that is already gone changes nothing.
            graph.removeNode("a");
            assertEquals("b", graph.topologicalOrder().toString());

            graph.removeNode("b");
            assertEquals("", graph.topologicalOrder().toString());
        }

        @Test
        public void testRemoveVertexWithEdges() {

            SimpleDependencyGraph<String> graph = new SimpleDependencyGraph<>();

            graph.addNode("a");
            graph.addNode("b");
            graph.addNode("c");
            graph.addEdge("a", "b");
            graph.addEdge("b", "c");

            // Removing b also drops a -> b and b -> c, so a and c are no longer ordered relative
            // to each other.
            graph.removeNode("b");
            assertEqualsAnyOf(new String[] {"a, c", "c, a"}, graph.topologicalOrder().toString());
        }
    }

    /**
     * addEdge swaps in a new list only after the cycle check passes, while removeEdge changes this
     * list in place.
     */
    private List<Edge<T>> _edges = new ArrayList<>();
    /**
     * Cached topological order, null when stale; when non-null it matches the current vertices and
     * edges.
     */
    private @Nullable List<Node<T>> _order;
    private final Set<T> _vertices = new HashSet<>();

    @Override
    public void addEdge(T fromVertex, T toVertex) {

        // Must be cleared first, or computeTopologicalOrder would return the old cache early and
        // skip the cycle check for the new edge.
        this._order = null;

        List<Edge<T>> newEdges = new ArrayList<Edge<T>>(this._edges);
        newEdges.add(new Edge<>(fromVertex, toVertex));

        // Throws if the new edge would introduce a cycle, leaving the edges unchanged
        this.computeTopologicalOrder(newEdges);

        this._edges = newEdges;
    }

    @Override
    public void addNode(T node) {

        // A vertex that was just added has no edges, so it can be appended to a cached order
        // without recomputing; an existing vertex leaves the cache alone.
        if (this._vertices.add(node) && this._order != null) {
            this._order.add(new NodeImpl<T>(node, LinqList.<T>empty()));
        }
    }

    /**
     * On each pass every remaining vertex with no incoming edge among the remaining edges moves
     * into S, then one vertex n leaves S, its outgoing targets become its dependents and those
     * edges are deleted. With a -> b, b -> c and a -> c, the passes take a (dependents b, c), then
     * b (dependent c), then c, then find S empty with no edges left and store [a, b, c]. It works
     * on copies, so _vertices and the list passed in stay untouched.
     */
    private void computeTopologicalOrder(List<Edge<T>> edgesToUse) {

        // A non-null cache means nothing has changed since the last build.
        if (this._order != null) {
            return;
        }

        final Set<T> vertices = new HashSet<>(this._vertices);
        List<Edge<T>> edges = new ArrayList<Edge<T>>(edgesToUse);

        final List<Node<T>> L = new ArrayList<>();
        final Set<T> S = new HashSet<>();

        for (;;) {

            Set<T> noIncoming = new HashSet<T>();
            for (T vertex : vertices) {
                noIncoming.add(vertex);
            }

            for (Edge<T> edge : edges) {
                noIncoming.remove(edge.toNode);
            }

            // Taking chosen vertices out of the pool keeps later passes from adding them to S
            // again.
            vertices.removeAll(noIncoming);

            S.addAll(noIncoming);

            // An empty S while edges remain means every remaining vertex has an incoming edge,
            // which is a cycle; _order then stays null.
            if (S.isEmpty()) {

                if (!edges.isEmpty()) {
                    throw ProgramError.withMessage("Graph has a cycle involving " + IterableEx.toString(edges));
                }

                this._order = L;

                return;
            }

            // Which vertex is taken is unspecified, so independent vertices can come out in any
            // order.
            final T n = Ensure.notNull(CollectionEx.removeAny(S));

            List<T> dependents = new ArrayList<T>();
            List<Edge<T>> edgesToRemove = new ArrayList<>();

            for (Edge<T> edge : edges) {

                if (edge.fromNode == n) {
                    dependents.add(edge.toNode);
                    edgesToRemove.add(edge);
                }
            }

            // Deleting n's outgoing edges is what lets their targets show up in noIncoming on the
            // next pass.
            for (Edge<T> edgeToRemove : edgesToRemove) {
                edges.remove(edgeToRemove);
            }

            L.add(new NodeImpl<T>(n, LinqList.wrapping(dependents)));
        }
    }

    /**
     * Reads the live edge list, not the cached order, so the result is current even while _order
     * is stale.
     */
    @Override
    public LinqList<T> getDependents(T node) {

        List<T> dependents = new ArrayList<>();

        for (Edge<T> edge : this._edges) {

            if (edge.fromNode == node) {
                dependents.add(edge.toNode);
            }
        }

        return LinqList.wrapping(dependents);
    }

    @Override
    public void removeEdge(T fromVertex, T toVertex) {

        // Matches through Edge.equals, so both endpoints must be the same references; only the
        // first match is removed.
        Edge<T> check = new Edge<>(fromVertex, toVertex);

        int iRemove = -1;

        for (int i = 0; i < this._edges.size(); ++i) {

            if (check.equals(this._edges.get(i))) {
                iRemove = i;
                break;
            }
        }

        // An absent edge leaves the cached order valid.
        if (iRemove == -1) {
            return;
        }

        this._edges.remove(iRemove);
        this._order = null;
    }

    @Override
    public void removeNode(T node) {

        // The cache is cleared only if the vertex was present, but incident edges are purged
        // either way.
        if (this._vertices.remove(node)) {
            this._order = null;
        }

        // Iterates a snapshot because removeEdge changes _edges in place.
        for (Edge<T> edge : new ArrayList<>(this._edges)) {
            if (edge.fromNode == node || edge.toNode == node) {
                this.removeEdge(edge.fromNode, edge.toNode);
            }
        }
    }

    /**
     * Only the vertices, in the order walk yields.
     */
    public LinqList<T> topologicalOrder() {
        return this.walk().select(new Functions.Func1<Node<T>, T>() {
            @Override
            public T apply(Node<T> input) {
                return input.current();
            }
        });
    }

    @Override
    public LinqList<Node<T>> walk() {
        // Rebuilds the cached order if it is stale, so the wrapped list below is never null.
        this.computeTopologicalOrder(this._edges);
        return LinqList.wrapping(Ensure.notNull(this._order));
    }
}
