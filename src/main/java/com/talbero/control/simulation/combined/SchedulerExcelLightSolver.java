package com.talbero.control.simulation.combined;

/**
 * The light scheduler solver used where the simulation model is read from a spreadsheet; it takes its providers
 * and problem type from the solve context.
 */
public class SchedulerExcelLightSolver extends SchedulerLightSolver {

    /**
     * Creates a solver that takes its providers and problem type from the solve context.
     */
    public SchedulerExcelLightSolver() {
    }
}
