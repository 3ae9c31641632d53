/*
 * Keeps a directed graph as an insertion-ordered map from each node to the list of its successors.
 * addEdge adds both ends as nodes first, so every successor is also a key and getSuccessors finds
 * a list for it.
 */
package com.soltevo.common.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph; nodes keep the order in which they were added.
 */
public final class Graph<T> {

    private final Map<T, List<T>> edges = new LinkedHashMap<T, List<T>>();

    private Graph() {
    }

    public static <T> Graph<T> create() {
        return new Graph<T>();
    }

    public void addNode(T node) {
        if (!edges.containsKey(node)) {
            edges.put(node, new ArrayList<T>());
        }
    }

    /**
     * Adding the same edge twice stores the target twice, so it is listed, and drawn, twice.
     */
    public void addEdge(T from, T to) {
        addNode(from);
        addNode(to);
        edges.get(from).add(to);
    }

    Set<T> getNodes() {
        return edges.keySet();
    }

    List<T> getSuccessors(T node) {
        return edges.get(node);
    }
}
