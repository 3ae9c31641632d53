/*
 * Builds the dot text in one pass: a digraph header named after the graph, or G when the name is
 * null, then the rank direction, one statement per node with its label and optional color, and one
 * per edge.
 */
package com.soltevo.common.graph;

import java.util.List;
import java.util.Map;

/**
 * Writes a graph in Graphviz's dot language.
 */
public final class GraphvizEncoder {

    public enum RankDir {
        TOP_TO_BOTTOM("TB"), BOTTOM_TO_TOP("BT"), LEFT_TO_RIGHT("LR"), RIGHT_TO_LEFT("RL");

        /**
         * The value written after rankdir=, for example LR for LEFT_TO_RIGHT.
         */
        private final String dotValue;

        RankDir(String dotValue) {
            this.dotValue = dotValue;
        }
    }

    private final RankDir rankDir;

    GraphvizEncoder(RankDir rankDir) {
        this.rankDir = rankDir;
    }

    String encode(String name, Map<String, DisplayNode> nodes, List<String[]> edges) {
        StringBuilder dot = new StringBuilder();
        dot.append("digraph ").append(quote(name == null ? "G" : name)).append(" {\n");
        dot.append("    rankdir=").append(rankDir.dotValue).append(";\n");
        for (Map.Entry<String, DisplayNode> node : nodes.entrySet()) {
            // Nodes are written in the map's order, so the LinkedHashMap from DisplayGraph keeps
            // the graph's node order in the output.
            dot.append("    ").append(quote(node.getKey())).append(" [label=").append(quote(node.getValue().getLabel()));
            if (node.getValue().getColor() != null) {
                dot.append(", color=").append(quote(node.getValue().getColor()));
            }
            dot.append("];\n");
        }
        for (String[] edge : edges) {
            dot.append("    ").append(quote(edge[0])).append(" -> ").append(quote(edge[1])).append(";\n");
        }
        return dot.append("}\n").toString();
    }

    /**
     * Escapes backslashes first and quotes second, then wraps the text in double quotes, so the
     * label a"b is written as "a\"b"; the other order would double the backslash just added. Ids
     * and labels must not be null.
     */
    private static String quote(String id) {
        return '"' + id.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
