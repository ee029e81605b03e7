package com.talbero.control.business.decking.rail.model;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerInvoker;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;

/**
 * Drives the rail predispatcher against mocked transfer zone deckers, so the split outcome is
 * decided only by what each mock reports. Every step runs in its own Hibernate session, so the
 * solver's changes are committed before the next session reads them back.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {

    private RgcSchedulerTestData _data;

    /**
     * Tiers the mocked decker reports per WI. The tests assert that the transfer WI's position
     * tier equals the reported value.
     */
    private static final Long RLOD_11_TZ_TIER = 2L;
    private static final Long RLOD_TBD1_TZ_TIER = 1L;
    private static final Long RLOD_TBD2_TZ_TIER = 1L;
    private static final Long RDSC_1_TZ_TIER = 1L;

    private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);

    public void testPredispatchRailLoadAndDischargeWithMockTzDecker() throws Exception {
        startHibernateAtYard1111();

        LOGGER.info("");
        LOGGER.info("1. Rail discharge and rail load ready to be split at rail TZ");
        LOGGER.info("");

        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        // Rail discharges for WQ RDSC
        WorkInstruction rdscWi1 = _data.getWorkInstruction("TEST050505");
        assertNotNull(rdscWi1);
        assertWiIsNotSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        assertWiIsEligibleForRailTzDecking(rdscWi1);
        assertWiIsInRailTzDeckingCandidateList(rdscWi1);

        // Rail loads for WQ RLOD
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

        endHibernate();

        // add a rail load for a TBD unit
        startHibernateAtYard1111();
        createTbduRlodWi("2200", "RCRA1", "1B1", null);
        endHibernate();

        startHibernateAtYard1111();

        // mock decker output event
        IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);

        EasyMock.expect(mockComplEvent.isFailToDeck(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(rdscWi1.getWiGkey())).andReturn("R001005.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rdscWi1.getWiGkey())).andReturn(getYardStackGkey("R001005.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_TIER).anyTimes();

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi11.getWiGkey())).andReturn("R001001.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi11.getWiGkey())).andReturn(getYardStackGkey("R001001.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_TIER).anyTimes();

        EasyMock.expect(mockComplEvent.isFailToDeck(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(rlodWi12.getWiGkey())).andReturn("R001001.1").anyTimes();
        // A null chosen stack gkey is the only difference from rlodWi11's answer. The test expects
        // rlodWi12 to stay unsplit and to remain a candidate afterwards.
        EasyMock.expect(mockComplEvent.getChosenStackGkey(rlodWi12.getWiGkey())).andReturn(null).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(rlodWi12.getWiGkey())).andReturn(1L).anyTimes();

        // createMock makes a strict-by-default EasyMock mock, which fails on any call it was not
        // told to expect. Every other candidate therefore gets a fail-to-deck answer. The TBD load
        // added above is created before this loop so it is covered if it is listed.
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (wi.equals(rdscWi1) || wi.equals(rlodWi11) || wi.equals(rlodWi12)) {
                continue;
            }
            // all the other WIs fail to deck
            EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        }

        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        // Replay must follow all expectations. anyTimes lets the same mocks answer every later
        // solver run in this test.
        EasyMock.replay(mockComplEvent, mockInvoker);

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, splitting both the rail discharge and the rail load at the rail TZ");
        LOGGER.info("");
        runCustomSolver(mockInvoker);
        endHibernate();

        // the moves have been split at the rail TZ
        LOGGER.info("");
        startHibernateAtYard1111();

        // The WI was loaded in an earlier session and changed by the solver in another, so it must
        // be refreshed before its split state is checked.
        HibernateApi.getInstance().refresh(rdscWi1);
        WorkInstruction rdscWi1TransferWi = assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        assertEquals("tier", RDSC_1_TZ_TIER, rdscWi1TransferWi.getWiPosition().getPosTier());

        HibernateApi.getInstance().refresh(rlodWi11);
        WorkInstruction transferWi = assertWiIsSplitAtRailTz(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");
        assertEquals("tier", RLOD_11_TZ_TIER, transferWi.getWiPosition().getPosTier());

        HibernateApi.getInstance().refresh(rlodWi12);
        assertWiIsNotSplitAtRailTz(rlodWi12);

        endHibernate();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
        LOGGER.info("");

        startHibernateAtYard1111();

        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        // still the same like above, no differences
        HibernateApi.getInstance().refresh(rdscWi1);
        assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-RT0011.1");
        // Once split, neither leg is eligible for decking, so the rerun leaves the split as it
        // was.
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1.getNextWorkInstruction());
        assertUnitIsNotInRailTzDeckingCandidateList("TEST050505");

        HibernateApi.getInstance().refresh(rlodWi11);
        assertWiIsSplitAtRailTz(rlodWi11, "Y-YRD1111-RT0011.1", "R-RCRA1-1B1");
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11.getPreviousWorkInstruction());
        assertUnitIsNotInRailTzDeckingCandidateList("TEST040404");

        rlodWi12 = WorkInstruction.hydrate(rlodWi12.getPrimaryKey());
        assertWiIsNotSplitAtRailTz(rlodWi12);
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);

        endHibernate();

        LOGGER.info("");
        LOGGER.info("4. Rail predispatcher runs, configured to plan back to EC, splitting the rail discharge again with planning back to EC");
        LOGGER.info("");
        // This stays on for steps 4 and 5 and is switched off again at the end of the test.
        setMustPlanDischargesToEcAfterSplit(true);
        startHibernateAtYard1111();

        // delete the already created transfer from first pass
        HibernateApi.getInstance().refresh(rdscWi1TransferWi);
        ArgoUtils.carefulDelete(rdscWi1TransferWi);
        HibernateApi.getInstance().refresh(rdscWi1);

        LocPosition origYardLoc = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
                LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "RT0011.1", null, EquipBasicLengthEnum.BASIC20);
        rdscWi1.updatePosition(origYardLoc);
        endHibernate();

        startHibernateAtYard1111();
        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        HibernateApi.getInstance().refresh(rdscWi1);
        rdscWi1TransferWi = assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-EQPC");
        endHibernate();

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher run, configured to plan back to EC, splitting a rail discharge to EH1 heap without planning back to EC");
        LOGGER.info("");

        startHibernateAtYard1111();
        // delete the already created transfer from previous pass
        HibernateApi.getInstance().refresh(rdscWi1TransferWi);
        ArgoUtils.carefulDelete(rdscWi1TransferWi);
        HibernateApi.getInstance().refresh(rdscWi1);

        // With the destination set to the EH1 heap, the split keeps EH1 as destination even though
        // plan-back-to-EC is still on.
        LocPosition heapYardLoc = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
                LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "EH1", null, EquipBasicLengthEnum.BASIC20);
        rdscWi1.updatePosition(heapYardLoc);
        endHibernate();

        startHibernateAtYard1111();
        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        HibernateApi.getInstance().refresh(rdscWi1);
        rdscWi1TransferWi = assertWiIsSplitAtRailTz(rdscWi1, "R-RCRB1-1B1", "Y-YRD1111-EH1");
        endHibernate();

        setMustPlanDischargesToEcAfterSplit(false);
    }

    public void testPredispatchTbduRailLoadWithMockTzDecker() throws Exception {
        // allow only one load move per WQ to be split at the rail TZ
        overrideMaxLoadMovesPerWqToSplitAtRailTz(1);

        LOGGER.info("");
        LOGGER.info("1. Rail loads for TBD unit ready to be split at rail TZ");
        LOGGER.info("");

        startHibernateAtYard1111();

        // Rail load for a TBD unit in WQ LQ_TBD
        activateWq("LQ_TBD");
        WorkInstruction tbdWi1 = createTbduRlodWi("2200", "RCRA1", "1B1", "LQ_TBD");
        assertWiIsNotSplitAtRailTz(tbdWi1);
        assertWiIsEligibleForRailTzDecking(tbdWi1);
        assertWiIsInRailTzDeckingCandidateList(tbdWi1);
        endHibernate();

        // add second TBD unit, it should not be selected for TZ-DECKING
        startHibernateAtYard1111();
        WorkInstruction tbdWi2 = createTbduRlodWi("2200", "RCRA1", "2B1", "LQ_TBD");
        assertWiIsNotSplitAtRailTz(tbdWi2);
        assertWiIsEligibleForRailTzDecking(tbdWi2);
        // This WI is eligible but not listed, because tbdWi1 already takes the single slot of the
        // WQ push limit.
        assertWiIsNotInRailTzDeckingCandidateList(tbdWi2); // it's not selected because of push-limit (1) by active eligible TBDU: tbdWi1
        endHibernate();

        startHibernateAtYard1111();
        // mock decker output event
        IRailTransferZoneDeckerCompletionEvent mockFdecComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
        // tbdWi2 gets answers even though it should not be asked. This lets the mock answer any
        // call, while the test separately asserts that no FDEC event exists for it.
        EasyMock.expect(mockFdecComplEvent.isFailToDeck(tbdWi1.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockFdecComplEvent.isFailedToDeckDueToTimeout(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();

        EasyMock.expect(mockFdecComplEvent.isFailToDeck(tbdWi2.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(mockFdecComplEvent.isFailedToDeckDueToTimeout(tbdWi2.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();

        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            // all the other WIs also fail to deck
            EasyMock.expect(mockFdecComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockFdecComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        }
        IRailTransferZoneDeckerInvoker fdecMockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        EasyMock.expect(fdecMockInvoker.invoke()).andReturn(mockFdecComplEvent).anyTimes();
        EasyMock.replay(mockFdecComplEvent, fdecMockInvoker);

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, TZ decker fails to deck candidate rail load TBDU, FDEC service events show that");
        LOGGER.info("");

        // Only tbdWi1 can be a candidate under the push limit of 1.
        assertCountOfRailTzDeckingCandidateWis(1);

        runCustomSolver(fdecMockInvoker);
        endHibernate();

        // decking of tbdWi1 was attempted and failed, so there is an FDEC service event for it;
        // tbdWi2 is not a candidate because of the WQ push limit, so decking it is never attempted
        startHibernateAtYard1111();
        assertWiIsNotSplitAtRailTz(tbdWi1);
        // A failed deck without timeout is expected to leave an FDEC service event on the WI.
        assertFtdServiceEventExistsForWi(tbdWi1);

        assertWiIsNotSplitAtRailTz(tbdWi2);
        assertFtdServiceEventDoesNotExistForWi(tbdWi2); // didn't try to deck tbdWi2 at all, should not have exceptions for it
        endHibernate();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs again, splitting one rail load TBDU, the FDEC event is cleared");
        LOGGER.info("");

        startHibernateAtYard1111();
        IRailTransferZoneDeckerCompletionEvent mockComplEvent = EasyMock.createMock(IRailTransferZoneDeckerCompletionEvent.class);
        EasyMock.expect(mockComplEvent.isFailToDeck(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(tbdWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(tbdWi1.getWiGkey())).andReturn("R001002.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(tbdWi1.getWiGkey())).andReturn(getYardStackGkey("R001002.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(tbdWi1.getWiGkey())).andReturn(RLOD_TBD1_TZ_TIER).anyTimes();

        EasyMock.expect(mockComplEvent.isFailToDeck(tbdWi2.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(tbdWi2.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenSlot(tbdWi2.getWiGkey())).andReturn("R001003.1").anyTimes();
        EasyMock.expect(mockComplEvent.getChosenStackGkey(tbdWi2.getWiGkey())).andReturn(getYardStackGkey("R001003.1")).anyTimes();
        EasyMock.expect(mockComplEvent.getChosenTierIndex(tbdWi2.getWiGkey())).andReturn(RLOD_TBD2_TZ_TIER).anyTimes();

        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (wi.equals(tbdWi1) || wi.equals(tbdWi2)) {
                continue;
            }
            // all the other WIs fail to deck
            EasyMock.expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            EasyMock.expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        }

        IRailTransferZoneDeckerInvoker mockInvoker = EasyMock.createMock(IRailTransferZoneDeckerInvoker.class);
        EasyMock.expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        EasyMock.replay(mockComplEvent, mockInvoker);

        // The count is still 1 here: the earlier failed attempt left tbdWi1 unsplit, so it keeps
        // the push-limit slot.
        assertCountOfRailTzDeckingCandidateWis(1);

        runCustomSolver(mockInvoker);
        endHibernate();

        // the move has been split at the rail TZ
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(tbdWi1);
        WorkInstruction transferWi = assertWiIsSplitAtRailTz(tbdWi1);
        assertEquals("tier", RLOD_TBD1_TZ_TIER, transferWi.getWiPosition().getPosTier());
        // A successful decking is expected to remove the FDEC event left by the failed run.
        assertFtdServiceEventDoesNotExistForWi(tbdWi1); // removed due to the successful TZ-decking

        assertWiIsNotSplitAtRailTz(tbdWi2); // because WQ push limit
        assertFtdServiceEventDoesNotExistForWi(tbdWi2);

        LOGGER.info("");
        LOGGER.info("4. No new TZ-decking required until one currently split rail load completes");
        assertCountOfRailTzDeckingCandidateWis(0); // because WQ push limit 1

        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move allows TZ-decking of one more move");
        // Advancing tbdWi1 from PLANNED to PUT_COMPLETE frees its push-limit slot, so one more
        // candidate is expected.
        getControlManager().advanceWiMoveStage(tbdWi1, WiMoveStageEnum.PLANNED, WiMoveStageEnum.PUT_COMPLETE);
        endHibernate();

        startHibernateAtYard1111();
        assertCountOfRailTzDeckingCandidateWis(1);

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher runs once more, splitting one more rail load for TBD unit at the rail TZ");
        LOGGER.info("");

        // This reuses the same mocks; tbdWi2 was given slot R001003.1 and tier RLOD_TBD2_TZ_TIER
        // for this run.
        runCustomSolver(mockInvoker);
        endHibernate();

        // the move has been split at the rail TZ
        startHibernateAtYard1111();

        HibernateApi.getInstance().refresh(tbdWi2);
        transferWi = assertWiIsSplitAtRailTz(tbdWi2);
        assertEquals("tier", RLOD_TBD2_TZ_TIER, transferWi.getWiPosition().getPosTier());
        assertFtdServiceEventDoesNotExistForWi(tbdWi1);
        assertFtdServiceEventDoesNotExistForWi(tbdWi2);
        endHibernate();
    }

    public void testSplitDoorDir() throws Exception {
        boolean railCarIsFlipped = true;

        startHibernateAtYard1111();

        // Each case passes a unit, a door direction, a flag and a slot, and expects the same door
        // direction back. FWD is checked with the flag both true and false. AFT and ANY are
        // checked with false only.
        splitRailWiAndVerifyDoorDir("TEST040404", DoorDirectionEnum.FWD, true, "R001001.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST040404", DoorDirectionEnum.FWD, false, "R001001.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST040405", DoorDirectionEnum.AFT, false, "R001001.1", DoorDirectionEnum.AFT);
        splitRailWiAndVerifyDoorDir("TEST040406", DoorDirectionEnum.ANY, false, "R001001.1", DoorDirectionEnum.ANY);

        splitRailWiAndVerifyDoorDir("TEST050505", DoorDirectionEnum.FWD, true, "R001005.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST050505", DoorDirectionEnum.FWD, false, "R001005.1", DoorDirectionEnum.FWD);
        splitRailWiAndVerifyDoorDir("TEST050509", DoorDirectionEnum.AFT, false, "R001005.1", DoorDirectionEnum.AFT);
        splitRailWiAndVerifyDoorDir("TEST050507", DoorDirectionEnum.ANY, false, "R001005.1", DoorDirectionEnum.ANY);

        // Cross-track cases run from E011001.1 to R006023.1 for FWD, AFT and ANY.
        splitCrossTrackWiAndVerifyDoorDir("TEST060101", DoorDirectionEnum.FWD, "E011001.1", "R006023.1");
        splitCrossTrackWiAndVerifyDoorDir("TEST060201", DoorDirectionEnum.AFT, "E011001.1", "R006023.1");
        splitCrossTrackWiAndVerifyDoorDir("TEST060301", DoorDirectionEnum.ANY, "E011001.1", "R006023.1");

        endHibernate();
    }

}
