/*
 * These tests drive the AGV reposition task handlers through assertHandlerRunsOk, using an input
 * map built from a work-assignment gkey. After each step they check the work-assignment,
 * drive-instruction and CHE job-step states, along with events and the last known position.
 * createTestEntities replaces _data with fresh BasicAgvRepositionTestData, resets it and
 * dispatches its drive instruction, each step in its own yard session. Each test reads the gkey in
 * a short session before building the map. The tests cover the full order, a skipped middle step,
 * a CHE starting at the parallel buffer, an abort through a named handler extension, and a work
 * assignment given the key -1.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtReposDest;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvReposComplete;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToRepos;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class AgvRepositionTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForReposition {

    public AgvRepositionTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * The base class obtains its reposition data from here.
     */
    @Override
    protected BaseRepositionTestData getTestData() {
        return BasicAgvRepositionTestData.getTestData();
    }

    /**
     * The key -1L is used with no test entities created. Each handler is run with the extra false
     * argument, and HandleAgvExitedOrigin is not exercised.
     */
    public void testNonExistentWorkAssignment() {
        Map<String, Object> inMap = handlerInputMap(-1L);
        assertHandlerRunsOk(new HandleAgvTravelToRepos(), inMap, false);
        assertHandlerRunsOk(new HandleAgvAtReposDest(), inMap, false);
        assertHandlerRunsOk(new HandleAgvReposComplete(), inMap, false);
    }

    public void testAllTasksInOrder() {
        createTestEntities();
        // The starting state after dispatch is UNKNOWN, PLANNED and IDLE, with no job step
        // projections for the work assignment yet.
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertJspForWa(_data.getWaGkey(), false);

        startHibernate();
        // The gkey is read inside a session and kept as a Serializable, so the handlers receive
        // only the key.
        Serializable waGkey = _data.getWaGkey();
        endHibernate();

        Map<String, Object> inMap = handlerInputMap(waGkey);
        // The RPSN event must be absent before the travel handler runs and present after it.
        assertEcEvent("RPSN", false);
        assertHandlerRunsOk(new HandleAgvTravelToRepos(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
        assertEcEvent("RPSN", true);
        // CLTZ01 is the last known position, as a transfer point after travel and then as a
        // transfer zone after exiting the origin. After completion it is transfer point 02WS.
        assertReposCheLastKnownPosIsTp("CLTZ01");
        assertJspForWa(waGkey, true);

        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
        assertReposCheLastKnownPosIsTz("CLTZ01");

        assertHandlerRunsOk(new HandleAgvAtReposDest(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        assertHandlerRunsOk(new HandleAgvReposComplete(), inMap);
        assertWaDiCheStates(WaStatusEnum.COMPLETED, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);

        assertReposCheLastKnownPosIsTp("02WS");
    }

    /**
     * Going straight from travel to completion still reaches COMPLETED, COMPLETE and IDLE.
     */
    public void testSkipMiddleTask() {
        createTestEntities();
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        startHibernate();
        Serializable waGkey = _data.getWaGkey();
        endHibernate();

        Map<String, Object> inMap = handlerInputMap(waGkey);
        assertEcEvent("RPSN", false);
        assertHandlerRunsOk(new HandleAgvTravelToRepos(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
        assertEcEvent("RPSN", true);

        assertHandlerRunsOk(new HandleAgvReposComplete(), inMap);
        assertWaDiCheStates(WaStatusEnum.COMPLETED, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    }

    public void testAtPbBeforeStartOfRepos() throws Exception {
        createTestEntities();
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        startHibernate();
        // Passing a null from-state puts the CHE at ATPARALLELBUFFER before any handler runs. The
        // expected last known positions in this test are null, unlike CLTZ01 and 02WS in the full
        // run.
        getControlManager().advanceCheJobStepState(_data.getChe(), (CheJobStepStateEnum) null, CheJobStepStateEnum.ATPARALLELBUFFER);
        Serializable waGkey = _data.getWaGkey();
        endHibernate();

        Map<String, Object> inMap = handlerInputMap(waGkey);
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.ATPARALLELBUFFER);
        assertEcEvent("RPSN", false);
        assertReposCheLastKnownPosIsTp(null);

        assertHandlerRunsOk(new HandleAgvTravelToRepos(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
        assertEcEvent("RPSN", true);

        assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
        assertReposCheLastKnownPosIsTz(null);

        assertHandlerRunsOk(new HandleAgvAtReposDest(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        assertHandlerRunsOk(new HandleAgvReposComplete(), inMap);
        assertWaDiCheStates(WaStatusEnum.COMPLETED, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertReposCheLastKnownPosIsTp(null);
    }

    public void testAbortRepositionMove() {
        createTestEntities();
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        startHibernate();
        Serializable waGkey = _data.getWaGkey();
        endHibernate();

        Map<String, Object> inMap = handlerInputMap(waGkey);
        assertHandlerRunsOk(new HandleAgvTravelToRepos(), inMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        // The abort handler is invoked by name as an extension. It must leave ABORTED, CANCELED
        // and IDLE, and raise an ABUL event for the CHE's name.
        assertTaskHandlerExtensionRunsOk("HandleAgvOrderAborted", inMap);
        assertWaDiCheStates(WaStatusEnum.ABORTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);

        assertEcEvent(_data.getCheName(), "ABUL", true);
    }

    /**
     * The check runs inside a yard-1111 session, and inExist selects whether projections must
     * exist or be absent.
     */
    private void assertJspForWa(@NotNull final Serializable inWaGkey, final boolean inExist) {
        sessionForYard1111().invokeRunnable(() -> {
            assertEquals("Expecting job step projections should be exist for " + inWaGkey, inExist, JobStepProjection.doesJspExistForWa(inWaGkey));
        }).throwIfError();
    }

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        // The logging level is raised after the base setUp has run.
        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    private void createTestEntities() {
        resetTestData();
        // A BizViolation makes the test fail through failOnException, and the finally block closes
        // the session on both the normal and the failing path.
        try {
            startHibernateAtYard1111();
            _data.dispatchDi();
 	} catch (BizViolation bv) {
 	    failOnException("createTestEntities", bv);
 	    return;
 	} finally {
            endHibernate();
        }
    }

    private void resetTestData() {
        try {
            startHibernateAtYard1111();
            // _data is replaced before reset, so each test starts from newly fetched and reset
            // data rather than the previous test's instance.
            _data = BasicAgvRepositionTestData.getTestData();
            _data.reset();
 	} catch (BizViolation inViolation) {
 	    failOnException("resetTestData", inViolation);
 	    return;
 	} finally {
            endHibernate();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AgvRepositionTaskHandlerSaTestSuite.class);
}
