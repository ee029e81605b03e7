/*
 * Integration tests for twin-lift dispatching of ASC moves. Each test loads yard data from a
 * spreadsheet into the database, optionally runs the scheduler, then runs the CHE dispatcher and
 * checks the outcome. A twin move either gets one work assignment covering two work instructions
 * with companion fields set, or stays pending dispatch with those fields cleared. Loading goes
 * through populateDatabaseFromExcel or writeModelToDatabase, which stores the block gkey in the
 * static _blockGkey; helpers such as getAscMoveGkeyForUnit read that field, so the load must come
 * first. Every database read or change runs inside a sessionForYard1111() runnable or callable
 * that is checked with throwIfError.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Throughout the suite, a work-assignment status of UNKNOWN after runCheDispatcher is the
 * dispatched outcome and PENDING_DISPATCH the rejected one, as the helper
 * assertTwinLiftTransferOutFromOngoingMoveDestinationStackFails spells out.
 */
public class AscTwinLiftDispatchSaTestSuite extends BaseAscDataTestCase {
  /**
   * UNIT_1 and UNIT_2 form the twin pair in the dispatcher spreadsheets; each is passed to
   * updateWiTwinLiftSuitable and looked up by name in the loaded model.
   */
  private static final String UNIT_1 = "XYZW0000001";
  private static final String UNIT_2 = "XYZW0000002";

  /**
   * Unit of a single, non-twin move; it is used as the negative case for isTwinLiftAscMove and as
   * the ongoing move in the destination-stack scenario.
   */
  private static final String UNIT_3 = "04XY000003";

  /**
   * Twin pair used by the spreadsheets that are read from the twinLiftTestCases folder rather than
   * the dispatcher folder.
   */
  private static final String UNIT_4 = "05XY000001";
  private static final String UNIT_5 = "05XY000002";


  /**
   * Short name of the CHE whose CHE_DISPATCH_ERROR service events the yard stow validation tests
   * wait for and then look up.
   */
  private static final String ASC_01 = "C04XY";

	/**
	 * Static, so it holds the last loaded block across tests; every loader overwrites it before
	 * use, and the gkey lookups filter moves by it.
	 */
	private static Serializable _blockGkey = null;




	/**
	 * Turns on DEBUG logging for the control business package for each test instance, so
	 * dispatcher decisions appear in the test log.
	 */
	public AscTwinLiftDispatchSaTestSuite(String inName)
	{
		super(inName);
		LogUtils.setLogLevel("com.talbero.control.business", Level.DEBUG);
	}



