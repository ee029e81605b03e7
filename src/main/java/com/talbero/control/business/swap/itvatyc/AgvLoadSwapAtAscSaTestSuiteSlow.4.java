package com.talbero.control.business.swap.itvatyc;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.eci.EciServiceInvoker;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test some complex scenarios of initiating swaps at ASC.
 * The scenarios we handle here are:
 * <p/>
 * 1. Single to single
 * 2. Single to twin
 * 3. Single to parked AGV
 *
 */
@SuppressWarnings({"ContinueOrBreakFromFinallyBlock"})
public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase {


    protected WorkInstruction              _swapTriggerSingleWi;
    protected WorkInstruction              _swapTriggerTwinWi1, _swapTriggerTwinWi2;
    protected WorkInstruction              _swapVictimSingleWi;
    protected WorkInstruction              _swapVictimTwinWi1, _swapVictimTwinWi2;
    // These are static and so shared across test methods; each test re-runs setupTestPlans and
    // refreshes them in its own session before use.
    protected static WorkInstruction       _wi1, _wi3, _wi4, _wi5, _wi6, _wi7, _wi10;
    protected static Che                   _asc01;
    protected static Che                   _aht01, _aht02;

    private static final Logger            LOGGER = Logger.getLogger(AgvLoadSwapAtAscSaTestSuiteSlow.class);

    public void testTwinWeightDiffExceedsLimit() throws BizViolation {
        setupTestPlans();
        // Lower the twin weight diff, and update weights of units
        startHibernateAtYard1111();
        // Reload both WIs into this session before reaching their units; the weight changes must
        // be made on attached objects.
        _hibernateApi.refresh(_wi4);
        _hibernateApi.refresh(_wi5);
        Unit unit1 = _wi4.getWiUfv().getUfvUnit();
        Unit unit2 = _wi5.getWiUfv().getUfvUnit();
        unit1.updateGoodsAndCtrWtKg(3000.0);
        unit2.updateGoodsAndCtrWtKg(5000.0);
        _hibernateApi.refresh(_aht01);
        // The 500 kg allowance sits well below the 2000 kg gap between the two units, so twin
        // pairing must be refused.
        _aht01.setCheTwinDiffWgtAllowanceInKg(500d);
        endHibernate();
        // Make the twin the first for dispatch by setting its EMT to now
        updateEmt(_wi4.getWiGkey(), DateUtil.getDateSecondsFromNow(0L));
        updateEmt(_wi1.getWiGkey(), DateUtil.getDateSecondsFromNow(60L));
        _swapTriggerTwinWi1 = _wi4;
        _swapTriggerTwinWi2 = _wi5;

        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi4);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa0, _wi1);
        startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("1. Swap trigger (twin) WIs weight diff beyond candidate AHT's allowable limit ");
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        _hibernateApi.refresh(_swapTriggerTwinWi2);
        // Expect no candidate for either twin: the twins weigh 3000 kg and 5000 kg, a 2000 kg
        // difference, which is beyond the 500 kg allowance set on _aht01 above.
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerTwinWi1, _aht02, true);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerTwinWi2, _aht02, true);

        endHibernate();
    }

    // Single trigger WI; the candidate AHT carries twins in one WA and has arrived at the ASC.
    public void testSwapSingleWithTwinInSameWa() throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi4);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi4);
        startHibernateAtYard1111();
        // _aht02 is expected because it is the AHT that has already arrived at the ASC.
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerSingleWi, _aht01, true);
        endHibernate();
    }

    // Single trigger WI; the arrived AHT carries a twin WI in a single WA.
    public void testSwapSingleWithTwinInDiffWa() throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        // A plain single dispatch leaves _wi4 alone in its WA, so no twin-capable candidate exists
        // and the search below must return null.
        WorkAssignment wa2 = dispatchAht(_aht02, _wi4);// rather than dispatchAhtToTwins(_aht02, _wi4)
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi4);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerSingleWi);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerSingleWi, _aht01, true);
        endHibernate();
    }


    // Twin trigger WI in a twin WA; the candidate AHT carries a single WI.
    public void testSwapTwinInSameWaWithSingle() throws BizViolation {
        setupTestPlans();
        // Make the twin in wa2 the first for dispatch by setting its EMT to 0 (i.e. now)
        updateEmt(_wi4.getWiGkey(), DateUtil.getDateSecondsFromNow(0L));
        updateEmt(_wi1.getWiGkey(), DateUtil.getDateSecondsFromNow(60L));
        _swapTriggerTwinWi1 = _wi4;

        WorkAssignment wa0 = dispatchAht(_aht01, _wi1);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi4);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa0, _wi4);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        assertBestCandidateAhtForSwapAtAsc(_aht01, _swapTriggerTwinWi1, _aht02, true);
        endHibernate();
    }


    // Both twin trigger WIs are in a single WA. Then a victim twin WA arrives.
    public void testTwinSwapWithAgvForTwinFromSameWa() throws BizViolation {
        setupTestPlans();
        _swapTriggerTwinWi1 = _wi4;
        _swapTriggerTwinWi2 = _wi5;
        WorkAssignment wa0 = dispatchAhtToTwins(_aht01, _wi4);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _wi6);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi6);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        _hibernateApi.refresh(_swapTriggerTwinWi2);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerTwinWi1, _aht01, true);
        assertBestCandidateAhtForSwapAtAsc(_aht02, _swapTriggerTwinWi2, _aht01, true);
        endHibernate();
    }


    // Twin trigger WI in a twin WA; the arrived victim AHT carries a single WA.
    public void testTwinSwapWithAgvForTwinOnDiffWa() throws BizViolation {
        setupTestPlans();
        _swapTriggerTwinWi1 = _wi4;
        WorkAssignment wa0 = dispatchAhtToTwins(_aht01, _wi4);
        WorkAssignment wa2 = dispatchAht(_aht02, _wi6);// rather than dispatchAhtToTwins(_aht02, _wi6)
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);
        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        arriveAhtAtAscToLoad(wa2, _wi6);
        startHibernateAtYard1111();
        _hibernateApi.refresh(_swapTriggerTwinWi1);
        assertBestCandidateAhtForSwapAtAsc(null, _swapTriggerTwinWi1, _aht01, true);
        endHibernate();
    }


    protected void updateEmt(@NotNull Long inWiGkey, Date inEmt) {
        // Opens and closes its own session, so the new EMT is in place before the next dispatch
        // call runs.
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        wi.setEstimatedMoveTime(inEmt);
        endHibernate();
    }


    // Each assert below refreshes its argument first, so the finder is compared against current
    // database state rather than stale session copies.
    protected void assertActiveSwapForFromOrToAht(@Nullable CheSwap inExpectedSwap, @NotNull Che inAht) {
        _hibernateApi.refresh(inAht);
        CheSwap swap = getControlFinder().findActiveSwapForFromOrToChe(inAht.getCheGkey());
        assertEquals("ActiveSwapForFromOrToChe", inExpectedSwap, swap);
    }


    protected void assertActiveSwapForRelatedChe(@Nullable CheSwap inExpectedSwap, @NotNull Che inRelChe) {
        _hibernateApi.refresh(inRelChe);
        CheSwap swap = getControlFinder().findActiveSwapForRelatedChe(inRelChe.getCheGkey());
        assertEquals("ActiveSwapForRelatedChe", inExpectedSwap, swap);
    }


    protected void assertActiveSwapForItvWi(@Nullable CheSwap inExpectedSwap, @NotNull WorkInstruction inWi) {
        _hibernateApi.refresh(inWi);
        CheSwap swap = getControlFinder().findActiveSwapForItvWi(inWi.getWiGkey());
        assertEquals("ActiveSwapForItvWi", inExpectedSwap, swap);
    }


    protected void assertActiveSwapFromOrToNewWa(@Nullable CheSwap inExpectedSwap, @NotNull WorkAssignment inWa) {
        _hibernateApi.refresh(inWa);
        CheSwap swap = getControlFinder().findActiveSwapForFromOrToNewWa(inWa.getWorkassignmentGkey());
        assertEquals("ActiveSwapFromOrToNewWa", inExpectedSwap, swap);
    }


    protected void assertLastSwapForRelatedWi(@Nullable CheSwap inExpectedSwap, @NotNull WorkInstruction inWi) {
        _hibernateApi.refresh(inWi);
        CheSwap swap = getControlFinder().findLastCheSwapForRelatedWi(inWi.getWiGkey());
        assertEquals("LastCheSwapForRelatedWi", inExpectedSwap, swap);
    }


    protected void assertBestCandidateAhtForSwapAtAsc(@Nullable Che inExpectedChe, @NotNull WorkInstruction inItvWi, @NotNull Che inCurrentAht) {
        // Twins are excluded unless a caller asks for them.
        assertBestCandidateAhtForSwapAtAsc(inExpectedChe, inItvWi, inCurrentAht, false);
    }


    protected void assertBestCandidateAhtForSwapAtAsc(@Nullable Che inExpectedChe, @NotNull WorkInstruction inItvWi, @NotNull Che inCurrentAht, boolean inAllowTwins) {
        // Flush first so pending session changes reach the database before the refresh; otherwise
        // the refresh would reload the WI from stale rows and drop its unsaved edits.
        _hibernateApi.flush();
        _hibernateApi.refresh(inItvWi);
        // A null result means no AHT qualifies, and callers assert exactly that in the
        // weight-limit and different-WA cases.
        Che swapCandidate = CheSwap.findBestCandidateAhtForSwapAtAsc(inItvWi, inCurrentAht, inAllowTwins);
        LOGGER.info("CheSwap.findBestCandidateAhtForSwapAtAsc chose " + swapCandidate + " as a candidate for CheSwap");
        assertEquals("BestCandidateAhtForSwapAtAsc", inExpectedChe, swapCandidate);
    }


    protected CheSwap initiateSingleToSingleSwap() throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        _swapVictimSingleWi = _wi3;
        _wi1.setEstimatedMoveTime(TimeUtils.getCurrentTime());
        // The victim's EMT is 300 s (300000 ms) after the trigger's, so the trigger WI comes
        // first.
        _wi3.setEstimatedMoveTime(new Date(TimeUtils.getCurrentTime().getTime() + TimeUnit.SECONDS.toMillis(300L)));
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");

        WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
        WorkAssignment wa2 = dispatchAht(_aht02, _swapVictimSingleWi);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi2, 3L);

        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        // Arrive the victim ahtt first
        arriveAhtAtAscToLoad(wa2, _swapVictimSingleWi);
        // The trigger AHT never arrives; the swap is started while it is still en route.
        CheSwap activeSwap = runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, wa2, ascMove1, _swapTriggerSingleWi);
        return activeSwap;
    }


    // Uses victim twins _wi6 and _wi7. Is not an ASC init swap.
    protected CheSwap initiateSingleToTwinSwap() throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        _swapVictimTwinWi1 = _wi6;
        _swapVictimTwinWi2 = _wi7;
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi21 = splitAtTzOutboundWi(_swapVictimTwinWi1, "010415.1");
        WorkInstruction ascWi22 = splitAtTzOutboundWi(_swapVictimTwinWi2, "010435.1");

        WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
        WorkAssignment wa2 = dispatchAhtToTwins(_aht02, _swapVictimTwinWi1);
        departAhtToAscToLoad(wa0);
        departAhtToAscToLoad(wa2);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi21, 3L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi22, 4L);

        // Note: order in which the ahtt and contributing itvt's arrive at asc affects outcome
        // Arrive the victim ahtt with twins, before the trigger ahtt arrives
        arriveAhtAtAscToLoad(wa2, _swapVictimTwinWi1);
        CheSwap activeSwap = runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, wa2, ascMove1, _swapTriggerSingleWi);
        return activeSwap;
    }


    // Single trigger WI; the victim AHT is parked at the ASC without a WA.
    protected CheSwap initiateSingleToParkedAgvSwap() throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");

        WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
        departAhtToAscToLoad(wa0);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);

        // Park the victim ahtt at the ASC

        startHibernateAtYard1111();
        parkAhtAtAsc(_aht02, "010413.1");
        endHibernate();

        // The parked victim has no WA, so null is passed for it.
        CheSwap activeSwap = runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, null, ascMove1, _swapTriggerSingleWi);
        return activeSwap;
    }


    // Twin trigger WIs; the victim AHT is parked at the ASC without a WA.
    protected CheSwap initiateTwinToParkedAgvSwap() throws BizViolation {
        setupTestPlans();
        _swapTriggerTwinWi1 = _wi4;
        _swapTriggerTwinWi2 = _wi5;
        WorkInstruction ascWi11 = splitAtTzOutboundWi(_swapTriggerTwinWi1, "010431.1");
        WorkInstruction ascWi12 = splitAtTzOutboundWi(_swapTriggerTwinWi2, "010411.1");

        WorkAssignment wa0 = dispatchAhtToTwins(_aht01, _swapTriggerTwinWi1);
        departAhtToAscToLoad(wa0);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi11, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi12, 3L);

        // Park the victim ahtt at the ASC
        startHibernateAtYard1111();
        parkAhtAtAsc(_aht02, "010413.1");
        endHibernate();

        // Only the first trigger twin is passed as the swap trigger.
        return runCheDispatcherInitiateSwap(_aht01, wa0, _aht02, null, ascMove1, _swapTriggerTwinWi1);
    }

    // ASC initiated swap for a single trigger WI; the trigger's previous ITV WA, if any, is aborted or rejected.
    protected CheSwap initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum inPrevItvWaStatus) throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        _swapVictimSingleWi = _wi3;
        _wi1.setEstimatedMoveTime(TimeUtils.getCurrentTime());
        _wi3.setEstimatedMoveTime(new Date(TimeUtils.getCurrentTime().getTime() + TimeUnit.SECONDS.toMillis(300L)));
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");
        WorkInstruction ascWi2 = splitAtTzOutboundWi(_swapVictimSingleWi, "010413.1");
        // Null means no earlier ITV WA was ever dispatched for the trigger; otherwise one is
        // dispatched and then cancelled with the given status.
        if (inPrevItvWaStatus != null) {
            // Only an aborted or rejected earlier WA is allowed here.
            assertTrue(inPrevItvWaStatus == WaStatusEnum.ABORTED || inPrevItvWaStatus == WaStatusEnum.REJECTED);
            WorkAssignment wa0 = dispatchAht(_aht01, _swapTriggerSingleWi);
            cancelWa(wa0, inPrevItvWaStatus);
        }
        WorkAssignment wa2 = dispatchAht(_aht02, _swapVictimSingleWi);
        departAhtToAscToLoad(wa2);

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscInitiatedMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);
        createWaAndAscMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi2, 3L);

        arriveAhtAtAscToLoad(wa2, _swapVictimSingleWi);
        // No trigger AHT or WA: the ASC initiates this swap, and any earlier trigger WA has been
        // cancelled.
        CheSwap activeSwap = runCheDispatcherInitiateSwap(null, null, _aht02, wa2, ascMove1, _swapTriggerSingleWi);
        return activeSwap;
    }

    // ASC initiated swap for a single trigger WI; the victim AHT is parked at the ASC without a WA.
    protected CheSwap initiateAscInitTzDeckedSingleToParkedAgvSwap() throws BizViolation {
        setupTestPlans();
        _swapTriggerSingleWi = _wi1;
        WorkInstruction ascWi1 = splitAtTzOutboundWi(_swapTriggerSingleWi, "010411.1");

        // Pre-queue the ASC moves
        createWaAndAscMove(_asc01, WaMovePurposeEnum.INTRASTACK, _wi10, 1L);
        AscMove ascMove1 = createWaAndAscInitiatedMove(_asc01, WaMovePurposeEnum.TRANSFER_OUT, ascWi1, 2L);

        // Park the victim ahtt at the ASC
        startHibernateAtYard1111();
        parkAhtAtAsc(_aht02, "010413.1");
        endHibernate();

        // Neither a trigger AHT nor a victim WA exists in this scenario, so both are null.
        CheSwap activeSwap = runCheDispatcherInitiateSwap(null, null, _aht02, null, ascMove1, _swapTriggerSingleWi);
        return activeSwap;
    }

    protected void requestSwapFromEcs(CheSwap inActiveSwap) throws BizViolation {
        requestSwapFromEcs(inActiveSwap, true);
    }

    // Inner (non-static) class so it can use the test's yard session; it replaces WA cancel
    // handling with a direct status change that tests can check right away.
    protected class TestEciServiceInvoker extends EciServiceInvoker {

        @Override
        public void enqueueWaCancelRequest(@NotNull UserContext inUserContext, @NotNull final Long inWaGkey, @NotNull CheKindEnum inCheKindEnum, @NotNull final String inReason, boolean inHardReset) {
            // The change runs in its own transaction against Yard1111, so it does not depend on a
            // session being open at the caller.
            sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
                    LOGGER.info("Mock enqueueWaCancelRequest() changing status of " + wa.describeWa() + " to " + WaStatusEnum.PENDING_REJECTION.getName() + ", error details = " + inReason);
                    // This override only marks the WA PENDING_REJECTION and records the reason;
                    // nothing is queued, and inHardReset and the CHE kind are not used.
                    wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
                    wa.setWorkassignmentErrorDetails(inReason);
                }
            });
        }
    }
}
