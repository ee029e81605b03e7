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

/**
 * This handler is responsible for validating
 * if carry che is present at inbound TP it does following :
 * 1. Checks carry che's job step state : If it has not arrived, fails
 * 2. Compares move origin with carry che last known position : If distance is outside tolerance, fails move
 * 3. Carry che's last known position is set on Move's from position field and its associate WI.
 */
public class RtgInboundCarryCheAtTpHandler extends AbstractDispatchHandler {


  @Override
  public boolean shouldRun() {
    // Only transfer-in moves are checked.
    if (!WaMovePurposeEnum.TRANSFER_IN.equals(getDispatchRequest().getWaMovePurpose())) {
      return false;
    }

    WorkInstruction rtgWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION, null);
    // Gate moves and requests with no stored work instruction are skipped.
    if (rtgWi == null || rtgWi.isGateMove()) {
      return false;
    }

    Che carryChe = (Che) _context.findResource(RtgKeys.RTG_CARRY_CHE, null);

    // If not a carry che move, no point in running this.
    if (carryChe == null) {
      return false;
    }

    IRtgDispatchConfigProvider configProvider = (IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER);

    // The handler does not run when the config provider reports isTruckInTzDispatchReady.
    return !configProvider.isTruckInTzDispatchReady();

  }

  @Override
  public void process() {
    Che carryChe = (Che) _context.findResource(RtgKeys.RTG_CARRY_CHE);
    WorkInstruction rtgWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION);

    // This same object is later given a slot on carriage, stored as the origin and written to the
    // truck instruction.
    LocPosition cheLastKnownPos = carryChe.getCheLastKnownLocPos();
    LocPosition moveOriginPos = (LocPosition) findResource(RtgKeys.RTG_ORIGIN_LOCPOS);


    // if carry che's state is not ATROWTODROPCNTR it's not in a valid state
    if (!CheJobStepStateEnum.ATROWTODROPCNTR.equals(carryChe.getCheJobStepStateEnum())) {
      _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));

    } else if (!isPositionWithinAscdrtRange(moveOriginPos, cheLastKnownPos)) {
      _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH, cheLastKnownPos));

    } else {
      // carry's last known position is assumed to be the actual pick up location of the truck
      _context.putValue(RtgKeys.RTG_ORIGIN_LOCPOS, cheLastKnownPos);

      // The previous instruction is dereferenced without a check, so transfer-in moves here must
      // have one.
      WorkInstruction truckWi = rtgWi.getPreviousWorkInstruction();

      //Persist the slot on carriage information for future use
      cheLastKnownPos.setPosSlotOnCarriage(truckWi.getWiPosition().getPosSlotOnCarriage());

      // Previous work instruction's position is updated with carry che's last known pos
      truckWi.updateWiPosition(cheLastKnownPos);

    }
  }

  private static final Logger LOGGER = Logger.getLogger(RtgInboundCarryCheAtTpHandler.class);

}
