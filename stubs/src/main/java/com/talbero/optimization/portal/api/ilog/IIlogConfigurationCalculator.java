package com.talbero.optimization.portal.api.ilog;

/** Stand-in for the optimisation library's configuration calculator: settings data of a solver model. */
public interface IIlogConfigurationCalculator extends ISnapshotCalculator {
}
