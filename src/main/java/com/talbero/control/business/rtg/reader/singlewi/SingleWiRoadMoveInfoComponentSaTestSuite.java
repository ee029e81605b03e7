/*
 * Tests how SingleWiRoadMoveInfoComponent attaches a truck transaction, truck visit details and
 * yard-entry time to gate moves, and how it blocks them. testFindValidTruckVisit calls
 * findValidTruckVisit directly on a fresh candidate that holds only the carry WI. That skips the
 * INCLUDED-and-gate filter in doRun, and it runs twice, with and without an entered-yard date. The
 * other tests change persisted entities in a session after writeModel, then run the full
 * sequencer. They check the state of the single candidate and its blocked-reason key or audit
 * text. Each change is committed in its own openAndRun before the next session reads it.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for SingleWiRoadMoveInfoComponent
 */
public class SingleWiRoadMoveInfoComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {


  @Test
  public void testFindValidTruckVisit() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder);

    // set enteredYard
    session().openAndRun(() -> {
      // The model writer stores the truck visit details gkey as a resource on the move's truck.
      // That is how the test finds the entity.
      Long tvdGkey = (Long) move.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      TruckVisitDetails tvd = (TruckVisitDetails) getEntity(TruckVisitDetails.class, tvdGkey);
      // Uses the builder's reference date, so the assertion below can compare its getTime
      // milliseconds exactly.
      tvd.setTvdtlsEnteredYard(builder.getReferenceDate());
    });

    // verify truck visit and enteredYard
    session().openAndRun(() -> {
      WorkInstruction carryWi = (WorkInstruction)getEntity(WorkInstruction.class, move.getCarryWiGkey());
      // A new candidate with only the carry WI set is enough, because findValidTruckVisit reads
      // only getCarryWi and the candidate's own move.
      IRtgCandidateMove candidateMove = new RtgCandidateMove(new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND));
      candidateMove.setCarryWi(carryWi);

      SingleWiRoadMoveInfoComponent comp = new SingleWiRoadMoveInfoComponent();

      // Both keys are put on the candidate, and OTR_ENTERED_YARD_TIME is put on the wrapped move
      // as a Long of epoch milliseconds.
      comp.findValidTruckVisit(candidateMove);

      Assert.assertTrue(candidateMove.containsKey(IRtgCandidateMove.TRUCK_TRANSACTION));
      Assert.assertTrue(candidateMove.containsKey(IRtgCandidateMove.TRUCK_VISIT_DETAILS));
      Assert.assertEquals(builder.getReferenceDate().getTime(), ((Long)candidateMove.getMove().findResource(IRtgMove.OTR_ENTERED_YARD_TIME)).longValue());
    });

    // unset enteredYard
    session().openAndRun(() -> {
      Long tvdGkey = (Long) move.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      TruckVisitDetails tvd = (TruckVisitDetails) getEntity(TruckVisitDetails.class, tvdGkey);
      // With the entered-yard date cleared, the transaction and visit details must still be
      // attached, but the yard-entry time must not be.
      tvd.setTvdtlsEnteredYard(null);
    });

    // verify truck visit and enteredYard
    session().openAndRun(() -> {
      WorkInstruction carryWi = (WorkInstruction)getEntity(WorkInstruction.class, move.getCarryWiGkey());
      // A new candidate is created, so keys from the first check cannot carry over into this one.
      IRtgCandidateMove candidateMove = new RtgCandidateMove(new BasicRtgMove(CheInstructionTypeEnum.ASC_OUTBOUND));
      candidateMove.setCarryWi(carryWi);

      SingleWiRoadMoveInfoComponent comp = new SingleWiRoadMoveInfoComponent();

      comp.findValidTruckVisit(candidateMove);

      Assert.assertTrue(candidateMove.containsKey(IRtgCandidateMove.TRUCK_TRANSACTION));
      Assert.assertTrue(candidateMove.containsKey(IRtgCandidateMove.TRUCK_VISIT_DETAILS));
      Assert.assertFalse(candidateMove.getMove().containsKey(IRtgMove.OTR_ENTERED_YARD_TIME));
    });
  }


  @Test
  public void testFindValidTruckVisitMissingTranGkey() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    IRtgMove move = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder);

    // set tran gkey to null
    session().openAndRun(() -> {
      WorkInstruction carryWi = (WorkInstruction)getEntity(WorkInstruction.class, move.getCarryWiGkey());
      // With no transaction gkey on the WI, the component blocks the move before it looks up any
      // entity.
      carryWi.updateWiTranGkey(null);
    });

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

    IRtgCandidateMove blockedMove = results.getOnlyCandidateMove();
    Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, blockedMove.getState());
    // The blocked reason is checked by its message key, RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT,
    // not by its text.
    Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT, blockedMove.getBlockedReason().getMessageKey());
  }

  @Test
  public void testExcludeMovesWithSameFromToPositions() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    ICoordinate c = builder.coordinate("A1", 1, 1, 1);
    // An inbound receival to tier 1 with its truck in transit gives a single gate move.
    IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(c).withTruckInTransit();

    harness().writeModel(builder);

    
    // move the unit to the WI's to-position
    session().openAndRun(() -> {
      WorkInstruction carryWi = (WorkInstruction)getEntity(WorkInstruction.class, move.getCarryWiGkey());
      UnitFacilityVisit ufv = (UnitFacilityVisit)getEntity(UnitFacilityVisit.class, move.getUfvGkey());
      // Moving the unit's last known position onto the WI's to-position makes the from and to
      // positions equal.
      ufv.updateLastKnownPosition(carryWi.getWiToPosition(), new Date());
    });

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

    IRtgCandidateMove excludedMove = results.getOnlyCandidateMove();
    Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, excludedMove.getState());
    // The exclusion is recognised by a substring of the audit messages' toString, so changing that
    // message text breaks this test.
    Assert.assertTrue(excludedMove.getAuditMessages().toString().contains("WI has the same from and to positions"));
  }

  @Test
  public void testFindValidTruckVisitMissingTruckVisitDetails() {
    final RtgModelBuilder builder = newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();
    builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder);

    
    // set tran tvd to null
    session().openAndRun(() -> {
      // builder.move(0) is the only move. The writer keeps its truck transaction gkey as a
      // resource on it.
      Long tranGkey = (Long) builder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY);
      TruckTransaction truckTransaction = (TruckTransaction) getEntity(TruckTransaction.class, tranGkey);
      // A transaction without a truck visit makes the component block the move with
      // TRUCK_VISIT_DETAILS_NOT_PRESENT, using the transaction as the message argument.
      truckTransaction.setTranTruckVisit(null);
    });

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

    IRtgCandidateMove candidateMove = results.getOnlyCandidateMove();
    Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, candidateMove.getState());
    Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_VISIT_DETAILS_NOT_PRESENT, candidateMove.getBlockedReason().getMessageKey());
  }

}
