/*
 * Single-lift dual-trolley crane tests, one for discharge and one for load. Each test writes a
 * model, then takes the first main trolley, portal trolley and platform slots. It enables event
 * distribution, dispatches the crane work and subscribes for occupant events. It then drives the
 * container slot by slot and asserts that every subscribed slot reported its occupant.
 */
package com.talbero.control.business.qc.craneinventory;

import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.CsoPosition;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import org.apache.log4j.Logger;
import org.junit.Test;

public class CraneInventoryDualTrolleySingleMovesSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

  private static final Logger LOGGER = Logger.getLogger(CraneInventoryDualTrolleySingleMovesSaTestSuite.class);

  @Override
  protected Logger getLogger() {
    // Used by the base class for its wait and result debug lines.
    return LOGGER;
  }


  /**
   * Discharge runs vessel, main trolley, platform, portal trolley, then an unknown AHT position,
   * and the container is identified at the platform.
   */
  @Test
  public void testVesselDischarge() throws InterruptedException, BizViolation {

    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move = builder.createDischargeMove();
    // The model must be written before the slot lookups and the dispatch that read it.
    harness().writeModel(builder);

    CsoPosition mainTrolleyPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley);
    CsoPosition portalTrolleyPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.PortalTrolley);
    CsoPosition platformPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Platform);
    enableEventDistribution();
    // Discharge passes null as the last argument, while load passes the move's work instruction
    // key.
    WorkflowExecution e = dispatchQcWorkAssignment(builder.getQcGKey(), move.getUnitRef(), move.getTranId(), EciCraneLiftMode.SINGLE, null);
    // Subscribing happens before the first move, so the callbacks are registered before the moves
    // can publish occupant events; slots reached before identification are matched by unit
    // reference.
    subscribeForOccupantUpdatedEventAtPositions(move.getUnitRef(), mainTrolleyPos, platformPos);
    // The portal trolley is reached after identifyUnknownContainer, so it is matched by unit id.
    subscribeForOccupantUpdatedEventAtPositions(move.getUnitId(), portalTrolleyPos);

    move(e, move.getPosOnVessel(), mainTrolleyPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    move(e, mainTrolleyPos.getPosition(), platformPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    // Names the container by unit id at the platform; later steps use moveKnownContainer.
    identifyUnknownContainer(e, move.getUnitId());
    moveKnownContainer(e, platformPos.getPosition(), portalTrolleyPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    moveKnownContainer(e, portalTrolleyPos.getPosition(), getUnknownAhtPosition(), EquipBasicLengthEnum.BASIC40);
    containerOffQc(e);

    // Fails if any of the three slot subscriptions saw no matching event within its wait.
    assertSlotOccupantUpdatedEventObserved();
  }

  /**
   * Load runs the discharge path in reverse: AHT, portal trolley, platform, main trolley, vessel.
   */
  @Test
  public void testVesselLoad() throws InterruptedException, BizViolation {

    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    // The load move is placed with moveToBackreach before the model is written.
    QuayCraneInventoryModelBuilder.QcMoveBuilder move = builder.createLoadMove().moveToBackreach();
    harness().writeModel(builder);

    CsoPosition mainTrolleyPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley);
    CsoPosition portalTrolleyPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.PortalTrolley);
    CsoPosition platformPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Platform);
    enableEventDistribution();
    WorkflowExecution e = dispatchQcWorkAssignment(builder.getQcGKey(), move.getUnitRef(), move.getTranId(), EciCraneLiftMode.SINGLE, move.getWiGkey());
    // Portal trolley and platform come before identification at the platform, so they are matched
    // by unit reference, and the main trolley afterwards by unit id.
    subscribeForOccupantUpdatedEventAtPositions(move.getUnitRef(), portalTrolleyPos, platformPos);
    subscribeForOccupantUpdatedEventAtPositions(move.getUnitId(), mainTrolleyPos);

    // Starts from the unknown AHT position, the same position that discharge ends at.
    moveKnownContainer(e, getUnknownAhtPosition(), portalTrolleyPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    moveKnownContainer(e, portalTrolleyPos.getPosition(), platformPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    // Identification here takes no unit id, unlike identifyUnknownContainer in discharge.
    identifyKnownContainer(e);
    moveKnownContainer(e, platformPos.getPosition(), mainTrolleyPos.getPosition(), EquipBasicLengthEnum.BASIC40);
    moveKnownContainer(e, mainTrolleyPos.getPosition(), move.getPosOnVessel(), EquipBasicLengthEnum.BASIC40);
    containerOffQc(e);

    assertSlotOccupantUpdatedEventObserved();
  }

}
