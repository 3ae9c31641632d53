/*
 * Wraps a strict-conflict failure in a resolve exception. Its message names the conflicting nodes,
 * the parent and the parent's root, then appends the original message, and the original exception
 * is kept as the cause.
 */
package com.soltevo.axx.ivy;

import java.util.Collection;

import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveProcessException;
import org.apache.ivy.plugins.conflict.StrictConflictException;

public class VerboseConflictException extends ResolveProcessException {
    public VerboseConflictException(IvyNode parent, Collection<IvyNode> conflictNodes, StrictConflictException e) {
        super("Conflict on dependencies " + conflictNodes + " within parent module [" + parent + "] and root module ["
                + parent.getRoot() + "]\nDetails: " + e.getMessage(), e);
    }
}
