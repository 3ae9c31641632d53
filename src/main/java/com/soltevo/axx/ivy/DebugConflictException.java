/*
 * Builds a resolve exception whose message dumps diagnostic state for a dependency conflict: the
 * parent node, its root, every conflicting node and the two nodes given last. The constructor
 * joins the traceNode output for parent and root with that of traceConflictNodes.
 * traceConflictNodes numbers each conflict and passes the parent on, so traceParent can add the
 * parent revision from that node's dependency descriptor.
 */
package com.soltevo.axx.ivy;

import java.util.Arrays;
import java.util.Collection;

import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveProcessException;

public class DebugConflictException extends ResolveProcessException {

    /**
     * parent must be non-null, since traceNode and getRoot() dereference it.
     */
    public DebugConflictException(Collection<IvyNode> conflicts, IvyNode parent, IvyNode node1, IvyNode node2) {
        super(new StringBuilder()
            .append(traceNode(parent, "parent", null))
            .append(traceNode(parent.getRoot(), "root", null))
            .append(traceConflictNodes(conflicts, parent))
            .append("node1[").append(node1).append("] ")
            .append("node2[").append(node2).append("] ").toString());
    }

    private static String traceConflictNodes(Collection<IvyNode> conflicts, IvyNode parent) {
        final StringBuilder trace = new StringBuilder("conflicts[");
        //FIXME: this is going to be nicer if we sort the ivy nodes first
        int i = 1;
        for (IvyNode node : conflicts) {
            // Labels start at conflict1 and follow the collection's iteration order.
            trace.append(traceNode(node, "conflict" + i, parent));
            ++i;
        }
        trace.append(']');
        return trace.toString();
    }

    private static String traceNode(IvyNode node, String name, IvyNode parent) {
        return name + '[' + node + "] " +
            "root[" + node.getRoot() + "] " +
            "moduleID[" + node.getModuleId() + "] " +
            "resolvedID[" + node.getResolvedId() + "] " +
            "revision[" + node.getModuleRevision() + traceParent(node, parent) + "] " +
            "confs[" + Arrays.asList(node.getRootModuleConfigurations()) + "] " +
            "allCallers[" + Arrays.asList(node.getAllCallers()) + "] " +
            "allRealCallers[" + Arrays.asList(node.getAllRealCallers()) + "] ";
    }

    private static String traceParent(IvyNode node, IvyNode parent) {
        if (parent != null) {
            final DependencyDescriptor dd = node.getDependencyDescriptor(parent);
            // The leading ']' closes the revision bracket opened in traceNode, giving
            // "revision[...] parentRevision[...]". A node with no descriptor for this parent
            // prints null.
            return "] parentRevision[" + (dd == null ? "null" : dd.getParentRevisionId());
        } else {
            return "";
        }
    }

}
