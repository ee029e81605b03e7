package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

/**
 * Modifies the maximum number of prime movers of a point of work by the kind of its first move.
 */
public interface IAgvMaxPmModifier {

    /**
     * @param inMoveKind the kind of the first move of the work queue
     * @param inPowMaxPm the maximum number of prime movers configured for the point of work
     * @return the maximum number of prime movers to use
     */
    Long apply(IMoveKind inMoveKind, Long inPowMaxPm);
}
