package com.talbero.control.portal.optimization.carmg;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

/**
 * Performs assertions tests against a C_ARMG model.
 */
public class CarmgModelAssertions extends AscModelAssertions {  
    /**
     * Creates a new instance that validates the specified model.
     * 
     * @param inModel
     *            a model instance
     */
    public CarmgModelAssertions(final IAscModel inModel) {
        super(inModel);
    }
    

    /**
     * Overrode to assert that this model does not define home waypoints for any worker.
     */
    @Override
    protected void validateHomeWaypoints() {        
        for (final IAscWorker w : _model.getWorkers()) {
            assertNull("worker should not have home waypoint: " + w, w.getHomeWaypoint());
        }
    }
    
    
    /**
     * Validates requirements for workers.
     */
    @Override
    protected void validateWorkers() {
        super.validateWorkers();

        for (final IAscWorker w : _model.getWorkers()) {
            
            // Visits every ordered pair of distinct workers, so each pair is tested both ways.
            // This matters because isNested only asks whether the second range lies inside the
            // first.
            for (final IAscWorker other : Iterables.filter(_model.getWorkers(), Predicates.not(Predicates.equalTo(w)))) {
                final IAscBlockRange range1 = w.getRangeOverStowageBlock();
                final IAscBlockRange range2 = other.getRangeOverStowageBlock();
                
                // Any one nested pair fails the whole validation, and the message names both
                // workers and their ranges.
                if (isNested(range1, range2)) {
                    fail("che ranges for two different workers cannot be contained inside one another: "
                            + w.getNameKey() + ":" + range1 + ", " + other.getNameKey() + ":" + range2);
                }
            }
        }
    }

    
    /**
     * Determines if the second range is nested inside of the first, not counting ranges that share the first or last bay.
     * 
     * @param inRange1
     *            a block range
     * @param inRange2
     *            another block range
     * @return <code>true</code> if the second range is nested inside of the first
     */
    protected boolean isNested(final IAscBlockRange inRange1, final IAscBlockRange inRange2) {
        // Sharing an end bay is allowed. For example, where contains holds, 2..10 and 4..8 count
        // as nested. 2..10 and 2..8 do not, and neither do two identical ranges, since they share
        // both end bays.
        return inRange1.contains(inRange2) && inRange1.getFirstBayIndex() != inRange2.getFirstBayIndex() && inRange1.getLastBayIndex() != inRange2.getLastBayIndex();
    }
}
