package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.swap.itvatyc.AutoTruckOutboundMoveSwapStrategy;
import com.talbero.control.business.swap.itvatyc.ItvSwapAtYcConfig;
import com.talbero.control.business.swap.itvatyc.ItvSwapAtYcParams;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;

/**
 * Auto truck swap handler for transfer-out moves. Runs when the auto truck of the current carry WI for the RTG is not
 * at the RTG WI destination bin, and then tries to find a candidate truck to swap with. If a candidate is found, the
 * gkey of the carry WI whose truck is to be swapped is stored in the dispatch request.
 */
public class RtgAutoTruckSwapAtTpHandler extends AbstractDispatchHandler {

  private static final Logger LOGGER = Logger.getLogger(RtgAutoTruckSwapAtTpHandler.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean shouldRun() {
    boolean shouldRun = ((IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER))
        .isAutoTruckSwapEnabled();
    if (shouldRun) {
      if (!WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose())) {
        // only transfer-out moves are considered for the swap
        return false;
      }
      // If the carry CHE is an auto truck with a known position, compare it with the RTG WI destination.
      Che carryChe = (Che) _context.findResourceOptional(RtgKeys.RTG_CARRY_CHE).orElse(null);
      // The last known position must be non-null because the bin comparison below dereferences it;
      // a missing carry CHE also stops the handler.
      shouldRun = carryChe != null && carryChe.getCheLastKnownLocPos() != null && carryChe.isAutoTruck();

      if (shouldRun) {
        LocPosition rtgWiDestination = (LocPosition) _context.findResource(RtgKeys.RTG_DESTINATION_LOCPOS);
        // Runs only when the truck is not in the same bin as the RTG WI destination; a truck
        // already at the destination needs no swap.
        shouldRun = !carryChe.getCheLastKnownLocPos().isSameBin(rtgWiDestination);
      }
    }
    return shouldRun;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process() {
    WorkInstruction carryWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_CARRY_WI);
    WorkInstruction rtgWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION);
    IDispatchRequest request = _context.getDispatchRequest();
    Che carryChe = (Che) _context.findResource(RtgKeys.RTG_CARRY_CHE);
    // The requesting CHE is the RTG, loaded from the request's CHE gkey.
    Che rtgChe = Che.hydrate(request.getCheGkey());

    // The purpose is fixed to TRANSFER_OUT, matching the only purpose shouldRun accepts.
    ItvSwapAtYcParams itvSwapAtYcParams = new ItvSwapAtYcParams(rtgChe, rtgWi, carryWi, WaMovePurposeEnum.TRANSFER_OUT);
    AutoTruckOutboundMoveSwapStrategy moveSwapStrategy =
        new AutoTruckOutboundMoveSwapStrategy(itvSwapAtYcParams, new ItvSwapAtYcConfig());
    // Eligibility is checked before searching so an ineligible move fails without a candidate
    // lookup.
    if (!moveSwapStrategy.isMoveEligibleForSwap()) {
      _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP,
          rtgWi.describeWi(), carryChe));
      return;
    }
    Che candidateItv = moveSwapStrategy.findCandidateItv();
    // With no candidate the dispatch fails and RTG_SWAP_ITV_WI_GKEY is never written to the
    // request.
    if (candidateItv == null) {
      _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND, carryChe));
      return;
    }

    // store in the request that the ITV to be swapped is the one assigned to the current carry WI
    request.putValue(RtgKeys.RTG_SWAP_ITV_WI_GKEY, carryWi.getWiGkey());
    // The guard skips building the message string when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(getDispatchRequest() + " found swap candidate itv: " + candidateItv + " for " + rtgWi.describeWi());
    }
  }
}
