/*
 * Extends ISolveContext with a set of string constants and one accessor for a Serializable key;
 * implementations supply the key value.
 */
package com.talbero.control.portal.solver.context;

import com.talbero.optimization.portal.ISolveContext;

import java.io.Serializable;

public interface IAgvSchedulerSolveContext extends ISolveContext {

    /**
     * Each constant's value is the same text as its own name, so the value alone shows which
     * constant was used.
     */
    String CHEPOOL_GKEY = "CHEPOOL_GKEY";

    String OPTIONAL_SNAPSHOT_PROPERTY = "OPTIONAL_SNAPSHOT_PROPERTY";
    String OPTIONAL_CONTROL_ACTION_BUILDER = "OPTIONAL_CONTROL_ACTION_BUILDER";
    String OPTIONAL_JOB_STEP_PLANNER = "OPTIONAL_JOB_STEP_PLANNER";
    String OPTIONAL_INPUT_CALCULATOR_RESOURCES = "OPTIONAL_INPUT_CALCULATOR_RESOURCES";
    String OPTIONAL_SOLUTION_CALCULATOR_RESOURCES = "OPTIONAL_SOLUTION_CALCULATOR_RESOURCES";
    String OPTIONAL_CONFIGURATION_CALCULATOR_RESOURCES = "OPTIONAL_CONFIGURATION_CALCULATOR_RESOURCES";
    String OPTIONAL_ZONE_PROVIDER = "OPTIONAL_ZONE_PROVIDER";
    String OPTIONAL_WORKER_PROVIDER = "OPTIONAL_WORKER_PROVIDER";
    String OPTIONAL_CONFIGURATION_READER = "OPTIONAL_CONFIGURATION_READER";
    String OPTIONAL_JSM_CONTEXT_BUILDER = "OPTIONAL_JSM_CONTEXT_BUILDER";

    /**
     * Typed as Serializable, so implementations may return any serializable key type.
     */
    Serializable getChePoolGkey();
}
