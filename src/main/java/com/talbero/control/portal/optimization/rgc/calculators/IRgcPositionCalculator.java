package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;

import java.util.List;
import java.util.Map;

/**
 * Reconciles the last known positions of the RGCs with their zones.
 */
public interface IRgcPositionCalculator extends IRgcCalculator {

    /**
     * Evaluates to "IRgcPositionCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IRgcPositionCalculator.class.getSimpleName();

    /**
     * Reconciles the last known positions of the workers, sorted by zone, with their zones.
     */
    double[] reconcileLastKnownPositions(List<IRgcWorker> inWorkersSortedByCheZone, Map<IRgcWorker, List<Double>> inCheZoneMap);

}
