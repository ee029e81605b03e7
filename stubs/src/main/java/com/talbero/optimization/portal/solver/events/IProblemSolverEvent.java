package com.talbero.optimization.portal.solver.events;

/** Stand-in for the optimisation library's problem solver event: marker of what a solver posts to its listeners. */
public interface IProblemSolverEvent {
}
