package com.talbero.optimization.portal.solver.ilog;

/** Stand-in for the optimisation library's kinds of solver; the module only passes them on. */
public enum IlogSolverType {
}
