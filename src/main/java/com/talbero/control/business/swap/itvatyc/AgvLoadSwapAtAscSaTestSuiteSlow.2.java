package com.talbero.control.business.swap.itvatyc;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import java.util.Date;
import org.apache.log4j.Logger;

/**
 * Walks through the swap candidate and active swap finder scenarios
 * for AGVs loading at an ASC transfer zone.
 */
public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase{

    protected static WorkInstruction _wi1;

    protected static WorkInstruction _wi3;

    protected static WorkInstruction _wi6;

    protected static WorkInstruction _wi7;

    protected static Che _asc01;

    protected static Che _aht01;

    protected static Che _aht02;

    protected static Che _aht03;

    protected static Che _aht04;

    protected static Che _aht05;

    protected WorkInstruction _swapTriggerSingleWi;

    protected WorkInstruction _swapVictimSingleWi;

    protected WorkInstruction _swapVictimTwinWi1;

    protected WorkInstruction _swapVictimTwinWi2;

    private static final Logger LOGGER = Logger.getLogger(AgvLoadSwapAtAscSaTestSuiteSlow.class);

    /**
     * One long scenario: each numbered step changes CHE, WA or WI state and leaves it for the
     * next, so the steps cannot be reordered or run alone. assertBestCandidateAhtForSwapAtAsc
     * takes the expected best AGV (null for none), the triggering WI, the AGV dispatched to that
     * WI, and optionally true to enable twin swapping.
     */
    public void testCheSwapFinders() throws BizViolation{
        setupTestPlans();

        _swapTriggerSingleWi = _wi1;
        _swapVictimSingleWi = _wi3;
        _swapVictimTwinWi1 = _wi6;
        _swapVictimTwinWi2 = _wi7;

        // The trigger and victim WIs are split at transfer points 010411.1 and 010413.1. Those
        // become the from-positions that later steps park AGVs on and block.
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");

        // Only _wi6 is dispatched below, as twins. _wi7 is split so the twin pair is complete at
        // the TZ.
        splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
        splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");

        WorkAssignment ahtWa1 = dispatchAht(_aht01, _swapTriggerSingleWi);
        WorkAssignment ahtWa2 = dispatchAht(_aht02, _swapVictimSingleWi);
        WorkAssignment ahtWa3 = dispatchAhtToTwins(_aht03, _swapVictimTwinWi1);

        departAhtToAscToLoad(ahtWa1);
        departAhtToAscToLoad(ahtWa2);
        departAhtToAscToLoad(ahtWa3);

        // The objects built above are reloaded into the session opened here so the setters below
        // act on current rows.
        startHibernateAtYard1111();
        _hibernateApi.refresh(ahtWa1);
        _hibernateApi.refresh(ahtWa2);
        _hibernateApi.refresh(ahtWa3);
        _hibernateApi.refresh(_aht01);
        _hibernateApi.refresh(_aht02);
        _hibernateApi.refresh(_aht03);
        _hibernateApi.refresh(_aht04);
        _hibernateApi.refresh(_aht05);
        _hibernateApi.refresh(_swapTriggerSingleWi);
        _hibernateApi.refresh(_swapVictimSingleWi);
        _hibernateApi.refresh(ascWi1);
        _hibernateApi.refresh(ascWi2);

        LOGGER.info("");
        LOGGER.info("1. 0 candidate AGVs for swap at ASC TZ -- none present at the TZ yet");
        // No AGV has arrived at any TZ yet, so no candidate is expected even with AGV5 free.
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("2. If the AGV1 dispatched to the WI is already at TP, it is not a candidate for a swap");

        _aht01.setCheLastKnownLocPos(_swapTriggerSingleWi.getWiFromPosition());
        LOGGER.info("-- last known pos of " + _aht01 + " = " + _aht01.getCheLastKnownLocPos());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        // Reset so AGV1's own position cannot affect later steps.
        _aht01.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

        LOGGER.info("");
        LOGGER.info("3. When unladen AGV2 with WA to receive arrives at the ASC TZ along with an IDLE AGV, IDLE AGV is preferred for swap");

        arriveAhtAtAscToLoad(ahtWa2, new EciPosition(getTestUserContextAtYrd1111(), _swapVictimSingleWi.getWiFromPosition()));
        parkAhtAtAsc(_aht05, "010415.1");
        LOGGER.info("-- last known pos of " + _aht01 + " = " + _aht01.getCheLastKnownLocPos());
        LOGGER.info("-- last known pos of " + _aht02 + " = " + _aht02.getCheLastKnownLocPos());
        LOGGER.info("-- last known pos of " + _aht05 + " = " + _aht05.getCheLastKnownLocPos());

        // AGV5 parks idle at 010415.1 while AGV2 arrives with an ITV_RECEIVE WA; the idle AGV
        // wins.
        assertBestCandidateAhtForSwapAtAsc(_aht05, _swapTriggerSingleWi, _aht01);
        // Moving AGV5 away leaves AGV2 as the only candidate.
        _aht05.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("4. AGV2's auto-dispatch gets suspended, it no longer is a candidate for a swap");

        _aht02.setCheSuspendAutoDispatch(Boolean.TRUE);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("5. One more idle AGV4 parks at ASC TZ (with no active WA), becomes another candidate for a swap");

        // AGV4 parks on the trigger WI's own transfer point, 010411.1. Step 6 blocks exactly this
        // bin.
        parkAhtAtAsc(_aht04, "010411.1");
        LOGGER.info("-- last known pos of " + _aht04 + " = " + _aht04.getCheLastKnownLocPos());
        assertBestCandidateAhtForSwapAtAsc(_aht04, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("6. The TP where AGV4 parked gets temp-blocked, AGV4 no longer qualifies for a swap");

        // This block is never cleared. AGV4 is moved to another TZ in step 7 instead.
        StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(),
                _swapTriggerSingleWi.getWiFromPosition().getPosBin(), "Temp-blocked by test");
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("The TP should have a move kind, if the move kind is not available or if the move kind is not allowed, it shouldn't qualify");
        // AGV2 is re-enabled only to check move-kind rules at its bin, 010413.1. Each change is
        // restored before the next check.
        _aht02.setCheSuspendAutoDispatch(Boolean.FALSE);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        // With no allowed move kinds at the bin, AGV2 drops out.
        deleteMoveKindAllowedForBin(getCheLastKnownPosBin(_aht02));
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        updateOrCreateMoveKindsAllowedForChePosition(getCheLastKnownPosBin(_aht02),
                WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch);
        LOGGER.info("");
        LOGGER.info("TP where AGV02 is does not allow vessel load and discharge");
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        // Allowing only Delivery also drops AGV2. The vessel load and discharge pair is put back
        // afterwards.
        updateOrCreateMoveKindsAllowedForChePosition(getCheLastKnownPosBin(_aht02), WiMoveKindEnum.Delivery);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        updateOrCreateMoveKindsAllowedForChePosition(getCheLastKnownPosBin(_aht02), WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch);

        LOGGER.info("");
        LOGGER.info("AGV last known position should be a valid TP position and should not be null");
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        // The position is saved so it can be restored after the null check.
        LocPosition locPosition = _aht02.getCheLastKnownLocPos();
        _aht02.setCheLastKnownLocPos(null);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        _aht02.setCheLastKnownLocPos(locPosition);
        // Suspended again so step 7 judges AGV4 without AGV2 competing.
        _aht02.setCheSuspendAutoDispatch(Boolean.TRUE);

        LOGGER.info("");
        LOGGER.info("7. The idle AGV4 parks at a different ASC TZ of the same block, does not qualify for the swap at the original TZ");

        parkAhtAtAsc(_aht04, "010015.1");
        LOGGER.info("-- last known pos of " + _aht04 + " = " + _aht04.getCheLastKnownLocPos());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("8. Out-of-service AGV2 does not qualify for swap");

        // Un-suspended first so that only the CHE status decides steps 8 and 9.
        _aht02.setCheSuspendAutoDispatch(Boolean.FALSE);
        _aht02.updateCheStatusEnum(CheStatusEnum.OUTOFSERVICE, new Date());
        LOGGER.info("-- status of " + _aht02 + " = " + _aht02.getCheStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("9. The out-of-service AGV2 changes to online-repair, becomes candidate for swap");

        _aht02.updateCheStatusEnum(CheStatusEnum.ONLINEREPAIR, new Date());
        LOGGER.info("-- status of " + _aht02 + " = " + _aht02.getCheStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("10. Only AGV's with job step state IDLE and ATROWTOCOLLECTCNTR qualify for a swap");
        // The state is expected to come from the arrival in step 3, not from this test setting it.
        assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, _aht02.getCheJobStepStateEnum());
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("11. ...JSS = ATPARALLELBUFFER of AGV2 makes it invalid for a swap");
        _aht02.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("12. ...JSS = IDLE makes AGV2 qualify for a swap");
        _aht02.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("12.a ...another AGV with JSS = IDLE; the AGV that arrived earlier will be chosen");
        _aht02.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        // Tie-break by last job step transition: AGV5 at -10 s is older than AGV2 at -5 s, so AGV5
        // is expected.
        _aht02.setCheLastJobstepTransition(DateUtil.getDateSecondsFromNow(-5L));

        parkAhtAtAsc(_aht05, "010415.1");
        _aht05.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        _aht05.setCheLastJobstepTransition(DateUtil.getDateSecondsFromNow(-10L));
        LOGGER.info("-- job step state of " + _aht02 + " = " + _aht02.getCheJobStepStateEnum() + "; last job step transition time : " + _aht02.getCheLastJobstepTransition());
        LOGGER.info("-- job step state of " + _aht05 + " = " + _aht05.getCheJobStepStateEnum() + "; last job step transition time : " + _aht05.getCheLastJobstepTransition());

        assertBestCandidateAhtForSwapAtAsc(_aht05, _swapTriggerSingleWi, _aht01);

        LOGGER.info("12.b ...the AGV which was parked earlier won't be chosen if it has an active WA with move purpose different from ITV_RECEIVE");
        // An ACCEPTED WA with no ITV_RECEIVE purpose is enough to disqualify AGV5.
        WorkAssignment aht5Wa = WorkAssignment.create(_aht05);
        aht5Wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("12.c ...while a completed / aborted WA will not affect the parked AGV");
        // REJECTED no longer counts as active, so AGV5 is the best candidate again.
        aht5Wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        assertBestCandidateAhtForSwapAtAsc(_aht05, _swapTriggerSingleWi, _aht01);
        // AGV5 is moved away so it does not compete in later steps.
        _aht05.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

        LOGGER.info("");
        LOGGER.info("13. Only AGV's with non-RED battery status qualify for a swap");
        _aht02.setCheEnergyStateEnum(BatteryStateEnum.RED);
        LOGGER.info("-- battery state of " + _aht02 + " = " + _aht02.getCheEnergyStateEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("14. ...AGV's with yellow battery do not prevent the swap");
        _aht02.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        LOGGER.info("-- battery state of " + _aht02 + " = " + _aht02.getCheEnergyStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("15. AGV2 does not qualify for a swap if the purpose of its active WA is not of type ITV_RECEIVE");

        // Yellow is set again so battery state cannot be the reason for the result below.
        _aht02.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        assertEquals(WaMovePurposeEnum.ITV_RECEIVE, ahtWa2.getWorkassignmentMovePurposeEnum());
        ahtWa2.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_REPOSITION);
        // Flushed so the changed WA reaches the database before the finder runs. Steps 16, 19, 25
        // to 27 do the same.
        _hibernateApi.flush();
        LOGGER.info("-- purpose of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentMovePurposeEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("16. AGV2 does not qualify for a swap if the status of the active WA is not ACCEPTED");
        ahtWa2.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
        // ahtWa2 stays PENDING_REJECTION through steps 17 and 18, which keeps AGV2 out while AGV3
        // is judged. It is reset to ACCEPTED in step 19.
        ahtWa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
        _hibernateApi.flush();
        LOGGER.info("-- purpose of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentMovePurposeEnum());
        LOGGER.info("-- status of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);


        LOGGER.info("");
        LOGGER.info("17.1. When unladen AGV3 with WA to receive twins arrives at the ASC TZ, it becomes candidate for a swap if twin swapping is enabled");

        arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _swapVictimTwinWi1.getWiFromPosition()));
        // The true flag enables twin swapping.
        assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);

        LOGGER.info("");
        LOGGER.info("17.2. AGV3 with WA to receive twins isn't a candidate for swapping of ASC-initiated move, even if twin swapping is enabled");

        arriveAhtAtAscToLoad(ahtWa3, new EciPosition(getTestUserContextAtYrd1111(), _swapVictimTwinWi1.getWiFromPosition()));
        // A null requesting AGV makes this an ASC-initiated move, for which twin-loaded AGV3 never
        // qualifies.
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, null, true);

        LOGGER.info("");
        LOGGER.info("18. Disabling twin swapping disqualifies AGV3 as a candidate for a swap");
        // Without the flag, twin swapping stays off.
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("19. If WI dispatched to AGV2 is a twin dispatched as a single (e.g. load from diff. blocks).  " +
                "AGV2 does not qualify for a swap while twin swapping is disabled by configuration");
        // PREV marks the victim WI as a twin dispatched as a single, so AGV2 needs twin swapping
        // on.
        _swapVictimSingleWi.updateWiTwinWith(TwinWithEnum.PREV);
        ahtWa2.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        _hibernateApi.flush();
        LOGGER.info("-- status of " + ahtWa2.describeWa() + " = " + ahtWa2.getWorkassignmentStatusEnum());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        assertBestCandidateAhtForSwapAtAsc(_aht03, _swapTriggerSingleWi, _aht01, true);


        LOGGER.info("");
        LOGGER.info("20. AGV2 qualifies for a swap when the WI dispatched to it is not twinned");
        _swapVictimSingleWi.updateWiTwinWith(TwinWithEnum.NONE);
        // A RED battery removes AGV3 so that AGV2 alone is expected.
        _aht03.setCheEnergyStateEnum(BatteryStateEnum.RED);
        LOGGER.info("-- battery state of " + _aht03 + " = " + _aht03.getCheEnergyStateEnum());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        // Baseline: no finder returns a swap before one exists.
        _hibernateApi.refresh(_asc01);
        assertActiveSwapForRelatedChe(null, _asc01);
        assertActiveSwapForFromOrToAht(null, _aht01);
        assertActiveSwapForFromOrToAht(null, _aht02);
        assertActiveSwapForFromOrToAht(null, _aht03);
        assertActiveSwapForFromOrToAht(null, _aht04);
        assertActiveSwapFromOrToNewWa(null, ahtWa1);
        assertActiveSwapFromOrToNewWa(null, ahtWa2);
        assertActiveSwapForItvWi(null, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(null, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(null, _swapTriggerSingleWi);
        assertLastSwapForRelatedWi(null, _swapVictimSingleWi);

        LOGGER.info("");
        LOGGER.info("21. When the CHE Swap gets initiated for the candidate AGV2, it no longer qualifies for another swap");

        // Arguments are the from AGV and its WA, the to AGV and its WA, the ASC, and the trigger
        // WI. Only the trigger WI is recorded as the related WI, so the last swap for the victim
        // WI stays null. The active-swap-for-ITV-WI finder still matches both.
        CheSwap swap = CheSwap.create(_aht01, ahtWa1, _aht02, ahtWa2, _asc01, _swapTriggerSingleWi);

        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(swap, _asc01);
        assertActiveSwapForFromOrToAht(swap, _aht01);
        assertActiveSwapForFromOrToAht(swap, _aht02);
        assertActiveSwapForFromOrToAht(null, _aht03);
        assertActiveSwapForFromOrToAht(null, _aht04);
        // The new-WA finders match only once the new WAs are set on the swap below.
        assertActiveSwapFromOrToNewWa(null, ahtWa1);
        assertActiveSwapFromOrToNewWa(null, ahtWa2);
        assertActiveSwapForItvWi(swap, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);
        assertLastSwapForRelatedWi(null, _swapVictimSingleWi);

        WorkAssignment ahtWa1New = WorkAssignment.create(_aht01);
        WorkAssignment ahtWa2New = WorkAssignment.create(_aht02);

        swap.setCswFromCheNewWa(ahtWa1New);
        swap.setCswToCheNewWa(ahtWa2New);

        assertActiveSwapFromOrToNewWa(swap, ahtWa1New);
        assertActiveSwapFromOrToNewWa(swap, ahtWa2New);

        LOGGER.info("");
        LOGGER.info("22. AGV with an aborted CHE Swap is a candidate for another swap");

        // ABORTED is not active, so every active-swap finder returns null. The last swap for the
        // related WI still returns it regardless of status.
        swap.updateStatus(CheSwapStatusEnum.ABORTED);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(null, _asc01);
        assertActiveSwapForFromOrToAht(null, _aht01);
        assertActiveSwapForFromOrToAht(null, _aht02);
        assertActiveSwapFromOrToNewWa(null, ahtWa1New);
        assertActiveSwapFromOrToNewWa(null, ahtWa2New);
        assertActiveSwapForItvWi(null, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(null, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("23. AGV with accepted CHE Swap is not a candidate for swap");

        // ACCEPTED counts as active again.
        swap.updateStatus(CheSwapStatusEnum.ACCEPTED);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(swap, _asc01);
        assertActiveSwapForFromOrToAht(swap, _aht01);
        assertActiveSwapForFromOrToAht(swap, _aht02);
        assertActiveSwapFromOrToNewWa(swap, ahtWa1New);
        assertActiveSwapFromOrToNewWa(swap, ahtWa2New);
        assertActiveSwapForItvWi(swap, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("24. AGV with a complete CHE Swap is a candidate for another swap");

        // COMPLETE, like ABORTED, is not active.
        swap.updateStatus(CheSwapStatusEnum.COMPLETE);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);
        assertActiveSwapForRelatedChe(null, _asc01);
        assertActiveSwapForFromOrToAht(null, _aht01);
        assertActiveSwapForFromOrToAht(null, _aht02);
        assertActiveSwapFromOrToNewWa(null, ahtWa1New);
        assertActiveSwapFromOrToNewWa(null, ahtWa2New);
        assertActiveSwapForItvWi(null, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(null, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("25. A laden AGV is not a candidate for swap");
        _swapVictimSingleWi = WorkInstruction.hydrate(_swapVictimSingleWi.getPrimaryKey());
        _swapVictimSingleWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        // Records AGV2 as the carrying CHE so that it counts as laden.
        getControlManager().updateHistoryChesForCarryOnly(_swapVictimSingleWi, _aht02);
        _hibernateApi.flush();
        LOGGER.info("-- move stage of " + _swapVictimSingleWi.describeWi() + " = " + _swapVictimSingleWi.getWiMoveStage());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("26. ...same while the laden WI is CarryComplete");
        _swapVictimSingleWi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        _hibernateApi.flush();
        LOGGER.info("-- move stage of " + _swapVictimSingleWi.describeWi() + " = " + _swapVictimSingleWi.getWiMoveStage());
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("27. ...the AGV qualifies for a swap after the WI it's been carrying completes");
        _swapVictimSingleWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        _hibernateApi.flush();
        LOGGER.info("-- move stage of " + _swapVictimSingleWi.describeWi() + " = " + _swapVictimSingleWi.getWiMoveStage());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("28. AGV in a different pool is not a candidate for swap");
        // Any pool other than AGV1's disqualifies the AGV.
        ChePool railPool = ControlTestUtils.findOrCreateChePool("RAIL_AGV");
        _aht02.setChePool(railPool);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("29. ...moving the AGV into the same pool makes it qualify for a swap");
        _aht02.setChePool(_aht01.getChePool());
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01);

        LOGGER.info("");
        LOGGER.info("30. Another CHE Swap initiated for the same parameters is correctly picked up by the swap finders");
        // The first swap is COMPLETE here, so only swap2 is active and every finder returns it.
        CheSwap swap2 = CheSwap.create(_aht01, ahtWa1, _aht02, ahtWa2, _asc01, _swapTriggerSingleWi);

        assertActiveSwapForRelatedChe(swap2, _asc01);
        assertActiveSwapForFromOrToAht(swap2, _aht01);
        assertActiveSwapForFromOrToAht(swap2, _aht02);
        assertActiveSwapForItvWi(swap2, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap2, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap2, _swapTriggerSingleWi);

        LOGGER.info("");
        LOGGER.info("31. Different swap finder queries return different swaps when more than one swap is active for the same parameters");

        // With both swaps active, the active-swap finders return the first swap. The last-swap
        // finder returns swap2, the most recently created.
        swap.updateStatus(CheSwapStatusEnum.ACCEPTED);
        assertActiveSwapForRelatedChe(swap, _asc01);
        assertActiveSwapForFromOrToAht(swap, _aht01);
        assertActiveSwapForFromOrToAht(swap, _aht02);
        assertActiveSwapForItvWi(swap, _swapTriggerSingleWi);
        assertActiveSwapForItvWi(swap, _swapVictimSingleWi);
        assertLastSwapForRelatedWi(swap2, _swapTriggerSingleWi);

        // Closes the session opened by startHibernateAtYard1111.
        endHibernate();
    }

}
