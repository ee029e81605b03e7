/*
 * Exercises the ASH task handlers for unordered container moves, driving them in the order a real
 * move produces: order accepted, container lifted, order completed, or aborted after a lift. Each
 * test first calls createTestEntities or setupAshAbortAfterLift to rebuild units and dispatch a
 * work assignment on the shared _data fixture. It then feeds event maps to the handlers and checks
 * work assignment, work instruction and CHE states, emitted EC events, the unit's last known ECI
 * position, and whether origin and destination bins are left temp-blocked. Helpers open their own
 * yard session and end it before returning, on their normal path.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderAccepted;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnorderedContainerLifted;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnorderedOrderCompleted;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsUnorderedJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Suite of single-container task handler tests; every test reads and mutates the inherited _data
 * fixture, so each test starts by rebuilding its entities.
 */
public class AshUnorderedTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	public AshUnorderedTaskHandlerSaTestSuite(String inTestName) {
		super(inTestName);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		// Runs the base setup first, then raises this suite's logger and the AshTasks logger to
		// DEBUG so handler tracing is written during the tests.
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		Logger.getLogger(AshTasks.class).setLevel(Level.DEBUG);
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData()
			throws BizViolation {
		// Takes the unordered-job test data and purges moves, history and all AHT records before
		// initializing yard and CHEs, so nothing from an earlier run is left in place.
		BaseSingleCntrMoveTestData data = TlsUnorderedJobTestData
				.getTestData();
		data.purgeMovesAndHistory();
		ControlTestUtils.purgeAllAhts();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Builds a fresh move in two sessions: the first marks the carry CHE WORKING, purges old moves
	 * and any unit at origin or destination, and recreates the units; the second dispatches the
	 * work. A BizViolation fails the test, and the finally block always closes the session that is
	 * open at that point.
	 */
	void createTestEntities(boolean inUnorderedMove) {
		try {
			changeModelForYard1111("160128");
			startHibernateAtYard1111();
			activateInitializedGlobalData();
			_data.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
			_data.purgeMovesAndHistory();
			purgeAllUfvAtPosition("origin", _data.getOrigin());
			purgeAllUfvAtPosition("destination", _data.getDestination());
			_data.initUnits();
			endHibernate();

			// Runs between the two sessions, after the units are recreated and before anything is
			// dispatched.
			clearStackStatusForEciPos(_data.getOriginPositionEcsFormat());
			clearStackStatusForEciPos(_data.getDestinationPositionEcsFormat());

			startHibernateAtYard1111();
			// True dispatches an unordered move and flags the carry WI's original-from qualifier
			// with "Y"; false dispatches the plain carry WI, which the abort and no-lift tests
			// rely on.
			if (inUnorderedMove) {
				_data.dispatchForUnorderedMove();
				_data.getCarryWi().setFieldValue(
						MovesField.WI_ORIGINAL_FROM_QUAL, "Y");
			} else {
				_data.dispatchCarryWi();
			}
		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Must run inside an open session because it uses the thread yard. It builds a 20-foot yard
	 * position at inPos, finds every UFV there and purges each by its primary equipment id.
	 * inPosType only labels the log line, and a null result list purges nothing.
	 */
	private void purgeAllUfvAtPosition(@NotNull String inPosType,
			@NotNull String inPos) throws BizViolation {
		UnitFinder unitFinder = (UnitFinder) Roastery
				.getBean("unitFinder");
		Yard yard = ContextHelper.getThreadYard();
		LocPosition locPos = LocPosition.createYardPosition(yard, inPos, null,
				EquipBasicLengthEnum.BASIC20, true);
		// UFVs before creating anything
		List<UnitFacilityVisit> ufvs = unitFinder
				.findAllUfvByPosition(locPos);
		if (ufvs != null) {
			for (UnitFacilityVisit ufv : ufvs) {
				LOGGER.info(String.format("Purge %s at %s %s", ufv, inPosType,
						locPos));
				ControlTestUtils.purgeUnit(ufv.getPrimaryEqId());
			}
		}
	}

	/**
	 * Defaults to the unordered dispatch.
	 */
	void createTestEntities() {
		createTestEntities(true);
	}
	
	private void assertTempBlockedOrNot(boolean inAssertBlocked, String inEciPosition){
		try{
			startHibernateAtYard1111();
			// Resolves the ECI position string to a yard position as a 20-foot slot; the assertion
			// compares that position's bin block state with inAssertBlocked.
			EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inEciPosition,  EquipBasicLengthEnum.BASIC20);
			assertNotNull(eciPos);
			assertBinBlocked(eciPos.getLocPosition().getPosBin(), inAssertBlocked);
		}finally{
			endHibernate();
		}
	}
	
	/**
	 * Places a second container at inPos so that a test can make the origin or destination
	 * ambiguous. Any existing unit with that id is purged first, and the new UFV and UYV gkeys
	 * must differ from the fixture unit's. A BizViolation fails the test, while an
	 * IllegalArgumentException is only logged as "already existed" and the test goes on.
	 */
	private void createAdditionalContainerInPos(@NotNull String inAdditionalUnitId, @NotNull String inEqIdType, @NotNull String inPos){
		try{
			startHibernateAtYard1111();
			ControlTestUtils.purgeUnit(inAdditionalUnitId);
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inAdditionalUnitId, inEqIdType, inPos);
			UnitFacilityVisit ufv = uyv.getUyvUfv();
			assertFalse(ufv.getUfvGkey().equals(_data.getUfvGkey()));
			assertFalse(uyv.getUyvGkey().equals(_data.getUyvGkey()));
		}catch(BizViolation bv){
			fail("Error creating additional unit at pos " + inPos + " : " + bv.getLocalizedMessage());
		} catch (IllegalArgumentException iae) {
			LOGGER.debug("additional container already existed, not created");
		} finally{
			endHibernate();
		}
	}
	
	/**
	 * Full unordered move: accept, lift, then complete. The caller's map drives accept and lift,
	 * and completion uses a new map. When inExpectUfvFound is false, the work instruction checks
	 * are skipped, but the final COMPLETED/IDLE state and the CMPL and IDLE events are still
	 * required.
	 */
	private void performUnorderedLiftAndLanding(Map<String, Object> inMap,
			boolean inExpectUfvFound) {
		// The assignment has not been accepted yet, so the state must still be UNKNOWN with the
		// CHE IDLE.
		assertWaCheStates(WaStatusEnum.UNKNOWN,
				CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshOrderAccepted(), inMap);

		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("SUMA", true);
		assertEcEvent("EARW", true);

		// The carry WI must already be a yard move before the lift.
		Long carryWiGkey = getCarryWiGkey();
		assertWiMoveKind(carryWiGkey, WiMoveKindEnum.YardMove);

		assertHandlerRunsOk(new HandleAshUnorderedContainerLifted(), inMap);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LTRW", true);
		
		// Stays null when no UFV is expected; the later WI checks are guarded by the same flag, so
		// it is never dereferenced.
		Long wiGkey = null;
		if (inExpectUfvFound) {
			// After the lift, the WI must be linked and not yet have a put time; the put time is
			// checked again after completion.
			wiGkey = assertWiLinkedToUnorderedWa();
			assertWiMvhsTimePut(wiGkey, false);
			assertWiMoveKind(wiGkey, WiMoveKindEnum.YardMove);
		}

		// The completion map reports this spreader ECI position as the from-position, with the
		// fixture destination as the target.
		String ashSpreaderEciPosition = "AHT.SH01.C.F";
		inMap = eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
				_data.getDestinationPositionEcsFormat(), ashSpreaderEciPosition,
				_data.getUnitId(), null);
		assertHandlerRunsOk(new HandleAshUnorderedOrderCompleted(), inMap);
		//TODO: test not handling the case where position on ASH is not equal to the aht spreader position for active ASH
		if (inExpectUfvFound) {
			// Only after completion must the put time be set and the stage be COMPLETE.
			assertWiMvhsTimePut(wiGkey, true);
			assertWiMoveStage(wiGkey, WiMoveStageEnum.COMPLETE);
		}
		assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
		
	}
	
