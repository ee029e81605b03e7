/*
 * Marks included candidate moves as ready for transfer when the truck has reached the arrival
 * stage at its TP and its position lies in the stowage block, on a row the stowage coordinate
 * covers.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.control.business.rtg.reader.AbstractRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.yard.business.layout.ICoordinate;

public class SingleWiTransferReadyComponent extends AbstractRtgDataProviderComponent {

    @Override
    protected void doRun() {
        // The filters run in order, so isTruckReadyForThisMove only sees included moves at the TP
        // stage. A move that fails any filter keeps its flag as it was.
        getCandidateMoves().stream()
                .filter(IRtgCandidateMove.State.INCLUDED)
                .filter(ITruckProperties::isTruckArrivalStageAtTp)
                .filter(this::isTruckReadyForThisMove)
                .forEach(m -> m.setTruckReadyForTransfer(true));
    }

    protected boolean isTruckReadyForThisMove(IRtgCandidateMove inMove) {

        ICoordinate stowageCoordinate = inMove.getStowageBlockCoordinate();
        ICoordinate truckCoordinate = inMove.getTruck().getTruckPosition();

        // The truck's first bay index is the value checked against the stowage rows. For example,
        // stowage A1 row 1 with a truck at A1 row 1 passes, while a truck in A2 or in row 2 fails.
        return stowageCoordinate.isSameBlock(truckCoordinate) && stowageCoordinate.containsRow(truckCoordinate.getFirstBayIndex());
    }
}
