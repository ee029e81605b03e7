package com.talbero.control.business.pushrate;

import com.google.common.collect.Lists;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Database-backed checks of the push rate service on yard 1111. Push rates are in seconds from
 * now, and -1 means the WI has no promised time (inactive WQ, bypass, suspend, or no shift). In
 * every case here the update count equals the number of WIs whose push rate changed in that run.
 * Slots are 3600 divided by the POW push rate apart (3600/60 = 60, 3600/10 = 360, 3600/5 = 720);
 * POWs whose rate is not set here step by 120. The POW base offset grows in place of rewriting
 * pending WIs when work ahead of them leaves the queue or the shift start moves earlier.
 */
public class PushrateOffsetDbSaTestSuite extends BasePushrateOffsetDbTestCase {

    public PushrateOffsetDbSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * There are no WIs. No pushrate updates. Pow gets an offset of 0.
     */
    public void testEmptyPow() {
        invokePushrateUpdateAndAssertUpdateCount(0L);
        // With no WIs, POW1 and POW2 still get an offset of 0 while UTRPOW's stays null.
        assertPowBasePushrateOffset(MapBuilder.of(
                "POW1", 0L,
                "POW2", 0L,
                "UTRPOW", null));
    }

    /**
     * POW is assigned an offset of 0. Only one WI is created in pow. and is assigned a push rate of 0;
     */
    public void testSingleWi() {
        // The lambda can only write to an effectively final holder, so the gkeys created inside
        // the session are passed out through this reference. throwIfError fails the test if the
        // session work failed.
        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("LWQ1", 1));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));

        // A repeat run with nothing changed writes nothing.
        invokePushrateUpdateAndAssertUpdateCount(0L);
    }

    /**
     * There is a single WI but because the WQ is not active, the push rate should be -1
     */
    public void testOneWiWqInactiveInitially() {
        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("LWQ1", 1));
        }).throwIfError();
        deactivateWq("LWQ1");

        // A newly created WI already reads -1, so an inactive WQ gives no update on the first run.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(-1L, wiGkey.get().get(0));

        activateWq("LWQ1");
        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));
    }

    /**
     * There is a single WI that was active but becomes inactive in the middle
     */
    public void testOneWiWqActiveInactive() {
        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("LWQ1", 1));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPushrate(0L, wiGkey.get().get(0));

        deactivateWq("LWQ1");

        // Deactivation writes one update that sets -1. The offset stays 0 because the WI never
        // started.
        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(-1L, wiGkey.get().get(0));

        activateWq("LWQ1");

        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));
    }

    /**
     * There is a single WI that is assigned bypass state when it is created. The WI should have a push rate of -1.
     */
    public void testSingleWiBypassedInitially() {
        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("LWQ1", 1));
        }).throwIfError();
        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);

        // As with an inactive WQ, a WI bypassed before the first run keeps the -1 it was created
        // with, so nothing is written.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(-1L, wiGkey.get());
        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.NONE);

        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));
    }

    /**
     * Change suspend state of WI from NONE to SYSTEM_BYPASS. The WI should have a push rate of -1.
     */
    public void testSingleWiNoneToSystemBypassed() {
        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("LWQ1", 1));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));

        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.SYSTEM_BYPASS);
        invokePushrateUpdateAndAssertUpdateCount(1L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(-1L, wiGkey.get());
    }

    /**
     * 1st wi will be set to "SUSPEND" state and the 2nd wi moves up to its push rate.
     */
    public void testFirstWiInWqNoneToSuspended() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 2));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(2L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkeys.get().get(0));
        // The second WI sits one 120-second slot after the first.
        assertPushrate(120L, wiGkeys.get().get(1));

        updateWiSuspendState(wiGkeys.get().get(0), WiSuspendStateEnum.SUSPEND);
        // Two updates: WI 0 goes to -1 and WI 1 moves from 120 to 0 to fill the freed slot.
        invokePushrateUpdateAndAssertUpdateCount(2L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(-1L, wiGkeys.get().get(0));
        assertPushrate(0L, wiGkeys.get().get(1));

        // A repeat run with nothing changed writes nothing.
        invokePushrateUpdateAndAssertUpdateCount(0L);
    }

    /**
     * Some WIs in WQ are complete and some are suspended in the middle of the WQ
     */
    public void testWiInMidOfWqNoneToBypassed() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 6));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(6L);
        assertPowBasePushrateOffset("POW1", 0L);

        List<Long> wiGkeyList = wiGkeys.get();
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 120L)
                .add(2, 240L)
                .add(3, 360L)
                .add(4, 480L)
                .add(5, 600L));

        // Complete 2 at beginning of simulated WQ
        updateWiMoveStage(wiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);
        updateWiMoveStage(wiGkeys.get().get(1), WiMoveStageEnum.PUT_COMPLETE);
        // Completing the first two WIs rewrites no WI. The offset takes the 2 × 120 = 240 seconds
        // they held, and WI 2 keeps 240, which now equals the offset.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 120L)
                .add(2, 240L)
                .add(3, 360L)
                .add(4, 480L)
                .add(5, 600L));

        // Suspend the 4th WI
        updateWiSuspendState(wiGkeys.get().get(3), WiSuspendStateEnum.SUSPEND);
        // Three updates: WI 3 goes to -1, WI 4 moves from 480 to 360 and WI 5 from 600 to 480.
        // Completed WIs 0 and 1 keep their last values.
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 120L)
                .add(2, 240L)
                .add(3, -1L)
                .add(4, 360L)
                .add(5, 480L));

        invokePushrateUpdateAndAssertUpdateCount(0L);
        updateWiSuspendState(wiGkeys.get().get(2), WiSuspendStateEnum.SUSPEND);
        // WI 2 goes to -1 and WIs 4 and 5 drop another 120 each, which gives three updates.
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 120L)
                .add(2, -1L)
                .add(3, -1L)
                .add(4, 240L)
                .add(5, 360L)
        );

        invokePushrateUpdateAndAssertUpdateCount(0L);
        AtomicReference<List<Long>> otherPowWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            otherPowWiGkeys.set(createLoadWorkInstructions("LWQ3", 3));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(3L);
        // After WIs are added to LWQ3, POW1's offset reads 0 again and POW2 starts at 0.
        assertPowBasePushrateOffset("POW1", 0L);
        assertPowBasePushrateOffset("POW2", 0L);

        updateWiSuspendState(wiGkeys.get().get(3), WiSuspendStateEnum.NONE);
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 120L)
                .add(2, -1L)
                .add(3, 0L)
                .add(4, 120L)
                .add(5, 240L)
        );

        updateWiSuspendState(wiGkeys.get().get(2), WiSuspendStateEnum.NONE);
        // Four updates: WI 2 goes from -1 to 0, WI 3 from 0 to 120, WI 4 from 120 to 240 and WI 5
        // from 240 to 360.
        invokePushrateUpdateAndAssertUpdateCount(4L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 120L)
                .add(2, 0L)
                .add(3, 120L)
                .add(4, 240L)
                .add(5, 360L));
    }

    /**
     * Added 10 WIs to one WQ (considered 1 WQCR)
     */
    public void testMultipleWiSamePow() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(10L);
        assertPowBasePushrateOffset("POW1", 0L);
        // Expects 0, 120, 240 and so on across the list, in list order.
        assertPushrate(0L, 120L, wiGkeys.get());

        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());
    }

    /**
     * Added 10 WIs to one WQ of POW1 and another 10 WIs of other type to another WQ of POW2. Considered 2 WQCRs.
     */
    public void testMultipleWiDiffPow() {
        AtomicReference<List<Long>> pow101WiGkeys = new AtomicReference<>();
        AtomicReference<List<Long>> pow102WiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            PointOfWork pow101 = findPow("POW1");
            // POW1 at push rate 10 gives 360-second slots and POW2 at push rate 5 gives 720; the
            // assertions at lines 295 and 296 depend on these two values.
            pow101.setPointofworkPushRate(10L);
            PointOfWork pow102 = findPow("POW2");
            pow102.setPointofworkPushRate(5L);
            final List<Long> pow101Wis = Lists.newArrayList(createLoadWorkInstructions("LWQ1", 10));
            final List<Long> pow102Wis = Lists.newArrayList(createDischWorkInstructions("DWQ3", 10));
            pow101WiGkeys.set(pow101Wis);
            pow102WiGkeys.set(pow102Wis);
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(20L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPowBasePushrateOffset("POW2", 0L);
        assertPushrate(0L, 360L, pow101WiGkeys.get());
        assertPushrate(0L, 720L, pow102WiGkeys.get());

        invokePushrateUpdateAndAssertUpdateCount(0L);
    }

    /**
     * If same simulated pow serves 2 WQs, one active and one inactive, the WIs belonging to the active WQ should
     * have their promised times calculated ignoring the inactive WQ
     */
    public void testMultipleWqSamePowFirstWqActiveDeActive() {
        AtomicReference<List<Long>> dischGkeys = new AtomicReference<>();
        AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // DWQ1's WIs are sequenced before LWQ1's on POW1, and the 60-second slots run through
            // both queues in that order.
            setWqOrder("POW1", "DWQ1", "LWQ1");
            final List<Long> dischWis = createDischWorkInstructions("DWQ1", 3);
            final List<Long> loadWis = createLoadWorkInstructions("LWQ1", 3);
            dischGkeys.set(dischWis);
            loadWiGkeys.set(loadWis);

            final PointOfWork pow = findPow("POW1");
            pow.setPointofworkPushRate(60L);
        }).throwIfError();

        // Twinned WIs share one slot, so six WIs take four slots: 0, 0, 60, 120, 120, 180.
        twinPlans(dischGkeys.get().get(0), dischGkeys.get().get(1));
        twinPlans(loadWiGkeys.get().get(0), loadWiGkeys.get().get(1));

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(6L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, Lists.newArrayList(dischGkeys.get().get(0), dischGkeys.get().get(1)));
        assertPushrate(60L, dischGkeys.get().get(2));
        assertPushrate(120L, Lists.newArrayList(loadWiGkeys.get().get(0), loadWiGkeys.get().get(1)));
        assertPushrate(180L, loadWiGkeys.get().get(2));

        // Deactivate first WQ
        deactivateWq("DWQ1");
        // Deactivating DWQ1 sets its three WIs to -1, which gives three updates. The offset moves
        // to 120, so LWQ1's WIs keep 120 and 180 without a rewrite.
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertPushrate(-1L, dischGkeys.get());
        assertPushrate(120L, Lists.newArrayList(loadWiGkeys.get().get(0), loadWiGkeys.get().get(1)));
        assertPushrate(180L, loadWiGkeys.get().get(2));

        // Activate first wq
        activateWq("DWQ1");
        // Reactivation writes the three disch WIs again and drops the offset to 0. The load WIs
        // are not rewritten.
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, Lists.newArrayList(dischGkeys.get().get(0), dischGkeys.get().get(1)));
        assertPushrate(60L, dischGkeys.get().get(2));
        assertPushrate(120L, Lists.newArrayList(loadWiGkeys.get().get(0), loadWiGkeys.get().get(1)));
        assertPushrate(180L, loadWiGkeys.get().get(2));

    }

    /**
     * Consider 2 WQs (dischWQ and loadWQ of one POW say POW1). If the carry of only the first WI of the disch twin
     * pair is underway, the second WI keeps the same push rate. Once both WIs of the pair are underway, the pow
     * offset becomes 60.
     */
    public void testMultipleWqSamePowFirstWqComplete() {
        AtomicReference<List<Long>> dischGkeys = new AtomicReference<>();
        AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            setWqOrder("POW1", "DWQ1", "LWQ1");
            final List<Long> dischWis = createDischWorkInstructions("DWQ1", 2);
            final List<Long> loadWis = createLoadWorkInstructions("LWQ1", 3);
            dischGkeys.set(dischWis);
            loadWiGkeys.set(loadWis);

            final PointOfWork pow = findPow("POW1");
            pow.setPointofworkPushRate(60L);
        }).throwIfError();

        twinPlans(dischGkeys.get().get(0), dischGkeys.get().get(1));
        twinPlans(loadWiGkeys.get().get(0), loadWiGkeys.get().get(1));

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, Lists.newArrayList(dischGkeys.get().get(0), dischGkeys.get().get(1)));
        assertPushrate(60L, Lists.newArrayList(loadWiGkeys.get().get(0), loadWiGkeys.get().get(1)));
        assertPushrate(120L, loadWiGkeys.get().get(2));

        // Put carry of first disch WI underway
        updateWiMoveStage(dischGkeys.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
        // Only one WI of the twin is underway, so the pair still holds its slot. The partner keeps
        // 0, the offset stays 0 and nothing is written.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, dischGkeys.get().get(1));
        assertPushrate(60L, Lists.newArrayList(loadWiGkeys.get().get(0), loadWiGkeys.get().get(1)));
        assertPushrate(120L, loadWiGkeys.get().get(2));

        // Put carry of second disch WI underway. Now the whole twin plan of the dischWQ is underway
        updateWiMoveStage(dischGkeys.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
        // With both twins underway their 60-second slot is freed. The offset moves to 60 without
        // rewriting the load WIs.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 60L);
    }

    /**
     * WIs on a WQ are completed in some different sequence and effects of each move completion on various WIs at
     * each step is verified here
     */
    public void testWiCompletedInDiffOrder() {
        AtomicReference<List<Long>> dischGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            setWqOrder("POW1", "DWQ1");
            final List<Long> dischWis = createDischWorkInstructions("DWQ1", 5);
            dischGkeys.set(dischWis);

            final PointOfWork pow = findPow("POW1");
            pow.setPointofworkPushRate(60L);
        }).throwIfError();
        List<Long> wiGkeys = dischGkeys.get();
        Long wiGkey1 = wiGkeys.get(0);
        Long wiGkey2 = wiGkeys.get(1);
        Long wiGkey3 = wiGkeys.get(2);

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 60L, wiGkeys);

        // Put carry of 2nd WI underway
        updateWiMoveStage(wiGkey2, WiMoveStageEnum.CARRY_UNDERWAY);
        // wiGkeys is the same list that dischGkeys holds, so this removal changes it too. wiGkey2
        // is a boxed Long, so remove(Object) is chosen rather than remove(int index); a primitive
        // here would change which overload applies.
        wiGkeys.remove(wiGkey2);
        // WI 2 went underway while WI 1 ahead of it is still pending, so its gap is closed rather
        // than added to the offset. WIs 3, 4 and 5 each move down 60, which gives three updates,
        // and the offset stays 0.
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 60L, wiGkeys);

        // Complete first WI first and then the next one
        updateWiMoveStage(wiGkey1, WiMoveStageEnum.COMPLETE);
        wiGkeys.remove(wiGkey1);
        updateWiMoveStage(wiGkey3, WiMoveStageEnum.CARRY_COMPLETE);
        wiGkeys.remove(wiGkey3);

        // Here offset will be 120 only if completed dwq's are also considered.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        // WI 1 complete and WI 3 carry complete remove the two 60-second slots ahead of WI 4. The
        // offset becomes 120, and WIs 4 and 5 keep 120 and 180 with no rewrite.
        assertPowBasePushrateOffset("POW1", 120L);
        assertPushrate(120L, 60L, wiGkeys);
    }

    /**
     * Some WIs are already considered complete before the first push rate update.
     */
    public void testSomeWiAlreadyConsideredComplete() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // Mark some as complete
        updateWiMoveStage(wiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);
        updateWiMoveStage(wiGkeys.get().get(1), WiMoveStageEnum.PUT_COMPLETE);
        updateWiMoveStage(wiGkeys.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);

        // Now invoke push rate service and check push rates
        invokePushrateUpdateAndAssertUpdateCount(7L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get().subList(3, 10));
    }

    /**
     * Some WIs in WQ are complete and the pow offset increases accordingly while remaining WIs keep their push rates
     */
    public void testWiMoveStageAdvances() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(10L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());

        // Mark some as complete
        updateWiMoveStage(wiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);
        updateWiMoveStage(wiGkeys.get().get(1), WiMoveStageEnum.PUT_COMPLETE);
        updateWiMoveStage(wiGkeys.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);

        // Now invoke push rate service and check push rates
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertPushrate(360L, 120L, wiGkeys.get().subList(3, 10));
    }

    /**
     * Two WIs on a WQ are ordered again and verify whether push rate service is updating the inversions as expected.
     *
     */
    public void testTwoWisResequencedInWqWithSomeCompletedMoves() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();
        final List<Long> wiGkeyList = wiGkeys.get();
        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(10L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeyList);

        // Mark some WIs as completed, then swap sequences of 2 WIs. This should trigger push rate update
        updateWiMoveStage(wiGkeyList.get(0), WiMoveStageEnum.COMPLETE);
        updateWiMoveStage(wiGkeyList.get(1), WiMoveStageEnum.PUT_COMPLETE);
        updateWiMoveStage(wiGkeyList.get(2), WiMoveStageEnum.PUT_UNDERWAY);
        long wiGkey4 = wiGkeyList.get(3);
        long wiGkey10 = wiGkeyList.get(9);
        // WIs at list positions 3 and 9 swap sequence. Only those two are rewritten, exchanging
        // 360 and 1080.
        updateWiSeq(wiGkey4, 10L);
        updateWiSeq(wiGkey10, 4L);
        // Swap wi gkeys also in List
        wiGkeyList.set(3, wiGkey10);
        wiGkeyList.set(9, wiGkey4);

        invokePushrateUpdateAndAssertUpdateCount(2L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertPushrate(360L, 120L, wiGkeys.get().subList(3, 10));
    }

    /**
     * Create a set of load wis. Then create another list of load wis in the same WQ and verify push rates reflect
     * the new wis as well. New WIs should come before old ones in sequence so that their push rates start at zero
     * and old ones get updated
     */
    public void testNewWiInsertedBeforeExisting() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 5));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());

        // First push all existing wis to sequences starting at 6
        updateWiSequences(wiGkeys.get(), 6L);

        // Now create new wis ahead of the existing ones
        AtomicReference<List<Long>> newWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            newWiGkeys.set(createLoadWorkInstructions("LWQ1", 5));
        }).throwIfError();

        // Invoke service. This will calculate pushrate for all 10 WIs
        invokePushrateUpdateAndAssertUpdateCount(10L);
        assertPowBasePushrateOffset("POW1", 0L);
        // You'd still expect new WIs to get first preference
        assertPushrate(0L, 120L, newWiGkeys.get());
        assertPushrate(600L, 120L, wiGkeys.get());
    }

    /**
     * Create a set of load wis. Then create another list of load wis in the same WQ and verify push rates reflect
     * the new wis as well. New WIs should come after old ones in sequence so that old WIs keep their push rates and
     * new wis will be pushed
     */
    public void testNewWiInsertedAfterExisting() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 5));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());

        // Now create new wis after the existing ones
        AtomicReference<List<Long>> newWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            newWiGkeys.set(createLoadWorkInstructions("LWQ1", 5, 6));
        }).throwIfError();

        // Only the five new WIs are written, at 600 to 1080, after the unchanged old ones.
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());
        assertPushrate(600L, 120L, newWiGkeys.get());
    }

    /**
     * Create a list of WIs. Then delete a pending WI from the bottom of WQ.
     * Verify that pushrate for other WIs are as expected.
     */
    public void testDeleteWiFromBottomOfWq() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(10L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());

        // Delete the last WI
        sessionForYard1111().invokeRunnable(() -> {
            Long wi10Gkey = wiGkeys.get().get(9);

            // Removing the last pending WI frees no slot ahead of any other WI, so there are no
            // updates.
            deleteWorkInstruction(Collections.singletonList(wi10Gkey));

            // wi10Gkey is a boxed Long, so remove(Object) deletes it by value.
            wiGkeys.get().remove(wi10Gkey);
        }).throwIfError();
        // The local list must match the remaining WIs exactly, because the spacing check below
        // walks it in order.
        assertEquals("Expecting the size of wiGkeys to be ", 9, wiGkeys.get().size());
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());
    }

    /**
     * Create a list of WIs. Then delete pending WIs from the middle of the WQ.
     * Verify that pushrate for other WIs are as expected.
     */
    public void testDeleteWiFromMidOfWq() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(10L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());

        sessionForYard1111().invokeRunnable(() -> {
            Long wi5Gkey = wiGkeys.get().get(4);
            Long wi6Gkey = wiGkeys.get().get(5);

            // Removing WIs 5 and 6 pulls the four WIs after them down 240, which gives four
            // updates.
            deleteWorkInstruction(Lists.newArrayList(wi5Gkey, wi6Gkey));

            wiGkeys.get().remove(wi5Gkey);
            wiGkeys.get().remove(wi6Gkey);
        }).throwIfError();
        assertEquals("Expecting the size of wiGkeys to be ", 8, wiGkeys.get().size());
        invokePushrateUpdateAndAssertUpdateCount(4L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());
    }

    /**
     * Create a list of WIs. Then delete pending WIs from the top of the WQ.
     * Verify that pushrate for other WIs are as expected.
     */
    public void testDeleteWiFromTopOfWq() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(10L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, wiGkeys.get());

        sessionForYard1111().invokeRunnable(() -> {
            Long wi1Gkey = wiGkeys.get().get(0);
            Long wi2Gkey = wiGkeys.get().get(1);

            // Removing the first two turns their 240 seconds into the offset. The remaining WIs
            // keep 240 to 1080.
            deleteWorkInstruction(Lists.newArrayList(wi1Gkey, wi2Gkey));

            wiGkeys.get().remove(wi1Gkey);
            wiGkeys.get().remove(wi2Gkey);
        }).throwIfError();
        assertEquals("Expecting the size of wiGkeys to be ", 8, wiGkeys.get().size());
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertPushrate(240L, 120L, wiGkeys.get());
    }

    /**
     * Create a list of WIs and bypass every other WI and expect the promises to account for WIs at correct places
     */
    public void testAlternateWisBypassed() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 7));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(7L);
        assertPowBasePushrateOffset("POW1", 0L);

        List<Long> wiGkeyList = wiGkeys.get();
        assertWiProAreAsExpected(
                ExpectedWiProMap.create(wiGkeyList)
                        .add(0, 0L)
                        .add(1, 120L)
                        .add(2, 240L)
                        .add(3, 360L)
                        .add(4, 480L)
                        .add(5, 600L)
                        .add(6, 720L));

        // Bypass some WIs. Directly setting suspend state instead of using suspension service here
        updateWiSuspendState(wiGkeys.get().get(1), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkeys.get().get(3), WiSuspendStateEnum.SYSTEM_BYPASS);
        updateWiSuspendState(wiGkeys.get().get(5), WiSuspendStateEnum.SUSPEND);
        // Bypass, system bypass and suspend each drop a WI from the slot order, giving 0, -1, 120,
        // -1, 240, -1, 360. Every WI except WI 0 changes, which gives six updates.
        invokePushrateUpdateAndAssertUpdateCount(6L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(
                ExpectedWiProMap.create(wiGkeyList)
                        .add(0, 0L)
                        .add(1, -1L)
                        .add(2, 120L)
                        .add(3, -1L)
                        .add(4, 240L)
                        .add(5, -1L)
                        .add(6, 360L));

    }

    /**
     * Create a list of WIs that are part of twinning, tandems and quads and verify promises
     */
    public void testTwinsTandemsQuads() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 12));
        }).throwIfError();

        final List<Long> wiGkeyList = wiGkeys.get();
        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(12L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(
                ExpectedWiProMap.create(wiGkeyList)
                        .add(0, 0L)
                        .add(1, 120L)
                        .add(2, 240L)
                        .add(3, 360L)
                        .add(4, 480L)
                        .add(5, 600L)
                        .add(6, 720L)
                        .add(7, 840L)
                        .add(8, 960L)
                        .add(9, 1080L)
                        .add(10, 1200L)
                        .add(11, 1320L));

        // Now create some twin tandem and quad plans
        twinPlans(wiGkeyList.get(0), wiGkeyList.get(1));
        // With null partners, WIs 3 and 4 keep separate slots (240 and 360). The four-WI call puts
        // WIs 6 and 7 in one slot and WIs 8 and 9 in the next.
        tandemPlans(wiGkeyList.get(3), null, wiGkeyList.get(4), null);
        tandemPlans(wiGkeyList.get(6), wiGkeyList.get(7), wiGkeyList.get(8), wiGkeyList.get(9));

        // Eleven updates: WI 1 joins WI 0 at 0, and every later WI moves down 120.
        invokePushrateUpdateAndAssertUpdateCount(11L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 0L)
                .add(2, 120L)
                .add(3, 240L)
                .add(4, 360L)
                .add(5, 480L)
                .add(6, 600L)
                .add(7, 600L)
                .add(8, 720L)
                .add(9, 720L)
                .add(10, 840L)
                .add(11, 960L));
    }

    /**
     * Create a list of WIs that are part of twinning, tandems and quads and bypass some WIs. Verify that their
     * promised times are as expected
     */
    public void testBypassSuspendTwinTandemQuads() {
        AtomicReference<List<Long>> wiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkeys.set(createLoadWorkInstructions("LWQ1", 12));
        }).throwIfError();

        final List<Long> wiGkeyList = wiGkeys.get();
        // Initial state
        // Now create some twin tandem and quad plans
        twinPlans(wiGkeyList.get(0), wiGkeyList.get(1));
        tandemPlans(wiGkeyList.get(3), null, wiGkeyList.get(4), null);
        tandemPlans(wiGkeyList.get(6), wiGkeyList.get(7), wiGkeyList.get(8), wiGkeyList.get(9));

        invokePushrateUpdateAndAssertUpdateCount(12L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 0L)
                .add(2, 120L)
                .add(3, 240L)
                .add(4, 360L)
                .add(5, 480L)
                .add(6, 600L)
                .add(7, 600L)
                .add(8, 720L)
                .add(9, 720L)
                .add(10, 840L)
                .add(11, 960L));

        // Now bypass or suspend one WI of some plans directly and assert promised times
        updateWiSuspendState(wiGkeyList.get(0), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkeyList.get(3), WiSuspendStateEnum.SYSTEM_BYPASS);
        updateWiSuspendState(wiGkeyList.get(6), WiSuspendStateEnum.SUSPEND);
        updateWiSuspendState(wiGkeyList.get(11), WiSuspendStateEnum.BYPASS);

        invokePushrateUpdateAndAssertUpdateCount(12L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(
                ExpectedWiProMap.create(wiGkeyList)
                        .add(0, -1L)
                        .add(1, -1L)
                        .add(2, 0L)
                        .add(3, -1L)
                        .add(4, 120L)
                        .add(5, 240L)
                        .add(6, -1L)
                        .add(7, -1L)
                        .add(8, 360L)
                        .add(9, 360L)
                        .add(10, 480L)
                        .add(11, -1L));

        // Now change states of other WIs in the same plans
        updateWiSuspendState(wiGkeyList.get(0), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkeyList.get(1), WiSuspendStateEnum.SUSPEND);
        updateWiSuspendState(wiGkeyList.get(3), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkeyList.get(4), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkeyList.get(6), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkeyList.get(9), WiSuspendStateEnum.SUSPEND);
        updateWiSuspendState(wiGkeyList.get(11), WiSuspendStateEnum.NONE);

        // Seven updates, for WIs 3, 4, 6, 7, 8, 9 and 11. Suspending WI 9 also takes its twin WI 8
        // out.
        invokePushrateUpdateAndAssertUpdateCount(7L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, -1L)
                .add(1, -1L)
                .add(2, 0L)
                .add(3, 120L)
                .add(4, -1L)
                .add(5, 240L)
                .add(6, 360L)
                .add(7, 360L)
                .add(8, -1L)
                .add(9, -1L)
                .add(10, 480L)
                .add(11, 600L));

        // Again remove some suspends/bypasses
        updateWiSuspendState(wiGkeyList.get(1), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkeyList.get(4), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkeyList.get(9), WiSuspendStateEnum.NONE);

        // All twelve values change back to the twin, tandem and quad layout checked at line 772.
        invokePushrateUpdateAndAssertUpdateCount(12L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertWiProAreAsExpected(ExpectedWiProMap.create(wiGkeyList)
                .add(0, 0L)
                .add(1, 0L)
                .add(2, 120L)
                .add(3, 240L)
                .add(4, 360L)
                .add(5, 480L)
                .add(6, 600L)
                .add(7, 600L)
                .add(8, 720L)
                .add(9, 720L)
                .add(10, 840L)
                .add(11, 960L));
    }

    /**
     * One WI of each twin pair of a disch WQ advances to a completed stage. Verify that no push rates are updated
     * and the pow offset stays 0.
     */
    public void testWiFromTwinPairPartiallyCompleted() {
        AtomicReference<List<Long>> dischGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            setWqOrder("POW1", "DWQ1");
            final List<Long> dischWis = createDischWorkInstructions("DWQ1", 6);
            dischGkeys.set(dischWis);

            final PointOfWork pow = findPow("POW1");
            pow.setPointofworkPushRate(60L);
        }).throwIfError();

        twinPlans(dischGkeys.get().get(0), dischGkeys.get().get(1));
        twinPlans(dischGkeys.get().get(2), dischGkeys.get().get(3));
        twinPlans(dischGkeys.get().get(4), dischGkeys.get().get(5));

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(6L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, Lists.newArrayList(dischGkeys.get().get(0), dischGkeys.get().get(1)));
        assertPushrate(60L, Lists.newArrayList(dischGkeys.get().get(2), dischGkeys.get().get(3)));
        assertPushrate(120L, Lists.newArrayList(dischGkeys.get().get(4), dischGkeys.get().get(5)));

        // Now advance the move stage of one WI from each pair
        updateWiMoveStage(dischGkeys.get().get(0), WiMoveStageEnum.COMPLETE);
        updateWiMoveStage(dischGkeys.get().get(3), WiMoveStageEnum.CARRY_COMPLETE);
        updateWiMoveStage(dischGkeys.get().get(4), WiMoveStageEnum.CARRY_UNDERWAY);

        // Every pair still has one pending WI, so no slot is freed, even for the pair whose first
        // WI is complete. Nothing moves.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
    }

    /**
     * If all WIs of loadWQ's movestage are pickComplete/Complete than only those records which are not completed or
     * cancelled should be considered.
     */
    public void testLoadWqAllWisConsideredComplete() {
        AtomicReference<List<Long>> loadGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            final List<Long> loadWis = createLoadWorkInstructions("LWQ1", 3);
            loadGkeys.set(loadWis);
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 120L, loadGkeys.get());

        //First change movestage of first wi to put_underway , only second and third will be counted
        updateWiMoveStage(loadGkeys.get().get(0), WiMoveStageEnum.PUT_UNDERWAY);
        // For a load WQ, PUT_UNDERWAY already counts as leaving, so the offset takes one
        // 120-second slot.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 120L);

        //Now change movestage of second wi, only last one will be counted
        updateWiMoveStage(loadGkeys.get().get(1), WiMoveStageEnum.PUT_COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 240L);

        //Now change movestage of third wi, all records will be ignored
        updateWiMoveStage(loadGkeys.get().get(2), WiMoveStageEnum.COMPLETE);
        // Once no pending WI remains, the offset returns to 0, as for an empty POW.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
    }

    /**
     * If all WIs of dischWQ's movestage are carry_underway/complete then only those records which are not completed
     * or cancelled should be counted
     */
    public void testDischWqAllWisConsideredComplete() {
        AtomicReference<List<Long>> dischGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            final List<Long> dischWis = createDischWorkInstructions("DWQ1", 3);
            dischGkeys.set(dischWis);
            final PointOfWork pow = findPow("POW1");
            pow.setPointofworkPushRate(5L);
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, 720L, dischGkeys.get());

        //First change movestage of first wi to CARRY_UNDERWAY,  only second and third will be counted
        updateWiMoveStage(dischGkeys.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
        // For a disch WQ, CARRY_UNDERWAY counts as leaving, and the offset takes one 720-second
        // slot at push rate 5.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 720L);

        //Now change movestage of second wi, only last one will be counted
        updateWiMoveStage(dischGkeys.get().get(1), WiMoveStageEnum.COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(0L);
        // A second slot gives 2 × 720 = 1440.
        assertPowBasePushrateOffset("POW1", 1440L);

        //Third wi with movestage status CARRY_COMPLETE will not be considered
        updateWiMoveStage(dischGkeys.get().get(2), WiMoveStageEnum.CARRY_COMPLETE);
        // CARRY_COMPLETE on the last WI leaves nothing pending, so the offset is back to 0.
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);
    }

    /**
     * Change the start time of a shift such that it is in future. Pushrates for WIs of associated POW or rather WQ
     * should be close to the time difference.
     */
    public void testShiftStartTimeInFuture() {
        long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
        // The shift starts 45 minutes ahead, so the first WI gets 45 × 60 = 2700 seconds and each
        // next WI adds 120 (47 × 60 = 2820).
        Date shiftStartTime = DateUtils.addMinutes(ArgoUtils.timeNow(), 45);
        updateWsStartTime(wsGkey, shiftStartTime);

        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("LWQ1", 5));
        }).throwIfError();

        // Expect a total offset of 45 minutes because of future shift
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(45 * 60L, wiGkey.get().get(0));
        assertPushrate(47 * 60L, wiGkey.get().get(1));
        assertPushrate(49 * 60L, wiGkey.get().get(2));
        assertPushrate(51 * 60L, wiGkey.get().get(3));
        assertPushrate(53 * 60L, wiGkey.get().get(4));

        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);

        // now move the start time 15 min earlier
        updateWsStartTime(wsGkey, DateUtils.addMinutes(shiftStartTime, -15));
        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 15 * 60L);
        assertPushrate(45 * 60L, wiGkey.get().get(0));
        assertPushrate(47 * 60L, wiGkey.get().get(1));
        assertPushrate(49 * 60L, wiGkey.get().get(2));
        assertPushrate(51 * 60L, wiGkey.get().get(3));
        assertPushrate(53 * 60L, wiGkey.get().get(4));
    }

    /**
     * POW will be initially added to a getWorkShift whose startTime is now and add couple of WIs. Then update
     * shift's start time to +30 minutes and expect the calculated pushrates to be this +30 offset combined
     * with pushrate that it would have had for initial start time
     */
    public void testShiftStartTimeUpdatedToFuture() {
        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("DWQ1", 3));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));
        assertPushrate(120L, wiGkey.get().get(1));
        assertPushrate(240L, wiGkey.get().get(2));
        invokePushrateUpdateAndAssertUpdateCount(0L);

        final long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
        Date shiftStartTime = DateUtils.addMinutes(ArgoUtils.timeNow(), 30);
        // Moving the start later rewrites all three WIs. Each gains 30 × 60 = 1800 seconds, and
        // the offset stays 0.
        updateWsStartTime(wsGkey, shiftStartTime);

        invokePushrateUpdateAndAssertUpdateCount(3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate((30 * 60L), wiGkey.get().get(0));
        assertPushrate((30 * 60L + 120), wiGkey.get().get(1));
        assertPushrate((30 * 60L + 240), wiGkey.get().get(2));
    }

    /**
     * Create WIs such that their promised time will be after getWorkShift's end time. Expect the promised times to
     * keep advancing past the end of the shift
     */
    public void testProGeneratedPastShiftEndTime() {
        final long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
        updateWsStartTime(wsGkey, DateUtils.addMinutes(ArgoUtils.timeNow(), -60));
        // The duration is in milliseconds. 65 minutes from an hour ago ends about five minutes
        // (300 seconds) from now, yet the WIs at 360 and 480 still step by 120 past that end.
        updateWsDuration(wsGkey, TimeUnit.MINUTES.toMillis(65L));

        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("DWQ1", 5));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));
        assertPushrate(120L, wiGkey.get().get(1));
        assertPushrate(240L, wiGkey.get().get(2));
        assertPushrate(360L, wiGkey.get().get(3));
        assertPushrate(480L, wiGkey.get().get(4));
        invokePushrateUpdateAndAssertUpdateCount(0L);
    }


    /**
     * Create Wis for wq whose associated getWorkShift has already finished and check whether pro times are as expected
     */
    public void testProGeneratedForShiftAlreadyCompleted() {
        final long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
        updateWsStartTime(wsGkey, DateUtils.addMinutes(ArgoUtils.timeNow(), -60));
        // This duration is 10 ms, so the shift ended about an hour ago. Push rates still start at
        // 0 and are never negative.
        updateWsDuration(wsGkey, 10L);

        AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("DWQ1", 5));
        }).throwIfError();

        // Initial state
        invokePushrateUpdateAndAssertUpdateCount(5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(0L, wiGkey.get().get(0));
        assertPushrate(120L, wiGkey.get().get(1));
        assertPushrate(240L, wiGkey.get().get(2));
        assertPushrate(360L, wiGkey.get().get(3));
        assertPushrate(480L, wiGkey.get().get(4));
        invokePushrateUpdateAndAssertUpdateCount(0L);
    }

    /**
     * The WQ has no related shift and the POW's work shift is deleted. WIs should get a push rate of -1.
     */
    public void testPowWithoutWs() {
        final long wsGkey = getWorkshiftGkey("POW1_WS", "POW1");
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            final WorkQueue wq = findWq("DWQ1");
            // With no related shift on the WQ and the POW's shift deleted below, the WIs stay at
            // -1 as created, so both runs report 0 updates.
            wq.updateWqFirstRelatedShift(null);
            wiGkey.set(createLoadWorkInstructions("DWQ1", 5));
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            final WorkShift ws = getWorkShift(wsGkey);
            HibernateApi.getInstance().delete(ws);
        });

        invokePushrateUpdateAndAssertUpdateCount(0L);
        assertPowBasePushrateOffset("POW1", 0L);

        assertPushrate(-1L, wiGkey.get());

        invokePushrateUpdateAndAssertUpdateCount(0L);
    }

}
