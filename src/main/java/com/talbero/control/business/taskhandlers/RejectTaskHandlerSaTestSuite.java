/*
 * Tests that the AGV and ASC order-rejected task handlers leave the work assignment, work
 * instruction and CHE in the expected states. Each test rebuilds its entities through
 * createTestEntities. That method purges and re-creates units in one Hibernate session, then
 * dispatches the carry WI in a second session. Handlers then run in sequence through
 * assertHandlerRunsOk, with an input map keyed by a work assignment gkey. verifyReject or
 * verifyRejectForPutChe checks the outcome, and the expected CHE job step depends on whether the
 * CHE is laden. Each check opens and ends its own session through startHibernateAtYard1111 and
 * endHibernate.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderRejected;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderRejected;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class RejectTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

    public RejectTaskHandlerSaTestSuite(String inS) {
        super(inS);
    }

    @BeforeTest
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Raises only this suite's class logger to DEBUG, after the base setup has run.
        LOGGER.setLevel(Level.DEBUG);
    }

    @AfterTest
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @Override
    protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
        // The shared inter-block test data must have its yard and CHEs initialized before the base
        // class works with it.
        final BaseSingleCntrMoveTestData data = BasicInterBlockJobTestData.getTestData();
        data.initYardAndChes();
        return data;
    }

    /**
     * The first session is ended before dispatch so that dispatch runs in a fresh session against
     * the re-created units. A BizViolation fails the test, and the finally block ends whichever
     * session is open.
     */
    void createTestEntities() {
        try {
            startHibernateAtYard1111();
            // Activation comes first so that the purge and re-creation work on live entities
            // rather than ones left over from a previous test.
            activateInitializedGlobalData(); //reacquire data entities
            _data.purgeMovesAndHistory();
            _data.initUnits(); //re-create work instructions
            endHibernate();
            startHibernateAtYard1111();
            // Dispatches the carry WI and then runs the data's getMoveTo1stTz step, leaving the
            // carry work assignment ready for the AGV handlers.
            _data.dispatchCarryWi();
            _data.getMoveTo1stTz();
        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
        } finally {
            endHibernate();
        }
    }

    public void testNonExistentWorkAssignment() {
        // A gkey of -1 matches no work assignment. The false flag marks handlers that are not
        // expected to run ok, as for the loaded AGV further down.
        Map<String, Object> inMap = handlerInputMap(-1L);
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap, false);
        assertHandlerRunsOk(new HandleAscOrderRejected(), inMap, false);
        assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    }

    public void testRejectAgvSimple() {
        createTestEntities();
        // Rejects straight after dispatch, before any other AGV handler has run.
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap);
        verifyReject();
    }

    public void testRejectAscSimple() {
        createTestEntities();
        startHibernateAtYard1111();
        // The put WI is the carry WI's previous work instruction. Only its gkeys are kept, so they
        // stay usable after the session ends.
        Long putWiGkey = _data.getCarryWi().getPreviousWorkInstruction().getWiGkey();
        Long putCheGkey = _data.getCarryWi().getPreviousWorkInstruction().getWiChe().getCheGkey();
        Long putWaGkey = _data.getCarryWi().getPreviousWorkInstruction().getWiCheWorkAssignment().getWorkassignmentGkey();
        endHibernate();
        Map<String, Object> inMap = handlerInputMap(putWaGkey);
        assertHandlerRunsOk(new HandleAscOrderRejected(), inMap);
        // The reject goes to the put work assignment, so its own WI and CHE are checked rather
        // than the carry ones.
        verifyRejectForPutChe(false, putWaGkey, putWiGkey, putCheGkey);
    }

    public void testRejectAgvInOrder() {
        // Each round rebuilds the entities and advances the AGV order one more step before
        // rejecting. Up to the at-ASC step, the reject must reach the states checked by
        // verifyReject.
        createTestEntities();
        Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap);
        verifyReject();

        createTestEntities();
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap);
        verifyReject();

        createTestEntities();
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap);
        verifyReject();

        createTestEntities();
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap);
        verifyReject();

        createTestEntities();
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        // once loaded, the reject is not expected to run ok
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap, false);

        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        createTestEntities();
        inMap = handlerInputMap(_data.getCarryWaGkey());
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
        assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
        // Completing the ASC transfer before the loaded handler makes the AGV laden, so a laden
        // ITV dispatch follows, which assertLadenItvDispatched checks.
        completeAscTransferContainerOnAgv();
        assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
        assertLadenItvDispatched();
        startHibernateAtYard1111();
        // The carry work assignment is read again from the WI inside a session because the laden
        // dispatch replaced it, and the next handlers must use its gkey.
        inMap = handlerInputMap(_data.getCarryWaFromWi().getWorkassignmentGkey());
        endHibernate();
        assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
        assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
        //Now reject
        assertHandlerRunsOk(new HandleAgvOrderRejected(), inMap);
        // Rejecting the laden order keeps the WI at CARRY_UNDERWAY, sets it to SYSTEM_BYPASS and
        // leaves the CHE IDLE.
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
    }

    /**
     * Hydrates the CHE in its own session and returns ControlUtils' laden check, so callers need
     * no open session.
     */
    boolean isLaden(@NotNull Long inCheGkey) {
        startHibernateAtYard1111();
        boolean isLaden = ControlUtils.isTheCheLaden(Che.hydrate(inCheGkey));
        endHibernate();
        return isLaden;
    }

    /**
     * A rejected put keeps the work assignment REJECTED and the WI PLANNED with SYSTEM_BYPASS. The
     * CHE step is EMPTYTOROW if the CHE is still laden and IDLE otherwise.
     */
    void verifyRejectForPutChe(boolean inPerformedMoveToTz, Long inWaGkey, Long inWiGkey, Long inCheGkey) {
        if (isLaden(inCheGkey)) {
            assertWaWiCheStates(inWaGkey, inWiGkey, inCheGkey, WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.EMPTYTOROW);
        } else {
            assertWaWiCheStates(inWaGkey, inWiGkey, inCheGkey, WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        }
        // If the gkey equals the put CHE's gkey the put CHE name is used; any other gkey is taken
        // as the fetch CHE. An ABRJ event must then exist for that name.
        String cheName = inCheGkey.equals(_data.getPutCheGkey()) ? _data.getPutCheName() : _data.getFetchCheName();
        assertEcEvent(cheName, "ABRJ", true);
    }

    void verifyReject() {
        // For the carry CHE, a laden CHE is expected at TOROWTOCOLLECTCNTR, otherwise IDLE. Either
        // way the ABRJ event must exist.
        if (isLaden((Long) _data.getCarryCheGkey())) {
            assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        } else {
            assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
        }
        assertEcEvent(_data.getCarryCheName(), "ABRJ", true);
    }

    /**
     * The data object checks the work assignment status, WI move stage and CHE step, while the
     * suspend state is read by hydrating the WI. The finally block ends the session even when an
     * assertion fails.
     */
    private void assertWaWiCheStates(Long inWaGkey, Long inWiGkey, Long inCheGkey, WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage, WiSuspendStateEnum inExpectedSuspendState, CheJobStepStateEnum inExpectedCheJobStepState) {
        try {
            startHibernateAtYard1111();
            _data.assertWaWiCheStates(inWaGkey, inWiGkey, inCheGkey, inExpectedWaStatus,
                    inExpectedWiMoveStage, inExpectedCheJobStepState);
            assertEquals(inExpectedSuspendState, WorkInstruction.hydrate(inWiGkey).getWiSuspendState());
        } finally {
            endHibernate();
        }
    }

    @Override
    protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
        // Wraps the base check in a session and passes null for the four extra filters, so only
        // CHE name, event type and existence are compared.
        startHibernateAtYard1111();
        assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(RejectTaskHandlerSaTestSuite.class);
}
