package com.talbero.optimization.portal.api.ilog;

/** Stand-in for the optimisation library's solver setting; the module only passes it on. */
public interface IIlogSolverSetting {
}
