package com.talbero.control.business.pushrate;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.craneactivity.CraneActivityModel;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.PushrateTimeDbHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Each public test method builds its own instructions and, where needed, crane activities; the
 * CHE, crane delay types and log level shared by all of them come from setUp, initChe and
 * tearDown.
 */
public class PushrateAdjustmentForAshSaTestSuite extends BasePushrateOffsetDbTestCase {

    /**
     * Crane delay type code that createCraneDelayTypes registers with setIsDispatchStopped(true);
     * every shift, pre-queue and post-queue crane activity created in this suite is given this
     * code.
     */
    private static final String CDT_DISP_STOPPPED = "CDTDS";
    /**
     * Second crane delay type code, registered by createCraneDelayTypes with
     * setIsDispatchStopped(false).
     */
    private static final String CDT_DISP_NOT_STOPPPED = "CDTDNS";
    /**
     * Name given to initAshChe in initChe, paired there with ControlTestUtils.getAhtPoolName().
     */
    protected static final String ASH01 = "ASH01";

    /**
     * Passes the test name straight to the base test case; nothing else is set up here.
     */
    public PushrateAdjustmentForAshSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Order matters: the purge runs first in its own session run, then super.setUp(), then crane
     * delay types in a second session run, and the log level last. Each session run ends with
     * throwIfError(), as every session call in this file does.
     */
    @Override
    protected void setUp() throws Exception {
        UserContext[] uc = new UserContext[1];
        // Removes any "POW1" CHE and all AHT records before super.setUp() runs, so nothing left
        // from an earlier test is present when the base setup builds its fixtures.
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeChe("POW1");
            ControlTestUtils.purgeAllAhts();
        }).throwIfError();

        super.setUp();

        // Crane delay types are created only after the base setup has finished; the crane
        // activities in the tests refer to them by the codes CDT_DISP_STOPPPED and
        // CDT_DISP_NOT_STOPPPED.
        sessionForYard1111().invokeRunnable(() -> {
            createCraneDelayTypes();
        }).throwIfError();

        // Sets DEBUG for the whole com.talbero.control.business logger, after all fixtures exist.
        LogUtils.setLogLevel("com.talbero.control.business", Level.DEBUG);
    }

    /**
     * Runs the base teardown first and then the same purge that setUp begins with, so each test
     * starts and ends without the "POW1" CHE and without AHT records.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeChe("POW1");
            ControlTestUtils.purgeAllAhts();
        }).throwIfError();
    }

    /**
     * Replaces the base CHE setup for this suite: one pool named by getUtrPoolName(), which must
     * exist or be created, the UTR01 and ASH01 CHE, QC CHE for both POW1 and POW2 (POW2 is used by
     * the multi-PointOfWork tests), and BC01 with BC01T.
     */
    @Override
    protected void initChe() {
        ChePool pool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
        // Stops setup at once if the pool lookup or creation returned null, before any CHE is
        // placed in it.
        assertNotNull(pool);
        ControlTestUtils.initUTRChe("UTR01");
        ControlTestUtils.initAshChe(ASH01, ControlTestUtils.getAhtPoolName());
        ControlTestUtils.setupQcChe("POW1");
        ControlTestUtils.setupQcChe("POW2");
        ControlTestUtils.initQcChe("BC01", "BC01T", true);
    }

    /**
     * Ten single loads on POW1, no strict loading and no crane activity; every update here takes 4
     * as its first argument and the base offset stays 360 throughout. The first three instructions
     * still in the list are expected at 1800 − 1833 = −33, 1920 − 1942 = −22 and 2040 − 2051 =
     * −11.
     */
    public void testLoadPushrateOffsetAdjustment() {
        // A lambda may only capture effectively final locals, so the key list built inside the
        // session run is handed out through this holder and read later with get().
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));

            // Fails early if POW1 cannot be found in the thread yard or does not use the
            // interleaving strategy; the interleaved values asserted below are checked only once
            // this holds.
            PointOfWork pow = PointOfWork.findPointOfWorkByName("POW1", ContextHelper.getThreadYard());
            assertNotNull("Could not find test pow", pow);
            assertTrue(PushrateTimeDbHelper.shouldUseInterleavingStrategy(pow));
        }).throwIfError();


        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        // First update: the third argument 10 equals the number of instructions created, and the
        // base offset 360 equals (4 − 1) × 120.
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);


        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        // A second call with nothing changed expects 0 as the third argument and exactly the same
        // values, so an update that finds no difference must report none.
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);


        //////////////////////////////// first load moved to put_underway before assignment window hit
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY);

        // Item 0 is now PUT_UNDERWAY; the third argument is written 10 − 1 = 9 and the −33/−22/−11
        // triple moves to items 1, 2 and 3, as if item 0 had left the list the values are laid out
        // over.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L - 1L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 2040L - 2051L);

        //////////////////////////////// next 3 loads moved to put_underway before assignment window hit
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.PUT_UNDERWAY);

        // Items 0 to 3 are PUT_UNDERWAY, so the third argument is 6, that is 10 − 4, and the
        // triple starts at item 4.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(4), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(5), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(6), 2040L - 2051L);

    }

    /**
     * The same ten loads with strict loading on every instruction. Completing loads out of order
     * does not slide the other values along as PUT_UNDERWAY did in the previous test; instead the
     * first argument and base offset drop one step per completed load, 4/360, 3/240, 2/120, 1/0.
     */
    public void testOutOfSequenceLoadPushRateAdjustmentStrictLoadingOn() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));

            PointOfWork pow = PointOfWork.findPointOfWorkByName("POW1", ContextHelper.getThreadYard());
            assertNotNull("Could not find test pow", pow);
            assertTrue(PushrateTimeDbHelper.shouldUseInterleavingStrategy(pow));
        }).throwIfError();

        // enable strict loading on all instructions
        shouldEnableStrictLoadingOnWi(wiGkey.get(), true);

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        // Same starting values as without strict loading: −33, −22, −11 for the first three items.
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);

        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);


        //////////////////////////////// second load moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_COMPLETE);

        // Item 1 reaches CARRY_COMPLETE while item 0 is still open: third argument 9, base 240,
        // item 1 at 120 − 121 = −1, item 0 still −33, item 2 still −11 and item 3 at 0.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 9L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 120L - 121L); // carry completed
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 120L - 121L); // carry completed
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        //////////////////////////////// third load moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_COMPLETE);

        // Items 1 and 2 both done: first argument 2 and base 120; item 0, the only one of the
        // first three still open, keeps −33, and third argument 8 is ten minus the two done.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 120L);
        // 1800 − 1833L mixes an int and a long; the int is widened to long, so the result is still
        // −33.
        assertRelativePushrate(wiGkey.get().get(0), 1800 - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 120 - 121L);
        assertRelativePushrate(wiGkey.get().get(2), 120 - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), 1800 - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 120 - 121L);
        assertRelativePushrate(wiGkey.get().get(2), 120 - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        //////////////////////////////// first load moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_COMPLETE);
        // Item 0 finishes last: it gets 1800 − 1801 = −1, the same −1 its successors got as 120 −
        // 121, and the base falls to 0 with first argument 1.
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 7L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1801);
        assertRelativePushrate(wiGkey.get().get(1), 120 - 121L);
        assertRelativePushrate(wiGkey.get().get(2), 120 - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        //////////////////////////////// invoke update again
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1801);
        assertRelativePushrate(wiGkey.get().get(1), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(2), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(4), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);


    }

    /**
     * Three loads followed by three discharges on POW1 with strict loading, where load 3 completes
     * before loads 1 and 2. Values here are checked with assertPushrate, which takes the expected
     * value first, whereas assertRelativePushrate takes the key first.
     */
    public void testOutOfSeqLoadDischPushRateAdjustmentStrictLoadingOn() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {

            // set work queue order
            setWqOrder("POW1", "LWQ1", "DWQ1");

            // create 3 load + 3 discharge instructions
            List<Long> wis = new ArrayList<>();
            // Loads are added to the list first, so indices 0 to 2 are loads and 3 to 5
            // discharges.
            wis.addAll(createLoadWorkInstructions("LWQ1", 3));
            wis.addAll(createDischWorkInstructions("DWQ1", 3));
            wiGkey.set(wis);
        }).throwIfError();

        // enable strict loading on all instructions
        shouldEnableStrictLoadingOnWi(wiGkey.get(), true);

        // third load moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_COMPLETE);

        // One update with first argument 1 and base 0: the open loads expect −120 and 0, the
        // completed load 519 − 520 = −1, and the discharges 1920 − 1680 = 240, then 360 and 480,
        // 120 apart.
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(-120L, wiGkey.get().get(0));
        assertPushrate(0L, wiGkey.get().get(1));
        assertPushrate(519L - 520L, wiGkey.get().get(2)); //-1
        assertPushrate(1920L - 1680L, wiGkey.get().get(3)); //240
        assertPushrate(360L, wiGkey.get().get(4));
        assertPushrate(480L, wiGkey.get().get(5));
    }

    /**
     * Ten loads paired into four twins, 0–1, 2–3, 4–5 and 6–7, with 8 and 9 left single, and
     * strict loading on all. Completing one half of a twin leaves the first argument, third
     * argument and base unchanged; the step down is taken only once both halves are done.
     */
    public void testOutOfSeqTwinLoadPushrateOffsetAdjustmentStrictLoadingOn() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));

        }).throwIfError();

        // Twins are formed after the session run that created the instructions has returned the
        // keys.
        twinPlans(wiGkey.get().get(0), wiGkey.get().get(1));
        twinPlans(wiGkey.get().get(2), wiGkey.get().get(3));
        twinPlans(wiGkey.get().get(4), wiGkey.get().get(5));
        twinPlans(wiGkey.get().get(6), wiGkey.get().get(7));

        // enable strict loading on all instructions
        shouldEnableStrictLoadingOnWi(wiGkey.get(), true);

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        // Twin halves share one value: items 0 and 1 at −33, 2 and 3 at −22, 4 and 5 at −11.
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040 - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040 - 2051L);


        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);

        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_COMPLETE); // 3rd load

        // Only item 2 of twin 2–3 is done: first argument 4, third argument 0 and base 360 are
        // unchanged, item 2 alone drops to 120 − 121 = −1 and its partner item 3 keeps −22.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);

        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.CARRY_COMPLETE); // 4th load
        // Both halves of twin 2–3 done: first argument 3, base 240, third argument 8, ten minus
        // the two completed.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);

        /// 6th load completed
        updateWiMoveStage(wiGkey.get().get(5), WiMoveStageEnum.CARRY_COMPLETE);
        // Item 5 completes without its twin item 4: only item 5's own value moves to −1, and
        // nothing is counted.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 120L - 121L);

        // 5th load carry_complete
        updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.CARRY_COMPLETE);
        // Item 4 completes twin 4–5: first argument 2, base 120 and third argument 6, ten minus
        // the four done; twin 0–1, never completed, keeps −33.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(3), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(4), 120L - 121L);
        assertRelativePushrate(wiGkey.get().get(5), 120L - 121L);
    }




    // Tests using twin plans, no bypass, no occupancy
    public void testTwinLoadPushrateOffsetAdjustment() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // setup all twin containers
        twinPlans(wiGkey.get().get(0), wiGkey.get().get(1));
        twinPlans(wiGkey.get().get(2), wiGkey.get().get(3));
        twinPlans(wiGkey.get().get(4), wiGkey.get().get(5));
        twinPlans(wiGkey.get().get(6), wiGkey.get().get(7));


        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        // The −33/−22/−11 triple covers three twins, six instructions in all.
        assertPowBasePushrateOffset("POW1", 360L);
        // paired plans should have the same pushrate
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);


        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);


        //////////////////////////////// first twin load moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_COMPLETE); // 1st load
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_COMPLETE); // 2nd load

        // Twin 0–1 CARRY_COMPLETE: first argument 3, base 240, third argument 8; twins 2–3 and 4–5
        // keep −22 and −11 and twin 6–7 is at 0, so the values stay where they were.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(6), 0L);
        assertRelativePushrate(wiGkey.get().get(7), 0L);


        // first twin load moved to put_underway
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY); // 1st load
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY); // 2nd load

        // The same twin moved on to PUT_UNDERWAY: first argument 4, base 360, third argument 0,
        // and now the triple sits on twins 2–3, 4–5 and 6–7, one twin further along than at the
        // start.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(2), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(3), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(4), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(5), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(6), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(7), 2040L - 2051L);
    }

    // Tests using tandem plans, no bypass, no occupancy
    public void testTandLoadPushrateOffsetAdjustment() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // setup all tandem containers
        tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
        // The second and fourth arguments are null, so each group holds two instructions; the quad
        // tests fill all four places.
        tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
        tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
        tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(2), 1800L - 1811L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);


        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);


        //////////////////////////////// first tandem load moved to put_underway before assignment window hit
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY); // 1st load
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY); // 2nd load

        // Tandem 0–1 PUT_UNDERWAY: third argument 8 and the −33/−22/−11 run starts at item 2, two
        // places on.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(2), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(3), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(4), 1800L - 1811L);
        assertRelativePushrate(wiGkey.get().get(5), 0L);

        //////////////////////////////// next five loads moved to put_underway
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.PUT_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.PUT_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(5), WiMoveStageEnum.PUT_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(6), WiMoveStageEnum.PUT_UNDERWAY);

        // Items 2 to 6 also PUT_UNDERWAY, which leaves item 7 of tandem 6–7 open alone; third
        // argument 3 is items 7, 8 and 9, and the run now starts at item 7.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(7), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(8), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(9), 1800L - 1811L);

    }

    // Tests using tandem plans with the first three moves bypassed
    public void testTandLoadPushrateOffsetAdjustmentFirstThreeBypassed() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // setup all tandem containers
        tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
        tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
        tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
        tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(2), 1800L - 1811L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);


        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);


        //////////////////////////////// first three loads moved to bypass
        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.BYPASS);

        // Third argument 10 although only three items changed; each bypassed item expects 1 − 2 =
        // −1 and the run moves to items 3, 4, 5. The spellings 1800 − 1822 and 1920 − 1942 both
        // give −22, so the values match either layout.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        // bypassed moves
        assertRelativePushrate(wiGkey.get().get(0), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(1), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(2), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(3), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(4), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(6), 0L);

        // Unchanged suspend states on a repeated update: nothing counted and identical values.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        // bypassed moves
        assertRelativePushrate(wiGkey.get().get(0), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(1), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(2), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(3), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(4), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(6), 0L);

        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.NONE);

        // All three back to NONE: items 0 to 3 get the starting tandem values again and items 4,
        // 5, 6 follow at 120, 240, 360; the third argument is 10 again.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(2), 1800L - 1811L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);
        assertRelativePushrate(wiGkey.get().get(5), 240L);
        assertRelativePushrate(wiGkey.get().get(6), 360L);


        // Items 0 and 2 were already NONE; only item 1 really changes, to SYSTEM_BYPASS.
        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.SYSTEM_BYPASS);
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.NONE);

        // Third argument 9, items 1 to 9; item 1 reads −1 like a BYPASS item, item 0 keeps −33,
        // items 2 and 3 take −22 and 1920 − 1931 = −11, item 4 is 0 and item 5 is 120.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 9L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1931L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);
        assertRelativePushrate(wiGkey.get().get(5), 120L);

    }

    // Tests using quad plans with a shift crane activity
    public void testQuadLoadPushrateOffsetAdjustment() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // refTime fixed at creation of CA
        Date refTime = ArgoUtils.timeNow();

        // The crane activity key leaves the lambda through this AtomicLong; refTime needs no
        // holder because it is assigned once and only read.
        AtomicLong caGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // create shift CA 30 minutes in future
            Date startTime = DateUtils.addMinutes(refTime, 30);
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 1 * 60L);
            caGkey.set(ca.getCraneactivityGkey());
        }).throwIfError();

        // setup all quad containers
        tandemPlans(wiGkey.get().get(0), wiGkey.get().get(1), wiGkey.get().get(2), wiGkey.get().get(3));
        tandemPlans(wiGkey.get().get(4), wiGkey.get().get(5), wiGkey.get().get(6), wiGkey.get().get(7));

        // setRefTime is called after the activity and the groups exist and before the first
        // update, so every update below sees the same refTime and the 30, 4 and 6 minute offsets
        // stay fixed relative to it.
        setRefTime(refTime);
        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);

        // With the activity 30 minutes away the values pair up within each group: 0–1 at −33, 2–3
        // at −22, 4–5 at −11 and 6–7 at 0.
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(6), 0L);
        assertRelativePushrate(wiGkey.get().get(7), 0L);

        //////////////////////////////// shift CA time moved to be 4 minutes in the future
        updateCraneActivityStartTime(caGkey.get(), DateUtils.addMinutes(refTime, 4));
        // Start at refTime + 4 minutes: first argument still 4 but base only 240 and third
        // argument 6; items 0–3 get 1800 − 1822 = −22 and 1920 − 1931 = −11, and items 4–9 jump to
        // 3840, 3840, 3960, 3960, 4080, 4200, stepping 120 per pair or single.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);

        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1931L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1931L);
        assertRelativePushrate(wiGkey.get().get(4), 3840L);
        assertRelativePushrate(wiGkey.get().get(5), 3840L);
        assertRelativePushrate(wiGkey.get().get(6), 3960L);
        assertRelativePushrate(wiGkey.get().get(7), 3960L);
        assertRelativePushrate(wiGkey.get().get(8), 4080L);
        assertRelativePushrate(wiGkey.get().get(9), 4200L);

        // Repeat with nothing changed: no count and the base stays 240.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);

        //////////////////////////////// CA moved to be started after 6 minutes from current time
        updateCraneActivityStartTime(caGkey.get(), DateUtils.addMinutes(refTime, 6));
        // Start at refTime + 6 minutes: base 360, items 0 to 5 are back on the −33, −22, −11
        // pairs, while items 6 to 9 keep 3960, 3960, 4080 and 4200.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(6), 3960L);
        assertRelativePushrate(wiGkey.get().get(7), 3960L);
        assertRelativePushrate(wiGkey.get().get(8), 4080L);
        assertRelativePushrate(wiGkey.get().get(9), 4200L);

        //////////////////////////////// first three loads moved to bypass

        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);
        // Only 0, 1 and 2 are bypassed, yet below item 3, the last member of their group of four,
        // is also expected at 1 − 2 = −1.
        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.BYPASS);

        // Third argument 10; group 4–7 takes the −33 and −22 pairs, item 8 gets −11 and item 9
        // stays 3960.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);
        assertRelativePushrate(wiGkey.get().get(0), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(1), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(2), 1L - 2L);
        assertRelativePushrate(wiGkey.get().get(3), 1L - 2L);

        assertRelativePushrate(wiGkey.get().get(4), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(5), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(6), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(7), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(8), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(9), 3960L);

    }


    /**
     * Ten discharges, no crane activity. Discharge values are written against 120: 100 − 120 =
     * −20, 110 − 120 = −10, 120 − 120 = 0.
     */
    public void testDischPushrateOffsetAdjustment() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        // First argument 3 and base 240 = (3 − 1) × 120; only the first three items are checked.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 100L - 120L);
        assertRelativePushrate(wiGkey.get().get(1), 110L - 120L);
        assertRelativePushrate(wiGkey.get().get(2), 120 - 120L);

        // bypass WI - before next update for PT assignment
        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);

        // Bypassing item 1 gives it 119 − 120 = −1; item 2 takes the −10 item 1 had, item 3 the 0,
        // and the third argument 9 covers items 1 to 9.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 9L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 100L - 120L);
        assertRelativePushrate(wiGkey.get().get(1), 119L - 120L);
        assertRelativePushrate(wiGkey.get().get(2), 110L - 120L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        // first 9 moves to carry_underway
        for (int i=0; i<9;i++) {
            // Indices 0 to 8 move to CARRY_UNDERWAY, the bypassed item 1 included, leaving only
            // item 9.
            updateWiMoveStage(wiGkey.get().get(i), WiMoveStageEnum.CARRY_UNDERWAY);
        }

        // One open discharge: first argument 2, base 120, third argument 1, and item 9 at −10.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 1L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(9), 110L - 120L);
    }

    /**
     * Ten discharges with a 20L pre-queue crane activity on DWQ1 and a 10L shift activity starting
     * 25 minutes after refTime. While the pre-queue activity is open no value is negative and the
     * base is 0; setting it CLERK_STOPPED brings back −20, −10, 0 and base 240.
     */
    public void testDischPushrateOffsetAdjustmentOneOccupied() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        // refTime fixed at creation of CA
        Date refTime = ArgoUtils.timeNow();

        AtomicLong ca1Gkey = new AtomicLong();
        AtomicLong ca2Gkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {

            // create pre-wq CA of 20 minutes - for whole queue
            WorkQueue dischWq1 = findWq("DWQ1");
            // Pre-queue activity for the whole DWQ1 queue, length 20L.
            CraneActivity ca1 = createPreWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 20L);
            ca1Gkey.set(ca1.getCraneactivityGkey());

            // create shift CA 25 minutes into future
            Date startTime = DateUtils.addMinutes(refTime, 25);
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            // Shift activity starting refTime + 25 minutes, length 10L.
            CraneActivity ca2 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 10L);
            ca2Gkey.set(ca2.getCraneactivityGkey());

        }).throwIfError();

        setRefTime(refTime);

        // Before ca1 is stopped items 0 to 2 read 1200, 1320, 1440 and items 3 to 9 run 2100
        // upward in steps of 120; the gap from item 2 to item 3 is 660 rather than 120.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 0L);
        assertRelativePushrate(wiGkey.get().get(1), 1200L + 120L - 0L);
        assertRelativePushrate(wiGkey.get().get(2), 1200L + 120L * 2L - 0L);
        assertRelativePushrate(wiGkey.get().get(3), 2100L - 0L);
        assertRelativePushrate(wiGkey.get().get(4), 2100L + 120L - 0L);
        assertRelativePushrate(wiGkey.get().get(5), 2100L + 120L * 2L - 0L);
        assertRelativePushrate(wiGkey.get().get(6), 2100L + 120L * 3L - 0L);
        assertRelativePushrate(wiGkey.get().get(7), 2100L + 120L * 4L - 0L);
        assertRelativePushrate(wiGkey.get().get(8), 2100L + 120L * 5L - 0L);
        assertRelativePushrate(wiGkey.get().get(9), 2100L + 120L * 6L - 0L);

        // CA1 moved to clerk stopped before assignment window
        updateCraneActivityStatus(ca1Gkey.get(), CaPlanStatusEnum.CLERK_STOPPED);
        // ca1 CLERK_STOPPED: first argument 3, base 240; items 0 to 2 at −20, −10, 0 and items 3
        // to 9 from 1800 − 1680 = 120 to 2520 − 1680 = 840, again 120 apart.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 100L - 120L);
        assertRelativePushrate(wiGkey.get().get(1), 110L - 120L);
        assertRelativePushrate(wiGkey.get().get(2), 120L - 120L);
        assertRelativePushrate(wiGkey.get().get(3), 1800 - 1680L);
        assertRelativePushrate(wiGkey.get().get(4), 1920L - 1680L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 1680L);
        assertRelativePushrate(wiGkey.get().get(6), 2160L - 1680L);
        assertRelativePushrate(wiGkey.get().get(7), 2280L - 1680L);
        assertRelativePushrate(wiGkey.get().get(8), 2400L - 1680L);
        assertRelativePushrate(wiGkey.get().get(9), 2520L - 1680L);

        // CA2 moved to be started 5 minutes from refTime
        updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 5));
        // ca2 moved to refTime + 5 minutes: first argument 2, third argument 7, base 120; items 0
        // to 2 become −10, 0, 120 and items 3 to 9 run from 2100 − 1200 = 900 to 2820 − 1200 =
        // 1620.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 7L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -10L);
        // For a long, −0L is simply 0.
        assertRelativePushrate(wiGkey.get().get(1), -0L);
        assertRelativePushrate(wiGkey.get().get(2), 120L);
        assertRelativePushrate(wiGkey.get().get(3), 2100L - 1200L);
        assertRelativePushrate(wiGkey.get().get(4), 2220L - 1200L);
        assertRelativePushrate(wiGkey.get().get(5), 2340L - 1200L);
        assertRelativePushrate(wiGkey.get().get(6), 2460L - 1200L);
        assertRelativePushrate(wiGkey.get().get(7), 2580L - 1200L);
        assertRelativePushrate(wiGkey.get().get(8), 2700L - 1200L);
        assertRelativePushrate(wiGkey.get().get(9), 2820L - 1200L);

        // first three moves to carry_underway
        updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 5));
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);
        // Items 0 to 2 CARRY_UNDERWAY: the −10, 0, 120 trio moves to items 3 to 5, and items 6 to
        // 9 take 900, 1020, 1140, 1260, the values items 3 to 6 held before.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 7L);
        assertPowBasePushrateOffset("POW1", 120L * 1L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), -0L);
        assertRelativePushrate(wiGkey.get().get(5), 120L);

        // still to be started
        assertRelativePushrate(wiGkey.get().get(6), 2100L - 1200L);
        assertRelativePushrate(wiGkey.get().get(7), 2220L - 1200L);
        assertRelativePushrate(wiGkey.get().get(8), 2340L - 1200L);
        assertRelativePushrate(wiGkey.get().get(9), 2460L - 1200L);

        // invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 1L);

        updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 1));
        // ca2 pulled in to refTime + 1 minute: third argument 2, base still 120; item 3 stays −10,
        // while item 4 goes from 0 to 1980 − 1320 = 660 and the rest follow in 120 steps to 2580 −
        // 1320 = 1260.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 2L);
        assertPowBasePushrateOffset("POW1", 120L * 1L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);

        // still to be started
        assertRelativePushrate(wiGkey.get().get(4), 1980L - 1320L);
        assertRelativePushrate(wiGkey.get().get(5), 2100L - 1320L);
        assertRelativePushrate(wiGkey.get().get(6), 2220L - 1320L);
        assertRelativePushrate(wiGkey.get().get(7), 2340L - 1320L);
        assertRelativePushrate(wiGkey.get().get(8), 2460L - 1320L);
        assertRelativePushrate(wiGkey.get().get(9), 2580L - 1320L);
    }

    /**
     * Four discharge twins plus singles 8 and 9: first argument 4, base 360, and each twin shares
     * one value, 1200 − 1230 = −30, then −20, −10 and 0.
     */
    public void testTwinDischPushrateOffsetAdjustmentAllOccupied() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        // setup all twin containers
        twinPlans(wiGkey.get().get(0), wiGkey.get().get(1));
        twinPlans(wiGkey.get().get(2), wiGkey.get().get(3));
        twinPlans(wiGkey.get().get(4), wiGkey.get().get(5));
        twinPlans(wiGkey.get().get(6), wiGkey.get().get(7));

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(1), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(2), -20L);
        assertRelativePushrate(wiGkey.get().get(3), -20L);
        assertRelativePushrate(wiGkey.get().get(4), -10L);
        assertRelativePushrate(wiGkey.get().get(5), -10L);
        assertRelativePushrate(wiGkey.get().get(6), 0L);
        assertRelativePushrate(wiGkey.get().get(7), 0L);

    }

    /**
     * Discharge tandems of two: unlike twins each member gets its own value, −30, −20, −10, 0,
     * then 120 and 240 for items 4 and 5.
     */
    public void testTandemDschPushrateOffsetAdjustmentFullOccupancy() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        // setup all tandem containers
        tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
        tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
        tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
        tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);
        assertRelativePushrate(wiGkey.get().get(5), 240L);

    }

    /**
     * Same tandem discharge layout; between the two updates no instruction changes, only the first
     * argument, 4 then 2.
     */
    public void testTandemDschPushrateOffsetAdjustmentChangingOccupancy() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        // setup all tandem containers
        tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
        tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
        tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
        tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        // second update with changed occupancy
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        // With first argument 2 the expectations slide to −10, 0, 120, 240 and base 120, and the
        // third argument is 0.
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -10L);
        assertRelativePushrate(wiGkey.get().get(1), 0L);
        assertRelativePushrate(wiGkey.get().get(2), 120L);
        assertRelativePushrate(wiGkey.get().get(3), 240L);

    }

    /**
     * Discharge groups of four through tandemPlans; first argument 3, base 240, and values pair up
     * −20, −20, −10, −10, 0, 0 like twins, rather than one value per member as for two-member
     * tandems.
     */
    public void testQuadDischPushrateOffsetAdjustment() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        // setup all quad containers
        tandemPlans(wiGkey.get().get(0), wiGkey.get().get(1), wiGkey.get().get(2), wiGkey.get().get(3));
        tandemPlans(wiGkey.get().get(4), wiGkey.get().get(5), wiGkey.get().get(6), wiGkey.get().get(7));

        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);

        assertRelativePushrate(wiGkey.get().get(0), -20L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);
        assertRelativePushrate(wiGkey.get().get(5), 0L);

    }

    /**
     * Four loads and a 5L shift activity starting refTime + 4 minutes. The base drops to 240 and
     * items 2 and 3 jump to 540 and 660; moving the start to refTime + 1 minute leaves base 120,
     * item 0 at 1800 − 1811 = −11 and items 1 to 3 at 360, 480, 600.
     */
    public void testLoadAdjustmentWithShiftCaFromNow() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        new HashMap<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createLoadWorkInstructions("LWQ1", 4));
        }).throwIfError();

        // refTime fixed at creation of CA
        Date refTime = ArgoUtils.timeNow();
        AtomicLong caGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            // create shift CA 4 minutes in future
            Date startTime = DateUtils.addMinutes(refTime, 4);
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 5L);
            caGkey.set(ca.getCraneactivityGkey());
        }).throwIfError();

        setRefTime(refTime);
        // Third argument 4, all four loads.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 4L);

        assertPowBasePushrateOffset("POW1", 120L * 2L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1931L);
        assertRelativePushrate(wiGkey.get().get(2), 540L);
        assertRelativePushrate(wiGkey.get().get(3), 660L);

        //////////////////////////////// ca start time set again to 4 minutes, no changes
        updateCraneActivityStartTime(caGkey.get(), DateUtils.addMinutes(refTime, 4));
        // Setting the start time to the value it already has counts as no change: third argument
        // 0, base unchanged.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);

        //////////////////////////////// ca moved to be started 1 minute from refTime
        updateCraneActivityStartTime(caGkey.get(), DateUtils.addMinutes(refTime, 1));
        // Start at refTime + 1 minute: third argument 3, items 0 to 2, with base 120.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 120L * 1L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1811L);
        assertRelativePushrate(wiGkey.get().get(1), 360L);

        assertRelativePushrate(wiGkey.get().get(2), 480L);
        assertRelativePushrate(wiGkey.get().get(3), 600L);


        // Repeat with nothing changed: no count, base 120.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 1L);
    }


    /**
     * Six discharges and a 60-length shift activity at refTime + 6 minutes. The first three open
     * discharges read −20, −10, 0 and those after them 3960, 4080, 4200; each CARRY_UNDERWAY
     * slides both runs forward, and moving the start to refTime drops the base to 0.
     */
    public void testDschAdjustmentWithShiftCaInFuture() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 6 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 6));
        }).throwIfError();

        // refTime fixed at creation of CA
        Date refTime = ArgoUtils.timeNow();

        AtomicLong caGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {

            // create shift CA 6 minutes into future
            Date startTime = DateUtils.addMinutes(refTime, 6);
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 1 * 60L);
            caGkey.set(ca.getCraneactivityGkey());
        }).throwIfError();

        setRefTime(refTime);
        // Third argument 6, every discharge created; base 240 despite the activity.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 120 * 2L);

        assertRelativePushrate(wiGkey.get().get(0), -20L);
        assertRelativePushrate(wiGkey.get().get(1), -10L);
        assertRelativePushrate(wiGkey.get().get(2), 0L);
        assertRelativePushrate(wiGkey.get().get(3), 3960L);
        assertRelativePushrate(wiGkey.get().get(4), 4080L);
        assertRelativePushrate(wiGkey.get().get(5), 4200L);

        // move two instructions to carry_underway
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);

        // Items 0 and 1 CARRY_UNDERWAY: −20, −10, 0 now on items 2 to 4 and 3960 on item 5; third
        // argument 4.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 4L);
        assertPowBasePushrateOffset("POW1", 120 * 2L);

        assertRelativePushrate(wiGkey.get().get(2), -20L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);
        assertRelativePushrate(wiGkey.get().get(5), 3960L);


        // move one more instruction to carry_underway
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);

        // Item 2 also underway: items 3 to 5 at −20, −10, 0, third argument 3.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 120 * 2L);

        assertRelativePushrate(wiGkey.get().get(3), -20L);
        assertRelativePushrate(wiGkey.get().get(4), -10L);
        assertRelativePushrate(wiGkey.get().get(5), 0L);

        // move CA now
        updateCraneActivityStartTime(caGkey.get(), refTime);

        // Start moved to refTime itself: base 0 and item 3, which was −20, becomes 3600.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(3), 3600L);
    }
    /**
     * Two loads and a 60-length shift activity starting exactly at refTime. Changing only the
     * activity status switches between 1800 + 1800 = 3600 and 1920 + 1800 = 3720 with base 0, and
     * −22 and −11 with base 240.
     */
    public void testWithShiftCaStatusStoppedAdjustmentFewWis() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 2 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 2));
        }).throwIfError();


        // refTime fixed at creation of CA
        Date refTime = ArgoUtils.timeNow();

        AtomicLong caGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {

            // create shift CA starting at refTime
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 1 * 60L);
            caGkey.set(ca.getCraneactivityGkey());
        }).throwIfError();

        setRefTime(refTime);

        // As created, the activity gives first argument 4 but base 0, with both loads counted.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 2L);
        assertPowBasePushrateOffset("POW1", 0L);

        assertRelativePushrate(wiGkey.get().get(0), 1800L + 1800L - 0L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L + 1800L - 0L);


        // Now CA is started
        updateCraneActivityStatus(caGkey.get(), CaPlanStatusEnum.CLERK_STARTED);

        // CLERK_STARTED leaves everything as it was: third argument 0 and the same values.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);

        assertRelativePushrate(wiGkey.get().get(0), 1800L + 1800L - 0L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L + 1800L - 0L);

        // Now CA is stopped
        updateCraneActivityStatus(caGkey.get(), CaPlanStatusEnum.CLERK_STOPPED);

        // CLERK_STOPPED: first argument 3, base 240, both loads counted and recomputed to 1800 −
        // 1822 = −22 and 1920 − 1931 = −11.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 2L);
        assertPowBasePushrateOffset("POW1", 120 * 2L);

        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1822L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1931L);

        // Again CA is started
        updateCraneActivityStatus(caGkey.get(), CaPlanStatusEnum.CLERK_STARTED);

        // CLERK_STARTED again restores 3600, 3720 and base 0, with both loads counted as changed.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 2L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L + 1800L - 0L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L + 1800L - 0L);

    }

    /**
     * Four loads on POW1 with pointofworkPushRate set to 10L and two shift activities, 5L at
     * refTime and 10L ten minutes later. The values 300, 1200, 1560, 1920 are written as 3000 −
     * 2700, 3600 − 2400, 3720 − 2160 and 3840 − 1920.
     */
    public void testLoadMultipleShiftCaAdjustment() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {

            PointOfWork pow = findPow("POW1");
            // The PointOfWork push rate is changed in the same session run that creates the
            // instructions.
            pow.setPointofworkPushRate(10L);

            // create 4 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 4));
        }).throwIfError();

        // refTime is taken after the instructions exist and before both activities are placed
        // relative to it.
        Date refTime = ArgoUtils.timeNow();
        // create 2 CAs - 5 min at refTime and 10 min starting 10 minutes later
        sessionForYard1111().invokeRunnable(() -> {
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 5L);
            createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 10), 10L);
        }).throwIfError();

        setRefTime(refTime);
        // First argument 3 yet base 0 with the activities in place.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 4L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 3000L - 2700L);
        assertRelativePushrate(wiGkey.get().get(1), 3600L - 2400L);
        assertRelativePushrate(wiGkey.get().get(2), 3720L - 2160L);
        assertRelativePushrate(wiGkey.get().get(3), 3840L - 1920L);

    }


    /**
     * Three discharges on POW2 through DWQ3 with two back-to-back shift activities on POW2_WS: 5L
     * at refTime and 10L at refTime + 5 minutes. Each value is written with + 600 − 900, so 1200 +
     * 600 − 900 = 900, then 1020 and 1140.
     */
    public void testMultipleContinuousShiftCa() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 3 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ3", 3));
        }).throwIfError();

        Date refTime = ArgoUtils.timeNow();
        // create 2 continuous CAs - 5 min at refTime and 10 min right after
        sessionForYard1111().invokeRunnable(() -> {
            WorkShift ws = findWorkShift("POW2_WS", "POW2");
            createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 5L);
            createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10L);
        }).throwIfError();

        setRefTime(refTime);
        // This update targets POW2 rather than POW1, with first argument 3 but base 0.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW2", 3L);
        assertPowBasePushrateOffset("POW2", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L + 600L - 900L);
        assertRelativePushrate(wiGkey.get().get(1), 1320L + 600L - 900L);
        assertRelativePushrate(wiGkey.get().get(2), 1440L + 600L - 900L);
    }


    /**
     * Eight discharges, a 10L pre-queue activity on DWQ1 and two 10L shift activities at refTime +
     * 5 and + 20 minutes. While the pre-queue activity is open the base is 0; once it is
     * CLERK_STOPPED the base is 360 and the leading open discharges read −30, −20, −10.
     */
    public void testDischPreWqCaAdjustmentOverlapping() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createDischWorkInstructions("DWQ1", 8));
        }).throwIfError();

        AtomicLong preCaGkey = new AtomicLong();
        AtomicLong ca1Gkey = new AtomicLong();
        AtomicLong ca2Gkey = new AtomicLong();
        Date refTime = ArgoUtils.timeNow();

        sessionForYard1111().invokeRunnable(() -> {

            WorkQueue dischWq1 = findWq("DWQ1");
            CraneActivity ca = createPreWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 10L);

            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            CraneActivity ca1 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10L);
            CraneActivity ca2 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 20), 10L);

            preCaGkey.set(ca.getCraneactivityGkey());
            ca1Gkey.set(ca1.getCraneactivityGkey());
            ca2Gkey.set(ca2.getCraneactivityGkey());
        }).throwIfError();

        setRefTime(refTime);
        // Items 0 to 2 at 900, 1020, 1140, then a jump of 660 to 1800 for item 3, continuing by
        // 120 to 2280 for item 7.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 2100L - 1200L);
        assertRelativePushrate(wiGkey.get().get(1), 2220L - 1200L);
        assertRelativePushrate(wiGkey.get().get(2), 2340L - 1200L);
        assertRelativePushrate(wiGkey.get().get(3), 3000L - 1200L);
        assertRelativePushrate(wiGkey.get().get(4), 3120L - 1200L);
        assertRelativePushrate(wiGkey.get().get(5), 3240L - 1200L);
        assertRelativePushrate(wiGkey.get().get(6), 3360L - 1200L);
        assertRelativePushrate(wiGkey.get().get(7), 3480L - 1200L);

        // Nothing changed: no count and base still 0.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);

        //////////////////////////////// first wi moved to carry underway
        //////////////////////////////// pre-wq ca is moved to clerk stopped
        //////////////////////////////// ca1, ca2 start times set again
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
        // All four changes are made before the next update, so it sees them together.
        updateCraneActivityStatus(preCaGkey.get(), CaPlanStatusEnum.CLERK_STOPPED);
        updateCraneActivityStartTime(ca1Gkey.get(), DateUtils.addMinutes(refTime, 5));
        updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 20));

        // Third argument 7, the open items 1 to 7; items 1 to 3 at −30, −20, −10, items 4 to 6 at
        // 900, 1020, 1140 and item 7 at 1800, the same 660 gap now after item 6.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 7L);
        assertPowBasePushrateOffset("POW1", 120 * 3L);
        assertRelativePushrate(wiGkey.get().get(1), -30L);
        assertRelativePushrate(wiGkey.get().get(2), -20L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 2100L - 1200L);
        assertRelativePushrate(wiGkey.get().get(5), 2220L - 1200L);
        assertRelativePushrate(wiGkey.get().get(6), 2340L - 1200L);
        assertRelativePushrate(wiGkey.get().get(7), 3000L - 1200L);

        //////////////////////////////// second and third wis moved to carry underway
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);
        // Items 1 and 2 underway: both runs slide two places and the third argument is 5.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 5L);
        assertPowBasePushrateOffset("POW1", 120 * 3L);
        assertRelativePushrate(wiGkey.get().get(3), -30L);
        assertRelativePushrate(wiGkey.get().get(4), -20L);
        assertRelativePushrate(wiGkey.get().get(5), -10L);
        assertRelativePushrate(wiGkey.get().get(6), 2100L - 1200L);
        assertRelativePushrate(wiGkey.get().get(7), 2220L - 1200L);
    }


    /**
     * DWQ1 then LWQ1 with three instructions each, a 30L post-queue activity on DWQ1 and a 10L
     * shift activity at refTime + 34 minutes. The discharges read −30, −20, −10 and the loads
     * 2640, 2760, 2880.
     */
    public void testDischLoadPostWqCaAdjustment() {
        final AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // set work queue order
            setWqOrder("POW1", "DWQ1", "LWQ1");

            // Discharges are added first, so indices 0 to 2 are discharges and 3 to 5 loads.
            List<Long> wiGkeys = new ArrayList<>();
            // both dsch and load queue have 3 instructions
            wiGkeys.addAll(createDischWorkInstructions("DWQ1", 3));
            wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 3));
            allWiGkeys.set(wiGkeys);
        }).throwIfError();

        Date refTime = ArgoUtils.timeNow();
        sessionForYard1111().invokeRunnable(() -> {
            // create post wq CA
            WorkQueue dischWq1 = findWq("DWQ1");
            createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 30L);

            // create shift CA
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 34), 10L);

        }).throwIfError();

        setRefTime(refTime);
        // Third argument 6 covers both queues; base 360.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        assertRelativePushrate(allWiGkeys.get().get(0), 1200L - 1230L);
        assertRelativePushrate(allWiGkeys.get().get(1), -20L);
        assertRelativePushrate(allWiGkeys.get().get(2), -10L);

        assertRelativePushrate(allWiGkeys.get().get(3), 2640L);
        assertRelativePushrate(allWiGkeys.get().get(4), 2760L);
        assertRelativePushrate(allWiGkeys.get().get(5), 2880L);

        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);
    }
    
    /**
     * Two load queues, LWQ1 then LWQ2, three loads each, strict loading on all. After the middle
     * load of LWQ1 completes, both assertPushrate and assertRelativePushrate are checked, so each
     * item must meet two expectations at once, such as item 1 at 120 and at 1920 − 1921 = −1.
     */
    public void testPushRateLoadToLoadTransition()
    {
        final AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // set work queue order
            setWqOrder("POW1", "LWQ1", "LWQ2");

            List<Long> wiGkeys = new ArrayList<>();
            wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 3));
            wiGkeys.addAll(createLoadWorkInstructions("LWQ2", 3));
            allWiGkeys.set(wiGkeys);
        }).throwIfError();

        Date refTime = ArgoUtils.timeNow();

        // Strict loading is switched on for all six instructions before the first update.
        shouldEnableStrictLoadingOnWi(allWiGkeys.get(), true);

        setRefTime(refTime);
        // First argument 4, base 360; LWQ1 gets −33, −22, −11 and LWQ2 continues 0, 120, 240, one
        // run across the queue boundary.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        assertRelativePushrate(allWiGkeys.get().get(0), 1800L - 1833L);
        assertRelativePushrate(allWiGkeys.get().get(1), 1920L - 1942L);
        assertRelativePushrate(allWiGkeys.get().get(2), 2040L - 2051L);

        assertRelativePushrate(allWiGkeys.get().get(3), 0L);
        assertRelativePushrate(allWiGkeys.get().get(4), 120L);
        assertRelativePushrate(allWiGkeys.get().get(5), 240L);

        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        updateWiMoveStage(allWiGkeys.get().get(1), WiMoveStageEnum.CARRY_COMPLETE);
        // Item 1 done: first argument 3, base 240 and third argument 5, the five still open; its
        // neighbours keep −33 and −11.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 5L);
        assertPowBasePushrateOffset("POW1", 120L * 2L);

        assertPushrate(-120L, allWiGkeys.get().get(0));
        assertPushrate(120L, allWiGkeys.get().get(1));
        assertPushrate(120L, allWiGkeys.get().get(2));

        assertPushrate(240L, allWiGkeys.get().get(3));
        assertPushrate(360L, allWiGkeys.get().get(4));
        assertPushrate(480L, allWiGkeys.get().get(5));

        assertRelativePushrate(allWiGkeys.get().get(0), 1800L - 1833L);
        assertRelativePushrate(allWiGkeys.get().get(1), 1920L - 1921L);
        assertRelativePushrate(allWiGkeys.get().get(2), 2040L - 2051L);

        assertRelativePushrate(allWiGkeys.get().get(3), 0L);
        assertRelativePushrate(allWiGkeys.get().get(4), 120L);
        assertRelativePushrate(allWiGkeys.get().get(5), 240L);
        
    }




    /**
     * Six discharges then five loads, with a 10L shift activity at refTime + 5 minutes, a 5L
     * post-queue activity on DWQ1 and a 5L pre-queue activity on LWQ1. All eleven are counted on
     * the first update and none on the second.
     */
    public void testShiftPrePostWqCaAdjustment() {
        final AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // set work queue order
            setWqOrder("POW1", "DWQ1", "LWQ1");

            List<Long> wiGkeys = new ArrayList<>();
            // dsch and load queue have 6 and 5
            wiGkeys.addAll(createDischWorkInstructions("DWQ1", 6));
            wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 5));
            allWiGkeys.set(wiGkeys);
        }).throwIfError();

        Date refTime = ArgoUtils.timeNow();
        sessionForYard1111().invokeRunnable(() -> {
            // create shift, post-wq and pre-wq CAs
            WorkShift ws = findWorkShift("POW1_WS", "POW1");
            WorkQueue dischWq1 = findWq("DWQ1");
            WorkQueue loadWq1 = findWq("LWQ1");
            createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10L);
            createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 5L);
            createPreWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 5L);

        }).throwIfError();

        setRefTime(refTime);
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 11L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);

        // Discharges 0 to 2 at −30, −20, −10 and 3 to 5 at 2700 − 1800 = 900, 1020, 1140; the
        // loads at indices 6 to 10 read 1860 to 2340, so the gap from item 5 to item 6 is 720.
        assertRelativePushrate(allWiGkeys.get().get(0), 1200L - 1230L);
        assertRelativePushrate(allWiGkeys.get().get(1), -20L);
        assertRelativePushrate(allWiGkeys.get().get(2), -10L);

        assertRelativePushrate(allWiGkeys.get().get(3), 2700L - 1800L);
        assertRelativePushrate(allWiGkeys.get().get(4), 2820L - 1800L);
        assertRelativePushrate(allWiGkeys.get().get(5), 2940L - 1800L);

        assertRelativePushrate(allWiGkeys.get().get(6), 3660L - 1800L);
        assertRelativePushrate(allWiGkeys.get().get(7), 3780L - 1800L);
        assertRelativePushrate(allWiGkeys.get().get(8), 3900L - 1800L);

        assertRelativePushrate(allWiGkeys.get().get(9), 4020L - 1800L);
        assertRelativePushrate(allWiGkeys.get().get(10), 4140L - 1800L);

        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L * 3L);
    }

    /**
     * Five loads, no crane activity and no strict loading, finished in a mixed order through
     * CARRY_COMPLETE, PUT_UNDERWAY, PUT_COMPLETE and COMPLETE. Once a load reaches CARRY_COMPLETE
     * it reads −1 from then on, whatever later stage it is given.
     */
    public void testLoadPushrateOffsetAdjustmentForFullWorkQueueExecution() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 5 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 5));
            PointOfWork pow = PointOfWork.findPointOfWorkByName("POW1", ContextHelper.getThreadYard());
            assertNotNull("Could not find test pow", pow);
            assertTrue(PushrateTimeDbHelper.shouldUseInterleavingStrategy(pow));
        }).throwIfError();

        // initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 5L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        // invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// instruction 1 moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_COMPLETE);
        // Item 0 CARRY_COMPLETE: it becomes −1 while the others stay put; first argument 3, base
        // 240, third argument 4.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 4L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L); // carry complete
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// instruction 2 moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -1L); // carry complete
        assertRelativePushrate(wiGkey.get().get(1), -1L); // carry complete
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// instruction 3 moved to carry_complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_COMPLETE);
        // Three loads done: first argument 1, base 0, items 3 and 4 still 0 and 120.
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 2L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), -1L); // carry complete
        assertRelativePushrate(wiGkey.get().get(1), -1L); // carry complete
        assertRelativePushrate(wiGkey.get().get(2), -1L); // carry complete
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        ////////////////// instruction 1 moved to put_underway
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY);
        // Item 0 going on to PUT_UNDERWAY raises the first argument to 2 and the base to 120 with
        // nothing counted, while item 3 is now expected at 2160 − 2171 = −11 and item 4 at 0.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), 2160L - 2171L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);

        //////////////////////////////// instruction 1 moved to complete
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.COMPLETE);
        // COMPLETE for item 0 leaves everything as after its PUT_UNDERWAY.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), 2160L - 2171L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);

        //////////////////////////////// instruction 2 moved to put_underway
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY);
        // Item 1 PUT_UNDERWAY: first argument 3, base 240, items 3 and 4 at −22 and −11.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -22L);
        assertRelativePushrate(wiGkey.get().get(4), -11L);

        //////////////////////////////// instruction 2 moved to complete
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -22L);
        assertRelativePushrate(wiGkey.get().get(4), -11L);

        //////////////////////////////// instruction 4 moved to carry_complete
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.CARRY_COMPLETE);
        // Item 3 CARRY_COMPLETE: first argument 2, base 120, third argument 1 for item 3 itself;
        // item 4 keeps −11.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 1L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -11L);

        //////////////////////////////// instruction 3 moved to put_underway
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);
        // Item 2 PUT_UNDERWAY: first argument 3, base 240, item 4 at −22.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -22L);

        //////////////////////////////// instruction 3 moved to complete
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -22L);

        //////////////////////////////// instruction 5 moved to carry_complete
        updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.CARRY_COMPLETE);
        // Every load has now been CARRY_COMPLETE. From here the base stays 0 while the first
        // argument runs 2, 3, 3, 4, 4, leaving the (first argument − 1) × 120 relation that held
        // for every earlier update in this test.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -1L);

        //////////////////////////////// instruction 4 moved to put_underway
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.PUT_UNDERWAY);
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -1L);

        //////////////////////////////// instruction 4 moved to complete
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -1L);

        //////////////////////////////// instruction 5 moved to put_complete
        updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.PUT_COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -1L);

        //////////////////////////////// instruction 5 moved to complete
        updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.COMPLETE);
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -1L);

    }


    /**
     * Five discharges advanced by CARRY_READY and CARRY_UNDERWAY. Each CARRY_READY adds one to the
     * first argument and 120 to the base and counts nothing; each CARRY_UNDERWAY takes one off and
     * counts the items not yet moved to CARRY_UNDERWAY or COMPLETE, and an underway item reads −1.
     */
    public void testDischPushrateOffsetAdjustmentForFullWorkQueueExecution() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createDischWorkInstructions("DWQ1", 5));
        }).throwIfError();

        // initial update
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 5L);
        // First argument 1 and base 0; the five read 0, 120, 240, 360, 480.
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(1), 1320L - 1200L);
        assertRelativePushrate(wiGkey.get().get(2), 1440L - 1200L);
        assertRelativePushrate(wiGkey.get().get(3), 1560L - 1200L);
        assertRelativePushrate(wiGkey.get().get(4), 1680L - 1200L);

        //////////////////////////////// instruction 1 moved to ready before assignment window hit
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_READY);
        // Item 0 READY: it drops to 1200 − 1210 = −10 and the rest restart at 0, 120, 240, 360.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1210L);
        assertRelativePushrate(wiGkey.get().get(1), 0L);
        assertRelativePushrate(wiGkey.get().get(2), 120L);
        assertRelativePushrate(wiGkey.get().get(3), 240L);
        assertRelativePushrate(wiGkey.get().get(4), 360L);

        //////////////////////////////// instruction 2 moved to ready before assignment window hit
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_READY);
        // Two READY items take −20 and −10 in list order; the rest start again at 0.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -20L);
        assertRelativePushrate(wiGkey.get().get(1), -10L);
        assertRelativePushrate(wiGkey.get().get(2), 0L);
        assertRelativePushrate(wiGkey.get().get(3), 120L);
        assertRelativePushrate(wiGkey.get().get(4), 240L);

        //////////////////////////////// instruction 3 moved to ready before assignment window hit
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_READY);
        // Three READY: −30, −20, −10, then 0 and 120.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), -30L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// instruction 1 moved to carry_underway
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
        // Item 0 underway reads −1 and the −30 slot is gone; items 1 to 4 keep −20, −10, 0, 120,
        // and 4 items are counted.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 4L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// instruction 1 moved to complete before assignment window hit
        updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.COMPLETE);
        // COMPLETE after CARRY_UNDERWAY changes nothing.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// instruction 4 moved to ready before assignment window hit
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.CARRY_READY);
        // Item 3 READY: the ready items 1 to 3 read −30, −20, −10 and item 4 reads 0.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -30L);
        assertRelativePushrate(wiGkey.get().get(2), -20L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);

        //////////////////////////////// instruction 2 moved to carry_underway
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
        // Item 1 underway: third argument 3, items 2 to 4 still open.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -20L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);

        //////////////////////////////// instruction 3 moved to carry_underway
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);
        // Item 2 underway: third argument 2, base 120.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 2L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);

        //////////////////////////////// instruction 5 moved to ready before assignment window hit
        updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.CARRY_READY);
        // Item 4 READY: first argument 3, base 240, the two ready items at −20 and −10.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -20L);
        assertRelativePushrate(wiGkey.get().get(4), -10L);

        //////////////////////////////// instruction 4 moved to carry_underway
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.CARRY_UNDERWAY);
        // Item 3 underway: one open item left, counted as 1.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 1L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -10L);

        //////////////////////////////// instruction 5 moved to carry_underway
        updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.CARRY_UNDERWAY);
        // Last item underway: first argument 1, base 0, nothing left open to count.
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), -1L);


    }

    // Load moves bypassed and restored one at a time and in pairs
    public void testLoadPushrateOffsetAdjustmentWithBypassedMoves() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));

            PointOfWork pow = PointOfWork.findPointOfWorkByName("POW1", ContextHelper.getThreadYard());
            assertNotNull("Could not find test pow", pow);
            assertTrue(PushrateTimeDbHelper.shouldUseInterleavingStrategy(pow));
        }).throwIfError();


        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);


        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);


        //////////////////////////////// 5th move is bypassed

        updateWiSuspendState(wiGkey.get().get(4), WiSuspendStateEnum.BYPASS);

        // Item 4 bypassed reads −1; items 0 to 3 keep their values since the run ends before it.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), -1L);

        updateWiSuspendState(wiGkey.get().get(4), WiSuspendStateEnum.NONE);

        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// 2nd move is bypassed
        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);
        // Item 1 bypassed: the run closes over it, item 2 takes −22, item 3 −11 and item 4 0.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 9L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);


        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.NONE);

        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 9L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// first move is bypassed
        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);

        // Item 0 bypassed: the whole run starts at item 1.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);

        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.NONE);
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// first and third moves are bypassed
        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.BYPASS);
        // Items 0 and 2 both bypassed: the run lands on items 1, 3 and 4; the count starts at item
        // 0, giving 10.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);

        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.NONE);
        // Both restored: the starting values return and 10 is counted again.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(2), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);
    }


    // Twin loads with bypassed moves
    public void testTwinLoadPushrateOffsetAdjustmentWithBypassedMoves() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 load instructions
            wiGkey.set(createLoadWorkInstructions("LWQ1", 10));
        }).throwIfError();

        // setup all twin containers
        twinPlans(wiGkey.get().get(0), wiGkey.get().get(1));
        twinPlans(wiGkey.get().get(2), wiGkey.get().get(3));
        twinPlans(wiGkey.get().get(4), wiGkey.get().get(5));
        twinPlans(wiGkey.get().get(6), wiGkey.get().get(7));

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        // paired plans should have the same pushrate
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);


        //////////////////////////////// invoke update again, no changes
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 360L);

        //////////////////////////////// second twin load is bypassed
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.BYPASS);
        updateWiSuspendState(wiGkey.get().get(3), WiSuspendStateEnum.BYPASS);

        // Third argument 8, items 2 to 9.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(5), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(6), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(7), 2040L - 2051L);

        //////////////////////////////// second twin load is made active
        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.NONE);
        updateWiSuspendState(wiGkey.get().get(3), WiSuspendStateEnum.NONE);

        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(6), 0L);
        assertRelativePushrate(wiGkey.get().get(7), 0L);

        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.BYPASS);
        // Only item 2 is bypassed this time, but its twin item 3 is expected at −1 as well.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), -1L);
        assertRelativePushrate(wiGkey.get().get(3), -1L);
        assertRelativePushrate(wiGkey.get().get(4), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(5), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(6), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(7), 2040L - 2051L);

        updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.NONE);
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(1), 1800L - 1833L);
        assertRelativePushrate(wiGkey.get().get(2), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(3), 1920L - 1942L);
        assertRelativePushrate(wiGkey.get().get(4), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(5), 2040L - 2051L);
        assertRelativePushrate(wiGkey.get().get(6), 0L);
        assertRelativePushrate(wiGkey.get().get(7), 0L);

    }


    // Single move moved out to bypass
    public void testDischPushrateOffsetAdjustmentWithBypassedMoves() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);

        ///// Move the 2nd instruction out to bypass
        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);

        // Item 1 bypassed: item 0 keeps −30, items 2 to 4 read −20, −10, 0, and 9 items are
        // counted.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 9L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(1), -1L);
        assertRelativePushrate(wiGkey.get().get(2), -20L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);


        updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.NONE);
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 9L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

        //////////////////////////////// first move is bypassed
        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);

        // Item 0 bypassed: the run starts at item 1 with −30 and 10 items are counted.
        invokePushrateUpdateAndAssertUpdateCount(4,"POW1",10L);
        assertPowBasePushrateOffset("POW1", 360L);
        assertRelativePushrate(wiGkey.get().get(0), -1L);
        assertRelativePushrate(wiGkey.get().get(1), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(2), -20L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 0L);

        updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.NONE);
        invokePushrateUpdateAndAssertUpdateCount(4,"POW1", 10L);
        assertPowBasePushrateOffset("POW1",360L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1230L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 0L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);

    }

    // Regression test : Out of seq - discharge only.
    public void testDischPushrateOutOfSeq() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            wiGkey.set(createDischWorkInstructions("DWQ1", 5));
        }).throwIfError();

        // initial update
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 5L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(1), 1320L - 1200L);
        assertRelativePushrate(wiGkey.get().get(2), 1440L - 1200L);
        assertRelativePushrate(wiGkey.get().get(3), 1560L - 1200L);
        assertRelativePushrate(wiGkey.get().get(4), 1680L - 1200L);

        //////////////////////////////// instruction 2 moved to ready before assignment window hit
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_READY);
        // Item 1 READY: it reads −10 while item 0 stays 0; third argument 2 and base 120.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 2L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), 0L);
        assertRelativePushrate(wiGkey.get().get(1), -10L);
        assertRelativePushrate(wiGkey.get().get(2), 120L);
        assertRelativePushrate(wiGkey.get().get(3), 240L);
        assertRelativePushrate(wiGkey.get().get(4), 360L);


        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.CARRY_READY);
        // Item 3 READY too: item 1 moves to −20, item 3 reads −10, and items 0, 2, 4 read 0, 120,
        // 240; third argument 3.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), 0L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), 120L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 240L);
    }

    // Regression test : Out of seq - discharge followed by load.
    public void testDischLoadOutOfSeq() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // set work queue order
            setWqOrder("POW1", "DWQ1", "LWQ1");

            List<Long> wis = new ArrayList<>();
            // Discharges first, so index 5 is the last load.
            wis.addAll(createDischWorkInstructions("DWQ1", 3));
            wis.addAll(createLoadWorkInstructions("LWQ1", 3));
            wiGkey.set(wis);
        }).throwIfError();

        // initial update
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 6L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(1), 1320L - 1200L);
        assertRelativePushrate(wiGkey.get().get(2), 1440L - 1200L);
        assertRelativePushrate(wiGkey.get().get(3), 1560L - 1200L);
        assertRelativePushrate(wiGkey.get().get(4), 1680L - 1200L);

        //////////////////////////////// instructions 3, 2 and 6 moved to ready before assignment window hit
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_READY);
        updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_READY);
        updateWiMoveStage(wiGkey.get().get(5), WiMoveStageEnum.CARRY_READY);

        // First argument 3, base 240, third argument 3.
        invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 3L);
        assertPowBasePushrateOffset("POW1", 240L);
        assertRelativePushrate(wiGkey.get().get(0), 0L);
        assertRelativePushrate(wiGkey.get().get(1), -20L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 120L);
        assertRelativePushrate(wiGkey.get().get(4), 240L);
        assertRelativePushrate(wiGkey.get().get(5), 360L);

    }

    /**
     * Four discharge twins plus two singles. Twin 2–3 becomes ready ahead of twin 0–1 and both
     * halves read −10; then item 3 alone goes CARRY_UNDERWAY and reads 1320 − 1321 = −1 while its
     * partner item 2 stays −10, with nothing counted.
     */
    public void testTwinDischOutOfSeqPushrateOffsetAdjustment() {

        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // create 10 discharge instructions
            wiGkey.set(createDischWorkInstructions("DWQ1", 10));
        }).throwIfError();

        // setup all twin containers
        twinPlans(wiGkey.get().get(0), wiGkey.get().get(1));
        twinPlans(wiGkey.get().get(2), wiGkey.get().get(3));
        twinPlans(wiGkey.get().get(4), wiGkey.get().get(5));
        twinPlans(wiGkey.get().get(6), wiGkey.get().get(7));

        //////////////////////////////// initial update - nothing completed
        invokePushrateUpdateAndAssertUpdateCount(1, "POW1", 10L);
        // First argument 1, base 0; each twin shares one value: 0, 120, 240, 360.
        assertPowBasePushrateOffset("POW1", 0L);
        // paired plans should have the same pushrate
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(1), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(2), 1320L - 1200L);
        assertRelativePushrate(wiGkey.get().get(3), 1320L - 1200L);
        assertRelativePushrate(wiGkey.get().get(4), 1440L - 1200L);
        assertRelativePushrate(wiGkey.get().get(5), 1440L - 1200L);
        assertRelativePushrate(wiGkey.get().get(6), 1560L - 1200L);
        assertRelativePushrate(wiGkey.get().get(7), 1560L - 1200L);

        //////////////////////////////// second twin moves are ready
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_READY);
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.CARRY_READY);

        // Twin 2–3 READY: first argument 2, base 120, four items counted; the other twins read 0,
        // 120, 240.
        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 4L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(1), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), -10L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);
        assertRelativePushrate(wiGkey.get().get(5), 120L);
        assertRelativePushrate(wiGkey.get().get(6), 240L);
        assertRelativePushrate(wiGkey.get().get(7), 240L);

        //////////////////////////////// second twin moves are ready, carry_underway
        updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_READY);
        updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.CARRY_UNDERWAY);

        invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0L);
        assertPowBasePushrateOffset("POW1", 120L);
        assertRelativePushrate(wiGkey.get().get(0), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(1), 1200L - 1200L);
        assertRelativePushrate(wiGkey.get().get(2), -10L);
        assertRelativePushrate(wiGkey.get().get(3), 1320L - 1321L);
        assertRelativePushrate(wiGkey.get().get(4), 120L);
        assertRelativePushrate(wiGkey.get().get(5), 120L);
        assertRelativePushrate(wiGkey.get().get(6), 240L);
        assertRelativePushrate(wiGkey.get().get(7), 240L);

    }

    /**
     * Two PointOfWorks: LWQ1 on POW1 with a 10L pre-queue activity, and DWQ3 on POW2 with a 10L
     * shift activity at refTime + 4 minutes. The single update, called for POW1, counts all eight
     * instructions, the five on POW2 included.
     */
    public void testMultiplePowPreWqAndShiftCa() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {

            // set work queue order
            setWqOrder("POW1", "LWQ1");
            setWqOrder("POW2", "DWQ3");

            List<Long> wis = new ArrayList<>();
            wis.addAll(createLoadWorkInstructions("LWQ1", 3));
            wis.addAll(createDischWorkInstructions("DWQ3", 5));
            wiGkey.set(wis);
        }).throwIfError();


        AtomicLong preCaGkey = new AtomicLong();
        AtomicLong caGkey = new AtomicLong();
        Date refTime = ArgoUtils.timeNow();
        sessionForYard1111().invokeRunnable(() -> {

            // create pre-wq CA of 10 minutes - for whole queue
            WorkQueue loadWq1 = findWq("LWQ1");
            CraneActivity ca1 = createPreWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 10L);

            // create shift CA 4 minutes into future
            WorkShift ws = findWorkShift("POW2_WS", "POW2");
            CraneActivity ca2 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 4), 10L);

            preCaGkey.set(ca1.getCraneactivityGkey());
            caGkey.set(ca2.getCraneactivityGkey());
        }).throwIfError();

        setRefTime(refTime);
        // Base 0; loads at 600, 720, 840 and discharges at 0 and 120, then 840, 960, 1080, a gap
        // of 720 after the second discharge.
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(600L, wiGkey.get().get(0));
        assertPushrate(720L, wiGkey.get().get(1));
        assertPushrate(840L, wiGkey.get().get(2));
        assertPushrate(0L,   wiGkey.get().get(3));
        assertPushrate(120L, wiGkey.get().get(4));
        assertPushrate(840L, wiGkey.get().get(5));
        assertPushrate(960L, wiGkey.get().get(6));
        assertPushrate(1080L, wiGkey.get().get(7));

    }

    /**
     * The same two queues, but POW1 gets a 4L shift activity at refTime in place of the pre-queue
     * one. The POW2 discharges expect exactly the values of the previous test, while the POW1
     * loads fall by 360 each, from 600, 720, 840 to 240, 360, 480.
     */
    public void testMultiplePowShiftCa() {
        final AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {

            // set work queue order
            setWqOrder("POW1", "LWQ1");
            setWqOrder("POW2", "DWQ3");

            List<Long> wis = new ArrayList<>();
            wis.addAll(createLoadWorkInstructions("LWQ1", 3));
            wis.addAll(createDischWorkInstructions("DWQ3", 5));
            wiGkey.set(wis);
        }).throwIfError();

        Date refTime = ArgoUtils.timeNow();
        sessionForYard1111().invokeRunnable(() -> {

            // create shift CA of 4 minutes starting at refTime
            WorkShift ws1 = findWorkShift("POW1_WS", "POW1");
            // DateUtils.addMinutes(refTime, 0) returns a new Date at the same instant as refTime.
            createShiftCraneActivity(ws1, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 0), 4L);

            // create shift CA 4 minutes into future
            WorkShift ws2 = findWorkShift("POW2_WS", "POW2");
            createShiftCraneActivity(ws2, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 4), 10L);
        }).throwIfError();

        setRefTime(refTime);
        invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8L);
        assertPowBasePushrateOffset("POW1", 0L);
        assertPushrate(240L, wiGkey.get().get(0));
        assertPushrate(360L, wiGkey.get().get(1));
        assertPushrate(480L, wiGkey.get().get(2));
        assertPushrate(0L,   wiGkey.get().get(3));
        assertPushrate(120L, wiGkey.get().get(4));
        assertPushrate(840L, wiGkey.get().get(5));
        assertPushrate(960L, wiGkey.get().get(6));
        assertPushrate(1080L, wiGkey.get().get(7));

    }


    /**
     * Builds both crane delay types through one CraneActivityModel, each chain ending in build();
     * setUp calls it inside a sessionForYard1111() run after super.setUp().
     */
    private static void createCraneDelayTypes() {
        CraneActivityModel craneActivityModel = new CraneActivityModel();
        craneActivityModel.createShiftWqCdt(CDT_DISP_STOPPPED).setIsDispatchStopped(true).build();
        craneActivityModel.createShiftWqCdt(CDT_DISP_NOT_STOPPPED).setIsDispatchStopped(false).build();
    }

}
