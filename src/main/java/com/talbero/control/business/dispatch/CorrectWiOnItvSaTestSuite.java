/*
 * Tests that the dispatcher's correctWiOnItv forces a work instruction onto a chosen AGV or auto
 * truck, and that a laden ITV work assignment can then be dispatched for that carrier. The
 * scenarios cover units in a stack, in a heap or in a transfer zone, discharged twins, a cancelled
 * dispatch, instructions moved from one carrying AGV to another, and auto-truck carriage slots.
 * Each test runs its steps in separate sessions, each opened with startHibernateAtYard1111 and
 * closed with endHibernate, so later steps see what earlier steps saved. Event checks follow a
 * fixed order: listenForEvent arms a SimpleFuture and switches event distribution on,
 * eventReceived fills the future, and waitForEvent blocks on it and then switches distribution off
 * again.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicShobJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.NonStackBlock;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;
import org.testng.annotations.BeforeTest;

/**
 * Tests for ControlDispatcher.correctWiOnItv().
 */
public class CorrectWiOnItvSaTestSuite extends BaseMockEciControlTestCase implements EventCallback {

	/**
	 * Passes the test name straight to the base test case; there is no other construction logic.
	 */
	public CorrectWiOnItvSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Runs before the tests; the logger levels and resetWorkflowRulesArtifacts run once per class
	 * load because of the static flag, while the distribution switch and yard model change run on
	 * every call.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// The flag is static, so later instances of this suite skip the one-time logging setup and
		// the workflow-rules reset.
		if (!_testEnvInitialized) {
			_testEnvInitialized = true;

			LOGGER.setLevel(Level.DEBUG);
			Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(AbstractTaskHandler.class.getPackage().getName()).setLevel(Level.DEBUG);
			Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(MockEcHandler.class.getName()).setLevel(Level.DEBUG);

			resetWorkflowRulesArtifacts();
		}

		// Bus events are not delivered by default; only listenForEvent turns distribution back on,
		// for the short window of a single expected event.
		EventBusTestUtils.setEventDistribution(false);

