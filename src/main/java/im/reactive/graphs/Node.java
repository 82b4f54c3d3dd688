/*
 * Pairs one vertex with its dependents; walk returns a list of these.
 */
package im.reactive.graphs;

import im.common.collections.LinqList;

public interface Node<T> {

    T current();

    LinqList<T> dependents();
}
