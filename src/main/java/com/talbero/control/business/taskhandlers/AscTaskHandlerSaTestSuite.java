/*
 * Drives the ASC task handlers through one intra-block container move. After each step it checks
 * the WA status, the WI move stage, the CHE job-step state and which EC events have been raised.
 * Each scenario calls createTestEntities to rebuild the units and dispatch a carry WI. It then
 * feeds the handlers an input map keyed on the carry WA gkey, mostly in the order initialize,
 * sent, accepted, lifted, landed, completed. Variants skip or replay steps, abort or reject
 * mid-carry, land in another slot, attach a chassis or carry a measured weight. Test data lives in
 * the inherited _data, and each direct read or write of it sits between startHibernateAtYard1111
 * and endHibernate.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzLaden;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderProgressUpdated;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderRejected;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.business.taskhandlers.asc.HandleLadenAscOrderAccepted;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * For testing various handlers for ASC.
 */
public class AscTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	public AscTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Builds the move data shared by the suite: the intra-block job data is fetched, its moves and
	 * history are purged, and its yard and CHEs are set up. Units and the carry WI are not created
	 * here; createTestEntities creates them for each test.
	 */
	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		BaseSingleCntrMoveTestData data = BasicIntraBlockJobTestData.getTestData();
		data.purgeMovesAndHistory();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Rebuilds the state for one test in a fixed order. Inside one session it activates the global
	 * data, purges old moves and history and initialises the units. After that session ends it
	 * clears the stack status at both ends of the move, and a second session dispatches the carry
	 * WI. A BizViolation turns into a test failure, and the finally block calls endHibernate.
	 * Tests that call this expect UNKNOWN, PLANNED and IDLE as their starting states.
	 */
	void createTestEntities() {
		try {
			startHibernateAtYard1111();

			activateInitializedGlobalData();

			// This purge runs for every test, not only once in initializeGlobalData, so each test
			// starts without moves or history left by an earlier test in the suite.
			_data.purgeMovesAndHistory();
			_data.initUnits();
			
			endHibernate();

			// Both clears run between the two sessions: after the units exist and before the carry
			// WI is dispatched. They take the ECS-format position strings for origin and
			// destination.
			clearStackStatusForEciPos(_data.getOriginPositionEcsFormat());
			clearStackStatusForEciPos(_data.getDestinationPositionEcsFormat());	

			startHibernateAtYard1111();
			// Dispatch comes last, once units and stack status are ready. The tests then read the
			// carry WA gkey, carry WI and carry CHE back through _data.
			_data.dispatchCarryWi();

		} catch (BizViolation bv) {
			// Turns the checked BizViolation into a test failure, so the test methods that call
			// this do not need to declare it.
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}
		
	/**
	 * Runs all eight handlers against WA gkey -1 without creating any test entities. Each call
	 * passes false as the last argument, the same form used at the end of
	 * testBackwardsTransitionsDisallowed once the move is already COMPLETED.
	 */
	public void testNonExistentWorkAssignment() {
		Map<String, Object> inMap = handlerInputMap(-1L);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap, false);
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap, false);
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap, false);
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap, false);
		assertHandlerRunsOk(new HandleAscContainerLanded(), inMap, false);
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap, false);
		assertHandlerRunsOk(new HandleAscAtTzLaden(), inMap, false);
		assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap, false);
	}

	/**
	 * Full path with no step skipped. Each handler advances the states once, and the CHE's last
	 * job-step transition time must move forward at accept, at lift and at completion.
	 */
	public void testAllTasksInOrder() throws InterruptedException {
		createTestEntities();
		
		// Baseline before any handler runs: WA status UNKNOWN, WI stage PLANNED, CHE IDLE.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		// Initializing changes only the WA status, to SENDING. WI and CHE stay where they were,
		// and neither IDLE nor ERTP has been raised yet.
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		// Sent moves the WA status from SENDING to SENT. ERTP is still expected false.
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		// Accept is the first step that touches WI and CHE: the WI becomes CARRY_READY and the CHE
		// EMPTYTOROW. ERTP flips from false to true here.
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		
		// new Date(0) is the epoch, so this first check only requires that accept wrote some
		// transition time. The returned time becomes the lower bound for the next check.
		Date lastTransitionTime = assertJobStepTransitionTimeAfter(new Date(0));
		assertEcEvent("ERTP", true);
		
		// The short pause keeps the lift transition from sharing a timestamp with the accept
		// transition. assertJobStepTransitionTimeAfter uses the strict Date.before, so two equal
		// times would fail it.
		sleep(1);
		// Lift moves the WI to CARRY_UNDERWAY and the CHE to LADENTOROW, while the WA stays
		// ACCEPTED.
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		
		// The lift transition must be strictly later than the accept one. The result is kept as
		// the bound for the completion check.
		lastTransitionTime = assertJobStepTransitionTimeAfter(lastTransitionTime);
		
		// While laden and moving, the carry CHE's last known position reads LOST, and LRTP is now
		// raised.
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("LRTP", true);
		
		// Landing gets its own event map, built for the CHE at the destination position in ECS
		// format. It completes the WI but leaves the CHE in LADENTOROW and the WA in ACCEPTED
		// until the completed handler runs.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
		// After landing, before completion, the UFV position and the carry WI position must both
		// match the destination.
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		
		
		// Second pause, for the same strict-ordering reason, before completion records its
		// transition.
		sleep(1);
		// Completion sets the WA to COMPLETED and returns the CHE to IDLE. The CHE's last known
		// position changes from LOST to the planned destination.
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		lastTransitionTime = assertJobStepTransitionTimeAfter(lastTransitionTime);
		
		// CMPL and IDLE are expected true only at the end; IDLE was checked false right after
		// initialize.
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}
	
	/**
	 * Same steps and expectations as testAllTasksInOrder, but with N4 move completion turned on
	 * and the unit created under the default ID TSST0000001.
	 */
	public void testAscIntraWithN4MoveCompletion() throws InterruptedException {
		turnOnN4MoveCompletion();
		// The default unit ID is set before createTestEntities builds the units, so the move in
		// this test is built around that ID.
		BaseSingleCntrMoveTestData.setDefaultUnitId("TSST0000001");
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		
		Date lastTransitionTime = assertJobStepTransitionTimeAfter(new Date(0));
		assertEcEvent("ERTP", true);
		
		sleep(1);
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		
		lastTransitionTime = assertJobStepTransitionTimeAfter(lastTransitionTime);
		
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("LRTP", true);
		
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		
		
		sleep(1);
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		lastTransitionTime = assertJobStepTransitionTimeAfter(lastTransitionTime);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		// Restores the default unit ID for the tests that follow.
		BaseSingleCntrMoveTestData.resetDefaultUnitId();
	}

	/**
	 * Reads the carry CHE's last job-step transition time in its own session and asserts that the
	 * given date is strictly earlier. It returns the time it read so callers can chain checks.
	 * Example: accept writes T1 after the epoch; after the pause, lift must write T2 with
	 * T1.before(T2); completion must then write a time after T2.
	 */
	private Date assertJobStepTransitionTimeAfter(Date inCompareDate) {
		startHibernateAtYard1111();
		Date lastTransitionTime = _data.getCarryChe().getCheLastJobstepTransition();
		// before is strict, so an unchanged transition time fails here just as an earlier one
		// would.
		assertTrue("Last job step transition time " + lastTransitionTime + " is not before " + inCompareDate, inCompareDate.before(lastTransitionTime));
		endHibernate();
		return lastTransitionTime;
	}
	

	/**
	 * Inbound variant. After accept the CHE receives an at-TZ unladen event, so it passes through
	 * EMPTYATROW before the lift.
	 */
	public void testAllTasksInOrderForAscInboundMove() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		// Accept raises ERTP but not ERAP in this flow.
		assertEcEvent("ERTP", true);
		assertEcEvent("ERAP", false);
		
		// HandleAscAtTzUnladen moves the CHE from EMPTYTOROW to EMPTYATROW without changing the WI
		// stage. It raises ERAC, and LRTP is still false.
		assertHandlerRunsOk(new HandleAscAtTzUnladen(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
		assertEcEvent("ERAC", true);
		assertEcEvent("LRTP", false);
		
		// Lift from EMPTYATROW still puts the CHE in LADENTOROW, and LRTP is raised here.
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LRTP", true);
		
		// Landing and completion then follow the same path as the full intra-block move.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}
	
	/**
	 * Outbound variant. The unit is marked as requiring power and given a power status first.
	 * After the lift, the CHE receives an at-TZ laden event that puts it in LADENATROW.
	 */
	public void testAllTasksInOrderForAscOutboundMove() throws BizViolation {
		createTestEntities();
		
		startHibernateAtYard1111();
		// Both power updates run in their own session after createTestEntities, so they apply to
		// the unit just built for this test.
		_data.getUfv().getUfvUnit().updateRequiresPower(true);
		_data.getUfv().getUfvUnit().updateOnPowerStatus(true, true, false);		
		endHibernate();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		// LRTP stays false until the lift.
		assertEcEvent("LRTP", false);
		
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LRTP", true);
		assertEcEvent("ERAC", false);
		
		// HandleAscAtTzLaden moves the CHE from LADENTOROW to LADENATROW with the WI still
		// CARRY_UNDERWAY, and raises LRAC. ERAC was still false just before.
		assertHandlerRunsOk(new HandleAscAtTzLaden(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENATROW);
		assertEcEvent("LRAC", true);
		
		// Landing from LADENATROW completes the WI and leaves the CHE in LADENATROW. Positions are
		// checked here and again after completion.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENATROW);
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}
	
	/**
	 * Skips the sent and lifted steps. Accept runs straight from SENDING, and landing comes from
	 * EMPTYTOROW: it completes the WI while the CHE stays EMPTYTOROW.
	 */
	public void testSkipOrderSentAndContainerLift() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		// Accept runs from SENDING without sent in between and still reaches ACCEPTED, CARRY_READY
		// and EMPTYTOROW.
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		assertEcEvent("ERAP", false);

		// No lift was reported, yet landing still moves the WI to COMPLETE and places the UFV at
		// the destination.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.EMPTYTOROW);

		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		// With no lift reported, ERAP and LRTP are still false at the end, while CMPL and IDLE are
		// true.
		assertEcEvent("ERAP", false);
		assertEcEvent("LRTP", false);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * Skips initialize and accept. Sent runs straight from UNKNOWN, and the WA status stays SENT
	 * through lift and landing until the completed handler runs.
	 */
	public void testSkipOrderInitAndAccept() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		// Sent works from UNKNOWN without a prior initialize.
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		// Lift from SENT still moves the WI to CARRY_UNDERWAY and the CHE to LADENTOROW, but
		// leaves the WA status at SENT.
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		// ERTP is never raised here because accept was skipped; LRTP is raised by the lift.
		assertEcEvent("ERTP", false);
		assertEcEvent("LRTP", true);
		assertEcEvent("LRAP", false);
		
		// Landing completes the WI while the WA is still SENT.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);

		// Completion moves the WA straight from SENT to COMPLETED.
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}
	
	/**
	 * Minimal path: after initialize, landing and completion alone are enough to reach COMPLETED,
	 * COMPLETE and IDLE.
	 */
	public void testSkipAllButInitAndComplete() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);
		
		// No state is checked between landing and completion in this test.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}
	
	/**
	 * After the lift, the WI is completed by recording a yard move through the control manager
	 * instead of by a landed event. The landed and completed handlers then still run on the
	 * already completed WI.
	 */
	public void testWiCompletedManually() throws BizViolation {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("LRTP", true);
		
		startHibernateAtYard1111();
		// recordWaYardMove receives the WA taken from the carry WI and PUT_COMPLETE. This moves
		// the WI to COMPLETE while the WA stays ACCEPTED and the CHE LADENTOROW.
		getControlManager().recordWaYardMove(_data.getCarryWaFromWi(), WiMoveStageEnum.PUT_COMPLETE, null);
		endHibernate();

		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
		
		// A landed event for a WI that is already COMPLETE still satisfies assertHandlerRunsOk.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		// Position and event checks come at the very end here, after both handlers have run on the
		// manually completed WI.
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * The WI is advanced from PLANNED to CARRY_COMPLETE in its own session before any handler
	 * runs. The handlers then keep that stage through initialize, sent, accept and lift, and only
	 * landing moves it to COMPLETE.
	 */
	public void testInboundUtrMove() throws BizViolation {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		startHibernateAtYard1111();
		getControlManager().advanceWiMoveStage(_data.getCarryWi(), WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_COMPLETE);
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		
		// Compared with the full path, the WI stage reads CARRY_COMPLETE here instead of PLANNED.
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		// Accept leaves CARRY_COMPLETE in place instead of setting CARRY_READY, while the CHE
		// still goes to EMPTYTOROW.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("LRTP", true);

		// Landing moves the WI from CARRY_COMPLETE to COMPLETE, the same end stage as in the other
		// paths.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.LADENTOROW);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

	}

	
	/**
	 * Coupled chassis case. The decoupled-operations EC parameter is set to false, and a chassis
	 * is placed in the container's slot and attached to it as carriage. After the lift the chassis
	 * is expected at the configured chassis dismount slot.
	 */
	public void testInboundMoveChassisAttachedCoupledOperation() throws BizViolation{
	
		createTestEntities();
		
		// Same chassis ID as the decoupled test; the purge below removes any unit left under it.
		String chsId = "TEZU0493039";
		
		//Make sure coupled decoupling operation in ECS param and delete any old chassis being used.
		startHibernateAtYard1111();
		// The EC parameter is written and the old chassis purged in one session, so
		// findOrCreateTestChs below starts without a chassis from an earlier run.
		ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
		ControlTestUtils.purgeUnit(chsId);
		endHibernate();
		
		//Create chassis for the move
		startHibernateAtYard1111();
		// The thread data source is set to AUTOMATION for the session in which the positions and
		// the chassis are created.
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		String wsTpSlot = "010421";
		// Container and chassis share slot 010421. The container's last known position is moved
		// there using its basic length, and the chassis UFV is created in the yard at the same
		// slot.
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), wsTpSlot, null,  _data.getUfv().getBasicLength(), true);
		_data.getUfv().updateLastKnownPositionForCargo(pos);
		// The carry WA, reached through the carry WI, gets TRANSFER_IN as its move purpose for
		// this scenario.
		_data.getCarryWaFromWi().setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.TRANSFER_IN);
		Chassis chs = findOrCreateTestChs(chsId);
		UnitFacilityVisit chassisUfv = InventoryTestUtils.createInYardUfv(chs, wsTpSlot);
 		// The chassis is attached to the container's unit in the CARRIAGE role.
 		// assertUnitMarriedToChassis after accept checks this link, and assertChassisDivorced
 		// after lift checks that it is gone.
 		_data.getUfv().getUfvUnit().attachEquipment(chs, EqUnitRoleEnum.CARRIAGE, true);
		endHibernate();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		startHibernateAtYard1111();
		// As in testInboundUtrMove, the WI starts at CARRY_COMPLETE, so its stage stays
		// CARRY_COMPLETE through accept and lift.
		getControlManager().advanceWiMoveStage(_data.getCarryWi(), WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_COMPLETE);
		endHibernate();

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);

		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.EMPTYTOROW);
		// After accept, the unit must still be married to the chassis.
		assertUnitMarriedToChassis();

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);

		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		// The lift must have divorced the chassis from the unit.
		assertChassisDivorced();

		startHibernateAtYard1111();
		// The chassis UFV is reloaded by primary key in a new session, because the object created
		// earlier belongs to a closed session. The reload shows the position stored after the
		// lift.
		chassisUfv =  UnitFacilityVisit.hydrate(chassisUfv.getPrimaryKey());
		// The expected slot comes from the CHASSIS_DISMOUNT_SLOT setting, read at run time.
		String chassisDismountSlot = (String)getSetting(InventoryConfig.CHASSIS_DISMOUNT_SLOT);
		assertEquals("Chassis should be located in the ", chassisDismountSlot, chassisUfv.getUfvLastKnownPosition().getPosSlot());
		endHibernate();


		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));

		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
	}
	
	
	/**
	 * Decoupled counterpart of the coupled test. The setup is the same with the EC parameter set
	 * to true, and after the lift the chassis is expected to stay in slot 010421 instead of moving
	 * to the dismount slot.
	 */
	public void testInboundMoveChassisAttachedDeCoupledOperation() throws BizViolation{
		
		String chsId = "TEZU0493039";
		createTestEntities();
		
		//Make sure decoupling operation in ECS param and delete any old chassis being used.
		startHibernateAtYard1111();
		// true selects decoupled operations, the only setup difference from the coupled test.
		ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
		ControlTestUtils.purgeUnit(chsId);
		endHibernate();
		
		//Create chassis for the move
		startHibernateAtYard1111();
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		String wsTpSlot = "010421";
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), wsTpSlot, null,  _data.getUfv().getBasicLength(), true);
		_data.getUfv().updateLastKnownPositionForCargo(pos);
		_data.getCarryWaFromWi().setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.TRANSFER_IN);
		Chassis chs = findOrCreateTestChs(chsId);
		UnitFacilityVisit chassisUfv = InventoryTestUtils.createInYardUfv(chs, wsTpSlot);
 		_data.getUfv().getUfvUnit().attachEquipment(chs, EqUnitRoleEnum.CARRIAGE, true);
		endHibernate();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		startHibernateAtYard1111();
		getControlManager().advanceWiMoveStage(_data.getCarryWi(), WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_COMPLETE);
		endHibernate();

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.EMPTYTOROW);
		// Marriage after accept is the same in both chassis tests.
		assertUnitMarriedToChassis();

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);

		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		// The chassis is divorced at lift here too; only where it ends up differs.
		assertChassisDivorced();
		
		startHibernateAtYard1111();
		// Reloaded in a fresh session for the same reason as in the coupled test.
		chassisUfv =  UnitFacilityVisit.hydrate(chassisUfv.getPrimaryKey());
		// The chassis keeps the slot it was created in, wsTpSlot, even though it was divorced from
		// the unit at lift.
		assertEquals("Chassis should be located in the ", wsTpSlot, chassisUfv.getUfvLastKnownPosition().getPosSlot());
		endHibernate();

		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());

	}
	

	/**
	 * Combines N4 move completion and the TSST0000001 unit with a landing at YARD.01ASC.3.018.1
	 * instead of the planned destination. After completion, the UFV and the WI position both
	 * follow the landing position.
	 */
	public void testN4MoveCompletionIntraLandInDiffValidSlot() {
		turnOnN4MoveCompletion();
		BaseSingleCntrMoveTestData.setDefaultUnitId("TSST0000001");
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);

		// Alternative landing position in ECI text form, used in place of the planned destination.
		String alternativeCompletionTPEciFormat = "YARD.01ASC.3.018.1";
		// Guard: the alternative position must differ from the planned destination, otherwise the
		// final position check would pass without telling the two apart.
		assertFalse(alternativeCompletionTPEciFormat.equals(_data.getDestinationPositionEcsFormat()));
		
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), alternativeCompletionTPEciFormat));
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		
		// The landing position, not the planned destination, is what the UFV and carry WI must
		// hold after completion.
		assertUfvAndCarryWiPosMatch(alternativeCompletionTPEciFormat);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
		
		// Restores the default unit ID for later tests.
		BaseSingleCntrMoveTestData.resetDefaultUnitId();
	}


	/**
	 * Without N4 move completion, lands in the alternative slot straight after initialize.
	 * Completion still leaves the UFV and the WI at the landing position, not the planned one.
	 */
	public void testLandInDiffValidSlot() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		// Same alternative position as in the N4 variant.
		String alternativeCompletionTPEciFormat = "YARD.01ASC.3.018.1";
		assertFalse(alternativeCompletionTPEciFormat.equals(_data.getDestinationPositionEcsFormat()));
		
		// Landing is reported directly after initialize, with sent, accept and lift skipped.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), alternativeCompletionTPEciFormat));
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		
		// After completion the UFV and WI follow the landing slot.
		assertUfvAndCarryWiPosMatch(alternativeCompletionTPEciFormat);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	
	/**
	 * Lands at YARD.INVAL, which this test treats as an invalid slot. After completion, the UFV
	 * and WI position match the planned destination instead of the landing position.
	 */
	public void testLandInDiffInvalidSlot() {
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		// A position string the test treats as invalid for landing.
		String eciTpInvalidPosBin = "YARD.INVAL";
		assertFalse(eciTpInvalidPosBin.equals(_data.getDestinationPositionEcsFormat()));

		// Landing at the invalid position still satisfies assertHandlerRunsOk.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), eciTpInvalidPosBin));

		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);

		// Unlike the valid-slot tests, the expected final position is the planned destination.
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	
	/**
	 * Checks which handlers are refused once the move has gone further. Initialize and sent throw
	 * BizViolation and leave all three states as they were, while a second accept runs. After
	 * completion, the four early handlers run with the false flag and change nothing.
	 */
	public void testBackwardsTransitionsDisallowed() {
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		// Initialize after SENT throws, and the states stay SENT, PLANNED, IDLE.
		assertHandlerThrowsBizViolation(new HandleAscInitializeOrder(), inMap);
		
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		assertEcEvent("ERAP", false);

		// Once accepted, both initialize and sent are refused, and the states stay ACCEPTED,
		// CARRY_READY, EMPTYTOROW.
		assertHandlerThrowsBizViolation(new HandleAscInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		
		assertHandlerThrowsBizViolation(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

		// Lift is still allowed after the refused calls and moves the move forward as usual.
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LRTP", true);
		assertEcEvent("LRAP", false);

		// After lift, initialize and sent are refused again, without touching CARRY_UNDERWAY or
		// LADENTOROW.
		assertHandlerThrowsBizViolation(new HandleAscInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

		assertHandlerThrowsBizViolation(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap); // double accept fine
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

		// Sets the CHE job-step state through the control manager in its own session, passing
		// EMPTYTOROW and LADENATROW. A BizViolation fails the test, and finally closes the
		// session.
		try {
			startHibernateAtYard1111();
			getControlManager().advanceCheJobStepState(_data.getCarryChe(), CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.LADENATROW);
		} catch (BizViolation bv) {
			failOnException("advanceCheJobStepState", bv);
		} finally {
			endHibernate();
		}
		
		// Here landing gets the plain WA-gkey map rather than the destination event map used in
		// the other tests.
		assertHandlerRunsOk(new HandleAscContainerLanded(), inMap);
		
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
		
		// After completion, initialize, sent, accept and lift run with the false flag, and each
		// leaves COMPLETED, COMPLETE and IDLE as they are.
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Sends measured weight 20304.0 with the early events and with the lift. The unit's yard
	 * measured weight is still null after accept and after lift.
	 */
	public void testUpdatingOfMeasuredWeight() {
		createTestEntities();
		// Rebuilds the live positionable cache for the yard of the test user context before any
		// handler runs. The yard key is cast to Long for the call.
		YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getTestUserContextAtYrd1111()));
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// The extended map carries the origin ECI position and the measured weight alongside the
		// WA gkey for initialize, sent and accept.
		Map<String, Object> inMap = getExtendedHandlerInputMap(_data.getCarryWaGkey(), UNIT_MEASURED_WEIGHT);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		assertEcEvent("ERAP", false);

		// null means no yard measured weight is stored yet after accept.
		checkUnitYardMeasuredWeight(null);
		
		// The lift gets its own field map: WA gkey, lift time set to now, set time null, and the
		// measured weight.
		Map<MetafieldId, Serializable> afterLiftParams = new HashMap<>();
		afterLiftParams.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
		afterLiftParams.put(EciBizMetafield.ECI_LIFT_TIME, new Date());
		afterLiftParams.put(EciBizMetafield.ECI_SET_TIME, null);
		afterLiftParams.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, UNIT_MEASURED_WEIGHT);
		
		// This handlerInputMap overload takes the field map directly instead of a WA gkey.
		assertHandlerRunsOk(new HandleAscContainerLifted(), handlerInputMap(afterLiftParams));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LRTP", true);
		assertEcEvent("LRAP", false);
		
		// Even with a weight on the lift event, the stored yard measured weight is still null.
		checkUnitYardMeasuredWeight(null);
	}
	
	/**
	 * Builds an input map with a single entry, WORKFLOW_EVENT, holding a DB_ENTITY_UPDATED bus
	 * event for WorkAssignment keyed by WORKASSIGNMENT_GKEY. Its fields carry the WA gkey, the
	 * origin ECI position converted from the origin ECS string, and the given weight. The same map
	 * can therefore drive each early handler while also offering a weight.
	 */
	protected Map<String, Object> getExtendedHandlerInputMap(Serializable inWaGkey, Double inMeasuredWeightKg){
		Map<MetafieldId, Serializable> extendedMap = new HashMap<>();
		extendedMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		// The origin is converted from the ECS-format string to an ECI position in the yard of the
		// test user context.
		extendedMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), _data.getOriginPositionEcsFormat()));
		extendedMap.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inMeasuredWeightKg);
		// The event is built in the test user context, with the entity name as a plain string and
		// the gkey field as the key field.
		BaseBusEvent baseBusEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getName(), 
				"WorkAssignment",ArgoField.WORKASSIGNMENT_GKEY, extendedMap);
		Map<String, Object> theMap = new HashMap<String, Object>();
		// The bus event is the map's only entry.
		theMap.put("WORKFLOW_EVENT", baseBusEvent);
		return theMap;
	}
	
	/**
	 * Finds the UFV for TEST0000001 by exact digits in its own session and loads it by primary
	 * key. It then compares the unit's yard-measured goods-and-container weight with the expected
	 * value through Double equality, where null means no weight stored. Example: after the abort
	 * with 20305.0, the stored value must equal 20305.0 exactly. A BizViolation becomes a failure,
	 * and finally ends the session.
	 */
	protected void checkUnitYardMeasuredWeight(Double inExpectedWeight) {
		startHibernateAtYard1111();
		// The unit finder is looked up as a bean by name and cast.
		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
		try {
			// The lookup uses TEST0000001, not the TSST0000001 ID set by the N4 tests; only tests
			// that keep the usual default unit ID call this.
			SearchResults results = unitFinder.findUfvByExactDigits("TEST0000001", true, true);
			assertNotNull("Could not find test Unit TEST0000001", results);
			
			// Loads the UFV through HibernateApi using the primary key from the search results.
			UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
			// A missing UFV or unit fails here, before the weight comparison below dereferences
			// it.
			if (ufv == null || ufv.getUfvUnit() == null) {
				fail("Could not find test Unit.");
			}
			
			// assertEquals on Double objects, so a null expected value matches only a null stored
			// weight.
			assertEquals(ufv+" has wrong yard measured weight.", inExpectedWeight, ufv.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
			// Logged at info, which the DEBUG level set in the static block lets through.
			LOGGER.info("Verified that Unit YardMeasured weight has been updated to " + ufv.getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
		} catch (BizViolation inBizViolation) {
			fail(inBizViolation.getMessage());
		} finally {
			endHibernate();
		}
	}
	
	/* Checks that order progress and error details updates are stored on the WorkAssignment. */
	public void testOrderProgress() {
		// Sends order progress and error-detail updates for the carry WA without running any of
		// the move handlers.
		createTestEntities();
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertCarryWaProgress(null);

		Long carryWaGkey = (Long)_data.getCarryWaGkey();
		// Each progress update replaces the previous value: PROGRESS1, then PROGRESS2.
		assertHandlerRunsOk(new HandleAscOrderProgressUpdated(), eventFieldMapForOrderProgress(carryWaGkey, PROGRESS1));
		assertCarryWaProgress(PROGRESS1);

		// The second value overwrites the first instead of adding to it.
		assertHandlerRunsOk(new HandleAscOrderProgressUpdated(), eventFieldMapForOrderProgress(carryWaGkey, PROGRESS2));
		assertCarryWaProgress(PROGRESS2);
		
		// A null progress value clears the stored progress back to null.
		assertHandlerRunsOk(new HandleAscOrderProgressUpdated(), eventFieldMapForOrderProgress(carryWaGkey, null)); // null string for order progress
		assertCarryWaProgress(null);

		// Error details go through the same handler and are checked on the WA by gkey, separately
		// from progress.
		assertHandlerRunsOk(new HandleAscOrderProgressUpdated(), eventFieldMapForOrderErrorDetails(carryWaGkey, ERROR_DETAILS)); // error details for order
		assertWaErrorDetails(carryWaGkey, ERROR_DETAILS);
	}
	
	/**
	 * Aborts after the lift, then restarts the order for the still laden CHE and finishes the
	 * move.
	 */
	public void testResumeLadenAfterAbortOnSet() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);
		
		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("LRTP", true);
		
		// The abort event carries the WA gkey, a lift time of now and a null set time.
		Map<MetafieldId, Serializable> abortAfterLiftParams = new HashMap<>();
		abortAfterLiftParams.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
		abortAfterLiftParams.put(EciBizMetafield.ECI_LIFT_TIME, new Date());
		abortAfterLiftParams.put(EciBizMetafield.ECI_SET_TIME, null);
		
		// The live positionable cache is rebuilt right before the abort, as in the abort weight
		// test.
		YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getTestUserContextAtYrd1111()));
		// The abort handler is run as a task handler extension by name, not as a class instance.
		// Afterwards the WA is back at UNKNOWN and the CHE at IDLE, while the WI keeps
		// CARRY_UNDERWAY.
		assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", handlerInputMap(abortAfterLiftParams));
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		// A new map with the same WA gkey drives the restarted order.
		inMap = handlerInputMap(_data.getCarryWaGkey());
		// Re-initializing and sending move only the WA status; the WI stays CARRY_UNDERWAY.
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		// The restart uses HandleLadenAscOrderAccepted instead of HandleAscOrderAccepted. It puts
		// the CHE straight into LADENTOROW without another lift event.
		assertHandlerRunsOk(new HandleLadenAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

		// Landing and completion then finish as in the full path.
		assertHandlerRunsOk(new HandleAscContainerLanded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getDestinationPositionEcsFormat()));
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);
		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}
	
	/**
	 * Rejects the order after the lift with a measured weight, and checks that the reject stores
	 * that weight.
	 */
	public void testUpdatingOfMeasuredWeightDuringReject() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// The early events and the lift carry weight 0.0. The stored weight is still null after
		// the lift.
		Map<String, Object> inMap = getExtendedHandlerInputMap(_data.getCarryWaGkey(), UNIT_MEASURED_WEIGHT_ZERO);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		assertEcEvent("ERAP", false);

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LRTP", true);
		assertEcEvent("LRAP", false);
		
		// Baseline before the reject: no yard measured weight stored.
		checkUnitYardMeasuredWeight(null);
		
		// The reject event carries the WA gkey, lift time now, a null set time and weight 20306.0.
		Map<MetafieldId, Serializable> rejectAfterLiftParams = new HashMap<>();
		rejectAfterLiftParams.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
		rejectAfterLiftParams.put(EciBizMetafield.ECI_LIFT_TIME, new Date());
		rejectAfterLiftParams.put(EciBizMetafield.ECI_SET_TIME, null);
		rejectAfterLiftParams.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, UNIT_MEASURED_WEIGHT_DURING_REJECT);

		// The reject handler receives the field map directly.
		assertHandlerRunsOk(new HandleAscOrderRejected(), handlerInputMap(rejectAfterLiftParams));
		// This assertWaWiCheStates overload also checks the suspend state. A reject leaves the WA
		// REJECTED, the WI CARRY_UNDERWAY with SYSTEM_BYPASS, and the CHE IDLE.
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		// The reject weight is now the stored yard measured weight.
		checkUnitYardMeasuredWeight(UNIT_MEASURED_WEIGHT_DURING_REJECT);
	}
	
	/**
	 * Aborts the order after the lift with a measured weight, and checks that the abort stores it.
	 */
	public void testUpdatingOfMeasuredWeightDuringAbort() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = getExtendedHandlerInputMap(_data.getCarryWaGkey(), UNIT_MEASURED_WEIGHT_ZERO);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		assertEcEvent("ERAP", false);

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LRTP", true);
		assertEcEvent("LRAP", false);
		
		// Still null after a lift that carried weight 0.0.
		checkUnitYardMeasuredWeight(null);
		Map<MetafieldId, Serializable> abortAfterLiftParams = new HashMap<>();
		abortAfterLiftParams.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
		abortAfterLiftParams.put(EciBizMetafield.ECI_LIFT_TIME, new Date());
		abortAfterLiftParams.put(EciBizMetafield.ECI_SET_TIME, null);
		abortAfterLiftParams.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, UNIT_MEASURED_WEIGHT_DURING_ABORT);
		
		// Cache rebuild, then the abort extension by name, the same as in
		// testResumeLadenAfterAbortOnSet.
		YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getTestUserContextAtYrd1111()));
		assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", handlerInputMap(abortAfterLiftParams));
		
		// After the abort the WA is UNKNOWN and the CHE IDLE, with the WI still CARRY_UNDERWAY.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		// 20305.0 from the abort event is now stored.
		checkUnitYardMeasuredWeight(UNIT_MEASURED_WEIGHT_DURING_ABORT);
	}
	
	/**
	 * Lands with a measured weight and completes, then checks that 20307.0 is stored and the move
	 * finished normally.
	 */
	public void testUpdatingOfMeasuredWeightDuringComplete() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = getExtendedHandlerInputMap(_data.getCarryWaGkey(), UNIT_MEASURED_WEIGHT_ZERO);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);		
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("ERTP", false);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
		assertEcEvent("ERTP", true);
		assertEcEvent("ERAP", false);

		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
		assertEcEvent("LRTP", true);
		assertEcEvent("LRAP", false);
		
		checkUnitYardMeasuredWeight(null);
		// Unlike the abort and reject maps, this landed map has no lift or set time.
		Map<MetafieldId, Serializable> afterLiftParams = new HashMap<>();
		afterLiftParams.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
		// The actual position is the destination and the origin is the origin, both converted from
		// ECS strings to ECI positions.
		afterLiftParams.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), _data.getDestinationPositionEcsFormat()));
		afterLiftParams.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), _data.getOriginPositionEcsFormat()));
		afterLiftParams.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, UNIT_MEASURED_WEIGHT_DURING_LANDED_COMPLETED);
		// The landed handler receives the field map directly.
		assertHandlerRunsOk(new HandleAscContainerLanded(), handlerInputMap(afterLiftParams));
		assertHandlerRunsOk(new HandleAscOrderCompleted(), inMap);

		assertCarryCheLastKnownPosIs(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		// The landed weight survives completion as the stored yard measured weight.
		checkUnitYardMeasuredWeight(UNIT_MEASURED_WEIGHT_DURING_LANDED_COMPLETED);
		assertUfvAndCarryWiPosMatch(_data.getDestinationPositionEcsFormat());
		
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}
	
	/**
	 * The weights differ by one kilogram, so the value read by checkUnitYardMeasuredWeight shows
	 * which event stored it: 20304.0 lift, 20305.0 abort, 20306.0 reject, 20307.0 landed.
	 */
	private static final Double UNIT_MEASURED_WEIGHT = 20304.0;
	private static final Double UNIT_MEASURED_WEIGHT_DURING_ABORT = 20305.0;
	private static final Double UNIT_MEASURED_WEIGHT_DURING_REJECT = 20306.0;
	private static final Double UNIT_MEASURED_WEIGHT_DURING_LANDED_COMPLETED = 20307.0;
	/**
	 * Sent with the early events and the lift in the reject, abort and complete tests; the stored
	 * weight stays null after them.
	 */
	private static final Double UNIT_MEASURED_WEIGHT_ZERO = 0.0;
	/**
	 * Used by checkUnitYardMeasuredWeight to log the weight it verified.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscTaskHandlerSaTestSuite.class);
	/**
	 * Progress strings compared after each update in testOrderProgress.
	 */
	private static final String PROGRESS1 = "Progress1";
	private static final String PROGRESS2 = "Progress2";
	private static final String ERROR_DETAILS = "ErrorDetails";
	static {
		// Sets the logger to DEBUG once, when the class loads.
		LOGGER.setLevel(Level.DEBUG);
	}
}
