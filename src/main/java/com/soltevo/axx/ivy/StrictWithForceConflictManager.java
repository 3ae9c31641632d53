package com.soltevo.axx.ivy;

import java.util.Collection;
import java.util.Collections;

import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.plugins.conflict.StrictConflictException;
import org.apache.ivy.plugins.conflict.StrictConflictManager;
import org.apache.ivy.plugins.version.VersionMatcher;

public class StrictWithForceConflictManager extends StrictConflictManager {

    @Override
    public Collection resolveConflicts(IvyNode parent, Collection conflicts) {
        if (conflicts.size() < 2) {
            return conflicts;
        }
        //TODO: conflicts can be implemented as a generic collection, but that change breaks lots of superclasses and their clients
        //... but we expect them to be IvyNodes anyway
        @SuppressWarnings("unchecked") final Collection<IvyNode> conflictNodes = (Collection<IvyNode>) conflicts;

        // this value is passed by reference, any change to it would be a bad thing
        final DependencyDescriptor[] rootDescriptors = parent.getRoot().getDescriptor().getDependencies();
        for (IvyNode node : conflictNodes) {
            for (DependencyDescriptor dd : rootDescriptors) {
                if (dd.isForce() &&
                    dd.getDependencyRevisionId().equals(node.getResolvedId()) ) {
                    return Collections.singleton(node);
                }
            }
        }

        // check if the parent module has a force attribute for one of the conflicts
        for (IvyNode node: conflictNodes) {
            DependencyDescriptor dd = node.getDependencyDescriptor(parent);
            if (dd != null && dd.isForce() && parent.getResolvedId().equals(dd.getParentRevisionId())) {
                return Collections.singleton(node);
            }
        }

        // skip processing if there are dynamic dependencies
        for (IvyNode node : conflictNodes) {
            final ModuleRevisionId modRev = node.getResolvedId();
            if (getSettings().getVersionMatcher().isDynamic(modRev)) {
                return null;
            }
        }

        try {
            return super.resolveConflicts(parent, conflicts);
        } catch (StrictConflictException e) {
            throw new VerboseConflictException(parent, conflictNodes, e);
        }
    }

    private Collection debugResolveConflicts(IvyNode parent, Collection conflicts) {
        final VersionMatcher versionMatcher = getSettings().getVersionMatcher();
        //TODO: conflicts can be implemented as a generic collection, but that change breaks lots of superclasses and their clients
        //... but we expect them to be IvyNodes anyway
        @SuppressWarnings("unchecked") final Collection<IvyNode> conflictNodes = conflicts;

        IvyNode lastNode = null;
        for (IvyNode node : conflictNodes) {
            if (versionMatcher.isDynamic(node.getResolvedId())) {
                return null;
            }

            if (lastNode != null && !lastNode.equals(node)) {
                throw new DebugConflictException(conflicts, parent, lastNode, node);
            }

            lastNode = node;
        }
        return Collections.singleton(lastNode);
    }
}
