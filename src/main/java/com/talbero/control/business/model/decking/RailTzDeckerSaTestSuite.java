/*
 * Tests the rail transfer-zone decker. The decker chooses a transfer point (TP) stack and tier in
 * a transfer zone (TZ) for each rail work instruction (WI). setUp loads the yard layout and move
 * data once per JVM, guarded by a static flag. Before every test it resets each TP to allow rail
 * load, rail discharge and yard moves, and re-initialises their stack status, so edits one test
 * makes to move kinds or stack status do not leak into the next. Most tests build a map of WI gkey
 * to an expected "TPNAME.tier" slot and pass it to doTzDeckerTest, which goes through
 * findBestSlotsForRailBufferWis, getDeckerResult and configureProblemSolver to run one solve.
 * Other tests call private methods of the Groovy data provider or strategy through InvokerHelper.
 * Every database step sits between startHibernateAtYard1111 and endHibernate, and only gkeys are
 * carried from one session to the next.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.decking.rail.DefaultRailTransferZoneDeckerSolveContext;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerDataProvider;
import com.talbero.control.business.decking.rail.model.RailTransferZoneDeckerMove;
import com.talbero.control.business.decking.rail.model.RailTransferZoneDeckerTp;
import com.talbero.control.business.rail.RailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.imdg.ImdgClass;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.util.JTSUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.stow.YardStowValidatorImpl;
import com.talbero.yard.portal.yardbinstore.response.YardStore;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JUnit 3 style suite: test methods are the public "test…" methods, and assertions come from
 * junit.framework. Unit positions and railcar anchors that a test moves are put back by that same
 * test, because setUp does not reset them.
 */
public class RailTzDeckerSaTestSuite extends BaseControlTestCase {
    /**
     * Layout file handed to RgcSchedulerTestData. It is loaded in its own session before the move
     * data below.
     */
    private static final String RGC_LAYOUT_DATA_XML = "testdata/rgcdata/RailTzDeckerLoadDischLayoutData.xml";
    /**
     * Move data loaded after the layout, once moves and history have been purged, so that the test
     * WIs come only from this file.
     */
    private static final String RGC_MOVE_DATA_XML = "testdata/rgcdata/RailTzDeckerLoadDischMoveData.xml";
    /**
     * Data provider script. It is used twice: to build the in-memory instance whose private
     * methods the tests call directly, and as the data provider in the problem definition that
     * configureProblemSolver loads.
     */
    private static final String DEFAULT_RAIL_TZ_DECKER_DATA_PROVIDER  = "/extension/system/decking/rail/RailTransferZoneDeckerDataProvider.groovy";
    /**
     * Configuration provider that doTzDeckerTest(Map) uses whenever no other path is given.
     */
    private static final String CONFIG_PROVIDER_STD             = "/extension/system/decking/rail/RailTransferZoneDeckerConfigurationProvider.groovy";
    /**
     * Same path as the local NARROW constant in the two small-range tests.
     */
    private static final String CONFIG_PROVIDER_SMALL_RANGE           = "/test/extension/groovy/RailTransferZoneDeckerConfigurationProviderSmallRange.groovy";
    /**
     * TZ expected both among the zones reachable from TEST040404's yard position and as the bin
     * closest to the polygon in testFindBinClosestToGeometry.
     */
    private static final String TRANSFER_ZONE_NAME_1 = "RDKTZ1";
    /**
     * TZ that testGetTzsAccessibleFromWiYardPos requires to be absent from the reachable zones.
     */
    private static final String TRANSFER_ZONE_NAME_2 = "ETZ1";
    private static final String YARD_STOW_BLOCK_SIDE_1 = "RTZDB1";
    private static final String YARD_STOW_BLOCK_SIDE_2 = "RTZDB2";
    private static final String YARD_MODEL_CODE = "RTZDKTEST";
    /**
     * Problem id passed to loadProblemDefinition together with the strategy, data provider and
     * configuration scripts.
     */
    private static final String PROBLEM_ID = "RDKTZ";

    /**
     * JUnit 3 constructor: the test name is passed to the base class, and getName() later returns
     * it for the solve timing messages.
     */
    public RailTzDeckerSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Event distribution is switched off for the test and switched back on in tearDown.
        EventBusTestUtils.setEventDistribution(false);
        // The expensive data load runs only for the first test in the JVM. Later tests reuse the
        // static _initializedGlobalData and only re-activate its bin model.
        if (!_testEnvInitialized) {
            _testEnvInitialized = true;
            Logger.getLogger(UnitFacilityVisit.class.getName()).setLevel(Level.DEBUG);
            startHibernateAtYard1111();
            _initializedGlobalData = new RgcSchedulerTestData(RGC_LAYOUT_DATA_XML, RGC_MOVE_DATA_XML);
            // Set before initLayoutData so that the layout load sees it.
            _initializedGlobalData._avoidRailCarPlatformDuplication = true;
            _initializedGlobalData.initLayoutData();
            // The session is closed and a fresh one opened, so that the purge and the move load
            // run in a session separate from the layout load.
            endHibernate();
            startHibernateAtYard1111();
            // Purging first means no moves or history from an earlier run sit alongside the WIs
            // that initMoveData creates.
            ControlTestUtils.purgeMovesAndHistory();
            _initializedGlobalData.initMoveData();
            // Captured once while a session is open. Later tests pass it to
            // rebuildLivePositionableCacheForYard outside any session.
            _yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
            endHibernate();
         } else {
            startHibernateAtYard1111();
            // On later runs the bin model that was loaded the first time is activated again,
            // inside its own short session.
            _initializedGlobalData.activateBinModelImportedFromSnx();
            endHibernate();
         }
         // Instance alias to the shared static data, so tests reach WIs and the track plan gkey
         // through _data.
         this._data = _initializedGlobalData;

        // Runs before every test. setMoveKindAllowedForTpName calls and purges made by earlier
        // tests are overwritten here with all three move kinds.
        setAllTpsToAllowAllMoveKinds();
        // Gives every TP fresh stack status, so tier limits set by setTierStatusForStack do not
        // carry over to the next test.
        clearStackStatusForAllTps();

        // The strategy instance is taken from the strategy suite's static helper and the data
        // provider is built from its script. InvokerHelper calls in the tests target both
        // instances.
        _groovyStrategyClassInstance = RailTzDeckerStrategySaTestSuite.getDefaultRailTransferZoneDeckerSolveStrategy();
        _groovyDataProviderClassInstance = getDefaultRailTransferZoneDeckerSolveDataProvider();

        // Change log levels (enable TRACE) and save existing levels
        _saveStrategyLogLevel = LogUtils.pushLogLevel(_groovyStrategyClassInstance.getClass().getCanonicalName(), Level.TRACE);
        // pushLogLevel returns the previous level, which is kept in these fields so tearDown can
        // restore it.
        _saveDataProviderLogLevel = LogUtils.pushLogLevel(_groovyDataProviderClassInstance.getClass().getCanonicalName(), Level.TRACE);
        LogUtils.setLogLevel(RailTzDeckerSaTestSuite.class, Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        // Undoes the setUp changes: base-class teardown first, then event distribution back on,
        // then the saved TRACE-replaced levels.
        super.tearDown();
        EventBusTestUtils.setEventDistribution(true);
        LogUtils.setLogLevel(_groovyStrategyClassInstance.getClass().getCanonicalName(), _saveStrategyLogLevel);
        LogUtils.setLogLevel(_groovyDataProviderClassInstance.getClass().getCanonicalName(), _saveDataProviderLogLevel);
    }

    @SuppressWarnings({"ConstantConditions"})
    public void testTzDeckerForRailLoad() {
        // One rail-load WI from work queue "LQ". With every TP allowing all move kinds and empty
        // stacks, it is expected at tier 1 of R001005.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TEST040404", "LQ"), "R001005.1"));
    }

