/*
 * Tests that the cancel and hard-cancel task handlers for Agv, Asc and Ash equipment leave the
 * carrying equipment idle and working, and that a cancel is refused once the container has been
 * loaded, unless the equipment is out of service. Each test first rebuilds its entities through
 * createTestEntities, then builds a handler input map keyed by a work assignment gkey and runs
 * handlers in order through assertHandlerRunsOk. After that it checks work assignment, work
 * instruction and equipment states. Entity access is wrapped in startHibernateAtYard1111 and
 * endHibernate pairs, and the inherited _data object carries the test data across those sessions.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvCancelAccepted;
import com.talbero.control.business.taskhandlers.agv.HandleAgvHardCancel;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvRequestCancel;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.asc.HandleAscCancelAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscHardCancel;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshCancelAccepted;
import com.talbero.control.business.taskhandlers.ash.HandleAshHardCancel;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshLoadedAtAsc;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshRequestCancel;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToLoad;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * The inherited _data field holds the current job test data, and every scenario reads its carry
 * equipment and work assignment through it.
 */
public class CancelTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

    /**
     * Passes the test name straight to the base test case.
     */
    public CancelTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    //----------------------------------------------------------------------------------
    // Setup/tearDown
    //----------------------------------------------------------------------------------

    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        // The base setup runs first, so the logger level and yard model set below are applied on
        // top of it.
        super.setUp();
        LOGGER.setLevel(Level.DEBUG);
        // Switches the yard model to YARD_MODEL_CODE before any session is opened, so every later
        // session at yard 1111 sees that model.
        changeModelForYard1111(YARD_MODEL_CODE);
        // The session is opened and closed at once, so no session is still open when the first
        // test starts.
        startHibernateAtYard1111();
        endHibernate();
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    // ---------------------------------------------------------------------
    @Override
    protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
        // Builds the basic inter-block job data and prepares its yard and equipment before handing
        // it to the base class.
        BaseSingleCntrMoveTestData data = BasicInterBlockJobTestData.getTestData();
        data.initYardAndChes();
        return data;
    }


    //----------------------------------------------------------------------------------
    // Helper methods
    //----------------------------------------------------------------------------------

    void createTestEntities(boolean inRequiresTlsTestData) {
        try {
            startHibernateAtYard1111();
            ControlTestUtils.createBerth();

            if (inRequiresTlsTestData) {
                if (_data == null) {
                    _data = TlsInterblockJobTestData.getTestData();
                    _data.initYardAndChes();
                }
            } else {
                // The non-Tls path always goes through activateInitializedGlobalData, even if
                // _data is already set.
                activateInitializedGlobalData();
            }
            // Sets the equipment back to WORKING, because testCancellationDueToCheStatus leaves it
            // OUTOFSERVICE and verifyCancel expects WORKING.
            _data.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
            // Places the carry equipment at the origin transfer zone position as a yard position
            // for a BASIC20 length, using the facility and yard of the current thread context.
            LocPosition chePos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), _data.getOriginTzPosition(), null, EquipBasicLengthEnum.BASIC20);
            _data.getCarryChe().setCheLastKnownLocPos(chePos);

            // Purging earlier moves and history lets one test call this method several times, as
            // testCancelAshInOrder does, with each scenario starting clean.
            _data.purgeMovesAndHistory();
            _data.initUnits();
            // Ends the session that holds the setup changes and opens a new one, so the dispatch
            // runs in its own session.
            endHibernate();
            startHibernateAtYard1111();
            _data.dispatchCarryWi();
            _data.getMoveTo1stTz();

        } catch (BizViolation bv) {
            // A BizViolation fails the test; the finally block still ends the open session.
            failOnException("createTestEntities", bv);
        } finally {
            endHibernate();
        }

    }

     public void testNonExistentWorkAssignment() {

        // A gkey of -1 matches no work assignment, and the false argument makes the handler run an
        // expected failure.
        Map<String, Object> inMap = handlerInputMap(-1L);

        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap, false);

    }

    /**
     * Cancels the carry work assignment directly, with no order steps run first.
     */
    public void testCancelAgvSimple() {
        createTestEntities(false);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap);
        verifyCancel(false);
    }

    /**
     * The Asc handlers work on the work assignment of the work instruction before the carry one,
     * so that gkey is read in its own session first.
     */
    public void testCancelAscSimple() {
        createTestEntities(false);
        Long putWaGkey;
        try {
            startHibernateAtYard1111();
            putWaGkey = _data.getCarryWi().getPreviousWorkInstruction().getWiCheWorkAssignment().getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        Map<String, Object> inMap = handlerInputMap(putWaGkey);

        assertHandlerRunsOk(new HandleAscCancelAccepted(), inMap);
        // True is forwarded to assertEcEvent, because this cancel comes from the Asc side.
        verifyCancel(true);
    }

    /**
     * Same setup as testCancelAgvSimple, but the hard cancel handler is used.
     */
    public void testHardCancelAgvSimple() {
        createTestEntities(false);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

        assertHandlerRunsOk(new HandleAgvHardCancel(), inMap);
        verifyCancel(false);
    }

    /**
     * Hard-cancel counterpart of testCancelAscSimple, on the same earlier work assignment.
     */
    public void testHardCancelAscSimple() {
        createTestEntities(false);

        Long putWaGkey;
        try {
            startHibernateAtYard1111();
            putWaGkey = _data.getCarryWi().getPreviousWorkInstruction().getWiCheWorkAssignment().getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        Map<String, Object> inMap = handlerInputMap(putWaGkey);

        assertHandlerRunsOk(new HandleAscHardCancel(), inMap);
        verifyCancel(true);
    }

    /**
     * Ash tests pass true so that createTestEntities builds Tls data.
     */
    public void testHardCancelAshSimple() {
        createTestEntities(true);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

        assertHandlerRunsOk(new HandleAshHardCancel(), inMap);
        verifyCancel(false);
    }

    public void testCancelAshSimple() {
        createTestEntities(true);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

        assertHandlerRunsOk(new HandleAshCancelAccepted(), inMap);
        verifyCancel(false);
    }
    /**
     * Each block rebuilds the entities and advances the Ash order one step further before
     * cancelling. Cancels after initialize, sent, travel and at-ASC all succeed, but once loaded
     * at the Asc the cancel fails and the states stay untouched.
     */
    public void testCancelAshInOrder() {
        createTestEntities(true);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAshRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAshCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(true);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAshRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAshCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(true);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAshRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAshCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(true);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAshRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAshCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(true);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
        // Error by cancel as the container has crossed the SA point
        assertHandlerRunsOk(new HandleAshRequestCancel(), inMap, false);
        // Cancel accepted is also expected to fail here, since the request was refused.
        assertHandlerRunsOk(new HandleAshCancelAccepted(), inMap, false);
        // untouched
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


        // Last block: the container really is transferred and a laden vehicle dispatched before
        // the cancel is tried.
        createTestEntities(true);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
        // Completes the Asc transfer onto the vehicle before the loaded event, so
        // HandleAshLoadedAtAsc works with the container on board.
        completeAscTransferContainerOnAgv();
        assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
        assertLadenItvDispatched();
        // Agv cancel handlers run against the Ash job here, and both are expected to fail; the
        // work assignment is then expected in UNKNOWN rather than COMPLETED.
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap, false);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap, false);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // Removes all Ahts left by the dispatches in this test, in a session of its own.
        startHibernateAtYard1111();
        ControlTestUtils.purgeAllAhts();
        endHibernate();
    }

    /**
     * Same ladder of steps as testCancelAshInOrder, but for the Agv handlers on non-Tls data.
     */
    public void fixmetestCancelAgvInOrder() {
        createTestEntities(false);

        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(false);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(false);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(false);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap);
        verifyCancel(false);

        createTestEntities(false);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        // Error by cancel as the container has crossed the SA point
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap, false);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap, false);
        // untouched
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        createTestEntities(false);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        completeAscTransferContainerOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertLadenItvDispatched();
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap, false);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap, false);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    }

    /**
     * Shows that an out-of-service equipment status lets a cancel through. Before loading, the
     * work assignment ends REJECTED and the instruction goes back to PLANNED with no suspend
     * state. After loading, the cancel succeeds too, where testCancelAshInOrder expects failure,
     * but the instruction stays CARRY_UNDERWAY with SYSTEM_BYPASS.
     */
    public void testCancellationDueToCheStatus() {
        createTestEntities(false);
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        startHibernateAtYard1111();
        // Marks the equipment out of service in a session of its own, so the next handler sees the
        // committed status.
        _data.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
        endHibernate();
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap);
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);


        createTestEntities(false);

        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        completeAscTransferContainerOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertLadenItvDispatched();
        startHibernateAtYard1111();
        // Sets the carry work assignment to ACCEPTED and the equipment out of service before the
        // cancel, for the loaded case.
        _data.getCarryWaFromWi().setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        _data.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
        // The gkey is read while the session is open, and the map is built after the session ends.
        Serializable waGkey = _data.getCarryWaFromWi().getWorkassignmentGkey();
        endHibernate();
        inMap = handlerInputMap(waGkey);
        // The explicit true expects success even though the container is already loaded.
        assertHandlerRunsOk(new HandleAgvRequestCancel(), inMap, true);
        assertHandlerRunsOk(new HandleAgvCancelAccepted(), inMap, true);
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

    }


    //----------------------------------------------------------------------------------
    // Helper methods go below here
    //----------------------------------------------------------------------------------

    void verifyCancel(boolean inIsTestForASC) {
        startHibernateAtYard1111();
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        assertEquals(CheStatusEnum.WORKING, _data.getCarryChe().getCheStatusEnum());
        assertEcEvent(_data.getFetchCheName(), "ABCN", inIsTestForASC);
        endHibernate();
    }

    //----------------------------------------------------------------------------------

    private static boolean _tlsDataYardInitialized = false;
    /**
     * The yard model code that setUp switches to before the tests run.
     */
    private static final String YARD_MODEL_CODE = "69090";
    /**
     * Set to DEBUG in setUp.
     */
    private static final Logger LOGGER = Logger.getLogger(CancelTaskHandlerSaTestSuite.class);

}