		// Switches yard 1111 to the model identified by YARD_MODEL_CODE before every test, after
		// the base setUp has run.
		changeModelForYard1111(YARD_MODEL_CODE);
	}

	/**
	 * Restores event distribution after each test, undoing the switch-off made in setUp.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();

		EventBusTestUtils.setEventDistribution(true);
	}

	/**
	 * A null override keeps the second twin on the yard position the test data planned for it.
	 */
	public void testManualAgvDeliveryOrderForTwinDischForcedOnAgvSameBlock() throws BizViolation {
		doManualAgvDeliveryOrderForTwinDischForcedOnAgv(null);
	}

	/**
	 * Sets up block "03ASC" with che "ASC03" in its own session before the shared scenario runs
	 * with the second twin replanned to slot "030153.1".
	 */
	public void testManualAgvDeliveryOrderForTwinDischForcedOnAgvDifferentBlocks() throws BizViolation {
		startHibernateAtYard1111();
		// The returned gkey is not kept; only the setup side effect matters here.
		ControlTestUtils.initAscBlockAndChe("03ASC", "03WS", null, "ASC03").getCheGkey();
		endHibernate();

		doManualAgvDeliveryOrderForTwinDischForcedOnAgv("030153.1");
	}

	/**
	 * Discharges twins from a vessel onto the QC lane, forces each onto the carry AGV with
	 * correctWiOnItv, then manually dispatches the laden AGV and checks the resulting deliver
	 * plan; inWi2YardSlotOverride replans the second twin's yard slot before the discharge.
	 */
	private void doManualAgvDeliveryOrderForTwinDischForcedOnAgv(@Nullable String inWi2YardSlotOverride) throws
			BizViolation {
		startHibernateAtYard1111();

		// Gives the two twins separate QC transfer-point origins, the H and L positions of QC102,
		// before reset() is called.
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.setAutoDbPosOrigin1QcTp("QCSTACK.QC102.H");
		testData.setAutoDbPosOrigin2QcTp("QCSTACK.QC102.L");
		testData.reset();

		endHibernate();

		startHibernateAtYard1111();

		// The replan happens in a new session after reset, so it changes the saved twin
		// instruction rather than the test data's defaults.
		if (inWi2YardSlotOverride != null) {
			// plan the 2nd wi to the given yard slot
			WorkInstruction wi = testData.getCarryWi2();
			// Builds a yard position in the thread's yard from the override slot, using the unit's
			// basic length; this becomes the second instruction's planned position.
			LocPosition newPlannedPosition = LocPosition.createYardPosition(
					ContextHelper.getThreadYard(),
					inWi2YardSlotOverride,
					null,
					wi.getWiUfv().getBasicLength(),
					true
			);
			wi.updateWiPosition(newPlannedPosition);
		}

		// Full QC discharge sequence: the AGV travels to the QC, then the QC move is dispatched,
		// lifted to the main trolley, identified, set down in the QC lane and completed.
		testData.processAgvTravelToQcToLoad();

		// discharge the twins from the vessel to the QC lane
		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveFromVesselToMainTrolley(fetchWa);
		testData.identifyContainer(fetchWa);
		testData.moveFromMainTrolleyToQcLane(fetchWa);
		testData.completeQcMove(fetchWa);

		endHibernate();
		startHibernateAtYard1111();

		// Operator uses Correct WI on Itv to force 1st wi on agv
		getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi1(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);
		assertNull(testData.getUfv1().getUfvLastKnownPosition().getPosSlotOnCarriage());

		// Operator uses Correct WI on Itv to force 2nd wi on agv
		getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi2(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
		assertNull(testData.getUfv2().getUfvLastKnownPosition().getPosSlotOnCarriage());

		endHibernate();

		// -------------------------------------------------------------------------------------------------------------
		// manually dispatch the laden agv after forcing the wis on it via Correct WI on Itv

		startHibernateAtYard1111();

		// Manual dispatch of the laden AGV must produce a work assignment with purpose
		// ITV_DELIVER.
		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(testData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_DELIVER, ladenNewItvWa.getWorkassignmentMovePurposeEnum());

		// 1st wi is planned to a waterside transfer point
		assertTrue(testData.getCarryWi1().getWiPosition().isWatersideTransferPoint());

		// the twins are planned to different to-positions
		assertFalse("expecting different wi to-positions, " + testData.getCarryWi1().describeWi() + ", " + testData.getCarryWi2().describeWi(),
				testData.getCarryWi1().getWiPosition().equals(testData.getCarryWi2().getWiPosition()));

		endHibernate();
	}

	/**
	 * The correction must fail while the unit is still in its stack and succeed once the unit has
	 * been moved to the origin transfer zone; the target AGV stays IDLE, and a laden dispatch then
	 * carries the instruction.
	 */
	public void testWiInStackMovedOntoAgv() throws BizViolation {
		startHibernateAtYard1111();

		// purge the other AGV
		ControlTestUtils.purgeChe("AGV09");

		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();

		endHibernate();

		startHibernateAtYard1111();

		Che theOtherAgv = ControlTestUtils.initAhtChe("AGV09", CheKindEnum.AGV);

		// ufv is still in the stack, so it cannot be put on the AGV yet
		try {
			getControlDispatcher().correctWiOnItv(theOtherAgv, testData.getCarryWi(), CarryPositionEnum.CENTER, DoorDirectionEnum.AFT);
			fail("Expected an exception");
		} catch (BizFailure bf){
			LOGGER.info("Caught as expected: " + bf);
		}

		// Move the ufv into the transfer zone, then call Correct WI on Itv to put on AGV
		updateUfvPositionToTz(
				testData.getUfv(),
				testData.getUfv().getUfvLastKnownPosition(),
				testData.getOriginTzPosition());

		getControlDispatcher().correctWiOnItv(theOtherAgv, testData.getCarryWi(), CarryPositionEnum.CENTER, DoorDirectionEnum.AFT);
		assertCheIsCarryingWis(theOtherAgv, testData.getCarryWi());
		assertEquals(CheJobStepStateEnum.IDLE, theOtherAgv.getCheJobStepStateEnum());
		// AGV09 is a plain AGV, so no slot on carriage is recorded even though it now carries the
		// instruction.
		assertNull(testData.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage()); // not on auto truck

		endHibernate();

		// -------------------------------------------------------------------------------------------------------------
		// manually dispatch laden itv

		startHibernateAtYard1111();

		// Manual dispatch must return a work assignment that holds the corrected instruction.
		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(theOtherAgv);
		assertNotNull(ladenNewItvWa);
		assertWaHasWis(ladenNewItvWa, testData.getCarryWi());

		endHibernate();
	}

	// similar to testWiInStackMovedOntoAgv, but wi in a heap block
	public void testWiInHeapMovedOntoAgv() throws BizViolation {
		startHibernateAtYard1111();

		// purge the other AGV
		ControlTestUtils.purgeChe("AGV09");

		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();

		// put ufv in a heap block (not in a stack block)
		NonStackBlock quayBlock = YardTestUtils.findOrCreateHeapBlock("QUAY");
		// Builds a heap position in the yard 1111 QUAY block that matches the unit's basic length,
		// then writes it onto the unit with correctPosition.
		LocPosition heap = LocPosition.createYardPosition(getYrd1111(), quayBlock, "", testData.getUfv().getBasicLength(), null);
		testData.getUfv().correctPosition(heap, true);

		endHibernate();

		startHibernateAtYard1111();

		Che theOtherAgv = ControlTestUtils.initAhtChe("AGV09", CheKindEnum.AGV);

		getControlDispatcher().correctWiOnItv(theOtherAgv, testData.getCarryWi(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
		assertCheIsCarryingWis(theOtherAgv, testData.getCarryWi());
		assertEquals(CheJobStepStateEnum.IDLE, theOtherAgv.getCheJobStepStateEnum());
		assertNull(testData.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage()); // not on auto truck

		endHibernate();

		// -------------------------------------------------------------------------------------------------------------
		// manually dispatch laden itv

		startHibernateAtYard1111();

		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(theOtherAgv);
		assertNotNull(ladenNewItvWa);
		assertWaHasWis(ladenNewItvWa, testData.getCarryWi());

		endHibernate();
	}

	/**
	 * The unit is discharged onto an AGV reported in ECS format as "AGV.UNKNOWN", leaving the
	 * carry instruction CARRY_READY; after the receive dispatch is cancelled, the instruction is
	 * forced onto the carry AGV and dispatched laden.
	 */
	public void testDischargeOntoUnknownAgvMovedOntoAgv() throws BizViolation {
		startHibernateAtYard1111();

		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.setPosOnItvEcsFormat("AGV.UNKNOWN");
		testData.reset();

		WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		WorkAssignment fetchWa = testData.initiateQcMove();
		testData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
		assertEquals(WiMoveStageEnum.CARRY_READY, testData.getCarryWi().getWiMoveStage());
		assertEquals(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		// Cancelling the receive assignment puts the carry AGV back to IDLE, as the next session
		// checks before the correction is made.
		getControlDispatcher().cancelDispatch(agvReceiveWa, "Manually canceled", new Date());

		endHibernate();

		startHibernateAtYard1111();

		assertEquals(CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());
		getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
		assertNull(testData.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage()); // not on auto truck

		endHibernate();

		// -------------------------------------------------------------------------------------------------------------
		// create and dispatch manual laden itv

		startHibernateAtYard1111();

		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(testData.getCarryChe());
		assertNotNull(ladenNewItvWa);
		assertWaHasWis(ladenNewItvWa, testData.getCarryWi());

		endHibernate();
	}

	/**
	 * Same unknown-AGV discharge for the SHOB data set; here the QC move alone takes the
	 * instruction to CARRY_COMPLETE and the AGV is already IDLE, so no cancel is needed before the
	 * correction.
	 */
	public void testShobDischargedOntoUnknownAgvMovedOntoAgv() throws BizViolation {
		startHibernateAtYard1111();

		BasicShobJobTestData testData = BasicShobJobTestData.getDefaultData();
		testData.setPosOnItvEcsFormat("AGV.UNKNOWN");
		testData.reset();

		WorkAssignment fetchWa = testData.dispatchQcMove();
		testData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
		assertEquals(WiMoveStageEnum.CARRY_COMPLETE, testData.getCarryWi().getWiMoveStage());

		endHibernate();

		startHibernateAtYard1111();

		assertEquals(CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());
		getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
		assertNull(testData.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage()); // not on auto truck

		endHibernate();
	}

	/**
	 * Checks that correctWiOnItv is refused while the carry AGV waits at the ASC, then moves the
	 * carried instruction to AGV09 after the original AGV has left the origin. The second half
	 * checks that the instruction's ITV and ITV work assignment setters keep their values across
	 * sessions.
	 */
	public void testCarriedWiMovedToDiffAgv() throws BizViolation {

		startHibernateAtYard1111();

		// purge the other AGV
		ControlTestUtils.purgeChe("AGV09");

		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();

		endHibernate();

		startHibernateAtYard1111();

		// This dispatches theCarryAgv.
		testData.dispatchCarryWi();

		endHibernate();

		startHibernateAtYard1111();

		// The AGV is now waiting at the ASC to be loaded, the state in which both corrections
		// below must throw.
		testData.arriveAgvAtAscToLoad();

		try {
			getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
			fail("Expected an exception");
		} catch (BizFailure bf){
			LOGGER.info("Caught as expected: " + bf);
		}

		// The instruction before the carry instruction is refused in the same way.
		try {
			getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi().getPreviousWorkInstruction(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
			fail("Expected an exception");
		} catch (BizFailure bf){
			LOGGER.info("Caught as expected: " + bf);
		}

		testData.completeAscLoadContainerOnAgv();

		endHibernate();

		startHibernateAtYard1111();

		Che theOtherAgv = ControlTestUtils.initAhtChe("AGV09", CheKindEnum.AGV);

		// -------------------------------------------------------------------------------------------------------------
		// dispatch laden itv and move the agv away from the origin

		WorkAssignment ladenOriginalItvWa = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
		_agvTasks.processAhtTravelToAscToUnload(ladenOriginalItvWa, new Date());
		_agvTasks.processAhtExitedOrigin(ladenOriginalItvWa, new Date());

		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
		assertEquals(WaStatusEnum.ACCEPTED, ladenOriginalItvWa.getWorkassignmentStatusEnum());
		assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, theOtherAgv.getCheJobStepStateEnum());

		// -------------------------------------------------------------------------------------------------------------
		// move the wi to theOtherAgv; expect ECI_CHE_RESET

		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());

		// Moves the carried instruction from the original AGV to AGV09 at slot AFT with door FWD.
		getControlDispatcher().correctWiOnItv(theOtherAgv, testData.getCarryWi(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

		waitForEvent();

		// The original AGV keeps its TOROWTODROPCNTR step state after the move; EC events "UC0C"
		// for the original AGV and "UC1C" for AGV09 must exist for the unit.
		assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		assertCheIsCarryingWis(theOtherAgv, testData.getCarryWi());
		assertEquals(CheJobStepStateEnum.IDLE, theOtherAgv.getCheJobStepStateEnum());
		assertEcEvent(testData.getCarryCheName(), "UC0C", null, testData.getUnitId(), true);
		assertEcEvent("AGV09", "UC1C", null, testData.getUnitId(), true);
		assertNull(testData.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage());

		endHibernate();

		// ---------------------------------------------------------------------------------------------------------
		// manually dispatch new laden itv

		startHibernateAtYard1111();

		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(theOtherAgv);
		assertWaHasWis(ladenNewItvWa, testData.getCarryWi());

		endHibernate();

		// -------------------------------------------------------------------------------------------------------------
		// manually update wi with new and old itv & itv workAssignment

		startHibernateAtYard1111();

		// itv in wi should've been theOtherAgv
		assertEquals(theOtherAgv, testData.getCarryWi().getWiItv());
		assertEquals(theOtherAgv.getCheId(), testData.getCarryWi().getWiItvId());

		// set wi itv back to the carrying che
		testData.getCarryWi().setItvFromItvId(testData.getCarryChe().getCheId());

		endHibernate();

		startHibernateAtYard1111();

		// should've been updated to carrying che
		assertEquals(testData.getCarryChe(), testData.getCarryWi().getWiItv());
		assertEquals(testData.getCarryChe().getCheId(), testData.getCarryWi().getWiItvId());

		// update wi to theOtherAgv
		testData.getCarryWi().updateWiItv(theOtherAgv);

		endHibernate();

		startHibernateAtYard1111();

		// verify wi has been updated
		assertEquals(theOtherAgv, testData.getCarryWi().getWiItv());
		assertEquals(theOtherAgv.getCheId(), testData.getCarryWi().getWiItvId());

		endHibernate();

		startHibernateAtYard1111();

		// itv WA should've been ladenNewItvWa
		assertEquals(ladenNewItvWa, testData.getCarryWi().getWiItvWorkAssignment());
		assertEquals(ladenNewItvWa.getWorkassignmentPkey(), testData.getCarryWi().getWiItvWorkAssignmentPkey());

		// Swaps the instruction's ITV work assignment back to the original laden assignment; the
		// next session checks both the object and its pkey.
		testData.getCarryWi().updateWiItvWorkAssignment(ladenOriginalItvWa);

		endHibernate();

		// verify that we have the original itv WA back
		startHibernateAtYard1111();

		assertEquals(ladenOriginalItvWa,        testData.getCarryWi().getWiItvWorkAssignment());
		assertEquals(ladenOriginalItvWa.getWorkassignmentPkey(), testData.getCarryWi().getWiItvWorkAssignmentPkey());

		endHibernate();
	}

	/**
	 * Rebuilds a container-reset state: after a laden dispatch, the dispatch is cancelled and the
	 * instruction is set back to PLANNED at its origin, and correctWiOnItv must still put it on
	 * the same AGV so it can be dispatched laden again.
	 */
	public void testCarriedWiToReturnToSameBlockAfterCntrReset() throws BizViolation {
		startHibernateAtYard1111();

		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();

		endHibernate();

		startHibernateAtYard1111();

		// dispatches theCarryAgv
		testData.dispatchCarryWi();

		endHibernate();

		startHibernateAtYard1111();

		// The origin is read before loading, because loading moves the unit into the origin
		// transfer zone, as the assertPosIsTz check below shows.
		LocPosition originPos = testData.getUfv().getUfvLastKnownPosition();
		testData.arriveAgvAtAscToLoad();
		testData.completeAscLoadContainerOnAgv(); 		// transfer zone.

		// -------------------------------------------------------------------------------------------------------------
		// dispatch laden itv and move the agv away from the origin

		WorkAssignment ladenOriginalItvWa = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
		_agvTasks.processAhtTravelToAscToUnload(ladenOriginalItvWa, new Date());
		_agvTasks.processAhtExitedOrigin(ladenOriginalItvWa, new Date());

		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
		ControlTestUtils.assertPosIsTz(testData.getUfv().getUfvLastKnownPosition(), testData.getOriginTzName());
		assertEquals(WaStatusEnum.ACCEPTED, ladenOriginalItvWa.getWorkassignmentStatusEnum());
		assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, testData.getCarryChe().getCheJobStepStateEnum());

		// -------------------------------------------------------------------------------------------------------------
		// cancel the dispatch, then set the wi back to PLANNED at the origin position (like a container reset)

		getControlDispatcher().cancelDispatch(testData.getCarryWaFromWi(), "aborted by test", new Date());
		assertEquals(CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());

		// Stage and position are reset by hand after the cancel, putting the instruction back in
		// the state it had before loading.
		testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
		testData.getCarryWi().updateWiPosition(originPos);

		endHibernate();

		startHibernateAtYard1111();

		getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
		assertNull(testData.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage());

		endHibernate();

		// ---------------------------------------------------------------------------------------------------------
		// manually create and dispatch new laden itv

		startHibernateAtYard1111();

		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(testData.getCarryChe());
		assertWaHasWis(ladenNewItvWa, testData.getCarryWi());

		endHibernate();
	}

	/**
	 * Twin version of the carried-instruction move: each twin is moved to AGV09 in its own call,
	 * and ECI_CHE_RESET is awaited only for the second move, after which AGV09 carries both twins.
	 */
	public void testTwoCarriedWisMovedToDiffAgv() throws BizViolation {

		startHibernateAtYard1111();

		// purge the other AGV
		ControlTestUtils.purgeChe("AGV09");

		BasicInterBlockTwinJobTestData testData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
		testData.reset();

		endHibernate();

		startHibernateAtYard1111();

		// This dispatches theCarryAgv.
		testData.dispatchTwinnedCarryWi();

		testData.arriveAgvToAscToLoad();

		// ASC moves the twins onto the agv
		testData.performAscMove(testData.getUyv1(), testData.getFetchChe1()).getWiGkey();
		testData.performAscMove(testData.getUyv2(), testData.getFetchChe2()).getWiGkey();

		// One timestamp is used for the loaded-at-ASC notice that follows.
		Date commandsUpdatedTime = Calendar.getInstance().getTime();

		// agv loaded at asc
		_agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

		endHibernate();

		startHibernateAtYard1111();

		Che theOtherAgv = ControlTestUtils.initAhtChe("AGV09", CheKindEnum.AGV);

		// -------------------------------------------------------------------------------------------------------------
		// dispatch laden itv and move the agv away from the origin

		WorkAssignment ladenOriginalItvWa = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
		_agvTasks.processAhtTravelToAscToUnload(ladenOriginalItvWa, new Date());
		_agvTasks.processAhtExitedOrigin(ladenOriginalItvWa, new Date());

		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		assertEquals(WaStatusEnum.ACCEPTED, ladenOriginalItvWa.getWorkassignmentStatusEnum());
		assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, theOtherAgv.getCheJobStepStateEnum());

		// -------------------------------------------------------------------------------------------------------------
		// move the 1st wi to theOtherAgv

		getControlDispatcher().correctWiOnItv(theOtherAgv, testData.getCarryWi1(), CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);

		assertEquals(WaStatusEnum.ACCEPTED, ladenOriginalItvWa.getWorkassignmentStatusEnum());
		assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		assertCheIsCarryingWis(theOtherAgv, testData.getCarryWi1());
		assertEquals(CheJobStepStateEnum.IDLE, theOtherAgv.getCheJobStepStateEnum());
		assertEcEvent(testData.getCarryCheName(), "UC0C", null, testData.getUnit1Id(), true);
		assertEcEvent("AGV09", "UC1C", null, testData.getUnit1Id(), true);
		assertNull(testData.getUfv1().getUfvLastKnownPosition().getPosSlotOnCarriage());

		// -------------------------------------------------------------------------------------------------------------
		// put/move the 2nd wi to theOtherAgv and trigger ECI_CHE_RESET

		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());

		getControlDispatcher().correctWiOnItv(theOtherAgv, testData.getCarryWi2(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

		waitForEvent();

		// reset on carrying agv did NOT orphan dispatch
		assertEquals(CheJobStepStateEnum.TOROWTODROPCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		assertCheIsCarryingWis(theOtherAgv, testData.getCarryWi1(), testData.getCarryWi2());
		assertEquals(CheJobStepStateEnum.IDLE, theOtherAgv.getCheJobStepStateEnum());
		assertEcEvent(testData.getCarryCheName(), "UC0C", null, testData.getUnit2Id(), true);
		assertEcEvent("AGV09", "UC1C", null, testData.getUnit2Id(), true);
		assertNull(testData.getUfv2().getUfvLastKnownPosition().getPosSlotOnCarriage());

		endHibernate();

		// ---------------------------------------------------------------------------------------------------------
		// manually dispatch new laden itv

		startHibernateAtYard1111();

		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(theOtherAgv);
		assertWaHasWis(ladenNewItvWa, testData.getCarryWi1(), testData.getCarryWi2());

		endHibernate();
	}

	/**
	 * Only the first twin is placed in its transfer zone and forced onto the carry AGV; the manual
	 * laden dispatch must then be an ITV_RECEIVE assignment holding just the second twin.
	 */
	public void testAgvToReceive2ndTwinAfter1stTwinMovedOntoAgvManually() throws BizViolation {
		startHibernateAtYard1111();

		BasicInterBlockTwinJobTestData testData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
		testData.reset();

		updateUfvPositionToTz(
				testData.getUfv1(),
				testData.getUfv1().getUfvLastKnownPosition(),
				testData.getOrigin1TzPosition());

		getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi1(), CarryPositionEnum.AFT, DoorDirectionEnum.UNKNOWN);
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1());
		assertEquals(CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());
		// When the AGV receives the unit this way, only the "UC1C" event is checked, because no
		// other carrier held the unit.
		assertEcEvent(testData.getCarryCheName(), "UC1C", null, testData.getUnit1Id(), true);

		endHibernate();

		// manually dispatch a new laden itv for the agv to receive the 2nd twin

		startHibernateAtYard1111();

		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(testData.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, ladenNewItvWa.getWorkassignmentMovePurposeEnum());
		assertWaHasWis(ladenNewItvWa, testData.getCarryWi2());

		endHibernate();
	}

	/**
	 * The only test where a slot on the carriage is recorded: the carrier runs in AUTOTRUCK mode,
	 * and CENTER must give slot "2".
	 */
	public void testUfvPosOnCarriageUpdatedOnlyForAutoTruck() throws BizViolation {
		startHibernateAtYard1111();

		// purge the auto truck
		ControlTestUtils.purgeChe(AUTO_TRUCK);

		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();

		Che autoTruck = ControlTestUtils.initAhtChe(AUTO_TRUCK, CheKindEnum.AGV);
		// The operating mode is set after initAhtChe, and that mode change is what makes
		// correctWiOnItv write the carriage slot.
		autoTruck.setCheOperatingModeEnum(CheOperatingModeEnum.AUTOTRUCK);

		// Put ufv in tz
		updateUfvPositionToTz(
				testData.getUfv(),
				testData.getUfv().getUfvLastKnownPosition(),
				testData.getOriginTzPosition());

		getControlDispatcher().correctWiOnItv(autoTruck, testData.getCarryWi(), CarryPositionEnum.CENTER, DoorDirectionEnum.AFT);
		assertCheIsCarryingWis(autoTruck, testData.getCarryWi());
		assertEquals(CheJobStepStateEnum.IDLE, autoTruck.getCheJobStepStateEnum());
		assertEquals("2", testData.getUfv().getUfvLastKnownPosition().getPosSlotOnCarriage());

		endHibernate();
	}

	/*
	 * correct wi on an auto truck - wi has twins
	 */
	public void testTwinsMovedToAutoTruck() throws BizViolation {
		startHibernateAtYard1111();

		// purge the auto truck
		ControlTestUtils.purgeChe(AUTO_TRUCK);

		BasicInterBlockTwinJobTestData testData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
		testData.reset();

		Che autoTruck = ControlTestUtils.initAhtChe(AUTO_TRUCK, CheKindEnum.AGV);
		autoTruck.setCheOperatingModeEnum(CheOperatingModeEnum.AUTOTRUCK);

		// -------------------------------------------------------------------------------------------------------------

		// Move 1st Twin onto auto truck via Correct Wi On Itv

		// Put ufv in tz
		updateUfvPositionToTz(
				testData.getUfv1(),
				testData.getUfv1().getUfvLastKnownPosition(),
				testData.getOrigin1TzPosition());

		getControlDispatcher().correctWiOnItv(autoTruck, testData.getCarryWi1(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
		assertCheIsCarryingWis(autoTruck, testData.getCarryWi1());
		assertEquals(CheJobStepStateEnum.IDLE, autoTruck.getCheJobStepStateEnum());
		assertEquals("1", testData.getUfv1().getUfvLastKnownPosition().getPosSlotOnCarriage());

		// -------------------------------------------------------------------------------------------------------------

		// put the 2nd twin's ufv in tz

		updateUfvPositionToTz(
				testData.getUfv2(),
				testData.getUfv2().getUfvLastKnownPosition(),
				testData.getOrigin2TzPosition());

		// move the 1st twin to the aft slot and check its position on the carriage
		getControlDispatcher().correctWiOnItv(autoTruck, testData.getCarryWi1(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
		assertCheIsCarryingWis(autoTruck, testData.getCarryWi1());
		assertEquals(CheJobStepStateEnum.IDLE, autoTruck.getCheJobStepStateEnum());
		assertEquals("3", testData.getUfv1().getUfvLastKnownPosition().getPosSlotOnCarriage());

		endHibernate();
	}

	/**
	 * Builds a position with the old position's location type, id and gkey, the given
	 * transfer-zone name as the slot and the NORTH door key, and writes it to the unit with
	 * correctPosition.
	 */
	private void updateUfvPositionToTz(
			@NotNull final UnitFacilityVisit inUfv,
			@NotNull final LocPosition inOldPosition,
			@NotNull final String inNewPosition)
					throws BizViolation {
		// Put ufv in tz
		LocPosition posInTz = LocPosition.createLocPosition(
				inOldPosition.getPosLocType(),
				inOldPosition.getPosLocId(),
				inOldPosition.getPosLocGkey(),
				inNewPosition,
				DoorDirectionEnum.NORTH.getKey());

		// The thread data source is set to AUTOMATION before correctPosition, and it stays set for
		// the rest of the thread.
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		inUfv.correctPosition(posInTz, true);
	}

	/**
	 * A new future is created on each call, so a value from an earlier wait cannot satisfy the
	 * next one; this suite is registered as the callback, and the test component and distribution
	 * are switched on.
	 */
	private void listenForEvent(String ... inBusEventTypes) {
		_foundEvent = new SimpleFuture<IBusEvent>();
		_expectedEvents = new HashSet<String>(Arrays.asList(inBusEventTypes));
		EventBusTestUtils.getTestComponent().setEventCallback(this);
		EventBusTestUtils.getTestComponent().setActive(true);
		EventBusTestUtils.setEventDistribution(true);
		LOGGER.debug("started listening for " + _expectedEvents);
	}

	/**
	 * Blocks for up to MAX_WAIT_SECONDS for a matching event; a timeout fails the test either
	 * through the null check or an exception from getValue.
	 */
	private void waitForEvent() {
		try {
			LOGGER.debug("started wait for " + _expectedEvents);
			final IBusEvent foundBusEvent = _foundEvent.getValue(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
			assertNotNull(foundBusEvent);
			LOGGER.debug("wait for " + _expectedEvents + " found " + _foundEvent.getValue());
		} finally {
			EventBusTestUtils.getTestComponent().removeEventCallback(this);
			EventBusTestUtils.getTestComponent().setActive(false);

			EventBusTestUtils.setEventDistribution(false);
		}
	}

	/* (non-Javadoc)
	 * @see org.mule.tck.functional.EventCallback#eventReceived(org.mule.api.MuleEventContext, java.lang.Object)
	 */
	public void eventReceived(@NotNull MuleEventContext inContext, Object inComponent) throws Exception {
		if (_expectedEvents == null) {
			return;
		}

		// The message payload is cast straight to IBusEvent, so any other payload type throws
		// ClassCastException here.
		IBusEvent busEvent = (IBusEvent) inContext.getMessage().getPayload();
		if (!_expectedEvents.contains(busEvent.getEventType())) {
			LOGGER.debug("ignoring event " + busEvent.getEventType());
			return;
		}

		LOGGER.debug("found event " + busEvent.getEventType());
		_foundEvent.setValue(busEvent);
	}

	/**
	 * Shared between the test thread, which arms and waits, and the callback, which fills the
	 * future; both stay null until listenForEvent first runs.
	 */
	private SimpleFuture<IBusEvent> _foundEvent = null;
	private Set<String> _expectedEvents = null;
	/**
	 * Upper bound in seconds on how long waitForEvent blocks.
	 */
	private static final int	MAX_WAIT_SECONDS							= 10;

	/**
	 * Che id of the auto truck, purged and re-created by the auto-truck tests so each starts
	 * without earlier work.
	 */
	private static final String AUTO_TRUCK = "AUTO01";
	private static final String YARD_MODEL_CODE = "40286";
	private static final Logger LOGGER = Logger.getLogger(CorrectWiOnItvSaTestSuite.class);
	/**
	 * Static, so the one-time setup in setUp survives across instances of this suite within one
	 * class load.
	 */
	private static boolean _testEnvInitialized = false;
	private static final String THE_OTHER_AGV = "AGV09";
	/**
	 * Calls the AGV task handlers directly (loaded at ASC, travel to unload, exited origin) to
	 * move AGVs through their steps without external equipment messages.
	 */
	private final AgvTasks _agvTasks = new AgvTasks();
}
