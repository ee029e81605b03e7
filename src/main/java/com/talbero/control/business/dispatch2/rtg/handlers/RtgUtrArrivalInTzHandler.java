/*
 * Dispatch handler that checks the truck before a transfer-in or transfer-out move is dispatched,
 * when the move uses a non-automated carry CHE and a non-gate work instruction. shouldRun reads
 * these resources from the dispatch context and also requires the config provider's truck-in-TZ
 * readiness flag. process wraps the move in an AbstractRtgConditionCheck whose two overrides
 * supply the transfer-point position and the truck step. Inbound moves validate the carry CHE's
 * last known bin against the origin stack. Outbound moves search for a candidate truck and either
 * fail the dispatch or store the chosen truck as the carry CHE.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.YardStack;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Validates or selects the truck in the transfer zone for non-gate transfer moves carried by a manual CHE.
 */
public class RtgUtrArrivalInTzHandler extends AbstractDispatchHandler {

  @SuppressWarnings("unused")
  private static final Logger LOGGER = Logger.getLogger(RtgUtrArrivalInTzHandler.class);

  @Override
  public boolean shouldRun() {
    // Every other move purpose is skipped before any context lookup.
    if (!(WaMovePurposeEnum.TRANSFER_IN.equals(getDispatchRequest().getWaMovePurpose()) ||
        WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose()))) {
      return false;
    }
    // The lookup defaults to null, so a missing carry CHE or work instruction makes the handler
    // skip rather than fail.
    Che carryChe = _context.findResource(RtgKeys.RTG_CARRY_CHE, null);
    if (null == carryChe || carryChe.isAutomatedChe()) {
      return false;
    }
    WorkInstruction rtgWi = _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION, null);
    if (null == rtgWi || rtgWi.isGateMove()) {
      return false;
    }
    return ((IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER)).
        isTruckInTzDispatchReady();
  }

  @Override
  public void process() {
    IDispatchRequest request = _context.getDispatchRequest();
    if (WaMovePurposeEnum.TRANSFER_IN.equals(request.getWaMovePurpose())) {
      // The carry CHE is looked up again because shouldRun keeps none of its lookups.
      Che carryChe = (Che) _context.findResourceOptional(RtgKeys.RTG_CARRY_CHE).orElse(null);
      handleInboundMove(carryChe);
    }
    else if (WaMovePurposeEnum.TRANSFER_OUT.equals(request.getWaMovePurpose())) {
      Che carryChe = (Che) _context.findResourceOptional(RtgKeys.RTG_CARRY_CHE).orElse(null);
      handleOutboundMove(carryChe);
    }
  }

  private void handleMove(AbstractRtgConditionCheck inConditionCheck) {
    LocPosition cheLastKnownPos = inConditionCheck.getCarryChe().getCheLastKnownLocPos();
    // getMoveTpLocPosition returns the origin position for inbound moves and the destination
    // position for outbound moves, despite the variable's name.
    LocPosition moveOriginTpPos = inConditionCheck.getMoveTpLocPosition();
    inConditionCheck.findAndValidateTruckForMove(moveOriginTpPos, cheLastKnownPos);
  }

  protected void handleInboundMove(Che inCarryChe) {
    handleMove(new AbstractRtgConditionCheck(inCarryChe) {
      @Override
      public LocPosition getMoveTpLocPosition() {
        return RtgUtrArrivalInTzHandler.this.findResource(RtgKeys.RTG_ORIGIN_LOCPOS);
      }

      @Override
      void findAndValidateTruckForMove(@NotNull LocPosition inMoveTpPos, @NotNull LocPosition inTruckPos) {
        // The truck's last known bin is checked against the origin bin, which is downcast to
        // YardStack.
        RtgUtrArrivalInTzHandler.this.validateTruckPositionForTzDispatch(inTruckPos.getPosBin(), YardStack.downcast(
            inMoveTpPos.getPosBin()));
      }
    });
  }

  protected void handleOutboundMove(final Che inCarryChe) {
    handleMove(new AbstractRtgConditionCheck(inCarryChe) {
      @Override
      public LocPosition getMoveTpLocPosition() {
        return RtgUtrArrivalInTzHandler.this.findResource(RtgKeys.RTG_DESTINATION_LOCPOS);
      }

      @Override
      void findAndValidateTruckForMove(@NotNull LocPosition inMoveTpPos, @NotNull LocPosition inTruckPos) {
        // The outbound step uses neither position; it looks for a truck by the crane's work
        // instruction.
        RtgUtrArrivalInTzHandler.this.findTruckForOutboundMove(
            RtgUtrArrivalInTzHandler.this._context.findResource(RtgKeys.RTG_WORK_INSTRUCTION));
      }
    });
  }

  protected void findTruckForOutboundMove(WorkInstruction inCraneWi) {
    RtgUtrForOutboundMoveFinder swapFinder = new RtgUtrForOutboundMoveFinder(inCraneWi, SWAPPABLE_STATES);
    Che candidateUtr = swapFinder.selectCandidateUtrParkedAtTpOrInTzForOutboundMove();
    // With no candidate truck, the dispatch fails with a message naming the assigned carry CHE.
    if (null == candidateUtr) {
      _context.setDispatchFailed(createUserMessage(
          ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND,
          _context.findResource(RtgKeys.RTG_CARRY_CHE)));
      return;
    }
    // validate if the selected UTR is able to be dispatched
    Che assignedChe = _context.findResource(RtgKeys.RTG_CARRY_CHE);
    IRtgDispatchConfigProvider configProvider = (IRtgDispatchConfigProvider) _context.findResource(
        RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER);
    // A different candidate is refused only when truck swap is disabled; otherwise, or when the
    // candidate is the assigned truck, it replaces RTG_CARRY_CHE in the context.
    if (!configProvider.isTruckSwapEnabled() && !assignedChe.equals(candidateUtr)) {
      _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));
    }
    else {
      _context.putValue(RtgKeys.RTG_CARRY_CHE, candidateUtr);
    }
  }

  /**
   * The outbound finder considers only trucks travelling to, or already at, the row to collect the
   * container.
   */
  private static final CheJobStepStateEnum[] SWAPPABLE_STATES = {
      CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTOCOLLECTCNTR};

}
