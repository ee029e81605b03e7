/*
 * Dispatch handler that, for a transfer-out move by a manned carry truck, swaps that truck for a
 * UTR already parked at the transfer point. shouldRun gates on a skip flag, the move purpose, the
 * truck and the configuration. process reads the carry truck and work instruction from the shared
 * context, and on success writes back the new truck and destination position.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;

public class RtgUtrSwapAtTpHandler extends AbstractDispatchHandler {

  @Override
  public boolean shouldRun() {
    // The skip flag defaults to false when it is absent from the context.
    if ((boolean) _context.findResource(RtgKeys.SKIP_OUTBOUND_ITV_SWAP, false)) {
      return false;
    }
    if (!WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose())) {
      return false;
    }
    Che carryChe = (Che) _context.findResource(RtgKeys.RTG_CARRY_CHE, null);
    // Automated trucks are never swapped; a missing carry truck also skips the handler.
    if (carryChe == null || carryChe.isAutomatedChe()) {
      return false;
    }
    // No default is given, so the configuration provider is expected to be in the context.
    IRtgDispatchConfigProvider configProvider = (IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER);
    // Truck-in-zone dispatch takes precedence, so the swap is disabled whenever it is ready.
    if (configProvider.isTruckInTzDispatchReady()) {
      return false;
    }
    return configProvider.isTruckSwapEnabled();
  }

  @Override
  public void process() {
    Che carryChe = (Che) _context.findResource(RtgKeys.RTG_CARRY_CHE);
    WorkInstruction rtgWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION);
    if (!swapTruck(rtgWi)) {
      // A failed swap fails the whole dispatch rather than keeping the original truck.
      _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND, carryChe));
    }
  }

  /**
   * Swaps the carry truck for a UTR parked at the transfer point, if one is available.
   *
   * @return true if a new carry che was selected or false if there isn't any other available truck
   */
  protected boolean swapTruck(WorkInstruction inWi) {
    // Only UTRs in the collect-container job step are expected, and only transfer-point candidates
    // are considered, not trucks elsewhere in the zone.
    Che newCarryChe = new RtgUtrForOutboundMoveFinder(inWi, new CheJobStepStateEnum[]{ CheJobStepStateEnum.ATROWTOCOLLECTCNTR })
        .selectCandidateItvParkedAtTpForOutboundMove();
    if (newCarryChe != null) {
      LocPosition newPosition = newCarryChe.getCheLastKnownLocPos();
      // Both context entries are replaced together, so later handlers see the new truck and its
      // current position as the destination.
      _context.putValue(RtgKeys.RTG_DESTINATION_LOCPOS, newPosition);
      _context.putValue(RtgKeys.RTG_CARRY_CHE, newCarryChe);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(getDispatchRequest() + " truck swap successful, new carry che: " + newCarryChe + ",  work instruction destination updated to: "
                     + newPosition);
      }
      return true;
    }
    return false;
  }

  private static final Logger LOGGER = Logger.getLogger(RtgUtrSwapAtTpHandler.class);
}
