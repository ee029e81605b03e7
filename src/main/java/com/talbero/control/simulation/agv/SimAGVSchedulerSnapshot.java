/*
 * Wraps an AGV problem snapshot for storage in simulation model data, with a fixed gkey and name
 * key.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Simulation AGV Scheduler snapshot type
 */
public class SimAGVSchedulerSnapshot implements Serializable {


    public SimAGVSchedulerSnapshot(@NotNull IAhtProblemSnapshot inSnapshot) {
        _snapshot = inSnapshot;

    }

    public IAhtProblemSnapshot getAgvSnapshot() {
        return _snapshot;
    }


    /**
     * Every instance returns the same gkey, so a map keyed by gkey can hold only one snapshot.
     */
    public Serializable getGkey() {

        return SimAGVParams.AGV_SNAPSHOT_GKEY;
    }


    public String getNameKey() {
        return "AgvSnapshot";
    }

    private IAhtProblemSnapshot _snapshot;


}
