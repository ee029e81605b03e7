/*
 * Drives the AGV task handlers through complete single-container moves against a test yard and
 * checks, after each step, the work assignment status, the work instruction move stage and the CHE
 * job step state, passed to assertWaWiCheStates in that order. Each test first loads one of five
 * job fixtures through a private init method, which fills the shared _data fixture and, for jobs
 * that start with an ASC fetch, the shared _fetchWaGkey. The test then alternates between running
 * AGV handlers through assertHandlerRunsOk with an input map keyed on the carry work assignment,
 * and calling AscTasks, AgvTasks or the control manager directly inside a session it opens and
 * ends itself. The order of these calls is the scenario under test, so moving a step changes which
 * states the following asserts must expect.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtRgcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtRgcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtQc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtRgc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToRgcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToRgcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtQc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtRgc;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrOnQc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Test suite for the AGV main task handlers.
 */

public class AgvTaskHandlerInteractionSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	/**
	 * Hands the test name straight to the base test case; all fixture loading happens later, per
	 * test, in the init methods.
	 */
	public AgvTaskHandlerInteractionSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Resets the fetch key to -1, so it holds -1 until a load or inter-block init method
		// stores a real key; the vessel and rail discharge init methods never write it.
		_fetchWaGkey = -1;
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Loads the inter-block fixture in two sessions: the first builds the yard and CHEs, clears
	 * earlier moves and history and creates the units; that session is ended and a fresh one
	 * opened before the carry work instruction is dispatched. The key of the fetch work assignment
	 * is then kept in _fetchWaGkey, so tests can rehydrate it in later sessions and drive the
	 * fetch ASC. A BizViolation at any step fails the test through failOnException, and the
	 * finally always ends whichever session is open at that point.
	 */
	private void initBasicInterBlockTestData() {
		try {
			startHibernateAtYard1111();
			_data = BasicInterBlockJobTestData.getTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
			// The fetch work instruction must already carry a work assignment here, since
			// getWiCheWorkAssignment is dereferenced without a null check.
			WorkInstruction fetchWi = _data.getMoveTo1stTz();
			_fetchWaGkey = fetchWi.getWiCheWorkAssignment().getWorkassignmentGkey();
		}
		catch (BizViolation bv) {
			failOnException("initBasicInterBlockTestData", bv);
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Same two-session load for the vessel discharge fixture, in which the AGV collects from the
	 * QC; there is no fetch move, so no fetch key is recorded and _fetchWaGkey keeps its earlier
	 * value.
	 */
	private void initBasicVesselDschTestData() {
		try {
			startHibernateAtYard1111();
			_data = BasicVesselDschOnAgvJobTestData.getDefaultData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		}
		catch (BizViolation bv) {
			failOnException("initBasicVesselDschTestData", bv);
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Same two-session load as the inter-block fixture, but for a vessel load job: an ASC fetches
	 * the container to a transfer zone and the AGV carries it to the QC; the fetch key is recorded
	 * for later lift and land calls.
	 */
	private void initBasicVesselLoadTestData() {
		try {
			startHibernateAtYard1111();
			_data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
			WorkInstruction fetchWi = _data.getMoveTo1stTz();
			_fetchWaGkey = fetchWi.getWiCheWorkAssignment().getWorkassignmentGkey();
		}
		catch (BizViolation bv) {
			failOnException("initBasicVesselLoadTestData", bv);
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Two-session load for the rail discharge fixture, where the AGV collects at the RGC; like the
	 * vessel discharge load, it records no fetch key.
	 */
	private void initBasicRailDschTestData() {
		try {
			startHibernateAtYard1111();
			_data = BasicRailDschJobTestData.getDefaultData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		}
		catch (BizViolation bv) {
			failOnException("initBasicRailDschTestData", bv);
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Two-session load for the rail load fixture; the ASC fetch key is recorded because the test
	 * lifts and lands that fetch itself while the AGV heads for the RGC.
	 */
	private void initBasicRailLoadTestData() {
		try {
			startHibernateAtYard1111();
			_data = BasicRailLoadJobTestData.getDefaultData();
			_data.initYardAndChes();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
			WorkInstruction fetchWi = _data.getMoveTo1stTz();
			_fetchWaGkey = fetchWi.getWiCheWorkAssignment().getWorkassignmentGkey();
		}
		catch (BizViolation bv) {
			failOnException("initBasicRailLoadTestData", bv);
		}
		finally {
			endHibernate();
		}
	}

	/**
	 *  AGV has fetch/carry/put pre-planned.  Test goes through three moves:
	 *      fetch by the ASC to the origin transfer point
	 *      carry by the AGV from origin to destination
	 *      put by the ASC from the destination transfer point
	 */
	public void testLongShuffle() {
		// Every test starts from the same three states: status UNKNOWN, move stage PLANNED and the
		// CHE IDLE.
		initBasicInterBlockTestData();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //  ------ Hand off carry to AGV we set up ------
        Map<String,Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        // The first leg walks the full order sequence: initialize gives SENDING, order sent gives
        // SENT, travel to load gives ACCEPTED with TOROWTOCOLLECTCNTR, and arrival gives
        // ATROWTOCOLLECTCNTR; the move stage stays PLANNED until the AGV reports being loaded.
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The ASC events do not go through a handler, so this test opens its own session around
        // them and always ends it in the finally, even when failOnException is reached.
        startHibernateAtYard1111();
        try {
            //  Fetch unit over to origin
            assertEquals(_data.getOrigin(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		    WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
		    assertNotNull(fetchWa);
            Date date = Calendar.getInstance().getTime();
		    // Lift followed by land on the fetch assignment, both with the same timestamp, takes
		    // the unit from its origin slot to the origin transfer zone position, which the next
		    // assert checks.
		    _ascTasks.processAscContainerLifted(fetchWa, null, null, date);
            _ascTasks.processAscContainerLanded(fetchWa, null, date);
            assertEquals(_data.getOriginTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        }
        catch (BizViolation bv) {
            failOnException("fetch ASC move", bv);
        }
        finally {
        	endHibernate();
        }
        // The AGV is reported loaded only after the fetch has landed; the carry assignment then
        // reads COMPLETED and the work instruction CARRY_UNDERWAY, while the CHE job step is still
        // the one reached at the row.
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
	    // After the laden dispatch the status reads UNKNOWN again, so the delivery leg has to
	    // repeat initialize, sent and travel before the AGV can arrive.
	    assertLadenItvDispatched();
	    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //  Travel to destination
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        // Exiting the origin leaves all three states as travel to unload set them.
        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
        //  Confirm we have carry move
        assertUfvLastKnownPos(_data.getOriginTzName());
        
        //  Put the unit
        Serializable putWaGkey = -1;
        startHibernateAtYard1111();
        try {
            // The put work instruction is the one following the carry; findOrCreateWorkAssignment
            // gives the put CHE an assignment for it before any crane event is sent.
            WorkInstruction putWi = _data.getCarryWi().getNextWorkInstruction();
            assertNotNull(putWi);
            WorkAssignment putWa = ControlTestUtils.findOrCreateWorkAssignment(_data.getPutChe(), putWi);
            assertNotNull(putWa);
			putWaGkey = putWa.getPrimaryKey();
			// The put ASC is reported moving to lift and then lifted, both before the AGV reports
			// being unloaded, which is the order the unload handler is tested against.
			_ascTasks.processAscMovingToLiftContainer(putWa, new Date());
			Date liftTime = Calendar.getInstance().getTime();
            _ascTasks.processAscContainerLifted(putWa, null, null, liftTime);
        }
        catch (BizViolation bv) {
            failOnException("put ASC move", bv);
        }
        finally {
        	endHibernate();
        }
        // The unload completes the assignment, sets the move stage to COMPLETE and idles the CHE
        // even though the put ASC has lifted but not yet landed.
        assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);        
        startHibernateAtYard1111();
        try {
            //  Put unit over to destination
            assertEquals(_data.getDestinationTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		    WorkAssignment putWa = WorkAssignment.hydrate(putWaGkey);
		    assertNotNull(putWa);
            Date setTime = Calendar.getInstance().getTime();
		    _ascTasks.processAscContainerLanded(putWa, null, setTime);
            assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        }
        catch (BizViolation bv) {
            failOnException("put ASC move", bv);
        }
        finally {
        	endHibernate();
        }
	}

	// Check WI details based on N4 auto complete move processing
	public void testLongShuffleN4MoveCompletion() {
		// The completion mode and the fixed unit ID must be set before the init method runs,
		// because initBasicInterBlockTestData creates the units; the unit ID is reset at the end
		// of the test.
		turnOnN4MoveCompletion();
		BaseSingleCntrMoveTestData.setDefaultUnitId("TSST0000001");
		initBasicInterBlockTestData();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		//  ------ Hand off carry to AGV we set up ------
		Map<String,Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		// From here to the unload this repeats the plain long shuffle, so any difference in the
		// asserted states comes from the completion mode switched on above.
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		startHibernateAtYard1111();
		try {
			//  Fetch unit over to origin
			assertEquals(_data.getOrigin(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
			WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
			assertNotNull(fetchWa);
			Date date = Calendar.getInstance().getTime();
			// Fetch lift and land share one timestamp, taking the unit from its origin slot to the
			// origin transfer zone.
			_ascTasks.processAscContainerLifted(fetchWa, null, null, date);
			_ascTasks.processAscContainerLanded(fetchWa, null, date);
			assertEquals(_data.getOriginTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		}
		catch (BizViolation bv) {
			failOnException("fetch ASC move", bv);
		}
		finally {
			endHibernate();
		}
		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//  Travel to destination
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		// Exiting origin again changes none of the three states in this mode.
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		//  Confirm we have carry move
		assertUfvLastKnownPos(_data.getOriginTzName());

		//  Put the unit
		Serializable putWaGkey = -1;
		startHibernateAtYard1111();
		try {
			WorkInstruction putWi = _data.getCarryWi().getNextWorkInstruction();
			assertNotNull(putWi);
			WorkAssignment putWa = ControlTestUtils.findOrCreateWorkAssignment(_data.getPutChe(), putWi);
			assertNotNull(putWa);
			putWaGkey = putWa.getPrimaryKey();
			_ascTasks.processAscMovingToLiftContainer(putWa, new Date());
			Date liftTime = Calendar.getInstance().getTime();
			// The put ASC lift is sent before the AGV unload, as in the plain shuffle.
			_ascTasks.processAscContainerLifted(putWa, null, null, liftTime);
		}
		catch (BizViolation bv) {
			failOnException("put ASC move", bv);
		}
		finally {
			endHibernate();
		}
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		// Right after the unload, with the put ASC lifted but not landed, the unit already reports
		// the destination transfer zone position.
		assertUfvLastKnownPos(_data.getDestinationTzPosition());

		// Check the from and to positions of the carry WI
		sessionForYard1111().invokeRunnable(() -> {
			LocPosition toPosition = _data.getCarryWi().getWiToPosition();
			LocPosition fromPosition = _data.getCarryWi().getWiFromPosition();
			assertNotNull(toPosition);
			assertNotNull(fromPosition);
			assertEquals(_data.getDestinationTzPosition(), toPosition.getPosSlot());
			assertEquals(_data.getOriginWsTzBlock().getBlockName(), fromPosition.getBlockName());
		});

		startHibernateAtYard1111();
		try {
			//  Put unit over to destination
			WorkAssignment putWa = WorkAssignment.hydrate(putWaGkey);
			assertNotNull(putWa);
			Date setTime = Calendar.getInstance().getTime();
			// The landing, run after the carry positions were checked, moves the unit from the
			// transfer zone to its final destination slot.
			_ascTasks.processAscContainerLanded(putWa, null, setTime);
			assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		}
		catch (BizViolation bv) {
			failOnException("put ASC move", bv);
		}
		finally {
			endHibernate();
		}
		// Restores the default unit ID so later fixtures create units with their usual ID.
		BaseSingleCntrMoveTestData.resetDefaultUnitId();
	}

    //  ------------------------------------------------------------------------
    /**
	 *  AGV has fetch/carry/put pre-planned.
	 *  (1) AGV is loaded at the ASC before the fetch ASC has lifted
	 *  (2) Fetch ASC lifts, but does not land yet
	 *  (3) AGV travels to destination
	 *  (4) Fetch ASC lands at origin
	 *  (5) Put ASC lifts, AGV is unloaded, then put ASC lands
	 */
	public void testLongShuffleFetchAscLandsTooLate() {
		initBasicInterBlockTestData();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		// Here the AGV is reported loaded before any ASC event, so the carry starts while the unit
		// is still in its origin slot.
		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		// The map is rebuilt before the fetch lift and then used unchanged for the whole delivery
		// leg.
		inMap = handlerInputMap(_data.getCarryWaGkey());

		startHibernateAtYard1111();
		try {
			//  Fetch unit over to origin
			assertEquals(_data.getOrigin(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
			WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
			assertNotNull(fetchWa);
			Date liftTime = Calendar.getInstance().getTime();
			// Only the lift is sent; the landing is held back until the AGV has already reached
			// the destination.
			_ascTasks.processAscContainerLifted(fetchWa, null, null, liftTime);
		}
		catch (BizViolation bv) {
			failOnException("fetch ASC move", bv);
		}
		finally {
			endHibernate();
		}

		//  Travel to destination
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
		// A one-element array is used because the lambda cannot assign a local variable, and the
		// flag is read inside a session. When isN4CompletingMoves returns true, arrival at the
		// destination ASC already reports COMPLETE; otherwise the stage is still CARRY_UNDERWAY.
		final WiMoveStageEnum[] expectedMSTG = new WiMoveStageEnum[1];
		sessionForYard1111().invokeRunnable(() -> {
			expectedMSTG[0] = InventoryTestUtils.isN4CompletingMoves() ? WiMoveStageEnum.COMPLETE : WiMoveStageEnum.CARRY_UNDERWAY;
		});
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, expectedMSTG[0], CheJobStepStateEnum.ATROWTODROPCNTR);

		startHibernateAtYard1111();
		Serializable putWaGkey = -1;
		try {
			//	 	Land fetched unit at origin
			assertEquals(_data.getOriginTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
			WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
			assertNotNull(fetchWa);
			Date setTime = Calendar.getInstance().getTime();
			_ascTasks.processAscContainerLanded(fetchWa, null, setTime);
			assertEquals(_data.getOriginTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
			//	Put unit
			WorkInstruction putWi = _data.getCarryWi().getNextWorkInstruction();
			assertNotNull(putWi);
			WorkAssignment putWa = ControlTestUtils.findOrCreateWorkAssignment(_data.getPutChe(), putWi);
			assertNotNull(putWa);
			putWaGkey = putWa.getPrimaryKey();
			_ascTasks.processAscMovingToLiftContainer(putWa, new Date());
			Date liftTime = Calendar.getInstance().getTime();
			_ascTasks.processAscContainerLifted(putWa, null, null, liftTime);
		}
		catch (BizViolation bv) {
			failOnException("put ASC move", bv);
		}
		finally {
			endHibernate();
		}
		//	AGV goes to complete
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		//	Land put move
		startHibernateAtYard1111();
		try {
			//  Put unit over to destination
			assertEquals(_data.getDestinationTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
			WorkAssignment putWa = WorkAssignment.hydrate(putWaGkey);
			Date setTime = Calendar.getInstance().getTime();
			assertNotNull(putWa);
			// As in the other shuffles, landing moves the unit from the destination transfer zone
			// to the destination slot.
			_ascTasks.processAscContainerLanded(putWa, null, setTime);
			assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		}
		catch (BizViolation bv) {
			failOnException("put ASC move", bv);
		}
		finally {
			endHibernate();
		}
	}

	//	----------------------------
	//	Similar to above, but delivering to the RGC to simulate rail cars

	/**
	 *  AGV has fetch/carry/put pre-planned.
	 *
	 *  (1) AGV is loaded at the ASC before the fetch ASC has lifted
	 *  (2) Fetch ASC lifts, but does not land yet
	 *  (3) AGV travels to the RGC
	 *  (4) Fetch ASC lands at origin
	 *  (5) Put move is recorded complete
	 *  (6) AGV is unloaded at the RGC
	 */
	public void testAgvRailLoadAscLandsTooLate() {
		// The rail load fixture records a fetch key, which this test uses for a lift sent only
		// after the AGV is loaded.
		initBasicRailLoadTestData();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
	    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
	    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
	    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
	    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
	    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
	    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
	    // The AGV is reported loaded before any ASC event, while the unit is still in its origin
	    // slot.
	    assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
	    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
	    assertLadenItvDispatched();
	    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
	    inMap = handlerInputMap(_data.getCarryWaGkey());

        startHibernateAtYard1111();
        try {
            //  Fetch unit over to the origin
            assertEquals(_data.getOrigin(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		    WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
		    assertNotNull(fetchWa);
			Date liftTime = Calendar.getInstance().getTime();
		    // Lift only; the landing is sent after the AGV has arrived at the RGC.
		    _ascTasks.processAscContainerLifted(fetchWa, null, null, liftTime);
        }
        catch (BizViolation bv) {
            failOnException("fetch ASC move", bv);
        }
        finally {
        	endHibernate();
        }

        //	Carry unit to its destination of a rail car
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // Heading for the RGC gives the rail job step TORAILTODROPCNTR instead of the row step
        // used for ASC delivery.
        assertHandlerRunsOk(new HandleAgvTravelToRgcToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TORAILTODROPCNTR);
        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TORAILTODROPCNTR);
        // With the fetch only lifted, the unit still reports its origin slot while the AGV drives
        // away.
        assertUfvLastKnownPos(_data.getOrigin());
        assertHandlerRunsOk(new HandleAgvAtRgcToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTODROPCNTR);

        startHibernateAtYard1111();
        Integer.valueOf(-1);
        try {
            //  Land fetched unit at origin
            assertEquals(_data.getOriginTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		    WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
		    assertNotNull(fetchWa);
            Date setTime = Calendar.getInstance().getTime();
		    _ascTasks.processAscContainerLanded(fetchWa, null, setTime);
            assertEquals(_data.getOriginTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());

            //	Put unit
            WorkInstruction putWi = _data.getCarryWi().getNextWorkInstruction();
            assertNotNull(putWi);
	        // No crane performs the put here; recording the put work instruction as PUT_COMPLETE
	        // directly leaves the unit with no last known slot.
	        getControlManager().recordWiYardMove(putWi, WiMoveStageEnum.PUT_COMPLETE, null);
	        assertEquals(null, _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        }
        catch (BizViolation bv) {
            failOnException("put ASC move", bv);
        }
        finally {
        	endHibernate();
        }
	    assertUfvLastKnownPos(null);

	    //	AGV goes to complete
	    assertHandlerRunsOk(new HandleAgvUnloadedAtRgc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	    assertUfvLastKnownPos(null);
    }

	//	----------------------------

	/**
	 *  AGV is loaded at the RGC and delivers to the ASC.
	 *
	 *  (1) AGV travels to the RGC and is loaded there
	 *  (2) AGV travels to the ASC
	 *  (3) Put ASC lifts the unit off the AGV
	 *  (4) AGV completes
	 *  (5) Put ASC lands the unit at destination
     */
    public void testAgvRailDschRgcLandsTooLate() {
        // The rail discharge fixture records no fetch key; the container comes onto the AGV at the
        // RGC.
        initBasicRailDschTestData();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
	    // The collect leg uses the rail steps TORAILTOCOLLECTCNTR and ATRAILTOCOLLECTCNTR, and the
	    // unit reports no last known slot before or after loading.
	    assertHandlerRunsOk(new HandleAgvTravelToRgcToLoad(), inMap);
	    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TORAILTOCOLLECTCNTR);
	    assertUfvLastKnownPos(null);
	    assertHandlerRunsOk(new HandleAgvAtRgcToLoad(), inMap);
	    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
	    assertHandlerRunsOk(new HandleAgvLoadedAtRgc(), inMap);
	    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
	    assertUfvLastKnownPos(null);
		assertLadenItvDispatched();
	    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
	    // Rebuilt after the laden dispatch; the delivery leg then runs initialize, sent, travel,
	    // exit and arrival as for an ASC delivery.
	    inMap = handlerInputMap(_data.getCarryWaGkey());

	    //  Carry unit to its destination
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        // Even after leaving the RGC and exiting the origin, the unit still has no last known
        // slot; it only gets one when the AGV arrives at the ASC.
        assertUfvLastKnownPos(null);
	    assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

        startHibernateAtYard1111();
        Serializable putWaGkey = -1;
        try {
            //  Check the unit is at the origin transfer point
			ControlTestUtils.assertPosIsTp(_data.getUfv().getUfvLastKnownPosition(), _data.getOriginTzName());

	        //	Put the unit on the waiting ASC
            WorkInstruction putWi = _data.getCarryWi().getNextWorkInstruction();
		    assertNotNull(putWi);
		    WorkAssignment putWa = ControlTestUtils.findOrCreateWorkAssignment(_data.getPutChe(), putWi);
		    assertNotNull(putWa);
			putWaGkey = putWa.getPrimaryKey();
			// The put ASC is reported moving to lift and lifted before the AGV unload, as in the
			// inter-block shuffle.
			_ascTasks.processAscMovingToLiftContainer(putWa, new Date());
			Date liftTime = Calendar.getInstance().getTime();
            _ascTasks.processAscContainerLifted(putWa, null, null, liftTime);
        }
        catch (BizViolation bv) {
            failOnException("put ASC move", bv);
        }
        finally {
        	endHibernate();
        }
        // The unload completes everything while the put ASC has only lifted.
        assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        startHibernateAtYard1111();
        try {
            //  Land the put unit at its destination
            assertEquals(_data.getDestinationTzPosition(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
		    WorkAssignment putWa = WorkAssignment.hydrate(putWaGkey);
            Date setTime = Calendar.getInstance().getTime();
		    assertNotNull(putWa);
            // Landing moves the unit from the destination transfer zone to the destination slot,
            // closing the scenario.
            _ascTasks.processAscContainerLanded(putWa, null, setTime);
            assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        }
        catch (BizViolation bv) {
            failOnException("put ASC move", bv);
        }
        finally {
            endHibernate();
        }
    }
    
    //  ------------------------------------------------------------------------
    /**
	 *  AGV has fetch/carry/put pre-planned.
	 *  (1) AGV is loaded at the origin ASC
	 *  (2) AGV travels to destination
	 *  (3) Put ASC lifts and lands before the AGV reports arrival at the destination
	 *  (4) AGV reports arrival and unload at the destination afterwards
	 */
    public void testLongShuffleAgvDeliveryArrivedTooLate() {
		// In this test the put ASC lifts and lands before the AGV reports arrival or unload, and
		// those late AGV events go to AgvTasks directly.
		initBasicInterBlockTestData();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //  ------ Hand off carry to AGV we set up ------
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        
        //  Fetch unit over to the origin
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The fetch ASC transfer onto the AGV is done by the base-class helper before the loaded
        // event, replacing the explicit lift and land of the other shuffles.
        completeAscTransferContainerOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        inMap = handlerInputMap(_data.getCarryWaGkey());

        //  Travel to destination
        assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        
        Serializable putWaGkey = -1;
        startHibernateAtYard1111();
        try {
            //	Put the unit on the waiting ASC
            WorkInstruction putWi = _data.getCarryWi().getNextWorkInstruction();
            assertNotNull(putWi);
            WorkAssignment putWa = ControlTestUtils.findOrCreateWorkAssignment(_data.getPutChe(), putWi);
            assertNotNull(putWa);
            putWaGkey = putWa.getPrimaryKey();
            _ascTasks.processAscMovingToLiftContainer(putWa, new Date());
            Date date = Calendar.getInstance().getTime();
            // After the put lift alone, the carry work instruction is still CARRY_UNDERWAY.
            _ascTasks.processAscContainerLifted(putWa, null, null, date);
			// confirm we have carry move
			assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, _data.getCarryWi().getWiMoveStage());

            //	Put ASC lands the unit before the AGV reports arrival
            _ascTasks.processAscContainerLanded(putWa, null, date);
			assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
            assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getWiMoveStage());
			// AGV reports arrival and unload at the ASC after the unit has already landed
			_agvTasks.processAhtAtAscToUnload(_data.getCarryWaFromWi(), null, date);
            _agvTasks.processAhtUnloadedAtAsc(_data.getCarryWaFromWi(), date, null, null, null);
			assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        }
        catch (BizViolation bv) {
            failOnException("put ASC move", bv);
        }
        finally {
        	endHibernate();
        }
    }
    
    //  ----------------------------
    /**
	 *  AGV has fetch/carry/put pre-planned.
     *  AGV is loaded at the ASC and delivers to the QC.
     *
	 *  (1) AGV is loaded at the ASC
	 *  (2) AGV travels to the QC
     *  (3) QC lifts the unit off the AGV
     *  (4) AGV completes
     */
    public void testAgvReceiveAtAscAndDeliverToQc() {
        initBasicVesselLoadTestData();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        // Order sent is skipped here; travel to load takes the status from SENDING to ACCEPTED.
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //	AGV travels to the ASC to be loaded
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        
        //  AGV is loaded at the ASC
	    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The base-class helper transfers the container from the fetch ASC onto the AGV before the
        // loaded event.
        completeAscTransferContainerOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        
        //	Change task handler so AGV work goes to QC
        inMap = handlerInputMap(_data.getCarryWaGkey());
        // The delivery leg starts with travel, without initialize or sent, taking the status from
        // UNKNOWN to ACCEPTED with TOSHIPTODROPCNTR.
        assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
        // The arrival handler gets a map from eventFieldMapForCheAtDest, built from the carry key
        // and the destination name given here, rather than the plain handler input map.
        assertHandlerRunsOk(new HandleAgvAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC101"));
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
        // The QC lift moves the work instruction to PUT_UNDERWAY while the AGV is still reported
        // at the ship.
        qcLiftContainerOffAgv();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
        // The unload completes the assignment and idles the CHE, but the stage stays PUT_UNDERWAY
        // because nothing in this test lands the container on the QC side.
        assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
	}
	
	//	----------------------------

	/**
	 *  AGV has fetch/carry/put pre-planned, with N4 move completion turned on.
	 *  (1) AGV is loaded at the ASC
	 *  (2) AGV travels to the QC
	 *  (3) QC lifts the unit off the AGV
	 *  (4) Confirm put che is set and AGV completes
	 *  (5) Confirm move history pkeys and move kind
	 */
	public void testAgvLoadN4MoveCompletion() throws BizViolation {
		// The try with finally resets the default unit ID and clears the mock EC flag however the
		// test ends, so a failure here does not leak either setting into later tests.
		try {
			turnOnN4MoveCompletion();
			BaseSingleCntrMoveTestData.setDefaultUnitId("TSST0000001");
			//  Perform normal carry leg
			initBasicVesselLoadTestData();
			assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
			// assign inMap to carry move to continue the further processing for the carry move
			Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
			assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
			assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

			//	AGV travels to the ASC to be loaded
			assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
			assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

			//  AGV is loaded at the ASC
			assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
			assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			// Transfer onto the AGV through the base-class helper, then the loaded event, as in
			// the plain QC delivery test.
			completeAscTransferContainerOnAgv();
			assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
			assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			assertLadenItvDispatched();
			assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

			//	Change task handler so AGV work goes to QC
			inMap = handlerInputMap(_data.getCarryWaGkey());
			assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
			assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
			assertHandlerRunsOk(new HandleAgvAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC101"));
			assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
			// The QC assignment returned by the lift is kept, because the identification event
			// below is registered against it.
			WorkAssignment qcWa = qcLiftContainerOffAgv();
			assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

			// Before the AGV unload, the move history on the carry work instruction must already
			// name the put CHE by its short name.
			sessionForYard1111().invokeRunnable(() -> {
				try {
					// confirm the put che is recorded in the move history
					assertNotNull(_data.getCarryWi().getMvhsPutCheId());
					assertEquals(_data.getCarryWi().getMvhsPutCheId(), _data.getPutChe().getCheShortName());
				}
				catch (Exception inEx) {
					fail("Put Che not set " + inEx.getMessage());
				}
			}).throwIfError();
			assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
			assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);

			sessionForYard1111().invokeRunnable(() -> {
				try {
					// Registers an identification event for the fixture's unit against the QC
					// assignment, after the AGV has unloaded.
					getControlManager()
							.registerEcEvent("UCID", new Date(), qcWa, _data.getUnitId(), "100", null, false, null);
				}
				catch (Exception inEx) {
					fail("Failed to register identification event " + inEx.getMessage());
				}
			}).throwIfError();

			// Have the mock EC handler ignore the next container move
			MockEcHandler.setIgnoreNextCntrMove(true);
			// Simulate the carry wi move to the to location
			sessionForYard1111().invokeRunnable(() -> {
				try {
					// The unit is moved to the carry's destination position only when the carry
					// work instruction reports that this mode completes the move; that move is
					// what takes the stage from PUT_UNDERWAY to COMPLETE.
					if (_data.getCarryWi().isN4ToCompleteMove()) {
						_data.getUfv().move(_data.getCarryWi().getWiToPosition(), null);
					}
				}
				catch (Exception inEx) {
					fail("Failed to move ufv " + inEx.getMessage());
				}
			}).throwIfError();

			//	AGV goes to complete
			assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

			sessionForYard1111().invokeRunnable(() -> {
				// confirm the move history POW pkey is set
				try {
					assertNotNull(_data.getCarryWi().getMvhsPowPkey());
				}
				catch (Exception inEx) {
					fail("MVHS POW Pkey not set " + inEx.getMessage());
				}
			});
			// After completion the move history on the carry must hold both the pool and POW keys,
			// and the move kind must be VeslLoad.
			sessionForYard1111().invokeRunnable(() -> {
				try {
					assertNotNull(_data.getCarryWi().getMvhsPoolPkey());
				}
				catch (Exception inEx) {
					fail("MVHS POOL Pkey not set " + inEx.getMessage());
				}
				try {
					assertNotNull(_data.getCarryWi().getMvhsPowPkey());
				}
				catch (Exception inEx) {
					fail("MVHS POW Pkey not set " + inEx.getMessage());
				}
				try {
					assertEquals(_data.getCarryWi().getWiMoveKind(), WiMoveKindEnum.VeslLoad);
				}
				catch (Exception inEx) {
					fail("MoveKind wrong " + inEx.getMessage());
				}
			}).throwIfError();
		}
		finally {
			BaseSingleCntrMoveTestData.resetDefaultUnitId();
			MockEcHandler.setIgnoreNextCntrMove(false);
		}
	}

	//	----------------------------

	/**
	 *  AGV has fetch/carry/put pre-planned.
	 *  (1) AGV is loaded at the ASC
	 *  (2) AGV travels to the QC
	 *  (3) QC lifts the unit off the AGV before the AGV reports arrival at the QC
	 *  (4) AGV reports arrival at the QC
	 *  (5) AGV completes
	 */
	public void testAgvReceiveAtAscAndDeliverToQcAgvLateAtQc() throws BizViolation {
		//  Perform normal carry leg
		initBasicVesselLoadTestData();
		// Same carry leg as the plain QC delivery, except that the QC lifts before the AGV reports
		// arrival.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// assign inMap to carry move to continue the further processing for the carry move
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //	AGV travels to the ASC to be loaded
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
	    
        //  AGV is loaded at the ASC
	    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // Transfer onto the AGV through the base-class helper before the loaded event.
        completeAscTransferContainerOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //	Change task handler so AGV work goes to QC
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
        // QC lifts the unit before the AGV reports arrival
        qcLiftContainerOffAgv();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
		// The late arrival then changes only the job step, to ATSHIPTODROPCNTR; the stage stays
		// PUT_UNDERWAY.
		assertHandlerRunsOk(new HandleAgvAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC101"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

        // The unload completes the assignment and idles the CHE, with the stage still
        // PUT_UNDERWAY.
        assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
	}
	
	//	----------------------------

	/**
	 *  AGV has fetch/carry/put pre-planned.
	 *  The fetch ASC lifts before the AGV is dispatched and lands only after the AGV completes.
	 *
	 *  (1) Fetch ASC lifts the unit
	 *  (2) AGV is loaded at the ASC
	 *  (3) AGV travels to the QC
     *  (4) QC lifts the unit off the AGV and AGV completes
     *  (5) Fetch ASC lands
	 */
	public void testAgvReceiveAtAscAndDeliverToQcAscLateOntoAgv() throws BizViolation {
		//  Perform normal carry leg
		initBasicVesselLoadTestData();
        // Here the fetch ASC lifts before any AGV handler runs and lands only after the AGV has
        // completed.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        //	Lift the fetch move as the first part of this move
		startHibernateAtYard1111();
	    // The lift runs in its own session, opened and ended directly around these calls.
	    WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
	    assertNotNull(fetchWa);
	    _ascTasks.processAscContainerLifted(fetchWa, null, null, new Date());
		endHibernate();
		//	then run the AGV carry
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
	    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The AGV is reported loaded while the fetch has lifted but not landed, and no base-class
        // transfer helper is called.
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //	Change task handler so AGV work goes to QC
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

		startHibernateAtYard1111();
		// While the AGV travels to the QC the unit still reports its origin slot, and the fetch
		// work instruction, the one before the carry, is still CARRY_UNDERWAY.
		assertEquals(_data.getOrigin(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        WorkInstruction carryWiPrevWi = _data.getCarryWi().getPreviousWorkInstruction();
        assertNotNull(carryWiPrevWi);
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, carryWiPrevWi.getWiMoveStage());
		endHibernate();

		// Arrival at the QC is what settles the fetch, as the block below checks.
		assertHandlerRunsOk(new HandleAgvAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC101"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

        startHibernateAtYard1111();
		// The cast relies on initBasicVesselLoadTestData having put a vessel-load fixture in
		// _data; its QC transfer point is looked up as an EciPosition and turned into a
		// LocPosition to compare slots.
		EciPosition eciPosQcTp = _data.getEciPositionFor(((BasicVesselLoadJobTestData)_data).getAutoDbPosQcTp());
	    assertNotNull(eciPosQcTp);
	    LocPosition qcTp = eciPosQcTp.getLocPosition();
        assertEquals(qcTp.getPosSlot(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        // After arrival the unit reports the QC transfer point slot and the fetch work instruction
        // reads COMPLETE, though its crane never landed.
        assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getPreviousWorkInstruction().getWiMoveStage());
        endHibernate();

        // The QC lift and AGV unload then follow the usual order, ending at COMPLETED,
        // PUT_UNDERWAY and IDLE.
        qcLiftContainerOffAgv();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

        assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);

		startHibernateAtYard1111();
	    fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
	    assertNotNull(fetchWa);
		// The late fetch landing must not pull the unit back: it stays at the QC transfer slot,
		// the fetch stays COMPLETE and the carry states are unchanged.
		_ascTasks.processAscContainerLanded(fetchWa, null, new Date());
		assertEquals("QC101T", _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getPreviousWorkInstruction().getWiMoveStage());
		endHibernate();
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
	}
	
	//	----------------------------
	
    /**
	 *  AGV is loaded at the QC and delivers to the ASC.
     *
     *  (1) QC unloads the unit onto the AGV
     *  (2) AGV travels to the ASC
     *  (3) AGV is unloaded and completes
	 */
    public void testAgvReceiveAtQcAndDeliverToAsc() {
        // The vessel discharge fixture has no ASC fetch; the AGV collects from the QC and delivers
        // to an ASC.
        initBasicVesselDschTestData();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // Travel to the QC gives TOSHIPTOCOLLECTCNTR, and arrival gives ATSHIPTOCOLLECTCNTR, with
        // the stage still PLANNED.
        assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        
        //	Call QC task handler, which is what processes this move
        handleQcUnloadedToAgv();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        inMap = handlerInputMap(_data.getCarryWaGkey());

        //	Exit AGV at destination on landside
        assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
        assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    }

	// Check WI details based on N4 auto complete move processing
	public void testAgvDischargeN4MoveCompletion() {
		// The completion mode and unit ID are set before the discharge fixture creates its units;
		// the unit ID is restored at the end.
		turnOnN4MoveCompletion();
		BaseSingleCntrMoveTestData.setDefaultUnitId("TSST0000001");

		initBasicVesselDschTestData();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAgvTravelToQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvAtQcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

		//	Call QC task handler, which is what processes this move
		handleQcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAgvLoadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//	Exit AGV at destination on landside
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		//  Confirm the history owner POW matches the work queue POW
		sessionForYard1111().invokeRunnable(() -> assertEquals("N4 Move Completion should set the history owner POW.",
				_data.getCarryWi().getMvhsPowPkey(), _data.getCarryWi().getWiWorkQueue().getWqPowPkey()));
		BaseSingleCntrMoveTestData.resetDefaultUnitId();
	}

	/**
	 * Checks that handlers refuse work assignments of another CHE type: the AGV carry assignment
	 * and the ASC fetch assignment are each fed to handlers of the wrong kind.
	 */
	public void testTaskHandlersCheckWaCheType() throws BizViolation {
		initBasicInterBlockTestData();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// Non-AGV handlers must not run on the AGV work assignment
		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), inMap, false);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap, false);
		startHibernateAtYard1111();
		// The fetch work instruction is read inside a session, and only its key goes into the map,
		// which is then used after the session has ended.
		WorkInstruction fetchWi = _data.getMoveTo1stTz();
		inMap = handlerInputMap(fetchWi.getWiCheWorkAssignment().getWorkassignmentGkey());
		endHibernate();
		// The ASC lift handler must run on the fetch assignment, while the QC handler and the AGV
		// initialize handler must not.
		assertHandlerRunsOk(new HandleAscContainerLifted(), inMap);
		// Non-ASC handlers must not run on the ASC work assignment
		assertHandlerRunsOk(new HandleQcUnknownCntrOnQc(), inMap, false);
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
	}

	/**
	 * Created once per test instance and called directly, outside the handler framework, to send
	 * crane and AGV events inside the sessions the tests open.
	 */
	private final AscTasks		_ascTasks				= new AscTasks();
	private final AgvTasks		_agvTasks				= new AgvTasks();
	
	// Instance data
	private Serializable				_fetchWaGkey;

    private static final Logger			LOGGER					= Logger.getLogger(AgvTaskHandlerInteractionSaTestSuite.class);

	/**
	 * This suite loads its fixtures per test through the init methods, and returns no global data
	 * here.
	 */
	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		return null;
	}
}