	/*
	 * Builds the ECI position of the carry CHE's spreader.
	 */
	private String getAshSpreaderEciPosition() {
		String eciPosition = null;

		startHibernateAtYard1111();
		// Joins the AHT position type and the carry CHE name with a dot; it reads _data inside its
		// own session.
		eciPosition = EciPosType.AHT + "." + _data.getCarryCheName();
		endHibernate();

		return eciPosition;
	}

	/**
	 * Clears the stored carry WA gkey before dispatching another unordered move on the same
	 * fixture. Any exception is logged with its stack trace and fails the test.
	 */
	private void dispatchSecondaryUnorderedMove() {
		try {
			startHibernateAtYard1111();
			_data.setCarryWaGkey(null);
			_data.dispatchForUnorderedMove();
		} catch (Exception inException) {
			LOGGER.error(CarinaUtils.getStackTrace(inException));
			fail(inException.getMessage());
		} finally {
			endHibernate();
		}
	}
	
	
	/**
	 * Reads the carry WI gkey inside a short session; a failure is logged and fails the test.
	 */
	@Nullable
	private Long getCarryWiGkey() {
		Long carryWiGkey = null;
		try {
			startHibernateAtYard1111();
			carryWiGkey = _data.getCarryWi().getWiGkey();

		} catch (Exception inException) {
			LOGGER.error(CarinaUtils.getStackTrace(inException));
			fail(inException.getMessage());
		} finally {
			endHibernate();
		}
		return carryWiGkey;
	}
	
