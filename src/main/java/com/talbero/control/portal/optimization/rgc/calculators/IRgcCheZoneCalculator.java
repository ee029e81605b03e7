package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Works out the zone of each RGC along the rail and orders the workers by it.
 */
public interface IRgcCheZoneCalculator extends IRgcCalculator, Comparator<IRgcWorker> {

    /**
     * Evaluates to "IRgcCheZoneCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IRgcCheZoneCalculator.class.getSimpleName();

    /**
     * Sets the anchor line string.
     */
    void setAnchorLineString();

    /**
     * Returns the CHE zone map.
     */
    Map<IRgcWorker,List<Double>> getCheZoneMap();

    /**
     * Computes the zone of each RGC.
     */
    void computeCheZones();

    /**
     * Returns the workers sorted by CHE zone.
     */
    List<IRgcWorker> getWorkersSortedByCheZone() throws BizViolation;

}
