/*
 * Tests the AGV task handlers for a twinned vessel load job: an unladen leg that collects at the
 * ASC and a laden leg that drops at the QC. Abort and cancel paths start from either the unladen
 * or the laden accepted state. initializeAndAcceptUnladen and proceedUntilLadenAccepted build that
 * state step by step, and each starts from createTestEntities, which resets the shared _data.
 * Abort tests pass a code to assertAbortTaskHandlerExtensionRunsOk, and cancel tests run
 * HandleAgvCancelAccepted. Each test then checks the final WA, WI, suspend and CHE states and one
 * EC event on the carry CHE. The overridden assertEcEvent wraps each event check in its own
 * session at yard 1111.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvCancelAccepted;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtQc;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

@SuppressWarnings({"SameParameterValue"})
public class AgvToQcLadenTwinTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForTwins {

    public AgvToQcLadenTwinTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        // Only sets the log level; no yard layout is done in this suite's setUp.
        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    // Builds the vessel twin load job data and initializes its yard and CHEs; a BizViolation goes
    // to the caller.
    protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
        BaseTwinCntrMoveTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        data.initYardAndChes();
        return data;
    }

	// First session purges moves and history and initializes units; dispatch runs in a second,
	// fresh session, and the finally block ends whichever session is open.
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
        Map<String, Object> theMap = initializeAndAcceptUnladen();
        theMap = proceedUntilLadenAccepted(theMap);
        // The QC leg is finished with an event-field map for the CHE at its destination, built
        // from the carry WA gkey and the first QC transfer point, not with the map returned by
        // proceedUntilLadenAccepted.
        completeLaden(eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getAutoDbPosDest1QcTp()));
    }

    public void testUnladenAgvAbortWithExecutionFailed() {
        runTestForUnladenAgvAbort("EXECUTION_FAILED");
        // An unladen abort leaves the WI PLANNED with suspend state NONE, and the WA ABORTED.
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
        assertEcEvent(_data.getCarryCheName(), "ABUL", true);
    }

    public void testUnladenAgvCancelWithExecutionFailed() {
        runTestForUnladenAgvCancel("EXECUTION_FAILED");
        // An unladen cancel, unlike the abort, ends with the WA REJECTED and the WI suspended as
        // SYSTEM_BYPASS.
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertEcEvent(_data.getCarryCheName(), "ABCN", true);
    }

    public void testLadenAgvAbortWithTwoCntrsOnAgvWithExecutionFailed() {
        runTestForLadenAgvAbortWithTwoCntrsOnAgv("EXECUTION_FAILED");
        // A laden abort keeps the WI CARRY_UNDERWAY, since both containers are already on the AGV,
        // and suspends it as SYSTEM_BYPASS.
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertEcEvent(_data.getCarryCheName(), "ABLA", true);
    }

    public void testLadenAgvCancelWithTwoCntrsOnAgvWithExecutionFailed() {
        runTestForLadenAgvCancelWithTwoCntrsOnAgv("EXECUTION_FAILED");
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        assertEcEvent(_data.getCarryCheName(), "ABCN", true);
    }

    // Aborts while the AGV is travelling to the ASC to collect, the state that
    // initializeAndAcceptUnladen leaves.
    private void runTestForUnladenAgvAbort(@NotNull String inAbortCode) {
        initializeAndAcceptUnladen();
        assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
    }

    // Runs the cancel handler with the same map used to accept the unladen order.
    private void runTestForUnladenAgvCancel(@NotNull String inAbortCode) {
        Map<String, Object> theMap = initializeAndAcceptUnladen();
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), theMap);
    }

    private void runTestForLadenAgvAbortWithTwoCntrsOnAgv(@NotNull String inAbortCode) {
        Map<String, Object> theMap = initializeAndAcceptUnladen();
        theMap = proceedUntilLadenAccepted(theMap);
        assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
    }

    // Cancels after proceedUntilLadenAccepted, while the AGV is travelling to the QC with both
    // containers.
    private void runTestForLadenAgvCancelWithTwoCntrsOnAgv(@NotNull String inAbortCode) {
        Map<String, Object> theMap = initializeAndAcceptUnladen();
        theMap = proceedUntilLadenAccepted(theMap);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), theMap);
    }

    // Returns the input map with the WA ACCEPTED, the WI PLANNED and the CHE in
    // TOROWTOCOLLECTCNTR; callers continue from exactly that state.
    private Map<String, Object> initializeAndAcceptUnladen() {
        createTestEntities();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<String, Object> theMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), theMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("IDLE", false);
        assertEcEvent("TYCO", false);
        assertHandlerRunsOk(new HandleAgvOrderSent(), theMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertEcEvent("TYCO", false);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), theMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        assertEcEvent("TYCO", true);
        assertEcEvent("AYCO", false);
        return theMap;
    }

    // Expects the map and the state left by initializeAndAcceptUnladen, and returns a new map for
    // the laden leg with the CHE in TOSHIPTODROPCNTR.
    private Map<String, Object> proceedUntilLadenAccepted(Map<String, Object> inMap) {
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("AYCO", true);
        assertEcEvent("TVDR", false);
        // Runs before HandleAgvLoadedAtAsc, so the loaded handler sees the transfer step done.
        completeAscTransferContainersOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);
        assertEcEvent("TVDR", false);
        assertLadenItvDispatched();
        // After the laden dispatch the WA status is UNKNOWN again and the WI is CARRY_UNDERWAY, so
        // the laden order is initialized afresh.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The new map comes from getCarryWaGkey as read after dispatch; inMap is not used past
        // this point.
        Map<String, Object> newMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), newMap);
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TVDR", false);
        assertHandlerRunsOk(new HandleAgvOrderSent(), newMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertEcEvent("TVDR", false);
        assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), newMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
        assertEcEvent("TVDR", true);
        assertEcEvent("AVDR", false);
        return newMap;
    }

    private void completeLaden(Map<String, Object> inMap) {
        assertHandlerRunsOk(new HandleAgvAtQcToUnload(), inMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
        assertEcEvent("AVDR", true);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", false);
        assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
        // At the QC the WI stays CARRY_UNDERWAY while the WA completes and the CHE returns to
        // IDLE.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
        assertEcEvent("CMPL", true);
        assertEcEvent("IDLE", true);
        // Checked last, after the unload handler has run.
        assertPowLastQuayOrRailAccessTime();
    }

    // Opens a session at yard 1111 for each check and passes null for the four middle arguments of
    // the seven-argument assertEcEvent, then ends the session.
    @Override
    protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
        startHibernateAtYard1111();
        assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(AgvToQcLadenTwinTaskHandlerSaTestSuite.class);
}
