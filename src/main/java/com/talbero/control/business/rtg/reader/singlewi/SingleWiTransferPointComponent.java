package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.control.business.rtg.reader.AbstractRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

/**
 * Data Provider Component that replaces each candidate move's TP location with a pseudo location that
 * has the dimensions of a transfer point and is placed adjacent to the stowage location. Each RTG is given
 * the virtual transfer zone containing these transfer points.
 */
public class SingleWiTransferPointComponent extends AbstractRtgDataProviderComponent {

    IBlockRange _virtualTransferZone;

    @Override
    protected void doRun() {
        // The zone must exist before the crane ranges and transfer points are built, because both
        // read _virtualTransferZone.
        createVirtualTransferZone();
        updateCheRanges();

        // Only inbound moves get a new start and only outbound moves get a new end; a move that is
        // neither keeps its coordinates.
        for (IRtgCandidateMove move : getCandidateMoves(IRtgCandidateMove.State.INCLUDED)) {
            if (move.isInbound()) {
                move.setStartCoordinate(createAdjacentTransferPoint(move.getStowageBlockCoordinate()));
            } else if (move.isOutbound()) {
                move.setEndCoordinate(createAdjacentTransferPoint(move.getStowageBlockCoordinate()));
            }
        }
    }

    protected void createVirtualTransferZone() {
        // One cell wide and one tier high, as the test asserts. A single instance is shared by
        // every crane and every transfer point.
        _virtualTransferZone = new BasicBlockRange("virtual-TZ", 0, 1000000, 1, 1, 1, 1, TZBlockAssociationEnum.COLLOW);
    }

    protected void updateCheRanges() {
        // Every crane gets the same zone instance, so any crane can reach any transfer point in
        // it.
        getRtgModel().getCranes().forEach(c -> c.getCheRanges().add(_virtualTransferZone));
    }

    /**
     * Example: stowage bays 30–31 at x 39093.9, y -332.1 give a point in the virtual zone with
     * bays 30–31, cell 1, tier 1 and the same x and y.
     */
    protected ICoordinate createAdjacentTransferPoint(ICoordinate inStowageCoordinate) {
        IBlockRange subRange = _virtualTransferZone.createSubRange(inStowageCoordinate.getFirstBayIndex(),
                inStowageCoordinate.getLastBayIndex(), 1, 1, 1, 1);

        return new BasicCoordinate(subRange, inStowageCoordinate.getXCoord(), inStowageCoordinate.getYCoord());
    }
}
