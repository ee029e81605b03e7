package com.talbero.control.portal.optimization.agv.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The interface Agv control action predicate.
 */
public interface IAgvControlActionPredicate extends Serializable {

    /**
     * The action must not be null. Because the interface is Serializable, fields held by
     * implementations must be serializable too.
     */
    boolean apply(@NotNull IAgvControlAction inAgvControlAction);
}
