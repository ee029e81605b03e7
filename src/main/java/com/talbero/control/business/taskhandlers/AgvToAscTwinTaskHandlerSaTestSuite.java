/*
 * Runs one twinned inter-block AGV job through the AGV task handlers in a fixed order: the unladen
 * leg to the ASC, then the laden leg to a second ASC row. setUp lays out the yard once inside a
 * Hibernate session at yard 1111. createTestEntities resets the shared _data before each run. The
 * test calls each handler with the input map and then checks the WA, WI and CHE states. It also
 * checks whether given EC event types exist, so a handler that runs out of order fails the next
 * check.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

@SuppressWarnings({"SameParameterValue"})
public class AgvToAscTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

    public AgvToAscTwinTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        // Raises the class logger to DEBUG for this suite; the logger is the static field at the
        // bottom of the class.
        LOGGER.setLevel(Level.DEBUG);
        startHibernateAtYard1111();
        // A BizViolation from the yard layout is only logged, so setUp carries on and still
        // reaches endHibernate; any other exception leaves setUp before the session is ended.
        try {
            ControlTestUtils.layoutYard();
        } catch (BizViolation e) {
            Logger.getLogger(AgvToAscTwinTaskHandlerSaTestSuite.class.getName()).error(e.getMessage());
        }
        endHibernate();
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    // The body is empty, so calls to this two-argument hook make no assertion in this suite; the
    // test checks states through assertWaWiCheStates.
    @Override
    protected void assertWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {

    }

    // Builds the inter-block twin load job data and initializes its yard and CHEs before returning
    // it; a BizViolation goes to the caller.
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        BaseTwinCntrMoveTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
        data.initYardAndChes();
        return data;
    }

    // Uses two sessions: the first purges moves and history and initializes units, and the second
    // dispatches the twinned carry work instruction. The finally block ends whichever session is
    // open, including the first one when a BizViolation comes before the first endHibernate.
    void createTestEntities() {

        try {
            startHibernateAtYard1111();
            activateInitializedGlobalData();
            _data.purgeMovesAndHistory();
            _data.initUnits();
            endHibernate();
            startHibernateAtYard1111();
            _data.dispatchTwinnedCarryWi();
        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        } finally {
            endHibernate();
        }
    }

    public void testAllTasksInOrder() {
        createTestEntities();
        createTestEntities();
        // Starting point after dispatch: the WA status is UNKNOWN, the WI is PLANNED and the CHE
        // is IDLE.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // The input map is keyed by the carry WA gkey and reused by every handler of the unladen
        // leg.
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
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
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("AYCO", true);
        assertEcEvent("TYDR", false);
        // Called between the at-ASC-to-load and loaded-at-ASC handlers, so HandleAgvLoadedAtAsc
        // runs after the transfer step.
        completeAscTransferContainersOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);
        assertEcEvent("TYDR", false);
        // After the laden dispatch the WA status reads UNKNOWN again while the WI stays
        // CARRY_UNDERWAY, so the laden leg restarts with the initialize and order-sent handlers.
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The map is rebuilt from getCarryWaGkey as read after the laden dispatch, and the
        // laden-leg handlers use this new map.
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TYDR", false);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TYDR", false);
        assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        assertEcEvent("TYDR", true);
        assertEcEvent("AYDR", false);
        assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
        assertEcEvent("AYDR", true);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);
        assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
        // End state: the WA is COMPLETED, the WI is COMPLETE and the CHE is back to IDLE, and only
        // now must the IDLE event exist.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", true);
    }

    private static final Logger LOGGER = Logger.getLogger(AgvToAscTwinTaskHandlerSaTestSuite.class);
}
