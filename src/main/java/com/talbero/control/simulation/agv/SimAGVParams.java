/*
 * Holds the one string key under which the AGV simulation's agents share the scheduler snapshot.
 */
package com.talbero.control.simulation.agv;

/**
 * Keys shared by the agents of the AGV simulation.
 */
public final class SimAGVParams {

    /**
     * The key of the scheduler snapshot in the snapshot model.
     */
    public static final String AGV_SNAPSHOT_GKEY = "AGV_SNAPSHOT_GKEY";

    private SimAGVParams() {
    }
}
