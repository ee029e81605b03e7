package com.talbero.control.portal.optimization.agv.snapshot.calculators;

/**
 * The calculators of an AGV or horizontal transport problem snapshot, as a snapshot hands them out.
 */
public interface IAgvCalculators {
}
