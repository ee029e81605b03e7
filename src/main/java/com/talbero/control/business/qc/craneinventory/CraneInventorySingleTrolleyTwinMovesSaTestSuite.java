/*
 * Runs the same slot-occupancy acceptance flow for two 20-foot containers handled together on a
 * single-trolley quay crane. Each test writes a model with two 20-foot moves and fetches a pair of
 * main trolley slots for the waterside hoist orientation, plus a pair of backreach slots for
 * discharge. It dispatches one workflow execution per unit and subscribes each unit to its own
 * slot of each pair, then advances both executions step by step. The first element of each tuple
 * always belongs to move1 and e1, and the second to move2 and e2.
 */
package com.talbero.control.business.qc.craneinventory;

import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.CsoPosition;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Test suite includes system acceptance tests for quay cranes with single trolley.
 * <p>
 * Tests twin discharge and load moves of 20' containers on single trolley QCs.
 *
 */
public class CraneInventorySingleTrolleyTwinMovesSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

  private static final Logger LOGGER = Logger.getLogger(CraneInventorySingleTrolleyTwinMovesSaTestSuite.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Test
  public void testVesselDischarge() throws InterruptedException, BizViolation {

    final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    final QcMoveBuilder move1 = builder.createDischargeMoveLength20();
    final QcMoveBuilder move2 = builder.createDischargeMoveLength20();
    // Both discharge moves are linked as a twin before the model is written, so the written model
    // already carries the pairing.
    move1.twinWith(move2);
    harness().writeModel(builder);

    // The tuple gives the two main trolley slots for the waterside hoist; the order of the tuple
    // decides which unit lands in which slot.
    final Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(builder.getPowGkey(), SpreaderOrientation.HoistPositionEnum.WATERSIDE);
    final Tuple<CsoPosition, CsoPosition> backreachPosTuple = getTwinBackreachSlots(builder.getPowGkey());

    enableEventDistribution();

    // One execution is dispatched per unit, both with TWIN lift mode and with no work instruction
    // key.
    WorkflowExecution e1 = dispatchQcWorkAssignment(builder.getQcGKey(), move1.getUnitRef(), move1.getTranId(), EciCraneLiftMode.TWIN, null);
    WorkflowExecution e2 = dispatchQcWorkAssignment(builder.getQcGKey(), move2.getUnitRef(), move2.getTranId(), EciCraneLiftMode.TWIN, null);

    subscribeForOccupantUpdatedEventAtPositions(move1.getUnitRef(), mainTrolleyPosTuple.getFirst(), backreachPosTuple.getFirst());
    subscribeForOccupantUpdatedEventAtPositions(move2.getUnitRef(), mainTrolleyPosTuple.getSecond(), backreachPosTuple.getSecond());

    // Both units reach the main trolley before either moves on to the backreach, and every step is
    // applied to e1 before e2.
    move(e1, move1.getPosOnVessel(), mainTrolleyPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    move(e2, move2.getPosOnVessel(), mainTrolleyPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);
    move(e1, mainTrolleyPosTuple.getFirst().getPosition(), backreachPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    move(e2, mainTrolleyPosTuple.getSecond().getPosition(), backreachPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);

    // Each unit is identified only after it sits on its backreach slot, and it leaves the crane
    // only after both have been identified.
    identifyUnknownContainer(e1, move1.getUnitId());
    identifyUnknownContainer(e2, move2.getUnitId());
    containerOffQc(e1);
    containerOffQc(e2);

    assertSlotOccupantUpdatedEventObserved();
  }

  @Test
  public void testVesselLoad() throws InterruptedException, BizViolation {

    final QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    // Each load move starts on the backreach and is not twinned here, so only the main trolley
    // pair is fetched.
    final QcMoveBuilder move1 = builder.createLoadMoveLength20().moveToBackreach();
    final QcMoveBuilder move2 = builder.createLoadMoveLength20().moveToBackreach();

    harness().writeModel(builder);

    final Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(builder.getPowGkey(), SpreaderOrientation.HoistPositionEnum.WATERSIDE);

    enableEventDistribution();

    // Each unit is dispatched with its own move's work instruction key.
    WorkflowExecution e1 = dispatchQcWorkAssignment(builder.getQcGKey(), move1.getUnitRef(), move1.getTranId(), EciCraneLiftMode.SINGLE, move1.getWiGkey());
    WorkflowExecution e2 = dispatchQcWorkAssignment(builder.getQcGKey(), move2.getUnitRef(), move2.getTranId(), EciCraneLiftMode.SINGLE, move2.getWiGkey());

    subscribeForOccupantUpdatedEventAtPositions(move1.getUnitRef(), mainTrolleyPosTuple.getFirst());
    subscribeForOccupantUpdatedEventAtPositions(move2.getUnitRef(), mainTrolleyPosTuple.getSecond());

    moveCtrFromBackReachToMainTrolley(e1, move1.getUfv().getUfvGkey(), mainTrolleyPosTuple.getFirst().getPosition());
    moveCtrFromBackReachToMainTrolley(e2, move2.getUfv().getUfvGkey(), mainTrolleyPosTuple.getSecond().getPosition());

    identifyKnownContainer(e1);
    identifyKnownContainer(e2);
    // After identification, each unit travels from its own main trolley slot to its own vessel
    // position.
    moveKnownContainer(e1, mainTrolleyPosTuple.getFirst().getPosition(), move1.getPosOnVessel(), EquipBasicLengthEnum.BASIC20);
    moveKnownContainer(e2, mainTrolleyPosTuple.getSecond().getPosition(), move2.getPosOnVessel(), EquipBasicLengthEnum.BASIC20);
    containerOffQc(e1);
    containerOffQc(e2);

    assertSlotOccupantUpdatedEventObserved();
  }
}
