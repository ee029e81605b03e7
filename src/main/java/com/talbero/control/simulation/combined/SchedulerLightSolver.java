/*
 * Makes the portal's light scheduler solver usable as the simulation's ISchedulerSolver, so it can
 * stand wherever the simulation asks for one. Both constructors only pass their arguments to the
 * superclass, which holds all the solving logic; this class adds no state of its own.
 */
package com.talbero.control.simulation.combined;

/**
 * Solves a scheduling problem of a simulation run with data provider, solve strategy and configuration provider
 * read from resources, on a thread of its own.
 */
public class SchedulerLightSolver extends com.talbero.control.portal.optimization.rgc.solver.SchedulerLightSolver
        implements ISchedulerSolver {

    /**
     * Creates a solver that takes its providers and problem type from the solve context.
     */
    public SchedulerLightSolver() {
    }

    /**
     * Creates a solver of the given providers and problem type.
     *
     * @param inDataProvider the resource of the data provider
     * @param inStrategy the resource of the solve strategy
     * @param inConfigurationProvider the resource of the configuration provider
     * @param inProblemType the problem type
     */
    public SchedulerLightSolver(final String inDataProvider, final String inStrategy,
                                final String inConfigurationProvider, final String inProblemType) {
        // The four resource names go to the superclass unchanged and in the same order; nothing is
        // checked here.
        super(inDataProvider, inStrategy, inConfigurationProvider, inProblemType);
    }
}
