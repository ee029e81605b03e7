package com.talbero.control.business.asc.reader.carmg;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscWorkInstructionQueryComponent;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;

public class CarmgWorkInstructionQueryComponent
        extends AscWorkInstructionQueryComponent {

    @Override
    protected void findAndSetComponentId(ICandidateMove inMove) {
        final WorkInstruction wi = inMove.getWorkInstruction();
        // "intrastack move" can be identified by WI.wiMoveSource and WI.wiMoveDestination
        // that have the same prefix.  Such as R01 -> R02 and B01 -> B16.

        // Move with a truck.
        if (wi.isGateMove()) {
            inMove.setComponentId("ROAD_MOVE_COMPONENT");
        } else if (isIntrastackMove(inMove)) {
            inMove.setComponentId("INTRASTACK_MOVE_COMPONENT_ID");
        } else if (!inMove.isWiDestinationInTransferZone() && !inMove.isWiOriginInTransferZone() || inMove.getRelatedUtrWi() != null) {
            // The move with an assigned utr, within the Transport zone
            // Special treatment for the twin move.
            inMove.setComponentId("CARMG_UTR_MOVE_COMPONENT");
        } else {
            inMove.setComponentId("TZ_MOVE_COMPONENT");
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(CarmgWorkInstructionQueryComponent.class);
}
