package com.soltevo.common.graph;

/**
 * How a node is shown: its id in the graph (one is made up when null), its label and, if not null, its color.
 */
public final class DisplayNode {

    private final String id;
    private final String label;
    private final String color;

    public DisplayNode(String id, String label, String color) {
        this.id = id;
        this.label = label;
        this.color = color;
    }

    String getId() {
        return id;
    }

    String getLabel() {
        return label;
    }

    String getColor() {
        return color;
    }
}
