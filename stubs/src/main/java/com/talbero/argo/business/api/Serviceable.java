package com.talbero.argo.business.api;

import com.talbero.argo.business.atoms.LogicalEntityEnum;

import java.io.Serializable;

/** Stand-in for the host platform's serviceable entity (one that events, holds and permissions apply to): only what this module calls. */
public interface Serviceable {
    /** The entity's logical type. */
    LogicalEntityEnum getLogicalEntityType();

    /** The entity's primary key. */
    Serializable getPrimaryKey();
}
