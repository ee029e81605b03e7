package com.talbero.optimization.portal.solver.ilog;

/** Stand-in for the optimisation library's solver model settings; the module only passes them on. */
public enum IlogConfig {
}
