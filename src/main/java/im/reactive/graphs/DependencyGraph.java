/*
 * Declares a directed dependency graph over T, supporting adding and removing nodes and edges,
 * querying dependents, and walking it.
 */
package im.reactive.graphs;

import im.common.collections.LinqList;

public interface DependencyGraph<T> {

    void addEdge(T fromVertex, T toVertex);

    void addNode(T node);

    LinqList<T> getDependents(T node);

    void removeEdge(T fromVertex, T toVertex);

    void removeNode(T node);

    LinqList<Node<T>> walk();
}