	/**
	 * Checks that the UFV's next WI is the only WI carried by the carry CHE, that its position bin
	 * is the yard's bin model, and that the carry WA holds it. It returns that WI's gkey so the
	 * caller can recheck it in later sessions.
	 */
	private Long assertWiLinkedToUnorderedWa() {
		startHibernateAtYard1111();
		WorkInstruction wi = _data.getUfv().getNextWorkInstruction();
		List<WorkInstruction> carriedWis = getControlFinder()
				.findWorkInstructionsCarriedByItvOrChe(_data.getCarryChe());
		assertEquals(
				"Exactly only work instruction should be found to be carried by the CHE",
				1, carriedWis.size());
		WorkAssignment wa = WorkAssignment.hydrate(_data.getCarryWaGkey());
		assertTrue(
				"Next work instruction for UFV should be carried by the CHE",
				carriedWis.contains(wi));
		assertEquals(
				"Work instruction position bin should be the yard bin ",
				ContextHelper.getThreadYard().getYrdBinModel(), wi
						.getWiPosition().getPosBin());
		assertWaHasWis(wa, wi);
		Long wiGkey = wi.getWiGkey();
		endHibernate();
		return wiGkey;
	}

	/**
	 * Rehydrates the WI by gkey in a new session before delegating to the CHE-based check.
	 */
	private void assertCheIsCarryingWis(Serializable inWiGkey) {
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		assertCheIsCarryingWis(_data.getCarryChe(), wi);
		endHibernate();
	}

