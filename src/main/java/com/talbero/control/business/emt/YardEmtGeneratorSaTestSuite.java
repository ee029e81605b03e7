/*
 * Integration tests for the yard estimated-move-time (EMT) extension, which is looked up by name
 * and run against live work instructions. setUp builds two ASC blocks, cranes, pools, a vessel
 * visit and the yard layout once, guarded by a static flag. On every test it then resets crane
 * zones, stack status, the INTER work queue and crane positions. Each test plans yard or load
 * moves, runs the extension, sometimes runs the ASC scheduler for block 27 and runs the extension
 * again, then compares the stored EMTs. Most helpers open and end their own Hibernate session, so
 * tests call them outside a session.
 */
package com.talbero.control.business.emt;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.external.inventory.AbstractUpdateWIEstimatedMoveTime;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YardEmtGeneratorSaTestSuite extends BaseControlTestCase {
    /**
     * Static because JUnit 3 builds a new instance for each test method. Set only during the
     * one-time block build in initAscBlockAndTz and then read by every later test that runs the
     * ASC scheduler.
     */
    private static long BLOCK27_GKEY;
    private static long BLOCK28_GKEY;

    private static final String BLOCK_ASC27 = "27ASC";
    private static final String ASC27_WSTZ = "27WS";  // ws tz with name less than 5 chars
    private static final String ASC27_LSTZ = "27LS";  // ls tz with name less than 5 chars
    private static final String AS127 = "AS127";
    private static final String AS227 = "AS227";

    private static final String BLOCK_ASC28 = "28ASC";
    private static final String ASC28_WSTZ = "28WS";
    private static final String ASC28_LSTZ = "28LS";
    private static final String AS128 = "AS128";
    private static final String AS228 = "AS228";

    private static final String QC101 = "QC101";
    private static final String QCTP = "QC101T";
    private static final String CV_ID = "RM19329";

    private static final String AGV01 = "AGV01";
    private static final String AGV02 = "AGV02";
    private static final String UNIT1 = "RMCU4578111";
    private static final String UNIT2 = "RMCU4578222";
    private static final String UNIT3 = "RMCU4578333";
    private static final String UNIT4 = "RMCU4578444";
    private static final String UNIT5 = "RMCU4578555";
    private static final String UNIT6 = "RMCU4578666";

    private static final String WQ_INTER = "INTER";

    private static final String YARD_POW = "YARD";
    private static final String ASC_POOL = "ASC";
    private static final String AGV_POOL = "AGV";

    /**
     * Passed to changeModelForYard1111 at the start of every setUp, before the one-time
     * initialisation check.
     */
    private static final String YARD_MODEL = "92704";

    /**
     * Extension name that runUpdateWIEstimatedMoveTimeGroovy looks up, first in the current scope
     * and then across all scopes.
     */
    private static final String GROOVY_NAME = "UpdateYardWIEstimatedMoveTime";
    /**
     * Static so the yard, block and equipment setup survives across the per-test instances. It is
     * set true before the setup steps run, so a failure part way through is not retried by later
     * tests.
     */
    private static boolean _initialized = false;

    public YardEmtGeneratorSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL);
        if (!_initialized) {
            // One time initialization
            _initialized = true;
            ControlTestUtils.loadSystemProvidedCodeExtensions();
            initAscBlockAndTz();
            initAscChes();
            initQcChes();
            initAgvChes();
            // Both the quay crane POW and the YARD POW are attached to the AGV pool, created on
            // demand. The YARD POW is what planUnitYardMove and initWorkQueues later look up.
            assignPowToChePool(QC101, AGV_POOL);
            assignPowToChePool(YARD_POW, AGV_POOL);
            // Layout runs in its own session, unlike the builder helpers above, which each open
            // and end one themselves.
            startHibernateAtYard1111();
            ControlTestUtils.layoutYardWithBollards();
            endHibernate();
            // The vessel visit CV_ID created here is the carrier that planUnitLoadMove plans loads
            // against, so load tests depend on this one-time step.
            createCarrierVisit();
        }
        // One session covers all the per-test resets below; initCheZone, initStackStatus,
        // initWorkQueues and resetCheLastKnownPosition use the thread yard and open no session of
        // their own.
        startHibernateAtYard1111();
        initCheZone();
        initStackStatus();
        initWorkQueues();
        purgeMovesAndHistory();
        // Puts each ASC back at a fixed slot, so every test starts from the same crane positions
        // whatever the scheduler did in an earlier test.
        resetCheLastKnownPosition(AS127, "270045");
        resetCheLastKnownPosition(AS227, "270392");
        resetCheLastKnownPosition(AS128, "280045");
        resetCheLastKnownPosition(AS228, "280392");
        endHibernate();
        // Undone in tearDown, so the verbose setting lasts for one test only.
        AscTestUtils.setLogsMoreVerbose();
        EventBusTestUtils.setEventDistribution(false);
    }

    @Override
    protected void tearDown() throws Exception {
        // The finally block restores normal logging even when super.tearDown throws.
        try {
            super.tearDown();
        } finally {
            AscTestUtils.setLogsLessVerbose();
        }
    }

    public void testMoveTimeForYardMovesUsesPushRate() throws Exception {
        // Units are purged first, so units left by an earlier test or run do not clash with the
        // ones created below.
        purgeUnits(UNIT1, UNIT2, UNIT3, UNIT4, UNIT5, UNIT6);

        final long powPushRate = 10;
        setPowPushRate(YARD_POW, powPushRate);
        // Expected spacing between consecutive yard-move EMTs, derived from the POW push rate just
        // set and the default ASC productivity.
        final int cycleTimeInSecs = ControlUtils.computeAscCycleTimeSecs(powPushRate,
                ControlUtils.DEFAULT_ASC_PRODUCTIVITY_BPH, false);

        // Three yard moves are planned in this order into the same queue. The assertions expect
        // their EMTs to rise in that same order, one cycle apart. The second and third share
        // origin and destination.
        final Long yardWiGkey1 = planUnitYardMove(UNIT1, WQ_INTER, "270182.1", "270221.1");
        final Long yardWiGkey2 = planUnitYardMove(UNIT2, WQ_INTER, "270204.1", "280205.1");
        final Long yardWiGkey3 = planUnitYardMove(UNIT3, WQ_INTER, "270204.1", "280205.1");

        runUpdateWIEstimatedMoveTimeGroovy();

        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(yardWiGkey1));
        WorkInstruction wi2 = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(yardWiGkey2));
        WorkInstruction wi3 = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(yardWiGkey3));
        Date emtWi1 = (Date) Preconditions.checkNotNull(wi1.getWiEstimatedMoveTime());
        Date emtWi2 = (Date) Preconditions.checkNotNull(wi2.getWiEstimatedMoveTime());
        Date emtWi3 = (Date) Preconditions.checkNotNull(wi3.getWiEstimatedMoveTime());

        // compareTo must return exactly zero, so the times must match to the millisecond. For
        // example, if cycleTimeInSecs were 360, emtWi2 would have to be exactly emtWi1 plus 360
        // seconds.
        assertTrue("The estimated move time for the second work instruction should be 6 mins from the first work instruction",
                emtWi2.compareTo(DateUtils.addSeconds(emtWi1, cycleTimeInSecs)) == 0);
        assertTrue("The estimated move time for the third work instruction should be 6 mins from the second work instruction",
                emtWi3.compareTo(DateUtils.addSeconds(emtWi2, cycleTimeInSecs)) == 0);
        endHibernate();
    }

    public void testHouseKeepingForLoadPrecedesLoadMove() throws Exception {
        purgeUnits(UNIT1);

        // A higher push rate than in the yard-move test, which changes the cycle time used for the
        // bound below.
        final long powPushRate = 30;
        setPowPushRate(YARD_POW, powPushRate);

        // Create a load work instruction with a future EMT
        final Date tenMinsFromNow = DateUtils.addMinutes(TimeUtils.getCurrentTime(), 10);
        // The load EMT is set explicitly here, so the extension starts from a known load time that
        // the housekeeping move must not come after.
        final Long loadWiGkey = planUnitLoadMove(UNIT1, "270362.1", "490282", tenMinsFromNow);

        // Create yard move to the next slot
        startHibernateAtYard1111();
        final WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(loadWiGkey));
        assertNotNull(wi.getWiUfv());
        // Uses the unit's own basic length, so the target slot is created for the container's
        // actual size.
        final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "270364.1", null, wi.getWiUfv().getBasicLength(), true);
        final WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), WQ_INTER);
        // calculateNewWiMoveNumberPrev gives the new yard move a move number ahead of the load
        // move, so the unit is first shuffled and then loaded.
        final WorkInstruction prevWi = WorkInstruction.createWorkInstructionToPosition(
                wi.getWiUyv(), wi.calculateNewWiMoveNumberPrev(), wq, pos
        );
        assertNotNull(prevWi);
        final Long yardWiGkey = prevWi.getWiGkey();
        endHibernate();

        // Run groovy to update the EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        final int cycleTimeInSecs = ControlUtils.computeAscCycleTimeSecs(powPushRate,
                ControlUtils.DEFAULT_ASC_PRODUCTIVITY_BPH, false);
        // The yard move's EMT should be no later than the earlier of one cycle from now and the
        // load EMT. For example, with a 120 s cycle the bound is now plus 2 minutes, because that
        // is earlier than now plus 10 minutes.
        Date earliestTime1 = new Date(Math.min(
                DateUtils.addSeconds(ArgoUtils.timeNow(), cycleTimeInSecs).getTime(),
                tenMinsFromNow.getTime()
        ));
        // Verify load move after the yard move
        assertWiEmtIsSameOrBefore(yardWiGkey, earliestTime1);

        // Generate asc moves
        YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getTestUserContextAtYrd1111()));
        // In this test the live positionable cache is rebuilt before each scheduler run. The
        // long-shuffle test runs the scheduler without the rebuild.
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), BLOCK27_GKEY);

        // Run groovy to update the EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        // Verify the load move is after the asc move
        assertEmtIsBefore(yardWiGkey, loadWiGkey);

        // Update load move EMT, move backward time
        final Date twoMinsFromNow = DateUtils.addMinutes(TimeUtils.getCurrentTime(), 2);
        // Pulls the load EMT earlier than the yard EMT produced so far. The next extension run
        // must then bring the yard move back to or before the new load time.
        updateEstimatedMoveTime(loadWiGkey, twoMinsFromNow);

        // Run groovy to update EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        // Verify load move after the yard move
        assertWiEmtIsSameOrBefore(yardWiGkey, twoMinsFromNow);

        // Generate asc moves
        YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getTestUserContextAtYrd1111()));
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), BLOCK27_GKEY);

        // Run groovy to update EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        // After the second scheduler pass the yard move and the load move are expected to carry
        // identical EMTs.
        assertEmtIsSame(yardWiGkey, loadWiGkey);
    }

    public void testLongShuffleBeforeLoadPrecedesLoadMove() throws Exception {
        purgeUnits(UNIT1);

        final long powPushRate = 30;
        setPowPushRate(YARD_POW, powPushRate);

        // Create a load work instruction with a future EMT
        final Date tenMinsFromNow = DateUtils.addMinutes(TimeUtils.getCurrentTime(), 10);
        final Long loadWiGkey = planUnitLoadMove(UNIT1, "270362.1", "490282", tenMinsFromNow);

        // Create yard move to a slot in another block
        startHibernateAtYard1111();
        final WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(loadWiGkey));
        assertNotNull(wi.getWiUfv());
        // The destination slot belongs to block 28, while the scheduler below is still run only
        // for block 27, the origin block.
        final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "280364.1", null, wi.getWiUfv().getBasicLength(), true);
        final WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), WQ_INTER);
        final WorkInstruction prevWi = WorkInstruction.createWorkInstructionToPosition(
                wi.getWiUyv(), wi.calculateNewWiMoveNumberPrev(), wq, pos
        );
        assertNotNull(prevWi);
        final Long yardWiGkey = prevWi.getWiGkey();
        endHibernate();

        // Run groovy to update the EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        final int cycleTimeInSecs = ControlUtils.computeAscCycleTimeSecs(powPushRate,
                ControlUtils.DEFAULT_ASC_PRODUCTIVITY_BPH, false);
        // Same bound as in the housekeeping test: the earlier of one cycle from now and the load
        // EMT, compared at minute precision.
        Date earliestTime1 = new Date(Math.min(
                DateUtils.addSeconds(ArgoUtils.timeNow(), cycleTimeInSecs).getTime(),
                tenMinsFromNow.getTime()
        ));
        // Verify load move after the yard move
        assertWiEmtIsSameOrBefore(yardWiGkey, earliestTime1);

        // Generate asc moves
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), BLOCK27_GKEY);

        // Run groovy to update the EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        // Verify the load move is after the asc move
        assertEmtIsBefore(yardWiGkey, loadWiGkey);

        // Update load move EMT, move backward time
        final Date twoMinsFromNow = DateUtils.addMinutes(TimeUtils.getCurrentTime(), 2);
        updateEstimatedMoveTime(loadWiGkey, twoMinsFromNow);

        // Run groovy to update EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        // Verify load move after the yard move
        assertWiEmtIsSameOrBefore(yardWiGkey, twoMinsFromNow);

        // Generate asc moves
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), BLOCK27_GKEY);

        // Run groovy to update EMT, move forward time
        runUpdateWIEstimatedMoveTimeGroovy();

        // The cross-block shuffle ends with the same equal-EMT expectation as the in-block
        // housekeeping move.
        assertEmtIsSame(yardWiGkey, loadWiGkey);
    }

    /**
     * Strict ordering: equal EMTs fail this check. Both EMTs are first checked for null, so the
     * failure message names the work instruction that has none.
     */
    private void assertEmtIsBefore(@NotNull Long inWiGkey1, @NotNull Long inWiGkey2) {
        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey1));
        WorkInstruction wi2 = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey2));
        assertNotNull(String.format("estimated move time for (%s) is null", wi1), wi1.getWiEstimatedMoveTime());
        assertNotNull(String.format("estimated move time for (%s) is null", wi2), wi2.getWiEstimatedMoveTime());
        assertTrue(
                String.format("Expected the estimated move time for (%s) - (%s) to be before (%s) - (%s)", wi1, wi1.getWiEstimatedMoveTime(), wi2, wi2.getWiEstimatedMoveTime()),
                wi1.getWiEstimatedMoveTime().before(wi2.getWiEstimatedMoveTime())
        );
        endHibernate();
    }

    /**
     * Date equality here is millisecond equality, so two EMTs in the same minute but different
     * seconds fail.
     */
    private void assertEmtIsSame(@NotNull Long inWiGkey1, @NotNull Long inWiGkey2) {
        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey1));
        WorkInstruction wi2 = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey2));
        assertNotNull(String.format("estimated move time for (%s) is null", wi1), wi1.getWiEstimatedMoveTime());
        assertNotNull(String.format("estimated move time for (%s) is null", wi2), wi2.getWiEstimatedMoveTime());
        assertEquals(
                String.format("Expected the estimated move time for (%s) - (%s) to be same as (%s) - (%s)", wi1, wi1.getWiEstimatedMoveTime(), wi2, wi2.getWiEstimatedMoveTime()),
                wi1.getWiEstimatedMoveTime(), wi2.getWiEstimatedMoveTime()
        );
        endHibernate();
    }

    /**
     * Both dates are truncated to the minute before comparing, and the check passes when the
     * actual EMT is not later. For example, actual 10:05:50 against expected 10:05:10 passes as
     * 10:05 against 10:05, while actual 10:06:00 fails.
     */
    private void assertWiEmtIsSameOrBefore(@NotNull Long inWiGkey, @NotNull Date inExpectedDate) {
        startHibernateAtYard1111();
        WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey));
        Date actualEmt = wi.getWiEstimatedMoveTime();
        assertNotNull(String.format("estimated move time for (%s) is null", wi), actualEmt);
        assertTrue(
                String.format("Expecting (%s) and (%s) to be equal", inExpectedDate, actualEmt),
                DateUtils.truncatedCompareTo(actualEmt, inExpectedDate, Calendar.MINUTE) <= 0
        );
        endHibernate();
    }

    /**
     * Builds both ASC stowage blocks and their WS transfer zones in one builder call with shared
     * properties, then keeps each block's gkey. The four values 2, 20, 1, 6 reappear in
     * initCheZone as row and column bounds, and 21, 21 as the transfer-zone row.
     */
    private void initAscBlockAndTz() throws BizViolation {
        startHibernateAtYard1111();

        final AscBlockProperties ascBlockProperties = new AscBlockProperties(
                YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(),
                2, 20, 1, 6
        );

        final TzBlockProperties wsTzBlockProperties = new TzBlockProperties(
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
                21, 21, 1, 6,
                TZBlockAssociationEnum.ROWHIGH, ControlTestUtils.DEFAULT_WS_MOVE_KIND, false
        );

        final AscBlockData ascBlock27 = new AscBlockData(BLOCK_ASC27).setWsTzName(ASC27_WSTZ, null);
        final AscBlockData ascBlock28 = new AscBlockData(BLOCK_ASC28).setWsTzName(ASC28_WSTZ, null);
        final AscBlockBuilder builder27 = new AscBlockBuilder()
            .addBlock(ascBlock27)
            .addBlock(ascBlock28)
            .setStowageBlockProperties(ascBlockProperties)
            .setWsTzBlockProperties(wsTzBlockProperties);
        // The result map is keyed by the same AscBlockData instances passed to addBlock, which is
        // why those instances are kept in locals.
        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> result = builder27.build();
        BLOCK27_GKEY = result.get(ascBlock27).getStowageBlockGkey();
        BLOCK28_GKEY = result.get(ascBlock28).getStowageBlockGkey();
        endHibernate();
    }

    /**
     * The four ASCs join one ASC pool; their short names must match the ones setCheZone and
     * resetCheLastKnownPosition look up.
     */
    private void initAscChes() {
        startHibernateAtYard1111();
        ControlTestUtils.initAscChe(AS127, ASC_POOL);
        ControlTestUtils.initAscChe(AS227, ASC_POOL);
        ControlTestUtils.initAscChe(AS128, ASC_POOL);
        ControlTestUtils.initAscChe(AS228, ASC_POOL);
        endHibernate();
    }

    private void initAgvChes() {
        startHibernateAtYard1111();
        ControlTestUtils.initAgvChe(AGV02, AGV_POOL);
        ControlTestUtils.initAgvChe(AGV01, AGV_POOL);
        endHibernate();
    }

    private void initQcChes() {
        startHibernateAtYard1111();
        ControlTestUtils.initQcChe(QC101, QCTP);
        endHibernate();
    }

    /**
     * Each block gets two ASCs whose row ranges overlap at rows 8 to 10. The second crane of each
     * block also covers the WS transfer zone row. This needs the session opened in setUp.
     */
    private void initCheZone() {
        setCheZone(AS127, BLOCK_ASC27, 2, 10, 1, 6);
        setCheZone(AS227, BLOCK_ASC27, 8, 20, 1, 6);
        setCheZone(AS227, ASC27_WSTZ, 21, 21, 1, 6);
        setCheZone(AS128, BLOCK_ASC28, 2, 10, 1, 6);
        setCheZone(AS228, BLOCK_ASC28, 8, 20, 1, 6);
        setCheZone(AS228, ASC28_WSTZ, 21, 21, 1, 6);
    }

    /**
     * findOrCreate keeps repeat calls from making duplicate pools or POWs. Both results are
     * asserted non-null so a setup failure surfaces here.
     */
    private void assignPowToChePool(@NotNull String inPowName, @NotNull String inChePoolName) {
        startHibernateAtYard1111();
        ChePool pool = ControlTestUtils.findOrCreateChePool(inChePoolName);
        assertNotNull(pool);
        PointOfWork pow = ControlTestUtils.findOrCreatePow(inPowName, pool);
        assertNotNull(pow);
        endHibernate();
    }

    /**
     * Runs in its own session; tests call it before planning moves so the extension sees the new
     * push rate.
     */
    private void setPowPushRate(@NotNull String inPowName, Long inPushRate) {
        startHibernateAtYard1111();
        PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
        assertNotNull(pow);
        pow.setPointofworkPushRate(inPushRate);
        endHibernate();
    }

    /**
     * The vessel visit is placed on a berth so load moves for QC101 have a berthed carrier.
     */
    private void createCarrierVisit() {
        startHibernateAtYard1111();
        CarrierVisit cv = ControlLoadDischargeTestUtils.createTestVesselVisit(CV_ID, "DEEPSEA", "POPEYE");
        Berth berth = Berth.findOrCreateBerth(ControlTestUtils.getYardBinModel(), "C3");
        ControlTestUtils.placeVesselVisitOnBerth(cv, berth);
        endHibernate();
    }

    /**
     * Needs an open session and a thread yard. Any missing crane name fails the test here. The
     * crane position always uses a 40-foot basic length, whatever unit it last carried.
     */
    private void resetCheLastKnownPosition(@NotNull String inCheName, @NotNull String inYardSlot) throws Exception {
        Yard yard = (Yard) Preconditions.checkNotNull(ContextHelper.getThreadYard());
        Che che = Che.findCheByShortName(inCheName, yard);
        assertNotNull(che);
        che.setCheLastKnownLocPos(LocPosition.createYardPosition(yard, inYardSlot, null, EquipBasicLengthEnum.BASIC40, true));
    }

    /**
     * Clears stack status for every block and transfer-zone name used by these tests, including
     * the LS zone names, so each test starts from empty stacks.
     */
    private void initStackStatus() {
        YardTestUtils.purgeStackStatusForBlock(BLOCK_ASC27);
        YardTestUtils.purgeStackStatusForBlock(ASC27_LSTZ);
        YardTestUtils.purgeStackStatusForBlock(ASC27_WSTZ);
        YardTestUtils.purgeStackStatusForBlock(BLOCK_ASC28);
        YardTestUtils.purgeStackStatusForBlock(ASC28_LSTZ);
        YardTestUtils.purgeStackStatusForBlock(ASC28_WSTZ);
    }

    /**
     * Activates the INTER queue and ties it to the YARD POW and to an 8-hour DEFAULT shift
     * starting now. The queue is then saved explicitly. It relies on the caller's session.
     */
    private void initWorkQueues() {
        WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), WQ_INTER);
        assertNotNull(wq);
        wq.setActive(true);

        PointOfWork pow = PointOfWork.findPointOfWorkByName("YARD", ContextHelper.getThreadYard());
        assertNotNull(pow);

        WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(
                "DEFAULT", pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8)
        );
        wq.updateWqFirstRelatedShift(shift);
        wq.setActive(Boolean.TRUE);
        wq.updateWqPow(pow);

        HibernateApi.getInstance().saveOrUpdate(wq);
    }

    /**
     * Static and session-free; the caller must have a session open. The last two BlockRange
     * arguments are passed as zero.
     */
    private static void setCheZone(
            @NotNull String inCheName,
            @NotNull String inBlockName,
            int inFirstRow,
            int inLastRow,
            int inFirstColumn,
            int inLastColumn
    ) {
        Che che = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
        assertNotNull("Che not found for " + inCheName, che);
        AbstractBlock block = StackBlock.findStackBlock(inBlockName);
        assertNotNull("Stack block not found for " + inBlockName, block);
        BlockRange blockRange = new BlockRange(
                block, inFirstRow, inLastRow, inFirstColumn, inLastColumn, 0, 0
        );
        ControlTestUtils.createCheZone(che, blockRange);
    }

    /**
     * Takes any number of unit ids; with none it only opens and ends a session.
     */
    private void purgeUnits(@NotNull String ... inUnits) {
        startHibernateAtYard1111();
        for (String unit : inUnits) {
            ControlTestUtils.purgeUnit(unit);
        }
        endHibernate();
    }

    /**
     * Creates the unit at the origin slot, then plans a yard move to the destination in a
     * YARD-type queue under the YARD POW. A BizViolation turns into a test failure. The finally
     * block ends the session even on failure. The returned gkey lets callers rehydrate the work
     * instruction in a later session.
     */
    @NotNull
    private Long planUnitYardMove(
            @NotNull String inUnitId,
            @NotNull String inWqName,
            @NotNull String inOrigin,
            @NotNull String inDest
    ) {
        Long wiGkey = null;
        try {
            startHibernateAtYard1111();

            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(inWqName, WqTypeEnum.YARD);
            assertNotNull(wq);

            PointOfWork pow = PointOfWork.findPointOfWorkByName(YARD_POW, ContextHelper.getThreadYard());
            assertNotNull(pow);

            // The "4200" argument is passed through to createUnitInYard unchanged.
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "4200", inOrigin);

            WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, inDest, wq, pow);
            assertNotNull(wi);
            wiGkey = wi.getWiGkey();

        } catch (final BizViolation inBizViolation) {
            fail("Error planning unit yard move " + inBizViolation);

        } finally {
            endHibernate();
        }
        assertNotNull("planUnitYardMove failed to create a work instruction", wiGkey);
        return wiGkey;
    }

    /**
     * Plans a load of the unit onto vessel visit CV_ID through the QC101 POW. It then overwrites
     * the planned EMT with the given value, which may be null. Errors become test failures, and
     * the session always ends in the finally block.
     */
    @NotNull
    private Long planUnitLoadMove(
            @NotNull String inUnitId,
            @NotNull String inOrigin,
            @NotNull String inDest,
            @Nullable Date inEstimatedMoveTime
    ) {
        Long wiGkey = null;
        try {
            startHibernateAtYard1111();

            PointOfWork pow = PointOfWork.findPointOfWorkByName(QC101, ContextHelper.getThreadYard());
            assertNotNull("Cannot find POW for name " + QC101, pow);

            ControlLoadDischargeTestUtils.UnitPlanDetails planDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(inUnitId, inOrigin, inDest);

            WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitLoad(CV_ID, pow, planDetails);
            assertNotNull(wi);
            wiGkey = wi.getWiGkey();

            wi.setEstimatedMoveTime(inEstimatedMoveTime);

        } catch (final BizViolation inBizViolation) {
            fail("Error planning unit load move " + inBizViolation);

        } finally {
            endHibernate();
        }
        assertNotNull("planUnitLoadMove failed to create a work instruction", wiGkey);
        return wiGkey;
    }

    /**
     * Replaces a work instruction's EMT in a fresh session. Tests use it to move a load EMT
     * backward between extension runs.
     */
    private void updateEstimatedMoveTime(@NotNull Long inWiGkey, Date inDate) {
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        assertNotNull(wi);
        wi.setEstimatedMoveTime(inDate);
        endHibernate();
    }

    /**
     * Finds the extension by name in the current scope, or else takes the last match across all
     * scopes. It builds an instance through the extensionClassProvider bean and calls
     * updateWIEstimatedMoveTime only when that instance is an AbstractUpdateWIEstimatedMoveTime.
     * Otherwise nothing runs, and only the callers' later EMT checks would show it.
     */
    private void runUpdateWIEstimatedMoveTimeGroovy() throws Exception {
        startHibernateAtYard1111();
        Extension extension = Extension.findExtension(GROOVY_NAME, ContextHelper.getThreadUserContext().getScopeCoordinate());
        if (extension == null) {
            List<Extension> extensions = Extension.findExtensions(GROOVY_NAME);
            if (extensions != null && !extensions.isEmpty()) {
                extension = extensions.get(extensions.size() - 1);
            }
        }
        assertNotNull(extension);
        Object extensionClassInstance = null;
        IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider)PortalApplicationContext.getBean("extensionClassProvider");
        extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);
        if (extensionClassInstance instanceof AbstractUpdateWIEstimatedMoveTime) {
            ((AbstractUpdateWIEstimatedMoveTime)extensionClassInstance).updateWIEstimatedMoveTime();
        }
        endHibernate();
    }
}
