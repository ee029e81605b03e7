/*
 * Checks that the count of non-split outbound work instructions from a stack block in a time
 * window follows estimated move times and, when enabled, push-rate offsets. A one-time step builds
 * two blocks and a quay crane. Before each test, setUp purges and re-plans one yard move, one load
 * and one discharge per block, each with no estimated time and an offset of -1. Tests change those
 * values through gkey-based helpers, each running in its own yard session, and then assert counts
 * over windows given in seconds from now. Push-rate use is switched off in both setUp and
 * tearDown, so only tests that enable it see it.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class DeckingMoveTimeDqSaTestSuite extends BaseControlTestCase {

    public DeckingMoveTimeDqSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL);
        sessionForYard1111().invokeRunnable(() -> {
            // The static flag limits block and crane creation to the first run, and later runs
            // reuse the stored block gkeys. Units and moves are still purged and planned again
            // every time, so each test starts from the same six work instructions.
            if (!_baseDataInitialized) {
                performOneTimeSetup();
            }

            purge();

            planUnits();
      }).throwIfError();

        // Reset here, not only in tearDown, so every test begins with push-rate offsets off
        // whatever ran before it; the tests that need the setting call
        // enableUseOfPushrateOffset(true) themselves.
        enableUseOfPushrateOffset(false);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();

        // Switched off again after each test so an enabled state set by one test is not left
        // behind for the next.
        enableUseOfPushrateOffset(false);
    }

    /**
     * With push-rate use off and every estimated time still null from planning, neither block
     * yields a move even over a 600 second window.
     */
    public void testUseEmtNullEmt() {
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 600, 0);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 600, 0);
    }

    public void testValidEmt() {
        // Discharges go into the blocks, and the expected counts show they never count as
        // outbound: block 14 reaches only 1 in 0..310 although its discharge and its yard move
        // both sit at 300.
        updateWiEmt(_dischTo14WiGkey, 300);
        updateWiEmt(_dischTo23WiGkey, 300);
        updateWiEmt(_yardFrom14WiGkey, 300);
        updateWiEmt(_yardFrom23WiGkey, 600);

        // 14 has disch at 300 and yard from at 300, 23 has disch at 300 and yard from at 600
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 299, 0);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 299, 0);
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 310, 1);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 310, 0);
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 299, 610, 1);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 300, 610, 1);

        // Loads at 200 add a second outbound move per block. 0..210 catches only the load, while
        // 0..310 for block 14 and 0..610 for block 23 also catch the yard moves at 300 and 600.
        updateWiEmt(_loadFrom14WiGkey, 200);
        updateWiEmt(_loadFrom23WiGkey, 200);

        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 210, 1);
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 310, 2);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 210, 1);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 610, 2);
    }

    public void testEmtInPast() {
        updateWiEmt(_dischTo14WiGkey, 300);
        updateWiEmt(_dischTo23WiGkey, 300);
        updateWiEmt(_yardFrom14WiGkey, -300);
        updateWiEmt(_yardFrom23WiGkey, -600);

        // 14 has disch at 300 and yard from at -300, 23 has disch at 300 and yard from at -600
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 100, 0);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 100, 0);
        // Negative bounds reach into the past: -310..0 catches block 14's yard move at -300 but
        // not block 23's at -600, which needs -610.
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, -310, 0, 1);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, -310, 0, 0);
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, -310, 0, 1);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, -610, 0, 1);

        updateWiEmt(_loadFrom14WiGkey, -10);
        updateWiEmt(_loadFrom23WiGkey, -20);

        // For block 14, -310..-15 holds only the yard move because the load at -10 is later, and
        // widening the end to -5 adds it. Block 23 works the same way with its load at -20 between
        // -25 and -15.
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, -310, -15, 1);
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, -310, -5, 2);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, -610, -25, 1);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, -610, -15, 2);
    }

    /**
     * Every work instruction offset is still the -1 set during planning and no estimated times are
     * set, so nothing counts even with the setting on.
     */
    public void testUseProInvalidPro() {
        // enabled with no pushrate
        enableUseOfPushrateOffset(true);

        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 180, 0);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 240, 0);
    }

    public void testUseProInvalidPowBasePro() {
        enableUseOfPushrateOffset(true);

        // setting pow offset to null
        updatePowBasePushrate(QC101, null);
        // but set wi offsets
        updateWiPushrate(_loadFrom14WiGkey, 0L);
        updateWiPushrate(_loadFrom23WiGkey, 0L);

        // no moves should land because pow offset should be null so we'll skip even though wi offsets set 
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 600, 0);
        assertCountOfWiFromBlockMatches(_asc23BlockGkey, 0, 600, 0);
    }

    /**
     * The expected counts put one move before 65 and the other in 70..120 with none between, which
     * matches the yard move counting at its estimated 100 rather than at its offset of 60 while
     * the load, which has no estimated time, counts near 0 + 60.
     */
    public void testUsePushrate() {
        enableUseOfPushrateOffset(true);

        // setting pow offset to 0
        updatePowBasePushrate(QC101, 0L);
        updateWiEmt(_yardFrom14WiGkey, 100);  // set to an emt that is after 100
        // setting wi push rate offsets to 60
        updateWiPushrate(_yardFrom14WiGkey, 60L);
        updateWiPushrate(_loadFrom14WiGkey, 60L);

        // moves should keep moving the other move out
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 65, 1);   // the load should move it
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 99, 1);   // nothing else should get out
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 70, 120, 1);  // the yard from should get out
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 1000, 2);      // make sure 2 are total

        // now lets increase the pow offset to throw off the 14 QC
        updatePowBasePushrate(QC101, 120L);
        assertCountOfWiFromBlockMatches(_asc14BlockGkey, 0, 1000, 1); // now only one move should get out
    }

    // ----------------------------------------------------------------
    // Test setup / utils
    // ----------------------------------------------------------------

    private void enableUseOfPushrateOffset(boolean inEnableOrDisable) {
        // Applies to the test user's context in yard 1111 and is called both inside test bodies
        // and from setUp and tearDown.
        ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), inEnableOrDisable);
    }

    /**
     * Clears all moves and history and the six units by id before planUnits creates them again
     * under the same ids.
     */
    private static void purge() {
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeUnits(YRDUNIT14, YRDUNIT23, VSLLOAD14, VSLLOAD23, VSLDISH14, VSLDISH23);
    }

    /**
     * The flag is set only after both steps return, so an exception from either leaves it false
     * and the next test repeats the whole setup.
     */
    private static void performOneTimeSetup() {
        initAscBlocks();
        initQcChe();

        _baseDataInitialized = true;
    }

    private static void initAscBlocks() {
        initializeAscBlock(ASC14, WS14, LS14, CHE14);
        initializeAscBlock(ASC23, WS23, LS23, CHE23);

        // Stored in static fields because this runs only once while every later test still needs
        // the gkeys.
        _asc14BlockGkey = findStackBlockGkey(ASC14);
        _asc23BlockGkey = findStackBlockGkey(ASC23);
    }

    private static void initQcChe() {
        ControlTestUtils.setupQcChe(QC101);
        // Flushing writes the crane's pending Hibernate changes to the database before later
        // queries in the same session look them up.
        HibernateApi.getInstance().flush();
    }

    /**
     * Runs inside setUp's session. A BizViolation from any step fails the test with a message
     * instead of propagating, and the steps after it are skipped.
     */
    private void planUnits() {
        try {
            createYardMoves();
            createLoadMoves();
            createDischMoves();
        } catch (BizViolation inViolation) {
            failOnException("Error planning units", inViolation);
        }
    }

    private static void initializeAscBlock(@NotNull String inAscBlockId,
                                           @NotNull String inWsId,
                                           @NotNull String inLsId,
                                           @NotNull String inCheId) {
        ControlTestUtils.initAscBlockAndChe(inAscBlockId, inWsId, inLsId, inCheId);
    }

    /**
     * Each move is given no estimated time and an offset of -1 straight after planning to give
     * every test the same baseline. Only the gkey is kept, and later helpers reload the move by
     * that gkey in their own session.
     */
    private void createYardMoves() throws BizViolation {
        final UnitYardVisit uyv1 = createUnitInYard(YRDUNIT14, "140228.1");
        WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(uyv1, "230124.1");
        updateEmt(wi1, null);
        updatePushrate(wi1, -1L);
        _yardFrom14WiGkey = wi1.getWiGkey();

        final UnitYardVisit uyv2 = createUnitInYard(YRDUNIT23, "230242.1");
        WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(uyv2, "140402.1");
        updateEmt(wi2, null);
        updatePushrate(wi2, -1L);
        _yardFrom23WiGkey = wi2.getWiGkey();
    }

    private void createLoadMoves() throws BizViolation {
        // Both loads use QC101, the point of work whose base offset the push-rate tests change
        // through updatePowBasePushrate.
        final PointOfWork pow = getPow(QC101);

        final UnitYardVisit uyv1 = createUnitInYard(VSLLOAD14, "140162.1");
        WorkInstruction wi1 = ControlTestUtils.planUnitLoad(uyv1, CV_ID, "120382", pow);
        updateEmt(wi1, null);
        updatePushrate(wi1, -1L);
        _loadFrom14WiGkey = wi1.getWiGkey();

        final UnitYardVisit uyv2 = createUnitInYard(VSLLOAD23, "230183.1");
        WorkInstruction wi2 = ControlTestUtils.planUnitLoad(uyv2, CV_ID, "120384", pow);
        updateEmt(wi2, null);
        updatePushrate(wi2, -1L);
        _loadFrom23WiGkey = wi2.getWiGkey();
    }

    private void createDischMoves() throws BizViolation {
        // Discharges also use QC101, and their gkeys let tests give them estimated times that the
        // outbound counts are expected to ignore.
        final PointOfWork pow = getPow(QC101);

        final UnitYardVisit uyv1 = ControlTestUtils.createUnitOnVessel(VSLDISH14, "4200", CV_ID, "180282");
        WorkInstruction wi1 = ControlTestUtils.planUnitDsch(uyv1, "140106.1", pow);
        updateEmt(wi1, null);
        updatePushrate(wi1, -1L);
        _dischTo14WiGkey = wi1.getWiGkey();

        final UnitYardVisit uyv2 = ControlTestUtils.createUnitOnVessel(VSLDISH23, "4200", CV_ID, "180284");
        WorkInstruction wi2 = ControlTestUtils.planUnitDsch(uyv2, "230161.1", pow);
        updateEmt(wi2, null);
        updatePushrate(wi2, -1L);
        _dischTo23WiGkey = wi2.getWiGkey();
    }

    @NotNull
    private static UnitYardVisit createUnitInYard(@NotNull String inUnitId,
                                                  @NotNull String inYardLoc) throws BizViolation {
        return ControlTestUtils.createUnitInYard(inUnitId, "4200", inYardLoc);
    }

    @NotNull
    private static PointOfWork getPow(@NotNull String inPowId) {
        // Resolves against the thread's yard, which callers set by running inside
        // sessionForYard1111 or during setUp's session.
        PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowId, ContextHelper.getThreadYard());
        assertNotNull(pow);
        return pow;
    }

    @NotNull
    private static Long findStackBlockGkey(@NotNull String inBlockName) {
        final StackBlock block = StackBlock.findStackBlock(inBlockName);
        assertNotNull(block);
        return block.getAbnGkey();
    }

    /**
     * Both bounds are offsets in seconds from ArgoUtils.timeNow(), which is read separately for
     * the start and the end; negative values reach into the past. Start 0 and end 600 covers the
     * next ten minutes.
     */
    private void assertCountOfWiFromBlockMatches(final long inStackBlockGkey,
                                                 final int inStartSecsFromNow,
                                                 final int inEndSecsFromNow,
                                                 final long inExpectedCount) {
        sessionForYard1111().invokeRunnable(() -> {
            Date startTime = DateUtils.addSeconds(ArgoUtils.timeNow(), inStartSecsFromNow);
            Date endTime = DateUtils.addSeconds(ArgoUtils.timeNow(), inEndSecsFromNow);
            long actualCount = TransferZoneDeckerUtils.countNonSplitOutboundWisFromStackBlockBetweenTimes(
                                                        inStackBlockGkey, startTime, endTime);
            assertEquals("Expecting the count of work instructions from the block to be ",
                         inExpectedCount, actualCount);
        }).throwIfError();
    }

    /**
     * Reloads the move by gkey and sets its estimated time to now plus the given seconds, so 300
     * is five minutes ahead and -600 ten minutes back.
     */
    private void updateWiEmt(final long inWiGkey, final int inOffsetSecsFromNow) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = getWi(inWiGkey);
            updateEmt(wi, DateUtils.addSeconds(ArgoUtils.timeNow(), inOffsetSecsFromNow));
        }).throwIfError();
    }

    /**
     * The value is stored as the move's offset exactly as given; unlike updateWiEmt, no date is
     * computed from it.
     */
    private void updateWiPushrate(final long inWiGkey, final long inOffsetSecsFromNow) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = getWi(inWiGkey);
            updatePushrate(wi, inOffsetSecsFromNow);
        }).throwIfError();
    }

    /**
     * Takes a nullable Long so a test can clear the point of work's base offset as well as set it.
     */
    private void updatePowBasePushrate(@NotNull final String inPowId, final Long inBaseOffset) {
        sessionForYard1111().invokeRunnable(() -> {
            PointOfWork pow = getPow(inPowId);
            pow.setPointofworkBasePushrateOffset(inBaseOffset);
        }).throwIfError();
    }

    private static void updateEmt(final WorkInstruction inWi, final Date inDate) {
        inWi.setEstimatedMoveTime(inDate);
    }

    private static void updatePushrate(final WorkInstruction inWi, final Long inOffset) {
        inWi.updateWiPushrateTimeOffset(inOffset);
    }

    private static WorkInstruction getWi(final long inWiGkey) {
        // The assertion makes a gkey that no longer loads fail at once, not later with a null
        // dereference.
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        assertNotNull(wi);
        return wi;
    }

    // ----------------------------------------------------------------
    // Instance vars / Static consts
    // ----------------------------------------------------------------
    private Long _yardFrom14WiGkey;
    private Long _yardFrom23WiGkey;
    private Long _loadFrom14WiGkey;
    private Long _loadFrom23WiGkey;
    private Long _dischTo14WiGkey;
    private Long _dischTo23WiGkey;

    /**
     * Static because performOneTimeSetup fills them only on the first run; every later test reads
     * them from here.
     */
    private static Long _asc14BlockGkey;
    private static Long _asc23BlockGkey;

    private static boolean _baseDataInitialized = false;

    private static final String CV_ID = "CARRIER";
    private static final String YRDUNIT14 = "YRDU1587564";
    private static final String YRDUNIT23 = "YRDU3548256";
    private static final String VSLLOAD14 = "VLOD2525485";
    private static final String VSLLOAD23 = "VLOD7845963";
    private static final String VSLDISH14 = "VDIS4458521";
    private static final String VSLDISH23 = "VDIS4567890";
    private static final String RALLOAD1 = "RALD4578250";
    private static final String RALLOAD2 = "RALD1235480";
    private static final String RALDISH1 = "RALD6965852";
    private static final String RALDISH2 = "RALD9895630";
    private static final String TRRECV1 = "TRRC7521364";
    private static final String TRDELV2 = "TRDL3334567";
    private static final String QC101 = "QC101";
    private static final String CHE14 = "ASC14";
    private static final String CHE23 = "ASC23";

    private static final String ASC14 = "14ASC";
    private static final String WS14 = "14WS";
    private static final String LS14 = "14LS";

    private static final String ASC23 = "23ASC";
    private static final String WS23 = "23WS";
    private static final String LS23 = "23LS";

    private static final String YARD_MODEL = "170225";
}
