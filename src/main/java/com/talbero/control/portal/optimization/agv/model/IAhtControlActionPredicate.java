package com.talbero.control.portal.optimization.agv.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A test on a horizontal transport control action.
 */
public interface IAhtControlActionPredicate extends Serializable {

    /**
     * @return whether the action passes this test
     */
    boolean apply(@NotNull IAhtControlAction inAhtControlAction);
}
