package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.AbstractRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Fills out road-related info on 'included' candidate moves that are gate moves.
 */
public class SingleWiRoadMoveInfoComponent extends AbstractRtgDataProviderComponent {

  private static final Logger LOGGER = Logger.getLogger(SingleWiRoadMoveInfoComponent.class);

  @Override
  protected void doRun() {
    // Only included gate moves are visited. findValidTruckVisit may switch a move to BLOCKED.
    getCandidateMoves(this::isIncludedRoadMove).forEach(this::findValidTruckVisit);
  }

  protected boolean isIncludedRoadMove(IRtgCandidateMove inMove) {
    return inMove.getState() == IRtgCandidateMove.State.INCLUDED && inMove.isGateMove();
  }

  /**
   * Resolves the truck transaction from the carry WI's tran gkey and its truck visit details. If
   * either is missing, the move is blocked at ERROR level and nothing is stored. Otherwise both
   * are put on the candidate.
   */
  protected void findValidTruckVisit(IRtgCandidateMove inMove) {
    WorkInstruction carryWi = inMove.getCarryWi();

    // attempt to find a valid truck visit info

    Long tranGkey = carryWi.getWiTranGkey();

    if (tranGkey == null) {
      // block the move: the WI has no truck transaction
      UserMessage m = BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT, new Object[]{carryWi.describeWi()});
      inMove.setStateBlocked(Level.ERROR, m);
      return;
    }

    TruckTransaction truckTransaction = (TruckTransaction) getEntity(TruckTransaction.class, tranGkey);
    // A missing transaction is treated the same as missing visit details. In that case the message
    // argument is null.
    TruckVisitDetails tvDetails = truckTransaction == null ? null : truckTransaction.getTranTruckVisit();

    if (tvDetails == null) {
      // block the move: no truck visit details for the transaction
      UserMessage m = BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_VISIT_DETAILS_NOT_PRESENT, new Object[]{truckTransaction});
      inMove.setStateBlocked(Level.ERROR, m);
      return;
    }

    // put in the truck transaction thats valid, and the truck visit detail for the truck
    inMove.putValue(IRtgCandidateMove.TRUCK_TRANSACTION, truckTransaction);
    inMove.putValue(IRtgCandidateMove.TRUCK_VISIT_DETAILS, tvDetails);

    // also set the time the truck entered the yard if it is present
    Date enteredYard = tvDetails.getTvdtlsEnteredYard();
    // With no entered-yard time the key is left unset rather than set to null. Tests check for its
    // absence.
    if(enteredYard != null) {
      // Stored as epoch milliseconds (Date.getTime), not as a Date.
      inMove.getMove().putValue(IRtgMove.OTR_ENTERED_YARD_TIME, enteredYard.getTime());
    }
  }
}
