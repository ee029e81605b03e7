package com.talbero.framework.persistence.scope;

/** Stand-in for the host platform's entity at a node of the scope tree (operator, complex, facility, yard): only what this module calls. */
public interface ScopeNodeEntity {

    /** @return the path of the node's ids from the top of the tree */
    String getPathName();
}
