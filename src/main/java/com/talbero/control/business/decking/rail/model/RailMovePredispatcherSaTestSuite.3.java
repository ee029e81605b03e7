package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerInvoker;
import com.talbero.control.business.rail.DefaultRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveContext;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.BaseSolveContext;
import java.util.List;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;

/**
 * Tests for the rail move predispatcher.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {

    /**
     * Fixture data; work instructions are looked up from it by key, and its full map drives the
     * per-run check loops.
     */
    private RgcSchedulerTestData _data;

    /**
     * Tier the mock decker reports as chosen for the one move it decks successfully, rlodWi11.
     */
    private static final Long RLOD_11_TZ_TIER = 2L;
    /**
     * Tier reported for rdscWi1, which is also reported as a failure to deck.
     */
    private static final Long RDSC_1_TZ_TIER = 1L;

    private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);

    /**
     * Tests that the TZ decker is not invoked when no moves are eligible for TZ decking or when the predispatcher is misconfigured.
     *
     * @throws Exception
     */
    public void testNoTzDeckerInvokedIfTrackPlanMisconfiguredInPredispSolution() throws Exception {

        LOGGER.info("");
        LOGGER.info("1. TZ decker not invoked for correctly configured predispatcher when no moves are eligible for TZ-decking with no active WQs");
        LOGGER.info("");

        startHibernateAtYard1111();

        //Initially, it is expected that there are no Wis with WqFlagMaxMovesSplitAtRailTz flag, which limits the amount of moves to process at the rail TZ.
        assertCountOfRailTzDeckingCandidateWis(0);

        //create a mock TZ decker invoker, which should not be invoked,...
        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        // invoke() throws, so any call aborts the solve and fails the test. verify() is never
        // called, so making no call at all is the passing case.
        EasyMock.expect(mockInvoker.invoke()).andThrow(new RuntimeException("Unexpected invocation of TZ decker"));
        EasyMock.replay(mockInvoker);

        //run predispatcher when expecting no TZ decking to occur due to no moves eligible for TZ decking
        runCustomSolver(mockInvoker);

        //set all WQs to active state
        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs, rail TZ decker does not get invoked, because predispatcher is misconfigured");
        LOGGER.info("");

        //make sure loads and discharges are also included in the test for a more realistic sitaution
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        // The list must be non-empty here so that step 2 passes only because of the solve context,
        // not because there is nothing to deck.
        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        assertTrue("expecting non-empty list form listRailTzDeckingCandidateWis()", !wisToTzDeck.isEmpty());

        // Both contexts, one built with -1 and one with null, must leave the decker uninvoked even
        // though candidates exist. Both reuse the same throwing mock.
        IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(Long.valueOf(-1));
        ((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", mockInvoker);
        runCustomSolver(solveContext);

        IRailMovePredispatcherSolveContext solveContext2 = new DefaultRailMovePredispatcherSolveContext(null);
        ((BaseSolveContext) solveContext2).setProperty("RAIL_TZ_DECKER_INVOKER", mockInvoker);
        runCustomSolver(solveContext2);

        endHibernate();
    }

    /**
     * Test that no service events are generated for moves that are not decked due to timeout.
     *
     * @throws Exception
     */
    public void testNoServiceEventsFromTimeOutsWithMockTzDecker() throws Exception {
        startHibernateAtYard1111();

        LOGGER.info("");
        LOGGER.info("Testing that no service events are generated for moves that are not decked due to timeout...");
        LOGGER.info("1. Some rail discharge and rail load moves (for regular and TBD units) ready to be split at rail TZ");
        LOGGER.info("");

        //make sure discharges are included in the list of eligible moves:
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        WorkInstruction rdscWi1 = _data.getWorkInstruction("TEST050505");
        assertNotNull(rdscWi1);
        assertWiIsNotSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        assertWiIsEligibleForRailTzDecking(rdscWi1);
        assertWiIsInRailTzDeckingCandidateList(rdscWi1);

        WorkInstruction rlodWi11 = _data.getWorkInstruction("TEST040404");
        assertNotNull(rlodWi11);
        assertWiIsNotSplitAtRailTz(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");
        assertWiIsEligibleForRailTzDecking(rlodWi11);
        assertWiIsInRailTzDeckingCandidateList(rlodWi11);

        WorkInstruction rlodWi12 = _data.getWorkInstruction("TEST040405");
        assertNotNull(rlodWi12);
        assertWiIsNotSplitAtRailTz(rlodWi12, "Y-YRD1111-RT0012.1", "R-RCRA2-1B1");
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);

        // The TBD rail load is created in this session. Ending the session below makes it visible
        // to the solver's session.
        WorkInstruction tbdWi1 = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ_TBD");
        assertWiIsEligibleForRailTzDecking(tbdWi1);
        assertWiIsInRailTzDeckingCandidateList(tbdWi1);

        // Restarting the session separates fixture setup from the solver run. Only gkeys of these
        // instances are used later, in the recorded expectations.
        endHibernate();

        startHibernateAtYard1111();

        IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);

        // rdscWi1 fails without a timeout, so an FTD event is expected for it. anyTimes lets the
        // solver query it any number of times across both runs.
        EasyMock.expect(mockComplEvent.isFailToDeck(rdscWi1.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        //Never specify rdscWi1 to have failed due to a timeout
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        // The slot and stack given for a failed move should not count as a placement. rdscWi1 must
        // still end up not split.
        EasyMock.expect(mockComplEvent.getChosenSlot(rdscWi1.getWiGkey())).andReturn("R001005.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rdscWi1.getWiGkey())).andReturn(getYardStackGkey("R001005.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_TIER).anyTimes();
        //all methods called in arbitrary order.

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        // rlodWi11 is the only success, and the only move expected to be split. rlodWi12 and
        // tbdWi1 name the same slot but fail, so the slot is never claimed twice.
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi11.getWiGkey())).andReturn("R001001.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi11.getWiGkey())).andReturn(getYardStackGkey("R001001.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_TIER).anyTimes();
        //all methods called in arbitrary order.

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi12.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        //for fail to deck decisions, do specify a chosen tier/slot, but not the rest of the TZ information
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi12.getWiGkey())).andReturn("R001001.1").anyTimes();
        // A null stack gkey on a non-timeout failure must not suppress the FTD event; rlodWi12 is
        // still expected to get one.
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi12.getWiGkey())).andReturn(null).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi12.getWiGkey())).andReturn(Long.valueOf(1L)).anyTimes();
        //all methods called in arbitrary order.

        EasyMock.expect(mockComplEvent.isFailToDeck(tbdWi1.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(tbdWi1.getWiGkey())).andReturn("R001001.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(tbdWi1.getWiGkey())).andReturn(null).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(tbdWi1.getWiGkey())).andReturn(Long.valueOf(1L)).anyTimes();
        //all methods called in arbitrary order.

        //all other candidate work instructions fail to deck due to a timeout
        List<WorkInstruction> wisTodeck = listRailTzDeckingCandidateWis();

        // Only the two failure queries are recorded for the remaining candidates. A plain
        // createMock rejects unrecorded calls, so the solver must not ask for a chosen slot, stack
        // or tier of a move that timed out.
        for (WorkInstruction wi : wisTodeck) {

            if (wi.equals(rdscWi1) || wi.equals(rlodWi11) || wi.equals(rlodWi12) || wi.equals(tbdWi1)) {
                // since expectations for these work instructions have already been set before, skip them and set defaults for others:
                continue;
            }

            // These timed-out failures are expected to produce no FTD event, unlike rdscWi1,
            // rlodWi12 and tbdWi1.
            EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        }

        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        // anyTimes is required because the same invoker is run twice, in steps 2 and 3.
        EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();

        //now we can actually replay the mocks
        EasyMock.replay(mockComplEvent, mockInvoker);

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, results in only the necessary FTD events");
        LOGGER.info("");

        runCustomSolver(mockInvoker);

        //evict object to ensure recent changes are read (if the changes are rolled back we won't see them!)
        endHibernate();
        // The session is closed after the solve and a new one opened before refreshing, so only
        // committed results are asserted.
        LOGGER.info("");
        startHibernateAtYard1111();

        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);

            //since they failed to deck we should see an FTD for them
            if (wi.equals(rdscWi1) || wi.equals(rlodWi12)) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was not decked and a service event generated - as expected...");
            } else if (wi.equals(rlodWi11)) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was decked  - as expected...");
            } else {
                // wisTodeck was captured before the run, so membership reflects the candidates the
                // mock was primed for.
                if (wisTodeck.contains(wi)) {
                    assertWiIsNotSplitAtRailTz(wi);
                    //no FTD events for mock TZ decks due to a simulated timeout
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was in candiadate list but TZ Decker Timed out and " + "" +
                            "no service event was generated - as expected...");
                } else if (wi.getWiMoveKind() != WiMoveKindEnum.YardMove) {
                    assertWiIsNotSplitAtRailTz(wi);
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was skipped for decking and no service event was generated - as " +
                            "expected...");
                }
            }
        }

        // tbdWi1 is checked after the loop. It expects an FTD event, like the other non-timeout
        // failures.
        assertWiIsNotSplitAtRailTz(tbdWi1);
        assertFtdServiceEventExistsForWi(tbdWi1);
        LOGGER.info("wi: " + tbdWi1.describeWi() + " was not decked and a service event generated - as expected...");
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs once more, does not result in duplicate FTD events");
        LOGGER.info("");

        // The rerun returns the same decker outcomes. Its checks repeat those of step 2, so a
        // second solve must not change which moves have FTD events or are split.
        runCustomSolver(mockInvoker);

        //evict object to ensure recent changes are read (if the changes are rolled back we won't see them!)
        endHibernate();
        LOGGER.info("");
        startHibernateAtYard1111();

        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);

            //since they failed to deck we should see an FTD for them
            if (wi.equals(rdscWi1) || wi.equals(rlodWi12)) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was not decked and a service event generated - as expected...");
            } else if (wi.equals(rlodWi11)) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was decked  - as expected...");
            } else {
                if (wisTodeck.contains(wi)) {
                    assertWiIsNotSplitAtRailTz(wi);
                    //no FTD events for mock TZ decks due to a simulated timeout
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was in candiadate list but TZ Decker Timed out and " + "" +
                            "no service event was generated - as expected...");
                } else if (wi.getWiMoveKind() != WiMoveKindEnum.YardMove) {
                    assertWiIsNotSplitAtRailTz(wi);
                    assertFtdServiceEventDoesNotExistForWi(wi);
                    LOGGER.info("wi: " + wi.describeWi() + " was skipped for decking and no service event was generated - as " +
                            "expected...");
                }
            }
        }

        assertWiIsNotSplitAtRailTz(tbdWi1);
        assertFtdServiceEventExistsForWi(tbdWi1);
        LOGGER.info("wi: " + tbdWi1.describeWi() + " was not decked and a service event generated - as expected...");
        endHibernate();

        LOGGER.info("");
    }

    /**
     * Tests that only YardMoves(cross-tracks) and rail moves configured for the TZs will be split at rail TZs.
     *
     * @throws Exception
     */
    public void testPredispatchAllMoveKindsWithSystemRailTzDecker() throws Exception {
        startHibernateAtYard1111();

        // Cap on cross-track moves per WQ split at the rail TZ. Steps 2 to 5 still leave them
        // unsplit, because no TZ allows YardMove until step 6.
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(10);
        // Origin yard position used for TBD units; both TBD work instructions below depend on it.
        overrideDefaultOriginYardPosNameForTbdu("EH1");

        WorkInstruction crtrWi1 = _data.getWorkInstruction("TEST060101");
        WorkInstruction tbdYardWi = createTbduYardWi("2200", "RT0093.1", "CTQ1");
        WorkInstruction tbdRlodWi = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ_TBD");

        // YARD WQs are activated too, so the cross-track moves are candidates, not skipped.
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD, WqTypeEnum.YARD);

        LOGGER.info("");
        LOGGER.info("1. Rail moves ready to be split at rail TZ");
        LOGGER.info("");

        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsNotSplitAtRailTz(wi);
            }
        }

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs, no rail moves are split because no TZs have proper move kinds allowed");
        LOGGER.info("");

        // With only Other allowed, no TZ accepts a rail move. Every rail load and discharge is
        // expected to fail to deck and get an FTD event.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.Other);
        LOGGER.info("");

        // The TZ configuration is committed before the solver runs in a fresh session.
        endHibernate();
        startHibernateAtYard1111();

        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);
        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);
        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsNotSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs, splitting only the rail discharges because that's the only move kinds allowed on TZs");
        LOGGER.info("");

        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailDisch);
        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);
            // With only RailDisch allowed, discharges are split with no FTD event, while loads
            // stay unsplit and get one.
            if (wi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
            } else if (wi.getWiMoveKind() == WiMoveKindEnum.RailLoad) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);
        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);
        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsNotSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("4. All TZs are set to allow both the rail loads and the rail discharges.");
        LOGGER.info("Rail predispatcher runs with MaxLoadMovesPerWqToSplitAtRailTz = 2, splitting 2 rail loads in each WQ.");
        LOGGER.info("");

        // With a cap of 2, only the first two loads of each WQ are split. For example, loads at
        // sequence 1 and 2 are split, and 3 and up are not.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(2);
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);
        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {

            HibernateApi.getInstance().refresh(wi);

            // The check relies on sequences numbering loads from 1 within each WQ, matching the
            // cap of 2.
            if (wi.getWiMoveKind() == WiMoveKindEnum.RailLoad && wi.getWiSequence() > 2) {
                assertWiIsNotSplitAtRailTz(wi);
            } else if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                assertWiIsSplitAtRailTz(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);
        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);
        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher runs with MaxLoadMovesPerWqToSplitAtRailTz set to default, splitting the rest of the rail loads.");
        LOGGER.info("");
        // Raising the cap to 10 lets the loads left over from step 4 be split in this run.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(10);
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {

            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsSplitAtRailTz(wi);
            }
        }
        HibernateApi.getInstance().refresh(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1);

        HibernateApi.getInstance().refresh(tbdYardWi);
        assertYardWiIsNotSplitAtRailTz(tbdYardWi);

        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsSplitAtRailTz(tbdRlodWi);

        LOGGER.info("");
        LOGGER.info("6. TZs are set to allow yard moves too, which enables splitting of cross-track moves.");
        LOGGER.info("");
        // Allowing YardMove is what enables cross-track splitting. Both yard work instructions
        // stay unsplit until this step.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch, WiMoveKindEnum.YardMove);
        endHibernate();

        startHibernateAtYard1111();

        runCustomSolver();
        LOGGER.info("");
        HibernateApi.getInstance().refresh(crtrWi1);
        // A split cross-track move is checked by the transfer preceding the RGC move, not by
        // assertWiIsSplitAtRailTz.
        assertTransferPrecedesRgcWi(crtrWi1);

        HibernateApi.getInstance().refresh(tbdYardWi);
        assertTransferPrecedesRgcWi(tbdYardWi);

        HibernateApi.getInstance().refresh(tbdRlodWi);
        assertWiIsSplitAtRailTz(tbdRlodWi);

        endHibernate();
    }

    /**
     * Tests rail transfer WQ naming when the split is neither side, move kind nor train visit dependent.
     *
     * @throws Exception
     */
    public void testAdvancedNamingDefaultCase() throws Exception {
        // With side, move kind and train visit dependence all off, every rail transfer WQ is
        // expected under the single name RAIL_TRANSFER.
        setTransferQueueSplitSideDependent(false);
        setTransferQueueSplitMoveKindDependent(false);
        setTransferQueueSplitTrainVisitDependent(false);

        // Arguments come in triples: work instruction key, slot and expected WQ name. They cover
        // two loads, one TBD load and two discharges placed at slots on opposite sides of the
        // tracks.
        runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks("TEST040404", "R001001.1", "RAIL_TRANSFER",
                "TEST040405", "E011001.1", "RAIL_TRANSFER",
                "TEST_TBD1", "R001002.1", "RAIL_TRANSFER",
                "TEST050505", "R001005.1", "RAIL_TRANSFER",
                "TEST050509", "E011001.1", "RAIL_TRANSFER");
    }

}
