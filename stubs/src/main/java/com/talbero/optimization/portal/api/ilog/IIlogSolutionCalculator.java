package com.talbero.optimization.portal.api.ilog;

/** Stand-in for the optimisation library's solution calculator: data read back from the solved model. */
public interface IIlogSolutionCalculator extends ISnapshotCalculator {
}