  /**
   * Happy path for a twin TRANSFER_IN: with both units marked twin-suitable, one dispatcher run
   * must create a single work assignment shared by both work instructions.
   */
  public void testSuccessfulTwinTransferInDispatch() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    // Both WI gkeys are read from the model before dispatch because the assertions after dispatch
    // hydrate them directly.
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    runCheDispatcher();
    // UNKNOWN here means the move was dispatched; a rejected twin would stay PENDING_DISPATCH.
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.UNKNOWN);


    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      assertNotNull(wi1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      assertNotNull(wi2);

      // The WA is reached through the first WI only; comparing primary keys with the second WI's
      // WA proves the pair shares one assignment rather than two equal ones.
      WorkAssignment wa = wi1.getWiCheWorkAssignment();
      assertNotNull(wa);
      assertEquals("Expecting wi1 and wi2 to have the same WA", wi2.getWiCheWorkAssignment().getPrimaryKey(), wa.getPrimaryKey());
      assertEquals("Expecting the work assignment move purpose to be TRANSFER_IN", WaMovePurposeEnum.TRANSFER_IN, wa.getWorkassignmentMovePurposeEnum());
      assertEquals("Expecting the work assignment dispatch type to be AUTO", WaDispatchTypeEnum.AUTO, wa.getWorkassignmentDispatchTypeEnum());
      assertEquals("Expecting wi1 and wi2 to be assigned to the same Che ", wi1.getWiChe(), wi2.getWiChe());


    }).throwIfError();

  }

  // Forces an invalid twin wiGkey on the ascmove
  public void testDispatchOfNullTwinWi() throws Exception {
    // Same data as the happy path, so any rejection below comes only from the corrupted twin
    // reference.
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);


    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(getAscMoveGkeyForUnit(UNIT_1));
      // Zero is written as the twin WI gkey so that the work finder resolves no instruction, which
      // the next assertion confirms before dispatch.
      dbAscMove.setFieldValue(ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY, 0L);
      assertNull("Expecting ascmove to have an invalid twin wiGkey", ControlDispatcherPea.getWorkFinder().findWorkInstructionByGkeyOrPkey(dbAscMove.getAscmoveTwinLiftWiGkey(), null));

    }).throwIfError();

    // The dispatcher must refuse the twin rather than fail, leaving the move pending and writing
    // no companion fields on either WI.
    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);


  }

  // Moves the twin wi out of the PLANNED stage
  public void testDispatchOfNotPlannedTwinWi() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);


    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(getAscMoveGkeyForUnit(UNIT_1));
      WorkInstruction twinWi = WorkInstruction.hydrate(dbAscMove.getAscmoveTwinLiftWiGkey());
      assertNotNull(twinWi);
      // Moving the twin WI to stage NONE breaks the rule that both halves of a twin must still be
      // PLANNED when dispatched.
      twinWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.NONE);
      assertNotSame("Expecting wiMoveStage to not be PLANNED for twin", WiMoveStageEnum.PLANNED, twinWi.getWiMoveStage());

    }).throwIfError();

    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }

  public void testDispatchWhenTwinWiBypassed() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(getAscMoveGkeyForUnit(UNIT_1));
      WorkInstruction twinWi = WorkInstruction.hydrate(dbAscMove.getAscmoveTwinLiftWiGkey());
      assertNotNull(twinWi);
      // A bypassed twin WI is treated as not dispatchable, so the whole twin move stays pending.
      twinWi.setFieldValue(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.BYPASS);

    }).throwIfError();

    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }

  public void testAscMoveDestBlockDiffersFromTwinWiDestBlock() throws Exception {
    // Uses a separate spreadsheet prepared for destination mismatches.
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testTransferInIncorrectDestInTwinWiDispatch.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(getAscMoveGkeyForUnit(UNIT_1));
      WorkInstruction twinWi = WorkInstruction.hydrate(dbAscMove.getAscmoveTwinLiftWiGkey());
      assertNotNull(twinWi);
      // Precondition: before tampering, the move's twin destination and the twin WI's to-position
      // agree, so the later rejection is caused only by the change below.
      assertEquals(dbAscMove.createAscmoveTwinDestinationLocPosition(), twinWi.getWiToPosition());
      // Builds a 20-foot yard slot in another row and writes it as the twin WI's position, making
      // it differ from the destination stored on the move.
      LocPosition ascPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "M30071.1", "A", EquipBasicLengthEnum.BASIC20, true);
      twinWi.setFieldValue(MovesField.WI_POSITION, ascPos);

      assertNotSame("Expecting twin's wiToPosition to be different from AscMove destination", dbAscMove.createAscmoveTwinDestinationLocPosition(), twinWi.getWiToPosition());

    }).throwIfError();

    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }

  public void testUnsuccessfulTwinDispatchTransferInWhenWiFromPosNotInTz() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(getAscMoveGkeyForUnit(UNIT_1));
      WorkInstruction twinWi = WorkInstruction.hydrate(dbAscMove.getAscmoveTwinLiftWiGkey());
      assertNotNull(twinWi);
      // The check looks at the WI before the twin's, whose to-position must be a transfer zone for
      // the twin to be picked up together with the primary.
      WorkInstruction prevWi = twinWi.getPreviousWorkInstruction();
      assertNotNull(prevWi);
      assertTrue(prevWi.getWiToPosition().isTransferZone());
      LocPosition nonTzLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "M40091.1", "A", EquipBasicLengthEnum.BASIC20, true);

      // Moving the previous WI's target out of the transfer zone is what should make the
      // dispatcher reject the twin.
      prevWi.setFieldValue(MovesField.WI_POSITION, nonTzLocPos);
      assertFalse("Expecting previous wiToPosition to not be a TZ for twin",prevWi.getWiToPosition().isTransferZone());

    }).throwIfError();

    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }

  public void testDispatchOfAsyncTransferInWhenTwinUnitsPlacedOnTheRack() throws Exception {
    // Rack variant: the twin's origin is an asynchronous rack transfer point rather than a
    // transfer zone.
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testDispatchOfAsyncTransferInFromRack.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(getAscMoveGkeyForUnit(UNIT_1));
      WorkInstruction twinWi = WorkInstruction.hydrate(dbAscMove.getAscmoveTwinLiftWiGkey());
      assertNotNull(twinWi);
      // Both conditions are asserted as preconditions: the twin WI starts at a rack and the twin's
      // UFV is actually sitting at an asynchronous TP; with both true the twin dispatches.
      assertTrue("Twin's wiFromPosition should be rack TP", twinWi.getWiFromPosition().isRack());

      UnitFacilityVisit twinUfv = UnitFacilityVisit.hydrate(dbAscMove.getAscmoveTwinLiftUfvGkey());
      assertNotNull(twinUfv);
      assertTrue("Twin container is currently at a rack TP", twinUfv.getUfvLastKnownPosition().isAsynchronousTp());

    }).throwIfError();

    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.UNKNOWN);

    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }


  public void testDispatchOfAsyncTransferInWhenTwinUnitNotOnTheRack() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testDispatchOfAsyncTransferInFromRack.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(getAscMoveGkeyForUnit(UNIT_1));
      WorkInstruction twinWi = WorkInstruction.hydrate(dbAscMove.getAscmoveTwinLiftWiGkey());
      assertNotNull(twinWi);
      assertTrue("Twin's wiFromPosition should be rack TP", twinWi.getWiFromPosition().isRack());

      UnitFacilityVisit twinUfv = UnitFacilityVisit.hydrate(dbAscMove.getAscmoveTwinLiftUfvGkey());
      assertNotNull(twinUfv);
      assertTrue(twinUfv.getUfvLastKnownPosition().isAsynchronousTp());
      // Moves the twin container to the unknown position, so its WI still names the rack but the
      // unit is no longer there, and the dispatcher must hold the move.
      twinUfv.correctPosition(LocPosition.getUnknownPosition(), false);
      assertFalse("Twin container is currently not at a rack TP", twinUfv.getUfvLastKnownPosition().isAsynchronousTp());

    }).throwIfError();

    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }


  /**
   * The spreadsheet has the primary unit's destination slot occupied, so yard stow validation
   * fails and the dispatcher raises an error event instead of dispatching.
   */
  public void testYardStowValidationsForUnit1() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testUnSuccessfulTwinTransferInDispatchForOccupiedSlot.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    // The listener is registered inside this helper before dispatch, so the error event cannot be
    // raised before the test starts waiting for it.
    runCheDispatcherAndWaitForErrorEvent(ASC_01);
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);


    // The related entity of the error event identifies which unit failed validation; here it must
    // be UNIT_1's own UFV.
    long eventGkey = assertServiceEventExists(EventEnum.CHE_DISPATCH_ERROR, ASC_01);
    sessionForYard1111().invokeRunnable(() -> {

      Event event = Event.hydrate(eventGkey);
      assertNotNull(event);
      assertEquals("UnitFacilityVisit", event.getEvntRelatedEntityClass());
      Long ufvGkey = getUfvGkeyForUnit(UNIT_1);
      assertEquals("Expected yard stow validations to fail for another Ufv", ufvGkey, event.getEvntRelatedEntityGkey());
    }).throwIfError();


  }

  public void testYardStowValidationsForUnit2() throws Exception {
    // Here the twin's destination slot is occupied, so the error event must point at UNIT_2's UFV
    // instead.
    IAscModel model = populateDatabaseFromExcel("AscTwinliftDispatchSaTestSuite.testUnSuccessfulTwinTransferInDispatchForOccupiedTwinSlot.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    runCheDispatcherAndWaitForErrorEvent(ASC_01);
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    long eventGkey = assertServiceEventExists(EventEnum.CHE_DISPATCH_ERROR, ASC_01);
    sessionForYard1111().invokeRunnable(() -> {

      Event event = Event.hydrate(eventGkey);
      assertNotNull(event);
      assertEquals("UnitFacilityVisit", event.getEvntRelatedEntityClass());
      // The twin UFV gkey comes from the NEW_UFV_GKEY_PROPERTY recorded on the model unit, because
      // no move is looked up by UNIT_2 in this test.
      Long twinUfvGkey = (Long)model.getUnits().findByNameKey(UNIT_2).getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      assertEquals("Expected yard stow validations to fail for another Ufv", twinUfvGkey, event.getEvntRelatedEntityGkey());
    }).throwIfError();

  }

  /**
   * Twin transfer-out whose primary unit sits in the destination stack of an ongoing move; the
   * shared helper expects the twin never to dispatch.
   */
  public void testYardStowValidationsForUnit1Origin() throws Exception {
    assertTwinLiftTransferOutFromOngoingMoveDestinationStackFails("AscTwinliftDispatchSaTestSuite.testTransferOutMoveFromDestStackOfOngoingMove.xlsx");

  }
  /**
   * Same check as above, with the twin unit in the ongoing move's destination stack.
   */
  public void testYardStowValidationsForUnit2Origin() throws Exception {
    assertTwinLiftTransferOutFromOngoingMoveDestinationStackFails("AscTwinliftDispatchSaTestSuite.testTransferOutMoveFromTwinDestStackOfOngoingMove.xlsx");
  }


  /**
   * Full pipeline: the scheduler must first merge the two discharges into one twin move, and only
   * dispatch writes the WI companion fields.
   */
  public void testSuccessfulSchedulingDispatchOfTwinLiftAscMove() throws Exception {
    String filePath = "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromRack.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(
            "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromRack.xlsx");
    // Writing the model yields this block's gkey, kept local here instead of using _blockGkey.
    Serializable blockGkey = writeModelToDatabase(model);
    updateWiTwinLiftSuitable(model, UNIT_4, UNIT_5);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_4);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_5);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    // One TRANSFER_IN move for two units is what shows the scheduler twinned them; two moves would
    // mean singles.
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    IndexSet<IAscMove> moves = results.getResultsModel().getMoves();
    // IndexSet positions start at 1 in this suite; with a single move, index 1 is that move.
    IAscMove ascMove = moves.getByIndex(1);


    runCheDispatcher();
    assertWaStatusForAscMove(ascMove.getMoveGkey(), WaStatusEnum.UNKNOWN);

    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }

  public void testWiLiftModeSetToSingleWhenTwinDispatchFails() throws Exception {
    String filePath = "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromRack.xlsx";
    // Same rack-discharge data as the previous test, this time with the twin made to fail at
    // dispatch.
    IAscModel model = AscTestUtils.readImminentDispatchModel(
            "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromRack.xlsx");
    Serializable blockGkey = writeModelToDatabase(model);
    updateWiTwinLiftSuitable(model, UNIT_4, UNIT_5);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_4);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_5);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
    // The variable named wi1 holds the second unit's WI; changing that unit's freight kind to FCL
    // is what the dispatcher rejects for this pair.
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
      assertNotNull(wi1);
      wi1.getWiUfv().getUfvUnit().updateFreightKind(FreightKindEnum.FCL);
    }).throwIfError();
    // The failure is reported on CHE C05XYE, the crane named in this spreadsheet, not on ASC_01.
    runCheDispatcherAndWaitForErrorEvent("C05XYE");

    IndexSet<IAscMove> moves = results.getResultsModel().getMoves();
    IAscMove ascMove = moves.getByIndex(1);
    Serializable ascMoveWiGkey = ascMove.getWiGkey();
    assertWaStatusForAscMove(ascMove.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
    // A failed twin dispatch must leave both WIs preferring SINGLE, so the next scheduling pass
    // will not pair them again.
    assertWiLiftModePreference(wiGkey1, LiftModeEnum.SINGLE);
    assertWiLiftModePreference(wiGkey2, LiftModeEnum.SINGLE);

    assertNotNull(ascMoveWiGkey);
    long eventGkey = assertServiceEventExists(EventEnum.CHE_DISPATCH_ERROR, "C05XYE");
    sessionForYard1111().invokeRunnable(() -> {

      Event event = Event.hydrate(eventGkey);
      assertNotNull(event);
      assertEquals("WorkInstruction", event.getEvntRelatedEntityClass());
      // The error event is tied to the move's primary WI, so the related gkey must equal the WI
      // gkey the scheduler put on the move.
      assertEquals("Expecting CHE_DISPATCH_ERROR for " + WorkInstruction.hydrate(ascMoveWiGkey), ascMoveWiGkey, event.getEvntRelatedEntityGkey());
    }).throwIfError();

    // Rescheduling after the failure must now produce two single TRANSFER_IN moves, and the SINGLE
    // preference must survive the pass.
    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey);
    results1.assertSuccess();

    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
    assertWiLiftModePreference(wiGkey1, LiftModeEnum.SINGLE);
    assertWiLiftModePreference(wiGkey2, LiftModeEnum.SINGLE);
  }

  /**
   * A move loaded from the twin spreadsheet carries a twin WI reference, and isTwinLiftAscMove
   * must report it.
   */
  public void testIsTwinLiftAscMoveTrue() throws Exception {
    populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_1);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);
      assertTrue("Expecting isTwinLiftAscMove() to return true for twin ascmoves", ascMove.isTwinLiftAscMove());
    }).throwIfError();
  }

  public void testIsTwinLiftAscMoveFalse() throws Exception {
    // Spreadsheet with a single transfer-in, so UNIT_3's move has no twin data.
    populateDatabaseFromExcel("AscMovesForTransferInSuccessfulDispatch.xlsx");
    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_3);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);
      assertFalse("Expecting isTwinLiftAscMove() to return false for single ascmoves", ascMove.isTwinLiftAscMove());
    }).throwIfError();
  }

  public void testCreateTwinDestinationLocation() throws Exception {
    populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_1);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);

      WorkInstruction wi1 = ascMove.getAscmoveWorkInstruction();
      assertNotNull(wi1);
      // The destination built from the move's own fields must equal the to-position stored on its
      // primary WI; the next block does the same for the twin.
      assertEquals(wi1.getWiToPosition(), ascMove.createAscmoveDestinationLocPosition());

      WorkInstruction wi2 = ascMove.getAscmoveTwinWorkInstruction();
      assertNotNull(wi2);
      assertEquals(wi2.getWiToPosition(), ascMove.createAscmoveTwinDestinationLocPosition());
    }).throwIfError();
  }

  public void testCreateTwinOriginLocation() throws Exception {
    populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_1);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);

      WorkInstruction wi1 = ascMove.getAscmoveWorkInstruction();
      assertNotNull(wi1);
      // Same pairing for origins: each WI's from-position must equal the origin the move builds
      // for that half.
      assertEquals(wi1.getWiFromPosition(), ascMove.createAscmoveOriginLocPosition());

      WorkInstruction wi2 = ascMove.getAscmoveTwinWorkInstruction();
      assertNotNull(wi2);
      assertEquals(wi2.getWiFromPosition(), ascMove.createAscmoveTwinOriginLocPosition());
    }).throwIfError();
  }

  /**
   * Resolution through the WI path: both WI gkeys are present, and getUfv and getTwinUfv must
   * return the UFVs named by the move's UFV gkey fields.
   */
  public void testGetUfvFromWiOrUfvGkeyByWi() throws Exception {
    populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_1);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);
      assertNotNull(ascMove.getAscmoveWorkInstructionGkey());
      assertNotNull(ascMove.getAscmoveTwinLiftWiGkey());

      UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ascMove.getUfvGkey());
      assertNotNull(ufv1);
      assertEquals(ufv1, ascMove.getUfv());

      UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ascMove.getAscmoveTwinLiftUfvGkey());
      assertNotNull(ufv2);
      assertEquals(ufv2, ascMove.getTwinUfv());
    }).throwIfError();
  }

  public void testGetUfvFromWiOrUfvGkeyByUfv() throws Exception {
    populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_1);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);
      assertNotNull(ascMove.getUfvGkey());
      // Writes the UFV gkey back explicitly, then clears both WI gkeys, so getUfv and getTwinUfv
      // can only resolve through the UFV gkey fields.
      ascMove.setFieldValue(ControlField.ASCMOVE_UFV_GKEY, ascMove.getUfvGkey());
      assertNotNull(ascMove.getAscmoveTwinLiftUfvGkey());
      ascMove.setFieldValue(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, null);
      ascMove.setFieldValue(ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY, null);

      UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ascMove.getUfvGkey());
      assertNotNull(ufv1);
      assertEquals(ufv1, ascMove.getUfv());

      UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ascMove.getAscmoveTwinLiftUfvGkey());
      assertNotNull(ufv2);
      assertEquals(ufv2, ascMove.getTwinUfv());
    }).throwIfError();
  }

  public void testGetUyvFromWiOrUfvGkeyByWi() throws Exception {
    populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_1);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);
      assertNotNull(ascMove.getAscmoveWorkInstructionGkey());
      assertNotNull(ascMove.getAscmoveTwinLiftWiGkey());

      // The expected UYVs are taken from each WI, so this passes only if the move resolves its
      // UYVs through those same WIs.
      WorkInstruction wi1 = WorkInstruction.hydrate(ascMove.getAscmoveWorkInstructionGkey());
      assertNotNull(wi1);
      UnitYardVisit uyv1 = UnitYardVisit.hydrate(wi1.getWiUyv().getUyvGkey());
      assertNotNull(uyv1);
      assertEquals(uyv1, ascMove.getAscmoveUyv());

      WorkInstruction wi2 = WorkInstruction.hydrate(ascMove.getAscmoveTwinLiftWiGkey());
      assertNotNull(wi2);
      UnitYardVisit uyv2 = UnitYardVisit.hydrate(wi2.getWiUyv().getUyvGkey());
      assertNotNull(uyv2);
      assertEquals(uyv2, ascMove.getAscmoveTwinUyv());
    }).throwIfError();
  }

  public void testGetUyvFromWiOrUfvGkeyByUfv() throws Exception {
    populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");

    sessionForYard1111().invokeRunnable(() -> {
      // The move is found through _blockGkey, set by the load just above, rather than through
      // getAscMoveGkeyForUnit.
      AscMove ascMove = findMoveForContainer(UNIT_1, this._blockGkey);
      assertNotNull(ascMove);
      assertNotNull(ascMove.getUfvGkey());
      ascMove.setFieldValue(ControlField.ASCMOVE_UFV_GKEY, ascMove.getUfvGkey());
      assertNotNull(ascMove.getAscmoveTwinLiftUfvGkey());
      // With both WI gkeys cleared, the UYVs must come from the UFVs; the expected values use the
      // thread's default yard to pick each UFV's UYV.
      ascMove.setFieldValue(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, null);
      ascMove.setFieldValue(ControlField.ASCMOVE_TWIN_LIFT_WI_GKEY, null);

      Yard yard = ContextHelper.getThreadDefaultYard();

      UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ascMove.getUfvGkey());
      assertNotNull(ufv1);
      UnitYardVisit uyv1 = UnitYardVisit.hydrate(ufv1.getUyvForYard(yard).getUyvGkey());
      assertEquals(uyv1, ascMove.getAscmoveUyv());

      UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ascMove.getAscmoveTwinLiftUfvGkey());
      assertNotNull(ufv2);
      UnitYardVisit uyv2 = UnitYardVisit.hydrate(ufv2.getUyvForYard(yard).getUyvGkey());
      assertEquals(uyv2, ascMove.getAscmoveTwinUyv());
    }).throwIfError();
  }

  public void testGetAscmoveWiAndTwinWi() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    // The model moves for both units carry the WI gkeys that loading recorded under
    // NEW_WORK_INSTRUCTION_GKEY_PROPERTY; these are the expected primary and twin WIs.
    IAscMove modelAscMove1 = model.findFirstMoveForUnit(UNIT_1);
    assertNotNull(modelAscMove1);
    IAscMove modelAscMove2 = model.findFirstMoveForUnit(UNIT_2);
    assertNotNull(modelAscMove2);

    Long ascMoveGkey = getAscMoveGkeyForUnit(UNIT_1);
    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascMoveGkey);

      WorkInstruction wi1 = WorkInstruction.hydrate((Serializable) modelAscMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
      assertNotNull(wi1);
      assertEquals(wi1, ascMove.getAscmoveWorkInstruction());


      WorkInstruction wi2 = WorkInstruction.hydrate((Serializable) modelAscMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
      assertNotNull(wi2);
      assertEquals(wi2, ascMove.getAscmoveTwinWorkInstruction());
    }).throwIfError();
  }

  /**
   * After a cannot-lift-as-twin abort the pair is rescheduled as two singles; starting UNIT_2's
   * move as the newer one must still let that single dispatch.
   */
  public void testSuccessfulSingleDispatchOfTwinTransferInAfterAbortOnLift() throws Exception {
    IAscModel resultsModel = assertSinglesScheduledOnTwinAbortOnLift();
    Long ascMoveGkey1 = resultsModel.findFirstMoveForUnit(UNIT_1).getMoveGkey();
    assertNotNull(ascMoveGkey1);
    Long ascMoveGkey2 = resultsModel.findFirstMoveForUnit(UNIT_2).getMoveGkey();
    assertNotNull(ascMoveGkey2);
    // The first argument receives the current time and the second a time one hour earlier.
    setNextMoveToBeDispatched(ascMoveGkey2, ascMoveGkey1);

    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.UNKNOWN);
  }

  public void testDispatchedSingleAfterAbortOnLiftNotRescheduledAsTwin() throws Exception {
    // Same abort setup, but UNIT_1 is dispatched as a single; rescheduling must then keep both
    // moves single, with the SINGLE preference set by the abort.
    IAscModel model = assertSinglesScheduledOnTwinAbortOnLift();
    Long ascMoveGkey1 = model.findFirstMoveForUnit(UNIT_1).getMoveGkey();
    assertNotNull(ascMoveGkey1);
    Long ascMoveGkey2 = model.findFirstMoveForUnit(UNIT_2).getMoveGkey();
    assertNotNull(ascMoveGkey2);
    setNextMoveToBeDispatched(ascMoveGkey1, ascMoveGkey2);

    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.UNKNOWN);
    assertOngoingSingleMoveNotRescheduledAsTwin(UNIT_1, this._blockGkey, LiftModeEnum.SINGLE);
  }

  public void testOngoingSingleMoveNotConsideredForTwinning() throws Exception {
    // Two plain singles that are twin-suitable only through updateWiTwinLiftSuitable; once one is
    // ongoing, the scheduler must not pair it, and no lift-mode preference was ever set, hence the
    // null below.
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.twoSinglesVesselDischargeFromRack.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    // Move gkeys come from the model's NEW_ASCMOVE_GKEY_PROPERTY, which loading records on each
    // move.
    Long ascMoveGkey1 = (Long)model.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
    assertNotNull(ascMoveGkey1);
    Long ascMoveGkey2 = (Long)model.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
    assertNotNull(ascMoveGkey2);
    setNextMoveToBeDispatched(ascMoveGkey1, ascMoveGkey2);

    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.UNKNOWN);
    assertOngoingSingleMoveNotRescheduledAsTwin(UNIT_1, this._blockGkey, null);
  }

  public void testDispatchedTwinTransferInRescheduledAsTwin() throws Exception {
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    // Assert that twin is scheduled
    AscSchedulerTestResults results = runAscidScheduler(this._blockGkey);
    results.assertSuccess();

    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, this._blockGkey);
    Long ascMoveGkey = (results.getResultsModel().getMoves().getByIndex(1)).getMoveGkey();
    assertNotNull(ascMoveGkey);

    //set start time and dispatch move
    updateAscMoveStartTime(ascMoveGkey);
    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);


    //re-run scheduler
    AscSchedulerTestResults results2 = runAscidScheduler(this._blockGkey);
    results2.assertSuccess();

    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, this._blockGkey);
    assertTwinLiftAscMoveFields(results2.getOriginalModel().getMoves().getByIndex(1));

  }

  public void testDispatchingTwinLiftMoveFromFloatingTierToValidTier() throws Exception {

    String filePath = "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testFloatingContainersDroppedToValidTier.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    // The spreadsheet has both units floating above valid tiers.
    Serializable blockGkey = writeModelToDatabase(model);
    updateWiTwinLiftSuitable(model, UNIT_4, UNIT_5);

    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_4);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_5);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IndexSet<IAscMove> ascMoves = results.getResultsModel().getMoves();

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
    assertEquals("Result model should have one move ", 1, ascMoves.size());
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

    IAscMove ascMove = ascMoves.getByIndex(1);
    Long ascMoveGkey = ascMove.getMoveGkey();
    assertNotNull(ascMoveGkey);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove1 = AscMove.hydrate(ascMove.getMoveGkey());
      // After scheduling, the move's destination tier is refined to 1 while both WIs are still
      // planned to tier 2; dispatch is expected to bring the WIs into line.
      assertEquals("Move for unit [" + UNIT_4 + "] should be refined to tier 1.", 1L, ascMove1.getAscmoveDestTier().longValue());
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      assertEquals("Move for unit [" + UNIT_4 + "] should be planned to tier 2.", 2L, wi1.getWiToPosition().getPosTier().longValue());
      assertEquals("Move for unit [" + UNIT_5 + "] should be planned to tier 2.", 2L, wi2.getWiToPosition().getPosTier().longValue());
    }).throwIfError();

    updateAscMoveStartTime(ascMoveGkey);
    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      // After dispatch both WIs are refined to tier 1, matching the move, so the twin lands side
      // by side on the same tier.
      assertEquals("Move for unit [" + UNIT_4 + "] should be refined to tier 1.", 1L, wi1.getWiToPosition().getPosTier().longValue());
      assertEquals("Move for unit [" + UNIT_5 + "] should be refined to tier 1.", 1L, wi2.getWiToPosition().getPosTier().longValue());
    }).throwIfError();
  }

  public void testTwinLiftDispatchingOneOfTwinFloatingContainerDroppedToValidTier() throws Exception {

    String filePath = "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testOneOfTwinFloatingContainerDroppedToValidTier.xlsx";
    // Only one of the two floating containers can drop to a valid tier, so the units end up on
    // different tiers.
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);
    updateWiTwinLiftSuitable(model, UNIT_4, UNIT_5);

    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_4);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_5);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IndexSet<IAscMove> ascMoves = results.getResultsModel().getMoves();

    // Different target tiers (1 versus 2) break the pair, so the scheduler emits two moves, and
    // neither may carry twin fields.
    assertEquals("Result model should have two moves ", 2, ascMoves.size());
    sessionForYard1111().invokeRunnable(() -> {
      // Looked up by the local blockGkey; _blockGkey may still hold a block from an earlier load.
      AscMove ascMove1 = findMoveForContainer(UNIT_4, blockGkey);
      assertEquals("Move for unit [" + UNIT_4 + "] should be revised to tier 1.", 1L, ascMove1.getAscmoveDestTier().longValue());
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      assertEquals("Move for unit [" + UNIT_4 + "] should be planned to tier 1.", 1L, wi1.getWiToPosition().getPosTier().longValue());
      assertEquals("Move for unit [" + UNIT_5 + "] should be planned to tier 2.", 2L, wi2.getWiToPosition().getPosTier().longValue());
    }).throwIfError();

    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
    assertNoTwinLiftAscMoveFields(ascMoves.getByIndex(1));
    assertNoTwinLiftAscMoveFields(ascMoves.getByIndex(2));

  }

  public void testDispatchingOfTwinDeliveryMoves() throws Exception {
    // Filled by the helper with the WI gkeys of UNIT_4 then UNIT_5, so index 0 is the primary and
    // index 1 the twin.
    List<Long> wiGkeys = new ArrayList<>();

    AscSchedulerTestResults results = assertSuccessfulTwinDeliveryScheduled(wiGkeys);

    runCheDispatcher();
    IndexSet<IAscMove> moves = results.getResultsModel().getMoves();
    IAscMove ascMove = moves.getByIndex(1);
    assertWaStatusForAscMove(ascMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
    assertTwinLiftWiFieldsSet(wiGkeys.get(0), wiGkeys.get(1));

    sessionForYard1111().invokeRunnable(() -> {
      AscMove dbAscMove = AscMove.hydrate(ascMove.getMoveGkey());
      assertNotNull(dbAscMove);
      // A twin transfer-out is lifted in one move, so it must not depend on another move, unlike
      // the singles it splits into on failure.
      assertNull("Expecting ascmoveDependsOnMove not to be set for twin lift transfer out move", dbAscMove.getAscmoveDependsOnMove());
    }).throwIfError();
  }

  public void testTwinTransferOutFailedDispatchRescheduledAsSingles() throws Exception {
    List<Long> wiGkeys = new ArrayList<>();

    AscSchedulerTestResults results = assertSuccessfulTwinDeliveryScheduled(wiGkeys);

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys.get(0));
      assertNotNull(wi1);
      // Changing the primary unit to FCL makes the twin transfer-out fail at dispatch, which
      // triggers the fallback to singles checked below.
      wi1.getWiUfv().getUfvUnit().updateFreightKind(FreightKindEnum.FCL);
    }).throwIfError();
    runCheDispatcher();


    IndexSet<IAscMove> moves = results.getResultsModel().getMoves();
    IAscMove ascMove = moves.getByIndex(1);
    assertWaStatusForAscMove(ascMove.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
    assertNoTwinLiftWiFieldsSet(wiGkeys.get(0), wiGkeys.get(1));
    assertWiLiftModePreference(wiGkeys.get(0), LiftModeEnum.SINGLE);
    assertWiLiftModePreference(wiGkeys.get(1), LiftModeEnum.SINGLE);

    // Rescheduling after the failed twin must create two TRANSFER_OUT singles in the same block.
    AscSchedulerTestResults results1 = runAscidScheduler(this._blockGkey);
    results1.assertSuccess();

    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, this._blockGkey);

    IndexSet<IAscMove> moves2 = results1.getResultsModel().getMoves();
    IAscMove move1 = moves2.getByIndex(1);
    IAscMove move2 = moves2.getByIndex(2);
    // Orders the two singles by transport sequence: with sequences 3 and 5 the move with 3 becomes
    // ascMove1. The later move must then depend on the earlier one's WI gkey, and the earlier one
    // on nothing.
    Long ascMove1Gkey = move1.getTransportSequence() < move2.getTransportSequence() ? move1.getMoveGkey() : move2.getMoveGkey();
    Long ascMove2Gkey = move1.getTransportSequence() < move2.getTransportSequence() ? move2.getMoveGkey() : move1.getMoveGkey();
    sessionForYard1111().invokeRunnable(() -> {

      AscMove ascMove1 = AscMove.hydrate(ascMove1Gkey);
      assertNotNull(ascMove1);
      assertNull(ascMove1.getAscmoveDependsOnMove());
      AscMove ascMove2 = AscMove.hydrate(ascMove2Gkey);
      assertNotNull(ascMove2);
      assertEquals(ascMove1.getAscmoveWorkInstructionGkey(), ascMove2.getAscmoveDependsOnMove());

    }).throwIfError();

  }

  public void testDispatchOfRefinedAscTwinLiftMove() throws Exception {
    String filePath = "testdata/ascdata/id/twinLiftTestCases/AscidMoveRefinementSaTestSuite.testInboundTwinLiftBothDestTempBlockedStatus.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    _blockGkey = writeModelToDatabase(model);
    // This spreadsheet names its twin units directly, since both destinations are temporarily
    // blocked and the scheduler must refine the move.
    updateWiTwinLiftSuitable(model, "01XYINTR01", "01XYINTR02");
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, "01XYINTR01");
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, "01XYINTR02");

    AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
    assertEquals("There should be one ascmove created ", 1, ascMoves.size());
    // After refinement the scheduler must still produce one twin move, while WI companion fields
    // stay empty until dispatch.
    assertTwinLiftAscMoveFields(ascMoves.getByIndex(1));
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    Long ascMoveGkey = ascMoves.getByIndex(1).getMoveGkey();
    assertNotNull(ascMoveGkey);

    updateAscMoveStartTime(ascMoveGkey);
    // pass the ascmove to dispatcher
    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);



  }

  /**
   * Delegates to the helper, which loads revision data, schedules, dispatches and asserts the twin
   * outcome.
   */
  public void testDispatchOfTwinLiftRevisedMove() throws Exception {
    runAndAssertTwinLiftRevisedMoveDispatched();
  }

  public void testDispatchOfTwinLiftRevisedMove2() throws Exception {
    // The helper dispatches the first revised twin, completes it and returns the gkey of the
    // second twin move produced by revision.
    Long ascTwinLiftRevisedMove2Gkey = runAndAssertTwinLiftRevisedMove2ScheduledAsTwin();

    //start revised move2 and dispatch
    updateAscMoveStartTime(ascTwinLiftRevisedMove2Gkey);
    runCheDispatcher();
    assertWaStatusForAscMove(ascTwinLiftRevisedMove2Gkey, WaStatusEnum.UNKNOWN);
  }

  /**
   * The second revised twin is made non-twin-feasible just before dispatch, so the dispatcher must
   * split it into singles.
   */
  public void testDispatcherDetwinsNonTwinFeasibleTwinLiftRevisedMove2() throws Exception {

    Long ascTwinLiftRevisedMove2Gkey = runAndAssertTwinLiftRevisedMove2ScheduledAsTwin();
    // Collects the primary WI gkey and its companion from inside the lambda, where local variables
    // cannot be reassigned.
    List<Long> wiGkeys = new ArrayList<>();
    updateAscMoveStartTime(ascTwinLiftRevisedMove2Gkey);

    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove = AscMove.hydrate(ascTwinLiftRevisedMove2Gkey);
      assertNotNull(ascMove);
      WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
      assertNotNull(wi);
      wi.getWiUfv().getUfvUnit().updateFreightKind(FreightKindEnum.FCL);
      wiGkeys.add(wi.getWiGkey());
      // The companion gkey is read from the WI itself, which works because the helper has already
      // asserted that these next WIs are twin companions.
      wiGkeys.add(wi.getYcTwinCompanionWiGkey());
    }).throwIfError();
    runCheDispatcher();
    assertWaStatusForAscMove(ascTwinLiftRevisedMove2Gkey, WaStatusEnum.PENDING_DISPATCH);
    assertNoTwinLiftWiFieldsSet(wiGkeys.get(0), wiGkeys.get(1));
    assertWiLiftModePreference(wiGkeys.get(0), LiftModeEnum.SINGLE);
    assertWiLiftModePreference(wiGkeys.get(1), LiftModeEnum.SINGLE);

  }

  public void testWiTwinFieldsUpdatedByDispatcher() throws Exception {
    // Scheduled-then-dispatched variant: the scheduler leaves the WI twin fields empty, and the
    // dispatcher writes them once the move starts.
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    // Mock twin lift unit
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    AscSchedulerTestResults results = runAscidScheduler(this._blockGkey);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();

    IAscMove ascMove = resultModel.getMoves().getByIndex(1);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, this._blockGkey);
    assertTwinLiftAscMoveFields(ascMove);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    //start move and dispatch
    updateAscMoveStartTime(ascMove.getMoveGkey());
    runCheDispatcher();
    assertWaStatusForAscMove(ascMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }

  public void testTwinLiftWiFieldsNotClearedInScheduler() throws Exception {
    // Checks that a later scheduling pass keeps WI twin fields it can no longer use.
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    // Mock twin lift unit
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    // Pass the ascmove to dispatcher
    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.UNKNOWN);
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    //Set AscMove's Asc as a non-twin-lift capable
    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove1 = findMoveForContainer(UNIT_1, this._blockGkey);
      assertNotNull(ascMove1);
      Che asc = Che.hydrate(ascMove1.getAscmoveCraneGkey());
      assertNotNull(asc);
      asc.setCheTwinLiftCapable(false);
    }).throwIfError();

    AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();

    IndexSet<IAscMove> ascMoves = resultModel.getMoves();
    // Two single moves exist now, yet the WI companion fields written by the earlier dispatch
    // remain; only the move-level twin fields are absent.
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, this._blockGkey);
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
    for (IAscMove ascMove : ascMoves) {
      assertNoTwinLiftAscMoveFields(ascMove);
    }


  }

  public void testWiTwinFieldsNotUpdatedByDispatcherForTwoSingleMoves() throws Exception {

    // The pair is not marked twin-suitable here, so the move for UNIT_1 is left pending dispatch
    // and no companion fields appear.
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    // Pass the ascmove to dispatcher
    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.PENDING_DISPATCH);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

  }

  public void testIncorrectWiTwinLiftFieldsClearedByDispatcherForSingleMoves() throws Exception {
    //Load data and pass to dispatcher
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testTwoSingleTransferInDispatch.xlsx");
    Long ascMoveGkey1 = getAscMoveGkeyForUnit(UNIT_1);
    Long ascMoveGkey2 = getAscMoveGkeyForUnit(UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    // Gives UNIT_1's move the current start time and UNIT_2's an earlier one before dispatch.
    setNextMoveToBeDispatched(ascMoveGkey1, ascMoveGkey2);

    //set incorrect twin lift fields
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      assertNotNull(wi1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      assertNotNull(wi2);

      // Companion fields are forced on two WIs whose moves are singles; dispatching UNIT_1's
      // single must erase them.
      WorkInstruction.setAsYcTwinLiftCompanions(wi1, wi2);
    }).throwIfError();


    runCheDispatcher();
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.UNKNOWN);

    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }


  public void testSetAsYcTwinLiftComponanions() throws Exception {
    //Load data
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testTwoSingleTransferInDispatch.xlsx");
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    //set twin fields for two wis
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      assertNotNull(wi1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      assertNotNull(wi2);

      // Links the two WIs as companions; the assertion afterwards runs in a fresh session, so it
      // reads the committed values.
      WorkInstruction.setAsYcTwinLiftCompanions(wi1, wi2);
    }).throwIfError();
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    //Clear twin fields for two wis
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      assertNotNull(wi1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      assertNotNull(wi2);

      // Passing null as the partner clears both WIs, as the next assertion requires; the second WI
      // is not passed here, so its old link must be found through the first.
      WorkInstruction.setAsYcTwinLiftCompanions(wi1, null);
    }).throwIfError();
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }


  public void testTwinLiftWiFieldsClearedIfTwinLiftMoveDispatchFails() throws Exception {
    List<Long> wiGkeys = new ArrayList<>();

    AscSchedulerTestResults results = assertSuccessfulTwinDeliveryScheduled(wiGkeys);
    Long ascMoveGkey = (results.getResultsModel().getMoves().getByIndex(1)).getMoveGkey();
    assertNotNull(ascMoveGkey);
    assertNoTwinLiftWiFieldsSet(wiGkeys.get(0), wiGkeys.get(1));

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkeys.get(0));
      assertNotNull(wi1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys.get(1));
      assertNotNull(wi2);
      // Companion fields are forced on and the primary unit is made FCL, so the twin dispatch
      // fails.
      WorkInstruction.setAsYcTwinLiftCompanions(wi1, wi2);
      wi1.getWiUfv().getUfvUnit().updateFreightKind(FreightKindEnum.FCL);
    }).throwIfError();
    assertTwinLiftWiFieldsSet(wiGkeys.get(0), wiGkeys.get(1));

    updateAscMoveStartTime(ascMoveGkey);
    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    // A failed twin dispatch must wipe the forced companion links and leave the move pending.
    assertNoTwinLiftWiFieldsSet(wiGkeys.get(0), wiGkeys.get(1));
  }




  //> HELPER METHODS

  private Long runAndAssertTwinLiftRevisedMove2ScheduledAsTwin() throws Exception {
    //Assert that revised moves are arranged as twin lift and are dispatched
    IAscModel model = runAndAssertTwinLiftRevisedMoveDispatched();
    // Index 1 is the single twin move that the helper dispatched.
    Long ascMoveGkey1 = model.getMoves().getByIndex(1).getMoveGkey();

    //assert that the next wis of the revised move are twin lift companions
    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove1 = AscMove.hydrate(ascMoveGkey1);
      WorkInstruction wi1 = ascMove1.getAscmoveWorkInstruction();
      assertNotNull(wi1);
      WorkInstruction wi2 = ascMove1.getAscmoveTwinWorkInstruction();
      assertNotNull(wi2);

      // Revision splits each unit's journey into two WIs; the next WI of each dispatched WI must
      // already be linked as companions.
      Long nextWiGkey1 = wi1.getNextWorkInstruction().getWiGkey();
      Long nextWiGkey2 = wi2.getNextWorkInstruction().getWiGkey();

      assertTwinLiftWiFieldsSet(nextWiGkey1, nextWiGkey2);

    }).throwIfError();

    //re-run scheduler
    AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
    results.assertSuccess();


    IAscModel resultsModel = results.getResultsModel();

    // The collection is viewed as a List, so positions here start at 0, unlike
    // IndexSet.getByIndex.
    List<IAscMove> ascMoves = (List) resultsModel.getMoves().getCollection();
    IAscMove dispatchedMove = findCurrentlyDispatchedMove(ascMoves);
    assertNotNull(dispatchedMove);
    // Picks the move that is not dispatched: if the dispatched move is at position 0 the answer is
    // position 1, otherwise position 0.
    Long ascMoveGkey2 = dispatchedMove.getMoveGkey().equals(ascMoves.get(0).getMoveGkey()) ? ascMoves.get(1).getMoveGkey() : ascMoves.get(0).getMoveGkey();

    //assert that new twin lift moves are generated
    assertAscMoveCountInDatabase(2, _blockGkey);
    for (IAscMove ascMove : ascMoves) {
      assertTwinLiftAscMoveFields(ascMove);
    }
    // Completing the dispatched move through the task handlers frees the crane for the returned
    // move.
    completeAscMoveWithTaskHandlers(dispatchedMove.getMoveGkey(), true);
    return ascMoveGkey2;
  }


  private IAscModel runAndAssertTwinLiftRevisedMoveDispatched() throws Exception {

    String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveRevisionSaTestSuite.testTwinLiftMoveRevision.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    _blockGkey = writeModelToDatabase(model);

    //Enable Move revision
    AscTestConfigurationProvider configurationProvider = getAscidConfigProvider();
    configurationProvider.setRevisionEnabled(true);
    configurationProvider.setRevisionMinWorkload(1);

    //Mock twin lift unit
    updateWiTwinLiftSuitable(model, "04XY000001", "04XY000002");
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, "04XY000001");
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, "04XY000002");

    // run scheduler twin lift move should be planned and created
    AscSchedulerTestResults results = runAscidScheduler(this._blockGkey, configurationProvider);
    results.assertSuccess();


    IAscModel resultsModel = results.getResultsModel();
    IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
    assertEquals("There should be one ascmove created ", 1, ascMoves.size());
    assertTwinLiftAscMoveFields(ascMoves.getByIndex(1));

    // pass the ascmove to dispatcher and dispatching should pass
    Long ascMoveGkey = ascMoves.getByIndex(1).getMoveGkey();
    assertNotNull(ascMoveGkey);
    // The move gets a start time before dispatch, as in the other scheduled-then-dispatched flows;
    // the dispatch must succeed and write the WI companion fields.
    updateAscMoveStartTime(ascMoveGkey);
    runCheDispatcher();


    // move should be dispatched
    assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
    return resultsModel;
  }

  /**
   * Loads the twin delivery data, stores its block in _blockGkey, and appends the two WI gkeys to
   * the caller's list in UNIT_4, UNIT_5 order. Scheduling must yield one TRANSFER_OUT with WI twin
   * fields still empty.
   */
  private AscSchedulerTestResults assertSuccessfulTwinDeliveryScheduled(List<Long> inOutWiGkeys) throws Exception {
    String filePath = "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDispatchingOfTwinDeliveryMoves.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    _blockGkey = writeModelToDatabase(model);
    updateWiTwinLiftSuitable(model, UNIT_4, UNIT_5);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_4);
    inOutWiGkeys.add(wiGkey1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_5);
    inOutWiGkeys.add(wiGkey2);

    AscSchedulerTestResults results = runAscidScheduler(this._blockGkey);
    results.assertSuccess();

    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, this._blockGkey);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
    return results;
  }

  /**
   * Builds the singles-after-abort state shared by two tests: dispatch the twin, abort its work
   * assignment as cannot-lift-as-twin, then reschedule. The scheduler must return two single
   * moves.
   */
  private IAscModel assertSinglesScheduledOnTwinAbortOnLift() throws Exception {
    //Load data
    IAscModel model = populateDatabaseFromExcel("AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);

    //dispatch twin lift move for unit1
    runCheDispatcher();
    assertTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
    assertWaStatusForAscMove(getAscMoveGkeyForUnit(UNIT_1), WaStatusEnum.UNKNOWN);

    //abort the order
    Long waGkey = (Long)sessionForYard1111()
            .invokeCallable(() -> {
              WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
              assertNotNull(wi1);
              WorkAssignment wa = wi1.getWiCheWorkAssignment();
              assertNotNull(wa);
              return wa.getWorkassignmentGkey();
            })
            .throwIfError()
            .getResult();
    abortOrder(waGkey, "CANNOT_LIFT_AS_TWIN", WaAbortTypeEnum.ABORT_CANNOT_LIFT_AS_TWIN);
    // The abort handler must set SINGLE on both WIs so the pair is not twinned again.
    assertWiLiftModePreference(wiGkey1, LiftModeEnum.SINGLE);
    assertWiLiftModePreference(wiGkey2, LiftModeEnum.SINGLE);

    //assert that wis have correct fields
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
      assertNotNull(wi1);
      WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
      assertNotNull(wi2);
      // After the abort both companion links are gone, the WA is ABORTED, and both WIs are back to
      // PLANNED, ready to be rescheduled.
      assertNull(wi1.getYcTwinCompanionWiGkey());
      assertNull(wi2.getYcTwinCompanionWiGkey());
      WorkAssignment wa = wi1.getWiCheWorkAssignment();
      assertNotNull(wa);
      assertEquals("WA should be aborted", WaStatusEnum.ABORTED, wa.getWorkassignmentStatusEnum());
      assertEquals("Wi1 move stage should be PLANNED", WiMoveStageEnum.PLANNED, wi1.getWiMoveStage());
      assertEquals("Wi2 move stage should be PLANNED", WiMoveStageEnum.PLANNED, wi2.getWiMoveStage());

    }).throwIfError();

    //rerun scheduler to schedule singles
    AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
    results.assertSuccess();

    // assert that 2 asc move exists
    IndexSet<IAscMove> ascMoves = results.getResultsModel().getMoves();
    // The results model, not the input model, is returned, because its moves carry the gkeys of
    // the new singles.
    assertEquals("There should be two asc moves created ", 2, ascMoves.size());
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    return results.getResultsModel();
  }


  /**
   * Reschedules the block and checks that the unit's already-started single stays single: two
   * moves, the unit's move in progress, no twin fields on either move. Each move's WI preference
   * must equal inLiftModeEnum, which may be null.
   */
  private void assertOngoingSingleMoveNotRescheduledAsTwin(@NotNull String inUnitID, @NotNull Serializable inBlockGkey,
                                                            @Nullable LiftModeEnum inLiftModeEnum) throws Exception {
    //rerun scheduler
    AscSchedulerTestResults result = runAscidScheduler(inBlockGkey);
    result.assertSuccess();
    //get ascmove in the dispatched model
    IAscModel resultModel = result.getResultsModel();
    assertNotNull(resultModel);
    IndexSet<IAscMove> ascMoves = resultModel.getMoves();
    assertEquals("There should be two asc moves created ", 2, ascMoves.size());
    IAscMove move = resultModel.findFirstMoveForUnit(inUnitID);
    assertNotNull(move);
    assertTrue("move should be ongoing",move.isMoveInProgress());
    //assert that both moves have no twin lift fields
    for (IAscMove ascMove : ascMoves) {
      assertNoTwinLiftAscMoveFields(ascMove);
      assertWiLiftModePreference(ascMove.getWiGkey(), inLiftModeEnum);
    }
  }


  /**
   * Scenario for a twin transfer-out whose stack is the destination of an ongoing move; the twin
   * must stay pending both while that move is only dispatched and after its WA has advanced to
   * SENDING.
   */
  private void assertTwinLiftTransferOutFromOngoingMoveDestinationStackFails(@NotNull String inFileName) throws Exception {
    IAscModel model = populateDatabaseFromExcel(inFileName);
    updateWiTwinLiftSuitable(model, UNIT_1, UNIT_2);
    Long wiGkey1 = getFirstMoveWiGkeyForUnit(model, UNIT_1);
    Long wiGkey2 = getFirstMoveWiGkeyForUnit(model, UNIT_2);
    // AtomicReferences carry gkeys out of the session lambda, which cannot assign to enclosing
    // locals.
    AtomicReference<Long> moveGkey1 = new AtomicReference<>();
    AtomicReference<Long> moveGkey2 = new AtomicReference<>();
    AtomicReference<Long> waGkey1 = new AtomicReference<>();
    AtomicReference<Long> waGkey2 = new AtomicReference<>();

    //mock move 1 to be ongoing and move2 to be pending dispatch
    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove1 = findMoveForContainer(UNIT_3, this._blockGkey);
      assertNotNull(ascMove1);
      moveGkey1.set(ascMove1.getAscmoveGkey());
      waGkey1.set(ascMove1.getAscmoveWorkAssignmentGkey());
      // UNIT_3's move gets a start time and UNIT_1's twin move loses its own, so the first
      // dispatcher run considers only the UNIT_3 move.
      ascMove1.setAscmoveStartTime(new Date());
      AscMove ascMove2 = findMoveForContainer(UNIT_1, this._blockGkey);
      assertNotNull(ascMove2);
      moveGkey2.set(ascMove2.getAscmoveGkey());
      waGkey2.set(ascMove2.getAscmoveWorkAssignmentGkey());
      ascMove2.setAscmoveStartTime(null);
    }).throwIfError();

    //try dispatching
    runCheDispatcher();

    //move1 should be dispatched and move2 should not be dispatched
    assertWaStatusForAscMove(moveGkey1.get(), WaStatusEnum.UNKNOWN);
    assertWaStatusForAscMove(moveGkey2.get(), WaStatusEnum.PENDING_DISPATCH);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);

    //advance move1 work assignment and start move2
    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment wa = WorkAssignment.hydrate(waGkey1.get());
      assertNotNull(wa);
      // Advancing UNIT_3's WA from UNKNOWN to SENDING and giving the twin move a start time make
      // the twin a candidate on the second run; the destination-stack conflict must still keep it
      // pending.
      getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
      AscMove.get(moveGkey2.get()).setAscmoveStartTime(new Date());
    }).throwIfError();

    //try dispatching
    runCheDispatcher();
    assertWaStatusForAscMove(moveGkey2.get(), WaStatusEnum.PENDING_DISPATCH);
    assertNoTwinLiftWiFieldsSet(wiGkey1, wiGkey2);
  }

  /**
   * The move named first gets the current time as its start time, and the other gets a time
   * 60*60*1000 ms, one hour, earlier. Callers then expect the first move to be the one dispatched.
   */
  private void setNextMoveToBeDispatched(@NotNull Long inNextMoveGkey, @NotNull Long inOtherMoveGkey) {
    sessionForYard1111().invokeRunnable(() -> {
      AscMove ascMove1 = AscMove.hydrate(inOtherMoveGkey);
      assertNotNull(ascMove1);
      ascMove1.setAscmoveStartTime(new Date(System.currentTimeMillis() - (60*60*1000)));
      AscMove ascMove2 = AscMove.hydrate(inNextMoveGkey);
      assertNotNull(ascMove2);
      ascMove2.setAscmoveStartTime(new Date());
    }).throwIfError();
  }

  /**
   * Drives the HandleAscOrderAborted task handler extension with a WA gkey, a problem code and
   * detail, and an abort type, and asserts it runs without error.
   */
  private void abortOrder(Long inWaGkey, @NotNull String inAbortCode, @NotNull WaAbortTypeEnum inAbortTypeEnum) {
    Map<MetafieldId, Serializable> params = new HashMap<>();
    params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
    params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "CANNOT_LIFT_AS_TWIN");
    params.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "CANNOT_LIFT_AS_TWIN");
    ((Map) params).put(EciBizMetafield.ECI_ABORT_TYPE, inAbortTypeEnum);
    final Map<String, Object> map = handlerInputMap(params);
    assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", map);
  }

  /**
   * Finds the unit's move in the block stored in _blockGkey, so it must run after a load; a
   * missing move fails the assertion.
   */
  private Long getAscMoveGkeyForUnit(@NotNull String inUnit) {
    return (Long)sessionForYard1111()
            .invokeCallable(() -> {
              AscMove ascMove = findMoveForContainer(inUnit, this._blockGkey);
              assertNotNull(ascMove);
              return ascMove.getAscmoveGkey();
            })
            .throwIfError()
            .getResult();
  }
  /**
   * Same lookup as getAscMoveGkeyForUnit, returning the move's UFV gkey instead of its own gkey.
   */
  private Long getUfvGkeyForUnit(@NotNull String inUnit) {
    return (Long)sessionForYard1111()
            .invokeCallable(() -> {
              AscMove ascMove = findMoveForContainer(inUnit, this._blockGkey);
              assertNotNull(ascMove);
              return ascMove.getUfvGkey();
            })
            .throwIfError()
            .getResult();
  }

  /**
   * Every dispatcher spreadsheet lives under testdata/ascdata/dispatcher; the written block's gkey
   * replaces _blockGkey, which the gkey lookups depend on.
   */
  private IAscModel populateDatabaseFromExcel(String inFileName) throws BizViolation {
    String filePath = "testdata/ascdata/dispatcher/" + inFileName;
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    _blockGkey = writeModelToDatabase(model);
    return model;
  }

  /**
   * Reads the WI through the Hibernate API in a new session, so it sees the preference committed
   * by the dispatcher or the abort handler; null is a valid expected value.
   */
  private void assertWiLiftModePreference(@NotNull Serializable  inWiGkey1, @Nullable LiftModeEnum inExpectedLiftModePref) {
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey1);
      assertNotNull(wi);
      assertEquals(inExpectedLiftModePref, wi.getWiLiftModePreference());
    }).throwIfError();
  }

  /**
   * The listener is registered before the dispatcher runs so the CHE_DISPATCH_ERROR event is
   * caught; the wait is bounded by the 5L argument, and the test fails if the event does not
   * arrive.
   */
  private void runCheDispatcherAndWaitForErrorEvent(@NotNull String inCheShortName) throws Exception {
    Long errorEventTypeGkey = listenForCheDispatchErrorEvent(inCheShortName);

    runCheDispatcher();
    assertTrue(
            ControlTestUtils.waitForCheEvent(inCheShortName, EventEnum.CHE_DISPATCH_ERROR.getKey(), errorEventTypeGkey, 5L, ControlTestUtils.WaitForEventClassEnum.SERVICE_EVENT));
  }

  /**
   * Resolves the CHE_DISPATCH_ERROR event type inside a session, registers a service-event
   * listener for the given CHE, and returns the type's gkey for the later wait.
   */
  private Long listenForCheDispatchErrorEvent(@NotNull String inCheShortName) {
    return (Long)sessionForYard1111().invokeCallable(() -> {
      EventType eventType = EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR);
      ControlTestUtils.listenForCheEvent(inCheShortName, EventEnum.CHE_DISPATCH_ERROR.getKey(),
              eventType.getEvnttypeGkey(), ControlTestUtils.WaitForEventClassEnum.SERVICE_EVENT);
      return eventType.getEvnttypeGkey();
    })
            .throwIfError()
            .getResult();
  }

}
