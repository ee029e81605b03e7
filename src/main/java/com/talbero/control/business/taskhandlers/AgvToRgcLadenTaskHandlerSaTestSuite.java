/*
 * Drives one AGV work assignment through a full laden trip, from collecting a container at a yard
 * crane to dropping it at a rail crane, by calling each AGV task handler in turn. After each
 * handler it checks the work assignment, work instruction and CHE job step states and which EC
 * events exist. The shared test data in _data comes from a rail load job: its moves and history
 * are purged, its units reset and its carry work instruction dispatched. Every data access runs
 * inside a Hibernate session opened at a yard and ended in a finally block. The crane pickup is
 * simulated between the at-crane and loaded handlers, and a laden dispatch then creates the
 * follow-on rail work instruction that the second leg uses.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtRgcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToRgcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtRgc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class AgvToRgcLadenTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {
	
	public AgvToRgcLadenTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        // Turns on debug output for this class's own logger only, after the base setup has run.
        LOGGER.setLevel( Level.DEBUG );
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @Override
    protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
        // Yard and CHEs are initialised on the default rail load data here so that
        // activateInitializedGlobalData has them ready when each test builds its entities.
        BaseSingleCntrMoveTestData data = BasicRailLoadJobTestData.getDefaultData();
        data.initYardAndChes();
        return data;
    }

    void createTestEntities() throws Exception {
    	// The first session purges and resets units and is ended before dispatch, so the carry
    	// work instruction is dispatched in a fresh session. The finally block ends whichever
    	// session is open when a BizViolation surfaces.
    	startHibernateAtYard1111();
    	try {
    		activateInitializedGlobalData();
    		_data.purgeMovesAndHistory();
    		_data.initUnits();
    		endHibernate();
    		
    		startHibernateAtYard1111();
    		_data.dispatchCarryWi();
    	} catch (BizViolation bv) {
    		// Turns a BizViolation into a test failure instead of letting it propagate.
    		failOnException("createTestEntities", bv);
    	} finally {
    		endHibernate();
    	}
    }
    
    public void testNonExistentWorkAssignment() {
        // Key -1 matches no work assignment, and each handler is run with false as the extra
        // argument.
        Map<String, Object> inMap = handlerInputMap(Long.valueOf(-1L));
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
        assertHandlerRunsOk(new HandleAgvTravelToRgcToUnload(), inMap, false);
        assertHandlerRunsOk(new HandleAgvAtRgcToUnload(), inMap, false);
        assertHandlerRunsOk(new HandleAgvUnloadedAtRgc(), inMap, false);
    }
    
    private void completeAscMove() throws BizViolation {
    	startHibernateAtYard1111();
    	try {
    		// Runs in its own session so that the unit's move is already committed when
    		// HandleAgvLoadedAtAsc runs next.
    		_data.performMoveTo1stTz();
    	} finally {
    		endHibernate();
    	}
    }
    
    public void testAllTasksInOrder() throws Exception {
        // create workable move in a TZ for this test
        startHibernateAtFcy111();
        // A temporary transfer-zone decker is created for block 78RM. The later at-rail-crane
        // event names position YARD.78RM.2 in that block.
        Serializable tzDeckerGKey = DeckingTestUtils.createTemporaryTzDecker("78RM", DeckingTestUtils.TransferPointTypeEnum.ANY);
        assertNotNull("Temporary TZ Decker could not be created!", tzDeckerGKey);
        endHibernate();
        
    	createTestEntities();
        
        // These are the starting states after dispatch and before any handler has run.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // The same map, keyed by the carry work assignment gkey, is reused for every handler in
        // the first leg.
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        
        // Only the assignment status changes while the order is being sent. The move stage and job
        // step stay the same until the AGV accepts the order.
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("TYCO", false);

        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);

        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("TYCO", false);

        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        assertEcEvent("TYCO", true);
        assertEcEvent("AYCO", false);
    
        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        assertUfvLastKnownPos(_data.getOrigin());

        // now, fake the ASC move
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(),
                eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "LSRACK.08LS.1"));

        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("AYCO", true);
        assertEcEvent("TRDR", false);

        assertTransferTimeHistoryEvent("LSRACK.08LS.1", 
        		TransferTimeHistoryTypeEnum.OCCUPANCY, false);
        assertTransferTimeHistoryEvent("LSRACK.08LS.1", 
        		TransferTimeHistoryTypeEnum.ARRIVAL, false);

        // Order matters here: the crane move must be complete before the loaded handler runs,
        // because that handler moves the assignment to COMPLETED and the stage to CARRY_UNDERWAY.
        completeAscMove();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);
        assertEcEvent("TRDR", false);
        
        // The intended outbound carrier visit id is read before the laden dispatch so it can be
        // compared with the rail work instruction created by that dispatch.
        String expectedCvId = null;
        startHibernateAtYard1111();
        try {
            assertNull("There should not be a next wi in the move chain until laden dispatch", _data.getCarryWi().getNextWorkInstruction());
            expectedCvId = _data.getCarryWi().getWiUfv().getUfvIntendedObCv().getCvId();
            assertNotNull("The ufv intended ob carrier visit id should not be null", expectedCvId);
        } finally {
        	endHibernate();
        }
        
        assertLadenItvDispatched();
        // UNKNOWN after the laden dispatch shows a new, not yet sent assignment, while the move
        // stays CARRY_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        
        // now test the tasks for driving to the TZ Decker and dropping the unit
        inMap = handlerInputMap(_data.getCarryWaGkey());
        
    	startHibernateAtYard1111();
    	try {
			// The next work instruction in the chain exists only after the laden dispatch, unlike
			// the null checked earlier.
			WorkInstruction railWi = _data.getCarryWi().getNextWorkInstruction(); // RGC work instruction
			assertNotNull("A work instruction should have been created for the RGC", railWi);
			String cvId = railWi.getWiCarrierLocId();
			assertNotNull("The carrier loc id on the transfer wi should not be null", cvId);
			assertEquals("The wi carrier loc id should be ufv intended ob cv id", expectedCvId, cvId);
		} finally {
	    	endHibernate();
		}
        
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TRDR", false);
        
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TRDR", false);

        assertHandlerRunsOk(new HandleAgvTravelToRgcToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TORAILTODROPCNTR);
        // After travel starts, the CHE is reported at the transfer point of the origin zone, while
        // the unit is reported at 080011.1.
        assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
        assertUfvLastKnownPos("080011.1");
        assertEcEvent("TRDR", true);
        assertEcEvent("ARDR", false);
        
        // Leaving the crane rack records an occupancy event there, but no departure event yet.
        assertTransferTimeHistoryEvent("LSRACK.08LS.1", 
        		TransferTimeHistoryTypeEnum.OCCUPANCY, true);
        assertTransferTimeHistoryEvent("LSRACK.08LS.1", 
        		TransferTimeHistoryTypeEnum.DEPARTURE, false);

        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TORAILTODROPCNTR);
        // Once the AGV has exited, both CHE and unit are reported at the origin transfer zone
        // itself rather than its transfer point.
        assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
        assertUfvLastKnownPos(_data.getOriginTzName());
        assertTransferWiEcStateFetch(WiEcStateEnum.NONE);
        
        assertHandlerRunsOk(new HandleAgvAtRgcToUnload(),
                eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "YARD.78RM.2"));

        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTODROPCNTR);
        // Arrival at the rail crane moves the transfer work instruction's fetch state from NONE to
        // IMMINENT_MOVE.
        assertTransferWiEcStateFetch(WiEcStateEnum.IMMINENT_MOVE);
        
        assertEcEvent("ARDR", true);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);
        
        assertHandlerRunsOk(new HandleAgvUnloadedAtRgc(), inMap);
        
        // Unloading finishes the whole move, and the CHE returns to IDLE with its IDLE event now
        // recorded.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", true);
        assertPowLastQuayOrRailAccessTime();
    }
    
    /**
     * Used in setUp to raise logging to DEBUG for this class.
     */
    private static final Logger LOGGER = Logger.getLogger( AgvToRgcLadenTaskHandlerSaTestSuite.class );
}