	/**
	 * Accept, lift and complete all use the same map, so completion is reported from whatever
	 * from-position the caller placed in it, such as a spreader position. There is no initial
	 * state or WI check, and every call must still end COMPLETED/IDLE with the CMPL and IDLE
	 * events.
	 */
	private void performUnorderedLadenLanding(Map<String, Object> inMapForAshDest,
			boolean inExpectUfvFound) {
		assertHandlerRunsOk(new HandleAshOrderAccepted(), inMapForAshDest);
		assertEcEvent("SUMA", true);
		assertEcEvent("EARW", true);

		assertHandlerRunsOk(new HandleAshUnorderedContainerLifted(), inMapForAshDest);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LTRW", true);

		assertHandlerRunsOk(new HandleAshUnorderedOrderCompleted(), inMapForAshDest);
		assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * Valid origin and destination: the unit ends at the destination and neither bin stays
	 * blocked.
	 */
	public void testSuccessfulUnorderedMove() {
		createTestEntities();
		Map<String, Object> paramMap = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				_data.getDestinationPositionEcsFormat(), 
				_data.getOriginPositionEcsFormat(), _data.getUnitId(), null);
		
		performUnorderedLiftAndLanding(paramMap, true);
		assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());
	}
	
	public void testUfvDoorDirectionOnUnorderedMove() {
		createTestEntities();
		
		startHibernateAtYard1111();
		
		// Sets the door direction to AFT and records the current orientation, so the move can be
		// shown to keep it.
		UnitFacilityVisit ufv = _data.getUfv();
		ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
		LocPosition ufvPos = ufv.getUfvLastKnownPosition();
		String oldOrientation = ufvPos.getPosOrientation();
		assertNotNull(oldOrientation);
		endHibernate();

		Map<String, Object> paramMap = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				_data.getDestinationPositionEcsFormat(), 
				_data.getOriginPositionEcsFormat(), _data.getUnitId(), null);
		
		IBusEvent baseBusEvent = (IBusEvent) paramMap.get("WORKFLOW_EVENT");
		performUnorderedLiftAndLanding(paramMap, true);
		assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());
		
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());
		try{
			startHibernateAtYard1111();
			ufv = _data.getUfv();
			ufvPos = ufv.getUfvLastKnownPosition();
			String newOrientation = ufvPos.getPosOrientation();
			assertNotNull(newOrientation);
			LogUtils.forceLogAtInfo(LOGGER, String.format("old doorDirection: [%s], newDoorDirection [%s]", oldOrientation, newOrientation ));
			// The orientation after the move must equal the one recorded before it.
			assertEquals("door direction should match. ", newOrientation, oldOrientation);
		}catch (Exception inEx) {
			LOGGER.error(CarinaUtils.getStackTrace(inEx));
		} finally {
			endHibernate();
		}
		
	}
	
	/**
	 * "UNDEFINED" as origin leaves no UFV to find: the unit stays at origin and only the
	 * destination bin is left blocked.
	 */
	public void testUnorderedMoveWithInvalidOriginProvided() {
		createTestEntities();
		performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				_data.getDestinationPositionEcsFormat(), "UNDEFINED"), false);
		assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());
	}

	/**
	 * A second unit at the origin prevents the move from resolving a single unit, so the unit
	 * stays at origin and both bins are left blocked. The extra unit is purged only once the
	 * assertions have passed.
	 */
	public void testUnorderedMoveWithMultipleUnitsAtOrigin() {
		String additionalUnitId = "TEST0000002";
		createTestEntities();
		createAdditionalContainerInPos("TEST0000002", "4200",
				_data.getOrigin());
		performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				_data.getDestinationPositionEcsFormat(), _data.getOriginPositionEcsFormat()), false);
		assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(true, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());
		//purge additional units
		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(additionalUnitId);
		endHibernate();

	}
	
	/*
	 * Some additional units at the destination.
	 */
	public void testUnorderedMoveWithAnotherUnitAtDest() throws BizViolation{
		// A second unit already sits at the destination and the fixture unit is marked as needing
		// power and on power; the move must still land the unit at the destination even though the
		// unit id in the map is null.
		String additionalUnitId = "TEST0000002";
		createTestEntities();
		createAdditionalContainerInPos("TEST0000002", "4200",
				_data.getDestination());
		startHibernateAtYard1111();
		_data.getUfv().getUfvUnit().updateRequiresPower(Boolean.TRUE);
		_data.getUfv().getUfvUnit().updateOnPowerStatus(true, true, false);
		endHibernate();

		performUnorderedLiftAndLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				_data.getDestinationPositionEcsFormat(), 
				_data.getOriginPositionEcsFormat(),null), true);
		assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());
		//purge additional units
		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(additionalUnitId);
		endHibernate();
		
	}
	

	/**
	 * Two chained unordered moves on one WI. The first goes from origin to spreader "AHT.SH01": it
	 * completes, but the CHE keeps carrying the WI, there is no put time, and the UFV stays at
	 * origin. The second is a laden move from the spreader to the destination, and only it sets
	 * the put time and moves the UFV.
	 */
	public void testUnorderedMoveToSpreaderFollowedByMoveToDestination()
			throws BizViolation {
		createTestEntities(true);

		// ASH lift
		assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> map = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				"AHT.SH01", _data.getOriginPositionEcsFormat(),_data.getUnitId(), null);
				
		assertHandlerRunsOk(new HandleAshOrderAccepted(), map);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("SUMA", true);
		assertEcEvent("EARW", true);

		assertHandlerRunsOk(new HandleAshUnorderedContainerLifted(), map);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LTRW", true);
		Serializable wiGkey = assertWiLinkedToUnorderedWa();
		assertCheIsCarryingWis(wiGkey);
		assertWiMvhsTimePut(wiGkey, false);

		// ASH land
		assertHandlerRunsOk(
				new HandleAshUnorderedOrderCompleted(), map, true);
		assertCheIsCarryingWis(wiGkey);
		assertWiMvhsTimePut(wiGkey, false);

		assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());
		
		// Dispatch laden move to same ASH
		startHibernateAtYard1111();
		// The same WI gkey is reused below, so this dispatch must continue the existing WI rather
		// than start a new one.
		_data.dispatchForUnorderedLadenMove();
		endHibernate();

		// ASH lift
		assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);
		
		map = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat(), 
				"AHT.SH01", _data.getUnitId(), null);
		
		assertHandlerRunsOk(new HandleAshOrderAccepted(), map);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("SUMA", true);
		
		assertHandlerRunsOk(new HandleAshUnorderedContainerLifted(), map);
		assertCheIsCarryingWis(wiGkey);
		assertWiMvhsTimePut(wiGkey, false);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LTRW", true);

		// ASH land
		assertHandlerRunsOk(new HandleAshUnorderedOrderCompleted(), map, true);
		assertWiMvhsTimePut(wiGkey, true);
		assertWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		assertUfvLastKnownEciPos(_data
				.getDestinationPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());

	}
	
	/**
	 * After the lift, the aborted extension must leave the WI on the CHE, mark the WA ABORTED with
	 * the CHE IDLE, and leave no active WA for the CHE.
	 */
	public void testAbortedUnorderedMove() throws BizViolation {
		createTestEntities(true);

		// ASH lift
		assertWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> map = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				"AHT.SH01", _data.getOriginPositionEcsFormat(),_data.getUnitId(), null);
				
		assertHandlerRunsOk(new HandleAshOrderAccepted(), map);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("SUMA", true);
		assertEcEvent("EARW", true);

		assertHandlerRunsOk(new HandleAshUnorderedContainerLifted(), map);
		assertWaCheStates(WaStatusEnum.ACCEPTED,
				CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LTRW", true);
		Serializable wiGkey = assertWiLinkedToUnorderedWa();
		assertCheIsCarryingWis(wiGkey);

		// ASH abort
		assertTaskHandlerExtensionRunsOk("HandleAshOrderAborted", map);

		assertCheIsCarryingWis(wiGkey);

		assertWaCheStates(WaStatusEnum.ABORTED, CheJobStepStateEnum.IDLE);
		startHibernateAtYard1111();
		WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
		assertNull("No active work assignment should exist for " + _data.getCarryCheName() + " but found " + wa, wa);
		endHibernate();
	}

	/**
	 * Uses an ordered dispatch and runs it through initialize (SENDING), sent (SENT), accepted
	 * (CARRY_READY/EMPTYTOROW) and lifted (CARRY_UNDERWAY/LADENTOROW). It then puts the CHE into
	 * OFFLINEBREAKDOWN and aborts. The WI must stay CARRY_UNDERWAY but be suspended as
	 * SYSTEM_BYPASS.
	 */
	private void setupAshAbortAfterLift() {
		createTestEntities(false);

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.IDLE);

		 // Put ASH order
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);

		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED,
				CheJobStepStateEnum.IDLE);
		// Order Accepted
		assertHandlerRunsOk(new HandleAshOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY,
				CheJobStepStateEnum.EMPTYTOROW);
		assertHandlerRunsOk(new HandleAshUnorderedContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED,
				WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

		startHibernateAtYard1111();
		_data.getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
		endHibernate();
		
		// The abort parameters carry the WA gkey, a lift time of now and an explicitly null set
		// time.
		Map<MetafieldId, Serializable> abortAfterLiftParams = new HashMap<MetafieldId, Serializable>();
		abortAfterLiftParams.put(ArgoField.WORKASSIGNMENT_GKEY,
				_data.getCarryWaGkey());
		abortAfterLiftParams.put(EciBizMetafield.ECI_LIFT_TIME,
				new Date());
		abortAfterLiftParams.put(EciBizMetafield.ECI_SET_TIME,
				null);
		
		assertTaskHandlerExtensionRunsOk("HandleAshOrderAborted",
				handlerInputMap(abortAfterLiftParams));
		assertWaWiCheStates(WaStatusEnum.ABORTED,
				WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS,
				CheJobStepStateEnum.IDLE);
	}

	/**
	 * Recovers the aborted laden move by dispatching an unordered laden move and landing it from
	 * the carry CHE's own spreader position. The WI must reach COMPLETE while keeping
	 * SYSTEM_BYPASS, and the UFV must still have an orientation afterwards.
	 */
	public void testAbortedLadenMoveCompletedAsUnordered() throws BizViolation {
		setupAshAbortAfterLift();
		
		startHibernateAtYard1111();
		UnitFacilityVisit ufv = _data.getUfv();
		ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
		LocPosition ufvPos = ufv.getUfvLastKnownPosition();
		assertNotNull(ufvPos.getPosOrientation());
		// Built from the enum name, e.g. a carry CHE named SH01 gives "AHT.SH01".
		String posOnAsh = EciPosType.AHT.name() + '.' + _data.getCarryCheName();
		
		_data.dispatchForUnorderedLadenMove();
		endHibernate();
		
		performUnorderedLadenLanding(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat(),
				posOnAsh, _data.getUnitId(), null), true);
		
		assertUfvLastKnownEciPos(_data.getDestinationPositionEcsFormat());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, 
				WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getDestinationPositionEcsFormat());

		startHibernateAtYard1111();
		ufv = _data.getUfv();
		ufvPos = ufv.getUfvLastKnownPosition();
		assertNotNull(ufvPos.getPosOrientation());
		endHibernate();
	}

	/**
	 * Lands from the spreader of a newly created ASH "SHXX" instead of the one that lifted the
	 * unit. The unit must stay at origin, with only the destination bin left blocked.
	 */
	public void testCannotCompleteAsUnorderedFromSpreaderOfWrongAsh() throws BizViolation {
		setupAshAbortAfterLift();
		startHibernateAtYard1111();
		Che anotherAsh = ControlTestUtils.initAhtChe("SHXX", CheKindEnum.ASH, "UNASSIGNED");
		String posOnOtherAsh = EciPosType.AHT.name() + '.' + anotherAsh.getCheShortName();
		
		_data.dispatchForUnorderedLadenMove();
		endHibernate();
		
		Map<String, Object> paramMap = 
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
						_data.getDestinationPositionEcsFormat(), 
						posOnOtherAsh, _data.getUnitId(), null);
		performUnorderedLadenLanding(paramMap, false);
		
		assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());
	}


	/**
	 * Ordered dispatch with no lift at all, followed by an unordered landing from the carry CHE's
	 * spreader. The unit stays at origin and the destination bin stays blocked.
	 */
	public void testCannotCompleteAsUnorderedFromSpreaderIfNoLift() throws BizViolation {
		createTestEntities(false);
		startHibernateAtYard1111();
		String posOnAsh = EciPosType.AHT.name() + '.' + _data.getCarryCheName();
		
		_data.dispatchForUnorderedLadenMove();
		endHibernate();

		Map<String, Object> parameterMap = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), 
				_data.getDestinationPositionEcsFormat(), posOnAsh, _data.getUnitId(), null);
		
		performUnorderedLadenLanding(parameterMap, false);

		assertUfvLastKnownEciPos(_data.getOriginPositionEcsFormat());
		
		assertTempBlockedOrNot(false, _data.getOriginPositionEcsFormat());
		assertTempBlockedOrNot(true, _data.getDestinationPositionEcsFormat());
		//FIXME: assert potential to land container is reduced on ASH
	}

	//TODO: multi stack dest, multi-units, no units, pickedUp, front door compatible, back door compatible, ufv stack status
	
	private void assertWiMoveStage(@NotNull Long inWiGkey,
			WiMoveStageEnum inWiMoveStageEnum) {
		// The stage read from the WI, or null if the gkey no longer hydrates, must equal the
		// expected stage.
		try {
			startHibernateAtYard1111();
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			WiMoveStageEnum expectedWiMoveStage = (wi == null) ? null : wi
					.getWiMoveStage();
			assertEquals("Invalid wi move stage", expectedWiMoveStage,
					inWiMoveStageEnum);
		} finally {
			endHibernate();
		}
	}


	private void assertWiMvhsTimePut(Serializable inWiGkey,
			boolean inExpectedToBeSet) {
		// Compares whether the WI's move history put time is non-null with inExpectedToBeSet.
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		assertEquals(
				"Expecting work instruction's move history put time field to be set?",
				inExpectedToBeSet, (wi.getMvhsTimePut() != null));
		endHibernate();
	}
	
	@NotNull
	public Date getEventDateField(@NotNull Map<String, Object> inParam, @NotNull MetafieldId inMetafieldId) {
		// Reads the bus event stored under "WORKFLOW_EVENT" and returns the requested field as a
		// Date. A null field falls back to the current time from ArgoUtils.timeNow, and a non-Date
		// value fails the cast.
		IBusEvent baseBusEvent = (IBusEvent)inParam.get("WORKFLOW_EVENT");
		assert baseBusEvent != null;
		Object value = baseBusEvent.getFieldValue(inMetafieldId);
		if (value == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Received null timestamp for metafieldId(%s), returning system time", inMetafieldId));
			}
			return ArgoUtils.timeNow();
		}
		return (Date)value;
	}
	/**
	 * Shared by all tests; setUp raises it to DEBUG.
	 */
	private static final Logger LOGGER = Logger.getLogger(AshUnorderedTaskHandlerSaTestSuite.class);
}
