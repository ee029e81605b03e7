package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * For an outbound non-gate move, the carrying truck must be in position to receive the container
 * to proceed. This handler detects if the truck is in close enough proximity to proceed, and
 * otherwise fails the dispatch when the swap is skipped or disabled.
 */
public class RtgOutboundCarryCheAtTpHandler extends AbstractDispatchHandler {
    /**
     * Runs only for TRANSFER_OUT moves that have an RTG WI which is not a gate move, and only when
     * truck-in-TZ dispatch is off.
     */
    @Override
    public boolean shouldRun() {
        if (!WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose())) {
            return false;
        }

        final WorkInstruction rtgWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION, null);
        if (rtgWi == null || rtgWi.isGateMove()) {
            return false;
        }

        return !((IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER)).isTruckInTzDispatchReady();
    }

    @Override
    public void process() {
        Che carryChe = (Che) _context.findResourceOptional(RtgKeys.RTG_CARRY_CHE).orElse(null);
        if (carryChe == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH, carryChe));
            return;
        }
        WorkInstruction rtgWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION);
        LocPosition cheLastKnownPos = carryChe.getCheLastKnownLocPos();
        WorkAssignment carryWa = (WorkAssignment) _context.findResource(RtgKeys.RTG_CARRY_WA);

        // This has to run before RTG_DESTINATION_LOCPOS is overwritten below, because the range
        // check reads the move's original destination.
        boolean truckIsEligibleToReceiveContainer = isTruckEligibleToReceiveContainer(carryChe, carryWa);

        if (truckIsEligibleToReceiveContainer) {
            // The eligible truck's last known position becomes the move destination, and the
            // outbound ITV swap is skipped.
            _context.putValue(RtgKeys.RTG_DESTINATION_LOCPOS, cheLastKnownPos);
            _context.putValue(RtgKeys.SKIP_OUTBOUND_ITV_SWAP, true);
            LOGGER.debug(getDispatchRequest() + " truck is eligible to receive container: " + carryChe);
        } else {
            WorkInstruction carryWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_CARRY_WI);

            // Determine and skip swap if required twin container has been lifted
            if (isTwinContainerLifted(carryWi)) {
                LOGGER.debug("rtg move for WI[" + rtgWi.getWiGkey() + "] " +
                        "will not be swapped as the the twin companion is already on a truck");
                // The swap is skipped, yet the dispatch still fails as not close enough.
                _context.putValue(RtgKeys.SKIP_OUTBOUND_ITV_SWAP, true);
                _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH, cheLastKnownPos));
            } else {
                IRtgDispatchConfigProvider configProvider = (IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER);
                // Auto trucks and other trucks have separate swap settings. Only when the matching
                // setting is off does the dispatch fail here. Otherwise no failure is set.
                boolean swapDisabled = carryChe.isAutoTruck() ? !configProvider.isAutoTruckSwapEnabled() : !configProvider.isTruckSwapEnabled();
                if (swapDisabled) {
                    _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH, carryChe));
                }
            }
        }
    }

    /**
     * Returns true only when the carry WA holds another WI whose previous WI goes to a transfer
     * zone with an active CHE work assignment. Any missing link returns false.
     */
    protected boolean isTwinContainerLifted(WorkInstruction inCarryWi) {

        WorkAssignment wa = inCarryWi.getWiItvWorkAssignment();
        if (wa == null) {
            return false;
        }

        ControlFinderPea finder = (ControlFinderPea) getRoasteryBean("controlFinder");
        List<WorkInstruction> wis = finder.findWorkInstructionsForWorkAssignment(wa);
        // What remains are only the companions of the carried WI. If none remain, there is no
        // twin.
        wis.remove(inCarryWi); // Remove work instruction we're carrying

        if (wis.isEmpty()) {
            return false;
        }

        // get twin lift work instruction, and validate it goes to a transfer zone with an active RTG work assignment
        WorkInstruction twinLiftWi = wis.get(0).getPreviousWorkInstruction();
        if (twinLiftWi == null) {
            return false;
        }

        LocPosition twinWiLocPosition = twinLiftWi.getWiToPosition();
        if (twinWiLocPosition != null && twinWiLocPosition.isTransferZone()) {
            WorkAssignment rtgWa = twinLiftWi.getWiCheWorkAssignment();
            return rtgWa != null && rtgWa.hasSomeActiveStatus();
        } else {
            return false;
        }
    }

    /**
     * Defines some base criteria to determine when a outbound UTR that's awaiting it's container from an RTG is close enough
     * to actually swap.
     */
    protected boolean isTruckEligibleToReceiveContainer(Che inTruck, WorkAssignment inCarryWa) {

        // Checks run in order, and the first failure returns false. An inactive carry WA fails
        // immediately.
        if (!inCarryWa.hasSomeActiveStatus()) {
            LOGGER.debug(getDispatchRequest() + " "
                    + inTruck + " not eligible because waStatus="
                    + inCarryWa.getWorkassignmentStatusEnum().getName());
            return false;
        }

        //Assure that our selected truck is in the position that it can actually take transfer from the RTG
        //that we're looking to push the WI onto
        if (!CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inTruck.getCheJobStepStateEnum())) {
            LOGGER.debug(getDispatchRequest() + " "
                    + inTruck + " not eligible because cheJobStepState="
                    + inTruck.getCheJobStepStateEnum().getName()
                    + " (expecting " + CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName() + ')');
            return false;
        }

        LocPosition destinationPos = (LocPosition) findResource(RtgKeys.RTG_DESTINATION_LOCPOS);
        // The truck's last known position must be within range of the move destination already in
        // the context.
        if (!isPositionWithinAscdrtRange(inTruck.getCheLastKnownLocPos(), destinationPos)) {
            LOGGER.debug(getDispatchRequest() + " "
                    + inTruck + " not eligible because it is not close enough to move destination, "
                    + "truck pos: " + inTruck.getCheLastKnownLocPos()
                    + ", move destination: " + destinationPos);
            return false;
        }

        //Also truck must not be assigned to another work assignment
        if (CandidateUtrForOutboundAscMoveFinder.isUtrAwaitingTransfer(inTruck)) {
            LOGGER.debug(getDispatchRequest() + " "
                    + inTruck + " not eligible because it is involved with a different work instruction");
            return false;
        }

        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(RtgOutboundCarryCheAtTpHandler.class);
}
