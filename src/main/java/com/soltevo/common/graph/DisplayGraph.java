/*
 * Turns a Graph of any node type into string-keyed display nodes and pairs of ids for edges, then
 * hands them to GraphvizEncoder for dot text. fromGraph is the only way to build one: a first pass
 * maps every node to an id, and a second pass writes each edge by looking up both ids.
 */
package com.soltevo.common.graph;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named graph whose nodes are ready to be shown.
 */
public final class DisplayGraph {

    private final String name;
    private final Map<String, DisplayNode> nodes = new LinkedHashMap<String, DisplayNode>();
    private final List<String[]> edges = new ArrayList<String[]>();

    private DisplayGraph(String name) {
        this.name = name;
    }

    public static <T> DisplayGraph fromGraph(String name, Graph<T> graph, Function<T, DisplayNode> toDisplayNode) {
        DisplayGraph displayGraph = new DisplayGraph(name);
        Map<T, String> ids = new LinkedHashMap<T, String>();
        for (T node : graph.getNodes()) {
            DisplayNode displayNode = toDisplayNode.apply(node);
            // A node without its own id gets one from the count of nodes mapped so far, given ids
            // included: the third node, with two before it, becomes n2. Two equal ids, given or
            // made up, share one entry in nodes.
            String id = displayNode.getId() != null ? displayNode.getId() : "n" + ids.size();
            ids.put(node, id);
            displayGraph.nodes.put(id, displayNode);
        }
        // Edges are added only after all ids exist, since a successor may come later in node order
        // than its source.
        for (T node : graph.getNodes()) {
            for (T successor : graph.getSuccessors(node)) {
                displayGraph.edges.add(new String[] {ids.get(node), ids.get(successor)});
            }
        }
        return displayGraph;
    }

    public String toGraphviz(GraphvizEncoder.RankDir rankDir) {
        return new GraphvizEncoder(rankDir).encode(name, nodes, edges);
    }
}
