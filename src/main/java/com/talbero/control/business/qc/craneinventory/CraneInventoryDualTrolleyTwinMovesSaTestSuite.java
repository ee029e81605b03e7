/*
 * Twin variants of the dual-trolley tests, in which two 20-foot containers move through the crane
 * side by side. Each slot lookup returns a tuple: its first slot serves move1 and its second
 * serves move2. Every step is issued for the first execution and then for the second. Four
 * subscription calls give six keys per test, one for each container at each of three slots, and
 * all six are checked by the final assert.
 */
package com.talbero.control.business.qc.craneinventory;

import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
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

public class CraneInventoryDualTrolleyTwinMovesSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

  private static final Logger LOGGER = Logger.getLogger(CraneInventoryDualTrolleyTwinMovesSaTestSuite.class);

  @Override
  protected Logger getLogger() {
    // Used by the base class for its wait and result debug lines.
    return LOGGER;
  }


  /**
   * Twin discharge: both containers go vessel, main trolley, platform, portal trolley, then AHT,
   * and both are identified at the platform.
   */
  @Test
  public void testVesselDischarge() throws InterruptedException, BizViolation {

    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    // Two separate 20-foot discharge moves, each with its own unit and transaction ids.
    QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = builder.createDischargeMoveLength20();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = builder.createDischargeMoveLength20();
    harness().writeModel(builder);

    // Main trolley and platform slot pairs are picked for the WATERSIDE hoist position, while the
    // portal trolley pair takes no orientation.
    Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(builder.getPowGkey(), SpreaderOrientation.HoistPositionEnum.WATERSIDE);
    Tuple<CsoPosition, CsoPosition> portalTrolleyPosTuple = getTwinPortalTrolleySlots(builder.getPowGkey());
    Tuple<CsoPosition, CsoPosition> platformPosTuple = getTwinPlatformSlots(builder.getPowGkey(), SpreaderOrientation.HoistPositionEnum.WATERSIDE);
    enableEventDistribution();
    // Each container gets its own workflow execution, and both use the TWIN lift mode.
    WorkflowExecution e1 = dispatchQcWorkAssignment(builder.getQcGKey(), move1.getUnitRef(), move1.getTranId(), EciCraneLiftMode.TWIN, null);
    WorkflowExecution e2 = dispatchQcWorkAssignment(builder.getQcGKey(), move2.getUnitRef(), move2.getTranId(), EciCraneLiftMode.TWIN, null);
    // Slots before identification are matched by unit reference and the portal trolley by unit id,
    // mirroring the single-move test for each container.
    subscribeForOccupantUpdatedEventAtPositions(move1.getUnitRef(), mainTrolleyPosTuple.getFirst(), platformPosTuple.getFirst());
    subscribeForOccupantUpdatedEventAtPositions(move1.getUnitId(), portalTrolleyPosTuple.getFirst());
    subscribeForOccupantUpdatedEventAtPositions(move2.getUnitRef(), mainTrolleyPosTuple.getSecond(), platformPosTuple.getSecond());
    subscribeForOccupantUpdatedEventAtPositions(move2.getUnitId(), portalTrolleyPosTuple.getSecond());

    // Moves alternate e1 then e2, so both containers sit in the main trolley pair before either
    // moves on.
    move(e1, move1.getPosOnVessel(), mainTrolleyPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    move(e2, move2.getPosOnVessel(), mainTrolleyPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);
    move(e1, mainTrolleyPosTuple.getFirst().getPosition(), platformPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    move(e2, mainTrolleyPosTuple.getSecond().getPosition(), platformPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);

    // Both containers are identified at the platform before either leaves it.
    identifyUnknownContainer(e1, move1.getUnitId());
    identifyUnknownContainer(e2, move2.getUnitId());

    moveKnownContainer(e1, platformPosTuple.getFirst().getPosition(), portalTrolleyPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    moveKnownContainer(e2, platformPosTuple.getSecond().getPosition(), portalTrolleyPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);

    // Both containers leave to the same unknown AHT position.
    moveKnownContainer(e1, portalTrolleyPosTuple.getFirst().getPosition(), getUnknownAhtPosition(), EquipBasicLengthEnum.BASIC20);
    moveKnownContainer(e2, portalTrolleyPosTuple.getSecond().getPosition(), getUnknownAhtPosition(), EquipBasicLengthEnum.BASIC20);

    containerOffQc(e1);
    // Waits on all six keys, up to 10 seconds each.
    assertSlotOccupantUpdatedEventObserved();
  }

  /**
   * Twin load: both containers go AHT, portal trolley, platform, main trolley, then vessel.
   */
  @Test
  public void testVesselLoad() throws InterruptedException, BizViolation {

    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    // Two 20-foot load moves, each placed with moveToBackreach before the model is written.
    QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = builder.createLoadMoveLength20().moveToBackreach();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = builder.createLoadMoveLength20().moveToBackreach();
    harness().writeModel(builder);

    // The same tuple lookups as discharge, first slot for move1 and second for move2.
    Tuple<CsoPosition, CsoPosition> mainTrolleyPosTuple = getTwinMainTrolleySlots(builder.getPowGkey(), SpreaderOrientation.HoistPositionEnum.WATERSIDE);
    Tuple<CsoPosition, CsoPosition> portalTrolleyPosTuple = getTwinPortalTrolleySlots(builder.getPowGkey());
    Tuple<CsoPosition, CsoPosition> platformPosTuple = getTwinPlatformSlots(builder.getPowGkey(), SpreaderOrientation.HoistPositionEnum.WATERSIDE);
    enableEventDistribution();
    // Passes each move's work instruction key with the SINGLE lift mode.
    WorkflowExecution e1 = dispatchQcWorkAssignment(builder.getQcGKey(), move1.getUnitRef(), move1.getTranId(), EciCraneLiftMode.SINGLE, move1.getWiGkey());
    WorkflowExecution e2 = dispatchQcWorkAssignment(builder.getQcGKey(), move2.getUnitRef(), move2.getTranId(), EciCraneLiftMode.SINGLE, move2.getWiGkey());
    // Portal trolley and platform are matched by unit reference and the main trolley by unit id,
    // for each container.
    subscribeForOccupantUpdatedEventAtPositions(move1.getUnitRef(), portalTrolleyPosTuple.getFirst(), platformPosTuple.getFirst());
    subscribeForOccupantUpdatedEventAtPositions(move1.getUnitId(), mainTrolleyPosTuple.getFirst());
    subscribeForOccupantUpdatedEventAtPositions(move2.getUnitRef(), portalTrolleyPosTuple.getSecond(), platformPosTuple.getSecond());
    subscribeForOccupantUpdatedEventAtPositions(move2.getUnitId(), mainTrolleyPosTuple.getSecond());

    // Both containers start from the unknown AHT position.
    moveKnownContainer(e1, getUnknownAhtPosition(), portalTrolleyPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    moveKnownContainer(e2, getUnknownAhtPosition(), portalTrolleyPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);

    moveKnownContainer(e1, portalTrolleyPosTuple.getFirst().getPosition(), platformPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    moveKnownContainer(e2, portalTrolleyPosTuple.getSecond().getPosition(), platformPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);

    // Both containers are identified at the platform before moving on.
    identifyKnownContainer(e1);
    identifyKnownContainer(e2);

    moveKnownContainer(e1, platformPosTuple.getFirst().getPosition(), mainTrolleyPosTuple.getFirst().getPosition(), EquipBasicLengthEnum.BASIC20);
    moveKnownContainer(e2, platformPosTuple.getSecond().getPosition(), mainTrolleyPosTuple.getSecond().getPosition(), EquipBasicLengthEnum.BASIC20);

    // Each container goes to its own vessel position.
    moveKnownContainer(e1, mainTrolleyPosTuple.getFirst().getPosition(), move1.getPosOnVessel(), EquipBasicLengthEnum.BASIC20);
    moveKnownContainer(e2, mainTrolleyPosTuple.getSecond().getPosition(), move2.getPosOnVessel(), EquipBasicLengthEnum.BASIC20);

    // Both executions are taken off the crane before the assert.
    containerOffQc(e1);
    containerOffQc(e2);
    assertSlotOccupantUpdatedEventObserved();
  }


}
