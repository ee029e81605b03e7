/*
 * Runs the AGV task handlers for a job that fetches a container from an ASC transfer zone and
 * delivers it to an X-ray position. After each handler it checks assignment, instruction and CHE
 * states, emitted events and last-known positions. The loaded leg issues an order, travels to the
 * ASC, completes the transfer and closes the first assignment. The reissued order then carries the
 * container to the X-ray, where the X-ray-complete handler closes the second assignment. The test
 * ends by checking that the instruction after the X-ray targets block EQPC.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtXray;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToXray;
import com.talbero.control.business.taskhandlers.agv.HandleAgvXrayComplete;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class AgvToXrayTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

    public AgvToXrayTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
        // Supplies X-ray job data whose yard and CHEs are initialised before it is returned as the
        // global data.
        BaseSingleCntrMoveTestData data = BasicXrayJobTestData.getTestData();
        data.initYardAndChes();
        return data;
    }


    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        LOGGER.setLevel(Level.DEBUG);
    }


    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testNonExistentWorkAssignment() {
        // A key of -1 is meant to match no assignment; the X-ray-leg handlers are run against it
        // with the trailing flag false.
        Map<String, Object> inMap = handlerInputMap(Long.valueOf(-1));
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
        assertHandlerRunsOk(new HandleAgvTravelToXray(), inMap, false);
        assertHandlerRunsOk(new HandleAgvAtXray(), inMap, false);
        assertHandlerRunsOk(new HandleAgvXrayComplete(), inMap, false);
    }

    public void testAllTasksInOrder() {

        // Prepares and dispatches the carry instruction before any state is asserted.
        createTestEntities();

        assertWaWiCheStates(WaStatusEnum.UNKNOWN,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("TYCO", false);

        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("TYCO", false);


        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        // Right after the travel handler the carry CHE's last known position is expected to be
        // LOST.
        assertCarryCheLastKnownPosIs("LOST");
        assertEcEvent("TYCO", true);
        assertEcEvent("AYCO", false);


        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        // Once the AGV has exited its origin, the unit's last known position is expected to be the
        // job origin.
        assertUfvLastKnownPos(_data.getOrigin());


        // Arrival is driven by an event map carrying the ITV position at the origin transfer zone
        // in ECS format.
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtOriginTzEcsFormat()));
        assertWaWiCheStates(WaStatusEnum.ACCEPTED,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());

        assertEcEvent("AYCO", true);
        assertEcEvent("TYDR", false);

        // Completes the ASC transfer onto the AGV so that HandleAgvLoadedAtAsc finds the container
        // loaded.
        completeAscTransferContainerOnAgv();

        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED,
                WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);
        assertEcEvent("TYDR", false);

        assertLadenItvDispatched();


        // As the WI is set for re-flagging once the order is completed lets call it again to issue a new order
        assertWaWiCheStates(WaStatusEnum.UNKNOWN,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TYDR", false);


        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TYDR", false);

        assertHandlerRunsOk(new HandleAgvTravelToXray(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        // Starting the X-ray leg leaves the CHE recorded at the origin transfer point until it
        // exits.
        assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
        assertEcEvent("TYDR", true);
        assertEcEvent("AYDR", false);

        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        // After exit, both CHE and unit are expected at the origin transfer zone rather than its
        // transfer point.
        assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
        assertUfvLastKnownPos(_data.getOriginTzName());

        // Arrival at the X-ray already sets the instruction to COMPLETE while the assignment stays
        // ACCEPTED. The unit and instruction positions must both match the destination ECS
        // position.
        assertHandlerRunsOk(new HandleAgvAtXray(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtDestTzEcsFormat()));
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTODROPCNTR);
        assertUfvAndCarryWiPosMatch(_data.getItvPositionAtDestTzEcsFormat());
        assertCarryCheLastKnownPosIsTp(_data.getDestinationTzName());
        assertEcEvent("AYDR", true);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);


        assertHandlerRunsOk(new HandleAgvXrayComplete(), inMap);
        // X-ray completion closes the assignment and returns the CHE job step to
        // ATROWTOCOLLECTCNTR.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);

        // The laden-dispatch check is made with false, and states are checked again to confirm
        // they are unchanged.
        assertLadenItvDispatched(false);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertLadenItvDispatched(false);

        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // the WI following the xray must go to the EQPC area
        startHibernateAtYard1111();
        // The follow-on instruction is read in a fresh yard session; its target bin's ABN name
        // must be EQPC.
        WorkInstruction wiFromXray = _data.getCarryWi().getNextWorkInstruction();
        assertTrue(wiFromXray.getWiToPosition().getPosBin().getAbnName().equals("EQPC"));
        endHibernate();
    }


    /**
     * Activates data, purges moves and history and initialises units in one yard session. The
     * carry instruction is dispatched in a second session.
     */
    void createTestEntities() {
        try {
            startHibernateAtYard1111();
            activateInitializedGlobalData();
            _data.purgeMovesAndHistory();
            _data.initUnits();
            endHibernate();
            startHibernateAtYard1111();
            _data.dispatchCarryWi();
        }
        catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        }
        finally {
            endHibernate();
        }
    }


    /**
     * Raised to DEBUG in setUp.
     */
    private static final Logger LOGGER = Logger.getLogger(AgvToXrayTaskHandlerSaTestSuite.class);
}
