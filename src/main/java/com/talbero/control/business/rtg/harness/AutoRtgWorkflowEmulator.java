package com.talbero.control.business.rtg.harness;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.rtg.builder.RoadTruckHelper;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.testharness.execution.BasicWorkflowEmulator;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * After the base handling of each ASC task, this advances the linked RTG work instruction, its
 * ITV, or the road truck and unit facility visit.
 */
public class AutoRtgWorkflowEmulator extends BasicWorkflowEmulator {

    private static final Logger LOGGER = Logger.getLogger(AutoRtgWorkflowEmulator.class);

    String _posSlotOnCarriage;

    @Override
    public void handle(HandleAscInitializeOrder inTask) throws Exception {
        super.handle(inTask);

        WorkAssignment wa = getEntity(WorkAssignment.class, _waGkey);
        if (AscMove.isOutbound(wa.getWorkassignmentMovePurposeEnum())) {
            WorkInstruction rtgWi = findSingleYardCraneWi(_waGkey);
            // Records the slot on carriage for outbound moves only. On inbound moves the field
            // keeps whatever value it held before.
            this._posSlotOnCarriage = rtgWi.getWiToPosition().getPosSlotOnCarriage();
        }
    }

    @Override
    public void handle(HandleAscContainerLanded inTask) throws Exception {
        super.handle(inTask);

        WorkAssignment wa = getEntity(WorkAssignment.class, _waGkey);
        if (AscMove.isOutbound(wa.getWorkassignmentMovePurposeEnum())) {
            WorkInstruction rtgWi = findSingleYardCraneWi(_waGkey);
            // The move stage is updated before the move-kind checks, so it also runs for Delivery
            // and Receival.
            updateCarryWiMoveStage(rtgWi);
            WiMoveKindEnum rtgMoveKind = rtgWi.getWiMoveKind();


            // If TP delivery, then update the Tp truck position & ufv last known position
            if(WiMoveKindEnum.Delivery.equals(rtgMoveKind)){
                // For a delivery, the container leaves from the RTG's from-position. The truck
                // update replaces the ITV update here.
                updateOtrAndUfvToTpPosition(rtgWi, rtgWi.getWiFromPosition());
                return;
            }

            if(WiMoveKindEnum.Receival.equals(rtgMoveKind)){
                return;
            }

            // Finds ITV related to RTG WI, sets last known loc pos to ITv wi from-position
            WorkInstruction itvWi = rtgWi.getNextWorkInstruction();
            if(itvWi != null) {
                Che itv = itvWi.getWiItv();
                if(itv != null) {
                    itv.setCheLastKnownLocPos(itvWi.getWiFromPosition()); // update the loc pos for the ITV before exiting
                }
            }
        }
    }

    @Override
    public void handle(HandleAscContainerLifted inTask) throws Exception {
        super.handle(inTask);

        WorkAssignment wa = getEntity(WorkAssignment.class, _waGkey);
        if (AscMove.isInbound(wa.getWorkassignmentMovePurposeEnum())) {
            WorkInstruction rtgWi = findSingleYardCraneWi(_waGkey);
            WiMoveKindEnum rtgMoveKind = rtgWi.getWiMoveKind();

            // If TP receival, then update the Tp truck position & ufv last known position
            if(WiMoveKindEnum.Receival.equals(rtgMoveKind)){
                // For a receival, the container arrives at the RTG's to-position.
                updateOtrAndUfvToTpPosition(rtgWi, rtgWi.getWiToPosition());
                return;
            }

            if(WiMoveKindEnum.Delivery.equals(rtgMoveKind)){
                return;
            }

            // Finds ITV related to RTG WI, sets last known loc pos to ITv wi to-position
            WorkInstruction itvWi = rtgWi.getPreviousWorkInstruction();
            if(itvWi != null) {
                Che itv = itvWi.getWiItv();
                if(itv != null) {
                    itv.setCheLastKnownLocPos(itvWi.getWiToPosition()); // update the loc pos for the ITV before exiting
                }
            }
        }
    }

    /**
     * A gate move is marked COMPLETE on the RTG instruction itself. Any other move needs a
     * non-null next instruction, which is set to CARRY_UNDERWAY.
     */
    private void updateCarryWiMoveStage(WorkInstruction inRtgWi){
        LOGGER.debug("updating carry wi move stage for " + inRtgWi);
        // a gate move has no next wi, so the move stage is set on this wi instead
        if (inRtgWi.isGateMove()) {
            WorkInstruction carryWi = inRtgWi;
            carryWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        } else {
            WorkInstruction carryWi = inRtgWi.getNextWorkInstruction();
            carryWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        }
    }

    /**
     * If the truck is not yet in a stack block, the UFV just takes the truck's current position.
     * Otherwise the truck is moved to column 1 of its stack block, in the row of the reference
     * position's yard section.
     */
    private void updateOtrAndUfvToTpPosition(WorkInstruction inWi, LocPosition inReferencePosition) throws BizViolation {
        // Fails with NullPointerException when no truck transaction exists for the instruction's
        // transaction gkey.
        TruckTransaction truckTransaction = Preconditions.checkNotNull(getEntity(TruckTransaction.class, inWi.getWiTranGkey()));
        TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
        LocPosition roadTruckPosition = truckVisitDetails.getTvdtlsPosition();
        AbstractBin truckBin = roadTruckPosition.getPosBin();

        // if the existing truck visit details pos has not been updated to a den pos, just update the ufv and return
        if (!AbstractBin.isBinInstanceOf(truckBin, StackBlock.class)) {
            inWi.getWiUfv().updateLastKnownPosition(roadTruckPosition, truckVisitDetails.getLastMoveDateTime());
            return;
        }

        AbstractBin bin = inReferencePosition.getPosBin();
        // The parent of the reference bin must be a YardSection, or the downcast fails.
        YardSection section = (YardSection) downcast(bin.getAbnParentBin(), YardSection.class);
        Long rowIndex = section.getAsnRowIndex();
        StackBlock tzStackBlock = ((StackBlock) downcast(truckBin, StackBlock.class));
        AbstractBin transferPoint = tzStackBlock.findStackByRowAndColumn(rowIndex, 1L);
        // This is checked only when assertions are enabled. Otherwise a null stack reaches
        // createYardPosition.
        assert transferPoint != null;

        // create a yard position at the transfer point and attach it to the truck visit
        LocPosition truckPos = LocPosition.createYardPosition(
                Objects.requireNonNull(ContextHelper.getThreadYard()),
                transferPoint, "", EquipBasicLengthEnum.BASIC20, null);

        // The truck position is set before the UFV update, so both record the same transfer-point
        // position.
        truckVisitDetails.setTvdtlsPosition(truckPos);

        // Update the UFV last known pos as well:
        inWi.getWiUfv().updateLastKnownPosition(truckPos, truckVisitDetails.getLastMoveDateTime());

        LOGGER.debug("Truck Visit Details ["+ RoadTruckHelper.toString(truckVisitDetails)
                + "] updated to LocPosition ["+ truckPos +"]");

    }
}
