package com.talbero.optimization.portal.solver.events;

/** Stand-in for the optimisation library's before-solve event: marker posted before a solve starts. */
public interface IBeforeSolveEvent extends IProblemSolverEvent {
}