    /*
     * Each step makes the previously chosen slot unavailable and expects the next nearest one.
     */
     public void testTzDeckerForCrossTrackOriginSideSplitScToE() throws BizViolation {
         LogUtils.setLogLevel(YardStowValidatorImpl.class, Level.DEBUG);
         LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find nearest slot with no interference.");
         // Baseline for the CrossTrack WI TRZD900001 before any TP is altered.
         doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"), "R008023.1"));
         startHibernateAtYard1111();
         // Allows only RailLoad and RailDisch on R008023. The next expectation moves to R007023,
         // so the test depends on this WI's move kind being outside that set.
         setMoveKindAllowedForTpName("R008023", WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);
         endHibernate();

         LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find second nearest slot with first blocked by MKA.");
         doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"), "R007023.1"));
         startHibernateAtYard1111();
         // Rehydrated by gkey in this session, because entities from the WI data belong to earlier
         // sessions. savePos is kept so the unit can be moved back at the end.
         UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST060607").getWiUfv().getPrimaryKey());
         LocPosition savePos = ufv.getUfvLastKnownPosition();
         // Builds a yard position at tier 1 of stack R007023, sized with the unit's basic length,
         // and moves TEST060607 there so that R007023 is occupied for the next run.
         LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardBinFromBinName("R007023"), null, ufv.getBasicLength(), (long)1);
         ufv.correctPosition(tzSlot, true);
         endHibernate();

         LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find third nearest slot with second blocked by overhanging 40.");
         doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"), "R006023.2"));
         startHibernateAtYard1111();
         // Writes '1' into the tier-status characters of R006023, which the following expectation
         // treats as blocking that stack.
         setTierStatusForStack(getYardBinModel(), "R006023", '1');
         endHibernate();

         LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find fourth nearest slot with third blocked by max tier height.");
         doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"), "R008021.1"));
         startHibernateAtYard1111();
         AbstractBin stackBin = getYardBinFromBinName("R008021");
         assertNotNull("TP bin", stackBin);
         // Marks R008021 as temporarily blocked. The expected slot then moves on to R006021.1.
         StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stackBin, "testTzDeckerforRailDischBlocked()");
         endHibernate();

         LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitScToE(): Find fifth nearest slot with fourth blocked by temp block.");
         doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900001", "CrossTrack"), "R006021.1"));

         // Restore original UFV position.
         startHibernateAtYard1111();
         // Rehydrated again because the earlier ufv reference belongs to a closed session.
         // correctPosition puts the unit back where it started, because setUp does not reset unit
         // positions.
         ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST060607").getWiUfv().getPrimaryKey());
         ufv.correctPosition(savePos, true);
         endHibernate();
    }

    public void testTzDeckerForCrossTrackDestinationSideSplitScToE() {
        LOGGER.info("testTzDeckerForCrossTrackDestinationSideSplitScToE(): Find nearest slot with no interference.");
        // Same CrossTrack queue, but for the destination-side container. Its nearest free slot is
        // in an E-row TP rather than an R-row TP.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900002", "CrossTrack"), "E012001.1"));
    }

    public void testTzDeckerForCrossTrackOriginSideSplitEtoSc() {
        LOGGER.info("testTzDeckerForCrossTrackOriginSideSplitEtoSc(): Find nearest slot with no interference.");
        // EtoSc case on the origin side, expected at tier 2 of E011001 without any setup, so tier
        // 1 there is already taken in the loaded data.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900011", "CrossTrack"), "E011001.2"));
    }

    public void testTzDeckerForCrossTrackDestinationSideSplitEtoSc() {
        LOGGER.info("testTzDeckerForCrossTrackDestinationSideSplitEtoSc(): Find nearest slot with no interference.");
        // EtoSc case on the destination side, which lands in R008023, the same TP the ScToE
        // origin-side case starts from.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi("TRZD900012", "CrossTrack"), "R008023.1"));
    }

    public void testLogOccupantsForTzs() {
        startHibernateAtYard1111();
        List<Long> tzsForTest = new ArrayList<>();

        YardBinModel ybm =  getYardBinModel();
        // TZs are looked up as ABM_BLOCK bins in the STOWAGE_CONTAINERS context. TPs elsewhere are
        // looked up as ABM_STACK bins.
        BinContext yardStowContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        assertNotNull("testLogOccupantsForTzs(): could not load CONTAINER_STOWAGE_BIN_CONTEXT", yardStowContext);
        BinType stackBinType = BinType.findBinType("ABM_BLOCK");
        AbstractBin tzBin = ybm.findDescendantBinByNameAndType( "RDKTZ7", yardStowContext, stackBinType);
        assertNotNull("testLogOccupantsForTzs(): could not load RDKTZ7", tzBin);
        
        // The data provider method takes a list of TZ gkeys, so a single-element list limits the
        // logging to RDKTZ7.
        tzsForTest.add(tzBin.getAbnGkey());
        // Loaded directly in this session, not through prepareOneWi, because the invoked method
        // needs a WI attached to the open session.
        WorkInstruction wi = loadWorkInstructionByCntrId("TRZD900022", "CrossTrack");

        // Create dynamic method call to access private method in the data provider
        Object[] args = new Object[] {wi, tzsForTest};
        // Makes no assertion. The test passes as long as the private logging method runs without
        // throwing for this WI and zone.
        InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "logOccupantsForTzs", args);

        // The same list is reused, so it is cleared first and the second call sees only RDKTZ2.
        tzsForTest.clear();
        tzBin = ybm.findDescendantBinByNameAndType( "RDKTZ2", yardStowContext, stackBinType);
        assertNotNull("testLogOccupantsForTzs(): could not load RDKTZ2", tzBin);

        tzsForTest.add(tzBin.getAbnGkey());
        wi = loadWorkInstructionByCntrId("TRZD900001", "CrossTrack");

        // Create dynamic method call to access private method in the data provider
        args = new Object[] {wi, tzsForTest};
        InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "logOccupantsForTzs", args);

        endHibernate();
    }

    public void testTzDeckerForManyRailLoads() {
        
        // Rebuilt here because this test calls findBestSlotsForRailBufferWis directly and so skips
        // the rebuild that doTzDeckerTest(Map) does.
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

        // Suite logging is raised to DEBUG and strategy logging lowered to ERROR for the size of
        // this solve. Both earlier levels are restored at the end.
        Level saveSuiteLevel = LogUtils.pushLogLevel(RailTzDeckerSaTestSuite.class.getCanonicalName(), Level.DEBUG);
        Level saveStratLevel = LogUtils.pushLogLevel(_groovyStrategyClassInstance.getClass().getCanonicalName(), Level.ERROR);

        long firstWiGkey = prepareOneWi("TRZD000001", "LQ");
        // LinkedHashMap keeps the WIs in preparation order. Only its key set is used below, and
        // the two assertions check the first and last WIs explicitly.
        LinkedHashMap<Long, String> map = makeExpectedWiGkeySlotNameMap(firstWiGkey, "R001003.1");
        long lastWiGkey = firstWiGkey;
        int maxWi = 60;
        // With maxWi at 60, i runs from 2 to 59, so with the first WI this solves 59 WIs at once.
        for (int i = 2; i < maxWi; i++) {
            // Pads single digits, so i = 7 gives "07" and the container TRZD000007, while i = 42
            // gives TRZD000042.
            String cntrIdSuffix = i < 10 ? "0" + new Integer(i).toString() : new Integer(i).toString();
            String cntr = "TRZD0000" + cntrIdSuffix;
            lastWiGkey = prepareOneWi(cntr, "LQ");
            map.put(lastWiGkey, "R001003.1");
        }

        // Many WIs are decked at once: the first one is expected at R006015.1, the last one is not decked.
        Map<Long, String> bestTpGkeysForWiGkeys = findBestSlotsForRailBufferWis(map.keySet(), CONFIG_PROVIDER_STD);

        startHibernateAtYard1111();
        String wiDesc = WorkInstruction.hydrate(firstWiGkey).describeWi();
        // All 59 WIs are solved in one call, and the first is expected at tier 1 of R006015.
        Assert.assertEquals("testTzDeckerForManyRailLoads(): expected 'R006015.1' from findBestTpForRailBufferWi() failed for " + wiDesc, "R006015.1", bestTpGkeysForWiGkeys.get(firstWiGkey));
        wiDesc = WorkInstruction.hydrate(lastWiGkey).describeWi();
        // A null value means getChosenStackGkey returned null for the last WI, which
        // findBestSlotsForRailBufferWis maps to a null slot name.
        Assert.assertEquals("testTzDeckerForManyRailLoads(): expected null slot from findBestTpForRailBufferWi() failed for " + wiDesc, bestTpGkeysForWiGkeys.get(lastWiGkey), null);
        endHibernate();

        LogUtils.setLogLevel(RailTzDeckerSaTestSuite.class, saveSuiteLevel);
        LogUtils.setLogLevel(_groovyStrategyClassInstance.getClass().getCanonicalName(), saveStratLevel);
    }

    public void testTzDeckerForRailLoadSmallRange() {
        // set TP scoring ranges NARROW;
        final String NARROW = "/test/extension/groovy/RailTransferZoneDeckerConfigurationProviderSmallRange.groovy";

        // shift the railcar visit anchor position slightly.

        startHibernateAtYard1111();
        // The anchor of RCRA1's active visit is saved, then moved 2 units lower in Y, so the
        // railcar position the scores are measured from changes.
        RailcarVisit rcv = RailcarVisit.findActiveRailCarVisit(Railcar.findRailcar("RCRA1"));
        LocPosition rcvPos = rcv.getRcarvPosition();
        Point saveAnchor = rcvPos.getPosAnchor();
        Point newAnchor = new GeometryFactory().createPoint(
                new Coordinate(saveAnchor.getX(), saveAnchor.getY() - 2));
        rcvPos.setPosAnchor(newAnchor);

        // Allows only RailDisch on the 003 and 005 column TPs in rows R001 to R003, so the "LQ"
        // load WI goes elsewhere. With the standard configuration it is expected at R001001.1.
        setMoveKindAllowedForTpName("R001003", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R002003", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R003003", WiMoveKindEnum.RailDisch);

        setMoveKindAllowedForTpName("R001005", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R002005", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R003005", WiMoveKindEnum.RailDisch);
        endHibernate();

        // The first solve uses the standard configuration provider, and doTzDeckerTest(Map)
        // rebuilds the positionable cache before it.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi(
                "TEST040404", "LQ"), "R001001.1"));

        // With the small range configuration provider no slot is expected to be chosen.

        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi(
                "TEST040404", "LQ"), null), NARROW);
        
        // reset the anchor position
        startHibernateAtYard1111();
        // Rehydrated in a new session, and the saved anchor point is set back so later tests see
        // the original railcar position.
        rcv = RailcarVisit.findActiveRailCarVisit(Railcar.findRailcar("RCRA1"));
        rcvPos = rcv.getRcarvPosition();
        rcvPos.setPosAnchor(saveAnchor);
        endHibernate();
    }

    public void testTzDeckerForTwoRailLoadsSmallRange() {
        // set TP scoring ranges NARROW;
        final String NARROW = "/test/extension/groovy/RailTransferZoneDeckerConfigurationProviderSmallRange.groovy";

        startHibernateAtYard1111();
        // Restricts the 007, 005 and 003 column TPs in rows R001 to R003 to RailDisch. No restore
        // is needed because setUp resets move kinds before the next test.
        setMoveKindAllowedForTpName("R001007", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R002007", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R003007", WiMoveKindEnum.RailDisch);

        setMoveKindAllowedForTpName("R001005", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R002005", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R003005", WiMoveKindEnum.RailDisch);

        setMoveKindAllowedForTpName("R001003", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R002003", WiMoveKindEnum.RailDisch);
        setMoveKindAllowedForTpName("R003003", WiMoveKindEnum.RailDisch);
        endHibernate();

        // With those TPs closed to loads, the standard configuration is expected to pick
        // R001001.1.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(prepareOneWi(
                "TEST040404", "LQ"), "R001001.1"));

        // With the small range configuration provider no slot is expected to be chosen.

        doTzDeckerTest(
                  makeExpectedWiGkeySlotNameMap(
                            prepareOneWi("TEST040404", "LQ"), null,
                            prepareOneWi("TEST070707", "LQ"), null),
                  NARROW);
    }

    public void testTzDeckerForTwoRailLoads() {
        // Two load WIs in one solve are expected in different TPs, R001005 and R001007, each at
        // tier 1.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST040404", "LQ"), "R001005.1",
                prepareOneWi("TEST070707", "LQ"), "R001007.1"));
    }

    public void testTzDeckerforRailDisch() {
        // Two discharge WIs from "DQ" solved together are expected to stack in the same TP, tiers
        // 1 and 2, so the solver takes into account the slots it has already chosen for other WIs
        // in the batch.
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST050505", "DQ"), "R001007.1",
                prepareOneWi("TEST050506", "DQ"), "R001007.2"));
    }
    
    public void testTzDeckerForThreeRailDischs() {
        LogUtils.setLogLevel(YardStore.class, Level.DEBUG);
        startHibernateAtYard1111();
        // Adds IMDG_21 and IMDG_11 hazards to two units and a power requirement to the third,
        // inside one session. The three WIs are still expected on tiers 1 to 3 of R001007.
        addHazMatToUfv(getUnitFacilityVisit("TEST050505"), ImdgClass.IMDG_21);
        addHazMatToUfv(getUnitFacilityVisit("TEST050506"), ImdgClass.IMDG_11);
        getUnitFacilityVisit("TEST050507").getUfvUnit().updateRequiresPower(true);
        endHibernate();
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST050505", "DQ"), "R001007.1",
                prepareOneWi("TEST050506", "DQ"), "R001007.2",
                prepareOneWi("TEST050507", "DQ"), "R001007.3"));
    }
    
    @SuppressWarnings({"ConstantConditions"})
    private void addHazMatToUfv(UnitFacilityVisit inUfv, ImdgClass inImdgClass) {
        Hazards hazards = Hazards.createHazardsEntity();
        hazards.addHazardItem(inImdgClass, "");
        inUfv.getUfvUnit().attachHazards(hazards);
    }

    /**
     Rail Track Dischs

     TEST050505 decks to R001007.1.
     With R001007 allowing rail loads only, it decks to R002007.1.
     With TEST070707 placed on R002007, it decks on top of it to R002007.2.
     With R002007 limited to one tier, it decks to R003007.1.
     With R003007 temp blocked, it decks to R001005.1.
     **/
    @SuppressWarnings({"ConstantConditions"})
    public void testTzDeckerforRailDischBlocked() throws BizViolation {
        LogUtils.setLogLevel(YardStowValidatorImpl.class, Level.DEBUG);
        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST050505", "DQ"), "R001007.1"
        ));

        startHibernateAtYard1111();
        // The setup is the same as in testTzDeckerMoveKindCheckForRailDisch: a RailLoad-only TP
        // must not take a discharge WI.
        setMoveKindAllowedForTpName("R001007", WiMoveKindEnum.RailLoad);
        endHibernate();

        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST050505", "DQ"), "R002007.1"
        ));

        startHibernateAtYard1111();
        // TEST070707's position is saved so it can be restored at the end. The unit is then put at
        // tier 1 of R002007, so the discharge is expected on top of it.
        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST070707").getWiUfv().getPrimaryKey());
        LocPosition savePos = ufv.getUfvLastKnownPosition();
        LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getYardBinFromBinName("R002007"), null, ufv.getBasicLength(), (long)1);
        ufv.correctPosition(tzSlot, true);
        endHibernate();
        
	 	doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
               prepareOneWi("TEST050505", "DQ"), "R002007.2"));

        // limit R002007 to one tier
        startHibernateAtYard1111();

        // Done after the unit is placed, so R002007 holds one unit and is limited to one tier,
        // which makes it full.
        setTierStatusForStack(getYardBinModel(), "R002007", '1');
        endHibernate();

        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
    	     prepareOneWi("TEST050505", "DQ"), "R003007.1"
    	));

        startHibernateAtYard1111();
        // temp block R003007
	     AbstractBin stackBin = getYardBinFromBinName("R003007");
	     assertNotNull("TP bin", stackBin);
	     // The temp block keeps the earlier edits in place: R001007 is load-only and R002007 is
	     // full, so the next choice falls to the 005 column.
	     StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stackBin, "testTzDeckerforRailDischBlocked()");
     	endHibernate();

		// if successful, TEST050505 would deck to R001005.1
	     doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
        	     prepareOneWi("TEST050505", "DQ"), "R001005.1"));

        // Restore original UFV position.
        startHibernateAtYard1111();
        // Rehydrated by gkey because the earlier ufv reference belongs to a closed session.
        ufv = UnitFacilityVisit.hydrate(_data.getWorkInstruction("TEST070707").getWiUfv().getPrimaryKey());
        ufv.correctPosition(savePos, true);
        endHibernate();
    }
    
    private void setTierStatusForStack(YardBinModel inYardBinModel, String inFourthNearest, char inTierStatus) {
        // set the tier height status of the given stack
        BinContext bc2 = BinContext.findBinContext("STOWAGE_CONTAINERS");
        AbstractBin stackBin = inYardBinModel.findDescendantBinByNameAndType(inFourthNearest, bc2, BinType.findBinType("ABM_STACK"));

        StackStatus stackStatus1High = YardTestUtils.findOrCreateStackStatus(stackBin);
        String nHighStatus = stackStatus1High.getStackstatusStatusChars();

        // Index 1 must exist: a stored status string shorter than two characters would make the
        // write below throw ArrayIndexOutOfBoundsException.
        char[] heightLimitChars = nHighStatus != null ? nHighStatus.toCharArray() : new char[10];
        heightLimitChars[1] =  inTierStatus;
        stackStatus1High.setStackstatusStatusChars(new String(heightLimitChars));
    }

    /**
    TEST040404
    Rail Track Load (Cross Tracks)

    TEST040404 should deck to R001005.1.

    If you remove the move kinds allowed for R001005, or allow rail discharges only, you should get R002005.1.
     **/
    public void testTzDeckerMoveKindCheckForRailLoad() {
        String origRefTpName = "R001005";

        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST040404", "LQ"), origRefTpName + ".1"));
        String newRefSlotName = "R002005.1";


        startHibernateAtYard1111();
        AbstractBin tpBin = getYardBinFromBinName(origRefTpName);
        assertNotNull("testTzDeckerMoveKindCheckForRailLoad(): tpBin is unexpectedly null for " + origRefTpName, tpBin);
        // Removes every move-kind-allowed entry from R001005. The expectation then moves to
        // R002005.1, so a TP with no entries is not chosen for a load.
        YardTestUtils.purgeMoveKindAllowed(tpBin);
        endHibernate();

        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST040404", "LQ"), newRefSlotName));

        startHibernateAtYard1111();
        // Restoring entries, but with RailDisch only, keeps the load WI off R001005.
        setMoveKindAllowedForTpName(origRefTpName, WiMoveKindEnum.RailDisch);
        endHibernate();

         doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST040404", "LQ"), newRefSlotName));
    }

    // A WI fails to deck when no TP allows its move kind
    public void testTzDeckerNoAvailableTPsForRailLoad(){
        List<Long> wiGkeys = new ArrayList();
        wiGkeys.add(prepareOneWi("TEST040404", "LQ"));

        startHibernateAtYard1111();
        YardBinModel yardBinModel = getYardBinModel();

        findAllRailTzTps(yardBinModel);
        // Every TZ TP now allows only RailDisch, so the "LQ" WI has no candidate TP.
        setAllTpsToAllowMoveKinds(WiMoveKindEnum.RailDisch);
        endHibernate();

        // Calls getDeckerResult directly, because the slot-name map from doTzDeckerTest cannot
        // tell a failure to deck from a null choice. isFailToDeck reads that flag.
        RailTransferZoneDeckerCompletionEvent rtzdce = getDeckerResult(_data.getTrackPlanGkey(), wiGkeys , CONFIG_PROVIDER_STD);
        assertTrue("testTzDeckerNoAvailableTPsForRailLoad(): Found an allowable TP for wiGkey: " + wiGkeys.get(0), rtzdce.isFailToDeck(wiGkeys.get(0)));
    }

    /**
     Rail Track Dischs

     TEST050505 should deck to R001007.1.

     If you allow rail loads only for R001007, you should get R002007.1.
     **/
    public void testTzDeckerMoveKindCheckForRailDisch() {
        // The discharge counterpart of the load check: the baseline is R001007 tier 1.
        String origRefTpName = "R001007";

        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST050505", "DQ"), origRefTpName + ".1"));
        String newRefSlotName = "R002007.1";


        startHibernateAtYard1111();
        // Replacing the move kinds with RailLoad only closes R001007 to discharges, and the next
        // TP in the same column, R002007, is expected.
        setMoveKindAllowedForTpName(origRefTpName, WiMoveKindEnum.RailLoad);
        endHibernate();

        doTzDeckerTest(makeExpectedWiGkeySlotNameMap(
                prepareOneWi("TEST050505", "DQ"), newRefSlotName));
    }


    public void testGetYardWiAnchorTpPosition() {
        /**
         * Expected anchor TP slot for each container:
         * CrossTrack   TRZD900001 E011001
         * CrossTrack   TRZD900002 R006023
         * EtoSc        TRZD900011 E011001
         *              TRZD900012 E011001
         *              TRZD900003 E015001
         */

        doTestGetYardWiAnchorTpPosForOneCntr("TRZD900001", "E011001.1");
        // The expected values include the tier, because getPosSlot returns slot names in the
        // "TP.tier" form.
        doTestGetYardWiAnchorTpPosForOneCntr("TRZD900002", "R006023.1");
        doTestGetYardWiAnchorTpPosForOneCntr("TRZD900011", "E011001.1");
        doTestGetYardWiAnchorTpPosForOneCntr("TRZD900012", "E011001.1");
        doTestGetYardWiAnchorTpPosForOneCntr("TRZD900003", "E015001.1");

    }

    /**
     * Prepares the WI from the "CrossTrack" queue, then rehydrates it in a fresh session. It
     * passes the WI and every TZ of every track plan to the private getYardWiAnchorTpPosition and
     * compares the returned slot name exactly.
     */
    private void doTestGetYardWiAnchorTpPosForOneCntr(String inCntrId, String inExpectedSlot) {
        List<Long> wiGkeys = new ArrayList();
        wiGkeys.add(prepareOneWi(inCntrId, "CrossTrack"));

        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
        assertNotNull("doTestGetYardWiAnchorTpPosForOneCntr(): wi is null", wi);

        // Every TZ in the yard is passed, so the anchor is chosen from all zones and not just
        // those reachable from this WI.
        Collection<AbstractBin> allTzs = findAllRailTzsInYard(getYardBinModel());

        // Create dynamic method call to access private method in the data provider
        Object[] args = new Object[]{wi, allTzs};
        LocPosition wiAnchorTpLocPos = (LocPosition) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "getYardWiAnchorTpPosition", args);
        assertNotNull(wiAnchorTpLocPos);

        assertEquals("doTestGetYardWiAnchorTpPosForOneCntr(): slot name does not match", inExpectedSlot, wiAnchorTpLocPos.getPosSlot());

        endHibernate();
    }

    public void testGetTpSlotInfo() {
        List<Long> wiGkeys = new ArrayList();
        // Uses the destination-side CrossTrack container. Its from position feeds getTpSlotInfo.
        wiGkeys.add(prepareOneWi("TRZD900002", "CrossTrack"));

        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
        assertNotNull("testGetTpSlotInfo(): wi is null", wi);
        
        LocPosition wiLocPos = wi.getWiFromPosition();
        assertNotNull("testGetTpSlotInfo(): wiLocPos is null", wiLocPos);
        
        // Create dynamic method call to access private method in the data provider
        Object[] getTpSlotInfoArgs = new Object[] {wiLocPos};
        // The returned slot info is handled as an opaque object and passed back unchanged to the
        // two accessor methods below.
        Object slotInfo = InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "getTpSlotInfo", getTpSlotInfoArgs);
        assertNotNull(slotInfo);

        Object[] getAnchorSlotInfoValuesArgs = new Object[] {slotInfo};
        // No centerline slope is expected for this position's slot info.
        Double centerlineSlope = (Double) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "getAnchorSlotCenterlineSlopeFromInfo", getAnchorSlotInfoValuesArgs);
        assertNull(centerlineSlope);

        // The centroid is compared with JTS equality against a fixed coordinate, with no
        // tolerance. testGetRailcarSlotCentroid, by contrast, allows a distance under 1.0.
        Point infoCentroid = (Point) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "getGetAnchorSlotCentroidFromInfo", getAnchorSlotInfoValuesArgs);
        Point refCentroid = new GeometryFactory().createPoint(new Coordinate(9102.563051347197, 13887.2));
        Assert.assertTrue(refCentroid.equals(infoCentroid));

        endHibernate();
    }

    public void testFindBinClosestToGeometry() throws ParseException {

        startHibernateAtYard1111();

        // The target is an axis-aligned rectangle 20 units wide (9440 to 9460) and 244 units tall
        // (1288 to 1532).
        Geometry targetGeom = JTSUtils.getGeometryFromWkt("POLYGON ((9440 1532, 9460 1532, 9460 1288, 9440 1288, 9440 1532))");
        // Every bin owned by the STOWAGE_CONTAINERS context is a candidate, not only TZs, so
        // RDKTZ1 must be closer to the rectangle than any stack or block.
        List<AbstractBin> bins = getYardBinModel().findOwnedBins(BinContext.findBinContext("STOWAGE_CONTAINERS"));
        
        Object[] findBinClosestToGeometryArgs = new Object[] {targetGeom, bins};
        AbstractBin bin = (AbstractBin) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "findBinClosestToGeometry", findBinClosestToGeometryArgs);
        assertEquals("testFindBinClosestToGeometry(): unexpected bin returned - " + bin.getAbnName(), TRANSFER_ZONE_NAME_1, bin.getAbnName());

        endHibernate();
    }

    public void testGetRailcarSlotCentroid() {
        List<Long> wiGkeys = new ArrayList();
        wiGkeys.add(prepareOneWi("TEST040404", "LQ"));

        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
        assertNotNull("testGetRailcarSlotCentroid(): wi is null", wi);
        // For the "LQ" rail-load WI, getRailLocPositionFromWi takes the to position, which is the
        // railcar side.
        LocPosition railPos = getRailLocPositionFromWi(wi);
        assertNotNull("testGetRailcarSlotCentroid(): railPos is null", railPos);
        
        // Create dynamic method call to access private method in the data provider
        Object[] args = new Object[] {railPos};
        Point railcarSlotCentroid = (Point) InvokerHelper.invokeMethod(_groovyDataProviderClassInstance, "getRailcarSlotCentroid", args);
        Point expectedRailcarSlotCentroid = new GeometryFactory().createPoint(new Coordinate(8324.4, 1219.2));
        // Any distance under 1.0 from the expected point passes, to allow for small floating-point
        // differences in the centroid calculation.
        double dist = expectedRailcarSlotCentroid.distance(railcarSlotCentroid);

        Assert.assertTrue("testGetRailcarSlotCentroid(): unexpected railcarSlotCentroid value " +
                railcarSlotCentroid + ", dist=" + dist, dist < 1.0);

        endHibernate();
    }

    public void testGetTzsAccessibleFromWiYardPos() {
        List<Long> wiGkeys = new ArrayList();
        wiGkeys.add(prepareOneWi("TEST040404", "LQ"));

        startHibernateAtYard1111();
        // All TZs are collected first and then narrowed by the data provider to those reachable
        // from the WI's yard side.
        Collection<AbstractBin> allTzs = findAllRailTzsInYard(getYardBinModel());

        WorkInstruction wi = WorkInstruction.hydrate(wiGkeys.get(0));
        assertNotNull("testGetRailcarSlotCentroid(): wi is null", wi);
        
        // For this rail-load WI the yard side is the WI's from position.
        LocPosition yardPos = getYardLocPositionFromWi(wi);
        assertNotNull("testGetTzsAccessibleFromWiYardPos(): yardPos is null", yardPos);
        
        // Create dynamic method call to access private method in the data provider
        Object[] args = new Object[] {yardPos, allTzs};
        // The private method returns TZ gkeys, not bins, and three are expected for this yard
        // position.
        Collection<Long> tzGkeys = (Collection<Long>) InvokerHelper.invokeMethod(
                _groovyDataProviderClassInstance, "getGkeysForTzsAccessibleFromYardPos", args);
        assertEquals("testGetTzsAccessibleFromWiYardPos(): unexpected tz collection size", 3, tzGkeys.size());
        boolean foundExpectedTpName = false;
        boolean foundUnexpectedTpName = false;

        // Each gkey is hydrated as a StackBlock. The flags are OR-accumulated, so one match
        // anywhere in the collection sets them.
        for (Long tzGkey : tzGkeys){
            AbstractBin tz = StackBlock.hydrate(tzGkey);
            foundExpectedTpName = RailTzDeckerSaTestSuite.TRANSFER_ZONE_NAME_1.equals(tz.getAbnName()) || foundExpectedTpName;
            foundUnexpectedTpName = RailTzDeckerSaTestSuite.TRANSFER_ZONE_NAME_2.equals(tz.getAbnName()) || foundUnexpectedTpName;
        }
        assertTrue("testGetTzsAccessibleFromWiYardPos(): did not find expected tp name", foundExpectedTpName);
        assertTrue("testGetTzsAccessibleFromWiYardPos(): found unexpected tp name", !foundUnexpectedTpName);

        endHibernate();
    }

    public void testStrategyCalculateClosestUnoccupiedTpSlot() {
        // The cache is rebuilt before calling the strategy directly, because no solve runs in this
        // test to do it.
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
        RailTzDeckerStrategySaTestSuite.getDefaultRailTransferZoneDeckerSolveStrategy();

        List<RailTransferZoneDeckerTp> tpsForTest = new ArrayList<>();
        Long wiGkey = prepareOneWi("TEST050505", "DQ");

        Map<Long, ChosenSlot> chosenSlotsForOtherWi = new HashMap<>();
        startHibernateAtYard1111();

        // With no candidate TPs, the strategy still returns a ChosenSlot, with a null stack key
        // and tier -1.
        ChosenSlot chosenSlot = invokeCalculateBestUnoccupiedTpSlot(wiGkey, tpsForTest, chosenSlotsForOtherWi);
        endHibernate();
        
        // Empty accessible tps...  expect no results.
        assertEquals("best bin gkey", null, chosenSlot.getStackKey()); // no input candidate tps tp gkeys
        assertEquals("best slot tier", -1l, chosenSlot.getTier());

        startHibernateAtYard1111();
        YardBinModel yardBinModel = getYardBinModel();
    	BinContext bc = BinContext.findBinContext("STOWAGE_CONTAINERS");
		assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): bc is null", bc);
		// makeOneTp builds the TP model objects the strategy would normally receive from the data
		// provider.
		tpsForTest.add(makeOneTp(yardBinModel, bc, "R002005"));
		tpsForTest.add(makeOneTp(yardBinModel, bc, "R002007"));
        // The expected stack keys are the gkeys of the bins named "R002005.1" and "R002007.1",
        // compared against getStackKey below.
        long best1stTpBinGkey = getYardBinFromBinName("R002005.1").getAbnGkey();
        long best2ndTpBinGkey = getYardBinFromBinName("R002007.1").getAbnGkey();
        endHibernate();

        startHibernateAtYard1111();
        chosenSlot = invokeCalculateBestUnoccupiedTpSlot(wiGkey, tpsForTest, chosenSlotsForOtherWi);
        endHibernate();

        // report best slot and its score
        assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey()); // no 'chosen' tps yet
        assertEquals("best slot tier", 1l, chosenSlot.getTier());

        // first tier chosen by another wi - the next calc gets the second tier.
        startHibernateAtYard1111();
        // The map is keyed by UFV gkey, so each other WI claims its tier under its own unit. Here
        // tier 1 of the first stack is taken, so tier 2 is expected.
        chosenSlotsForOtherWi.put(getUnitFacilityVisit("TEST060609").getUfvGkey(), new ChosenSlot(best1stTpBinGkey, null, 1l, -1l, -1l, false));
        chosenSlot = invokeCalculateBestUnoccupiedTpSlot(wiGkey, tpsForTest, chosenSlotsForOtherWi);
        endHibernate();

        assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
        assertEquals("best slot tier", 2l, chosenSlot.getTier());

        // tiers 2 and 3 chosen by other wi's as well - the next calc gets the fourth tier
        startHibernateAtYard1111();
        // With tiers 1, 2 and 3 all taken, the next free tier in the same stack is 4.
        chosenSlotsForOtherWi.put(getUnitFacilityVisit("TEST060608").getUfvGkey(), new ChosenSlot(best1stTpBinGkey, null, 2l, -1l, -1l, false));
        chosenSlotsForOtherWi.put(getUnitFacilityVisit("TEST060602").getUfvGkey(), new ChosenSlot(best1stTpBinGkey, null, 3l, -1l, -1l, false));
        chosenSlot = invokeCalculateBestUnoccupiedTpSlot(wiGkey, tpsForTest, chosenSlotsForOtherWi);
        endHibernate();
        assertEquals("best bin gkey", Long.valueOf(best1stTpBinGkey), chosenSlot.getStackKey());
        assertEquals("best slot tier", 4l, chosenSlot.getTier());

        // tier 4 chosen by another wi too - 1st stack will be considered full.
        // The next calc will return the 2nd stack and 1st slot
        startHibernateAtYard1111();
        // With tiers 1 to 4 taken, the first stack is treated as full and the choice moves to tier
        // 1 of R002007, so four tiers is the most the first stack takes here.
        chosenSlotsForOtherWi.put(getUnitFacilityVisit("TEST070707").getUfvGkey(), new ChosenSlot(best1stTpBinGkey, null, 4l, -1l, -1l, false));
        chosenSlot = invokeCalculateBestUnoccupiedTpSlot(wiGkey, tpsForTest, chosenSlotsForOtherWi);
        endHibernate();
        assertEquals("best bin gkey", Long.valueOf(best2ndTpBinGkey), chosenSlot.getStackKey());
        assertEquals("best slot tier", 1l, chosenSlot.getTier());
    }

    /**
     * Must be called inside an open session because it hydrates the WI. Wraps the WI in a
     * RailDisch RailTransferZoneDeckerMove whose accessible block list is the gkeys of the given
     * TPs, then calls the strategy's private calculateBestAvailableTpSlot with the TPs and the
     * other WIs' chosen slots.
     */
    private ChosenSlot invokeCalculateBestUnoccupiedTpSlot(Long inWiGkey,
                                                           List<RailTransferZoneDeckerTp> inTpsForTest,
                                                           Map<Long, ChosenSlot> inChosenSlotsForOtherWi) {
        List<Long> accessibleBlockGkeys = new ArrayList<>();
        // Each TP's own bin gkey goes into the accessible list, so an empty TP list gives an empty
        // accessible list.
        inTpsForTest.forEach(tp -> accessibleBlockGkeys.add(tp.getTpBinGkey()));
        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        assertNotNull("testStrategyCalculateClosestUnoccupiedTpSlot(): wi is null", wi);
        Long ufvForWiGkey = wi.getWiUfv().getUfvGkey();
        RailTransferZoneDeckerMove move = new RailTransferZoneDeckerMove(inWiGkey, ufvForWiGkey, IPositionable.PositionType.UNIT_FACILITY_VISIT, "xyz", null, 0d, WiMoveKindEnum.RailDisch, accessibleBlockGkeys);

        // Create dynamic method call to access private method in the strategy
        Object[] args = new Object[] {move, inTpsForTest, inChosenSlotsForOtherWi};
        return (ChosenSlot) InvokerHelper.invokeMethod(_groovyStrategyClassInstance, "calculateBestAvailableTpSlot", args);
    }

    /**
     * Builds a RailTransferZoneDeckerTp for a named ABM_STACK bin. The TZ is its ancestor at level
     * 2, the move kinds come from the bin's MoveKindAllowed ("" when it has none), and the block
     * type is TRANSFER_ZONE_STRADDLE.
     */
    private RailTransferZoneDeckerTp makeOneTp(YardBinModel inYardBinModel, BinContext inBc, String inTpName) {
        AbstractBin tpBin = inYardBinModel.findDescendantBinByNameAndType(inTpName, inBc, BinType.findBinType("ABM_STACK"));
        assertNotNull("makeOneTp(): tpBin is null", tpBin);
        AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2l);
        assertNotNull("makeOneTp(): tzBin is null", tzBin);
        IArgoYardUtils yardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
        MoveKindAllowed moveKindAllowed = yardUtils.findMoveKindAllowedForBin(tpBin);
        // A TP without a MoveKindAllowed record gets an empty move-kind string, not null.
        String moveKindsAllowedString = moveKindAllowed != null ? moveKindAllowed.getMovekindallowedMoveKinds() : "";
        return new RailTransferZoneDeckerTp(tpBin.getAbnGkey(), tpBin.getAbnName(),
                tzBin.getAbnGkey(), (Polygon) tpBin.getAbnPolygon(),
                moveKindsAllowedString, tpBin.getAbnZIndexMax(), YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
    }

    /* setMoveKindAllowedForTpName()
     * This should only be called within a start/end Hibernate
     * block because the binModel will have already been read. */
    private void setMoveKindAllowedForTpName(String inRefTpName, WiMoveKindEnum... inMoveKindsAllowed) {
        // The varargs become a list, so one call can allow one kind or several, and the TP's
        // allowed kinds become what createOrUpdateMoveKindsAllowed stores for that list.
        AbstractBin tpBin = getYardBinFromBinName(inRefTpName);
        assertNotNull("TP bin", tpBin);
        MoveKindAllowed.createOrUpdateMoveKindsAllowed(
                tpBin, Arrays.asList(inMoveKindsAllowed), ContextHelper.getThreadYard());
    }

    /**
     * Rebuilds the live positionable cache before each solve with the standard configuration.
     * Positions changed by the tests through correctPosition are therefore seen by the next solve.
     */
    private void doTzDeckerTest(Map<Long, String> inExpectedWiGkeysSlotNames) {
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
        doTzDeckerTest(inExpectedWiGkeysSlotNames, CONFIG_PROVIDER_STD);
    }

    /**
     * All WIs in the map are solved in one call, and each result is then checked against its
     * expectation. A null expected slot passes only when the solver chose no stack for that WI.
     */
    private void doTzDeckerTest(Map<Long, String> inExpectedWiGkeysSlotNames, String inConfigProviderPath) {
        Map<Long, String> bestTpGkeysForWiGkeys = findBestSlotsForRailBufferWis(inExpectedWiGkeysSlotNames.keySet(), inConfigProviderPath);

        for (Map.Entry<Long, String> expectedWiGkeySlotNameEntry : inExpectedWiGkeysSlotNames.entrySet()) {
            long wiGkey = expectedWiGkeySlotNameEntry.getKey();
            String expectedWiGkeySlotName = expectedWiGkeySlotNameEntry.getValue();
            String bestSlotForWiGkey = bestTpGkeysForWiGkeys.get(wiGkey);
            startHibernateAtYard1111();
            // The WI description is loaded in its own short session only for the failure message.
            String wiDesc = WorkInstruction.hydrate(wiGkey).describeWi();
            endHibernate();
            Assert.assertEquals("doTzDeckerTest(): findBestTpForRailBufferWi() failed for " + wiDesc, expectedWiGkeySlotNameEntry.getValue(), bestSlotForWiGkey);
        }
    }

    /**
     * Copies the keys into a list in their iteration order, so insertion order from
     * makeExpectedWiGkeySlotNameMap reaches the solve context. One solve covers every WI, which is
     * why several WIs can be placed on successive tiers of one TP.
     */
    private Map<Long, String> findBestSlotsForRailBufferWis(Collection<Long> inWiGkeys, String inConfigProviderPath ) {
        Map<Long, String> bestWisSlotsMap = new HashMap<>();
        List<Long> wiGkeys = new ArrayList<>(inWiGkeys);
        
        RailTransferZoneDeckerCompletionEvent rtzdce = getDeckerResult(_data.getTrackPlanGkey(), wiGkeys, inConfigProviderPath);

        for (Long wiGkey : inWiGkeys){
            Long bestTpGkeyForWiGkey = rtzdce.getChosenStackGkey(wiGkey);
            // A WI with no chosen stack is recorded with a null slot name, so doTzDeckerTest can
            // assert an expected null.
            if( bestTpGkeyForWiGkey == null) {
                bestWisSlotsMap.put(wiGkey, null);
                continue;
            }
            startHibernateAtYard1111();
            // The stack gkey is turned into its bin name in a short session of its own, because
            // the solve's session has already ended.
            String bestTpBinName = ((AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, bestTpGkeyForWiGkey)).getAbnName();
            endHibernate();

            rtzdce.getChosenTierIndex(wiGkey);
            // The slot name is the stack name plus "." plus the chosen tier, so stack R001007 at
            // tier 2 gives "R001007.2".
            String bestSlotName = bestTpBinName  + "." + rtzdce.getChosenTierIndex(wiGkey);
            bestWisSlotsMap.put(wiGkey, bestSlotName);
            LOGGER.debug("findBestSlotsForRailBufferWis(): wiGkey, bestSlot - " + wiGkey + "," + bestSlotName);
        }

        return bestWisSlotsMap;
    }

    /**
     * Only the gkey leaves this session, so callers hydrate the WI again in whatever session they
     * open later.
     */
    private Long prepareOneWi(String inCntrId, String inWqName) {
        startHibernateAtYard1111();
        WorkInstruction wi = loadWorkInstructionByCntrId(inCntrId, inWqName);
        assertNotNull("WI for " + inCntrId + " should be created.", wi);
        Long wiGkey = wi.getWiGkey();
        endHibernate();

        return wiGkey;
    }

    @Nullable
    private WorkInstruction loadWorkInstructionByCntrId(String inCntrId, String inWqName) {
        UnitFacilityVisit ufv = getUnitFacilityVisit(inCntrId);
        UnitYardVisit uyv = ufv.getUyvForYard(getYrd1111());
        WorkQueue wq = WorkQueue.findWorkQueue(inWqName);
        assertNotNull("WQ for " + inCntrId + " should be created.", wq);

        return WorkInstruction.findWorkInstruction(uyv, 1d, wq);
    }

    @NotNull
    private UnitFacilityVisit getUnitFacilityVisit(String inCntrId) {
        UnitFinder finder = (UnitFinder)Roastery.getBean("unitFinder");
        Equipment unitEquipment = Equipment.findEquipment(inCntrId);
        assertNotNull("Equipment " + inCntrId + " should be created.", unitEquipment);
        Unit unit = finder.findActiveUnit(getCpx11(), unitEquipment);
        assertNotNull("Unit " + inCntrId + " should be created.", unit);

        UnitFacilityVisit ufv = finder.findLiveUfvByEquipment(getFcy111(), unitEquipment);

        assertNotNull("Unit Facility Visit for " + inCntrId + " should be created.", ufv);
        
        return ufv;
    }

    /**
     * Builds a fresh problem definition and solver on every call, so each solve uses the given
     * configuration provider path with the fixed strategy and data provider scripts.
     */
    private IProblemSolver configureProblemSolver(String inConfigProviderPath) {
        ProblemSolution ps = (new OptimizationTestExtensionManager("")).loadProblemDefinition(
                new File("/extension/system/decking/rail/RailTransferZoneDeckerSolveStrategy.groovy"),
                new File(DEFAULT_RAIL_TZ_DECKER_DATA_PROVIDER),
                new File(inConfigProviderPath),
                PROBLEM_ID,
                SlotChoiceCompletionEvent.class.getName(),
                DefaultRailTransferZoneDeckerSolveContext.class.getName());
        
        // The solver is registered for the RAIL_TZ_DECKER problem type and returns a
        // RailTransferZoneDeckerCompletionEvent, which getDeckerResult casts to.
        return OptimizationTestUtils.getProblemSolverForTesting(getTestUserContextAtYrd1111(), ControlProblemTypeEnum.RAIL_TZ_DECKER.getId(),
                ps.getSolutionDataProvider(), ps.getSolutionSolveStrategy(), ps.getSolutionConfiguration(), RailTransferZoneDeckerCompletionEvent.class.getName());
    }

    private RailTransferZoneDeckerCompletionEvent getDeckerResult(Long inTrackPlanGkey, List<Long> inWiGkeys, String inConfigProviderPath) {
        // The solver is configured before the session opens. Only the solve runs inside
        // startHibernateAtYard1111.
        IProblemSolver ps = configureProblemSolver(inConfigProviderPath);

        startHibernateAtYard1111();
        
        ISolveStatusEvent sse = null;
        // The solve context carries the track plan gkey, an empty string and the WIs to deck, in
        // list order.
        DefaultRailTransferZoneDeckerSolveContext rtzdsc = new DefaultRailTransferZoneDeckerSolveContext(inTrackPlanGkey, "", inWiGkeys);
        try {
        	// CodeTimer logs the time around the solve, tagged with the test name.
        	CodeTimer ct = new CodeTimer(LOGGER);
        	ct.report("getDeckerResult(): BEGIN solve: " + getName());
    		sse = ps.solve(rtzdsc);
        	ct.report("getDeckerResult(): END solve: " + getName());
        } catch (BizViolation inBizViolation) {
            // Assert.fail throws, so the code below is reached only after a successful solve and
            // sse is never null there.
            Assert.fail("Failed to get decker result: " + inBizViolation.getMessage());
        }

        endHibernate();

        // The completion event holds the per-WI chosen stack, tier and fail-to-deck flags that the
        // callers read.
        return (RailTransferZoneDeckerCompletionEvent)sse.getCompletionEvent();
    }

    private LinkedHashMap<Long, String> makeExpectedWiGkeySlotNameMap(Long inWiGkey1, @Nullable String inExpectedSlotName) {
        // LinkedHashMap keeps the expectations in argument order, and that order is passed on to
        // the solve.
        LinkedHashMap<Long, String> expectedWiGkeysSlotNames = new LinkedHashMap<Long, String>();
        expectedWiGkeysSlotNames.put(inWiGkey1, inExpectedSlotName);

        return expectedWiGkeysSlotNames;
    }

    private Map<Long, String> makeExpectedWiGkeySlotNameMap(Long inWiGkey1, @Nullable String inSlotName1, Long inWiGkey2, @Nullable String inSlotName2) {
        // Builds on the single-pair overload. If both gkeys are equal, the second expectation
        // replaces the first.
        Map<Long, String> expectedWiGkeysSlotNames = makeExpectedWiGkeySlotNameMap(inWiGkey1, inSlotName1);
        expectedWiGkeysSlotNames.put(inWiGkey2, inSlotName2);

        return expectedWiGkeysSlotNames;
    }

    private Map<Long, String> makeExpectedWiGkeySlotNameMap(Long inWiGkey1, @Nullable String inSlotName1, Long inWiGkey2, @Nullable String inSlotName2, Long inWiGkey3, @Nullable String inSlotName3) {
        // Same pattern for three pairs. A repeated gkey keeps only the last expected slot given
        // for it.
        Map<Long, String> expectedWiGkeysSlotNames = makeExpectedWiGkeySlotNameMap(inWiGkey1, inSlotName1);
        expectedWiGkeysSlotNames.put(inWiGkey2, inSlotName2);
        expectedWiGkeysSlotNames.put(inWiGkey3, inSlotName3);

        return expectedWiGkeysSlotNames;
    }

    @Nullable
    private static LocPosition getYardLocPositionFromWi(WorkInstruction inWi) {
        LocPosition yardPos = null;
        if (WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind())) {
            yardPos = inWi.getWiFromPosition();
        } else if (WiMoveKindEnum.RailDisch.equals(inWi.getWiMoveKind()) ||
                WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind())) {
            yardPos = inWi.getWiToPosition();
        } else {
            fail("getYardLocPositionFromWi(): Unexpected wi move kind.");
        }

        return yardPos;
    }

    @Nullable
    private static LocPosition getRailLocPositionFromWi(WorkInstruction inWi) {
        LocPosition railPos = null;
        if (WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind())) {
            railPos = inWi.getWiToPosition();
        } else if (WiMoveKindEnum.RailDisch.equals(inWi.getWiMoveKind()) ||
                WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind())) {
            railPos = inWi.getWiFromPosition();
        } else {
            fail("getRailLocPositionFromWi(): Unexpected wi move kind.");
        }

        return railPos;
    }

    /**
     * Collects every ABM_STACK descendant of every TZ in findAllRailTzsInYard. setUp applies its
     * move-kind and stack-status resets to this set.
     */
    private static Collection<AbstractBin> findAllRailTzTps(YardBinModel inYardBinModel) {
        Collection<AbstractBin> allTzs = findAllRailTzsInYard(inYardBinModel);
        Collection<AbstractBin> allRailTzTps = new ArrayList<AbstractBin>();
        for (AbstractBin tz : allTzs){
            Collection<AbstractBin> tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            allRailTzTps.addAll(tps);
        }

        return allRailTzTps;
    }

    /**
     * Gathers the TZs of every track plan in the bin model through the yard manager bean. A TZ
     * returned for more than one track plan is added once per plan.
     */
    private static Collection<AbstractBin> findAllRailTzsInYard(YardBinModel inYardBinModel) {
        Collection<AbstractBin> allTzs = new ArrayList<AbstractBin>();

        IYardManager ym = (IYardManager)Roastery.getBean("yardManager");
        Collection<TrackPlan> trackPlans = TrackPlan.findAllTrackPlansForYardBinModel(inYardBinModel);
        for (TrackPlan trackPlan : trackPlans) {
            Collection<AbstractBin> tzs = ym.findTransferZonesForTrackPlan(trackPlan);
            allTzs.addAll(tzs);
        }

        return allTzs;
    }

    /**
     * Compiles the data provider script into the in-memory class cache and casts it to the data
     * provider interface.
     */
    private static IRailTransferZoneDeckerDataProvider getDefaultRailTransferZoneDeckerSolveDataProvider() {
        try {
            return (IRailTransferZoneDeckerDataProvider) ArgoTestUtil.createGroovyClassInstanceInMemClassCache(DEFAULT_RAIL_TZ_DECKER_DATA_PROVIDER);
        } catch (Exception e) {
            fail(e.getLocalizedMessage());
            // fail throws, so this return is never reached. It exists only because the method must
            // return a value.
            return null;
        }
    }

    /**
     * Must be called inside an open session. Reads the bin model from the thread's yard and
     * asserts that both the yard and the model exist.
     */
    private static YardBinModel getYardBinModel() {
        Yard yard = ContextHelper.getThreadYard();
        assertNotNull("yard is null", yard);
        YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        assertNotNull("yardBinModel is null", yardBinModel);

        return yardBinModel;
    }

    private void setAllTpsToAllowAllMoveKinds() {
        // All three kinds are allowed on every TP, which is the baseline all slot expectations in
        // the suite start from.
        setAllTpsToAllowMoveKinds(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch, WiMoveKindEnum.YardMove);
    }

    /**
     * Opens and closes its own session, so it must not be called while another session is open.
     */
    private void clearStackStatusForAllTps() {
        startHibernateAtYard1111();

        Collection<AbstractBin> allTps = findAllRailTzTps(getYardBinModel());
        allTps.forEach(bin -> YardTestUtils.initializeStackStatus(bin));
        endHibernate();
    }


    /**
     * Opens its own session and applies the same move-kind list to every TZ TP, replacing whatever
     * earlier tests set.
     */
    private void setAllTpsToAllowMoveKinds(WiMoveKindEnum... inMoveKindsAllowed) {
        startHibernateAtYard1111();

        Collection<AbstractBin> allTps = findAllRailTzTps(getYardBinModel());
        allTps.forEach(bin -> MoveKindAllowed.createOrUpdateMoveKindsAllowed(bin, Arrays.asList(inMoveKindsAllowed), ContextHelper.getThreadYard()));
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(RailTzDeckerSaTestSuite.class);

    // Groovy strategy and data provider instances, kept across tests
    private static Object _groovyStrategyClassInstance;
    /**
     * Created from the data provider script in setUp and used for the direct InvokerHelper calls.
     */
    private static Object _groovyDataProviderClassInstance;

    /**
     * Static, so the one-time data load in setUp runs only for the first test in the JVM.
     */
    private static boolean _testEnvInitialized;

    /**
     * The test data loaded on that first run, shared by every later test.
     */
    private static RgcSchedulerTestData _initializedGlobalData;

    /**
     * Set from the static data in setUp, so each test reads WIs and the track plan gkey through
     * its own field.
     */
    private RgcSchedulerTestData _data;

    // These are used for changing the log levels for the test but saving the original log levels to be restored.
    private Level _saveStrategyLogLevel;
    private Level _saveDataProviderLogLevel;

    /**
     * Yard key captured during the first setUp, read later outside any session to rebuild the
     * positionable cache.
     */
    private static Long _yardKey;
}
