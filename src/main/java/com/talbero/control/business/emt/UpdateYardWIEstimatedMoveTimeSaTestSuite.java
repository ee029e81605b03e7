/*
 * Checks that the UpdateYardWIEstimatedMoveTime extension writes estimated move times (EMTs) onto
 * yard-move work instructions. Each test loads its data through a set*Data helper that opens and
 * closes its own Hibernate sessions. The test then runs the extension in a new session and reopens
 * sessions to read back the work instructions of named containers. The checks are that EMTs are
 * present and within an hour of now, equal for twin pairs, not before the ASC move end times, or
 * cleared for bypassed moves. Data written in one session is read back only in later sessions, so
 * the start/end order of sessions matters.
 */
package com.talbero.control.business.emt;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.steadystate.SteadyStateTestData;
import com.talbero.control.steadystate.autodb.SteadyStateIntraBlockJobTestData;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.external.inventory.AbstractUpdateWIEstimatedMoveTime;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each test builds its own data, so tests do not depend on each other's results.
 */
public class UpdateYardWIEstimatedMoveTimeSaTestSuite extends BaseAscDataTestCase {


    /**
     * Yard model code applied in setUp before every test.
     */
    private static final String YARD_MODEL_CODE = "ARGO78264";
    /**
     * Pool key of the first inter-block record's carry CHE, set by both inter-block data helpers.
     */
    private Serializable _agvPoolGkey;
    /**
     * Inter-block records loaded from XML; testBypassedMoves takes the carry work instruction of
     * the first record.
     */
    private List<BasicInterBlockJobTestData> _dataList;
    private static final String TEST_INTER_DATA_XML = "testdata/emtdata/InterBlockTestData.xml";
    private static final String TEST_TWIN_INTER_DATA_XML = "testdata/emtdata/TwinInterBlockTestData.xml";
    /**
     * Intra-stack data read from TEST_INTRA_DATA_XML and reset in the database by
     * setIntraStackTestData.
     */
    private SteadyStateTestData _intraStackTestData;
    private static final String TEST_INTRA_DATA_XML = "testdata/emtdata/IntraBlockTestData.xml";
    /**
     * Extension name looked up by runUpdateWIEstimatedMoveTimeGroovy, first in the current user
     * scope and then by name alone.
     */
    private static final String GROOVY_NAME = "UpdateYardWIEstimatedMoveTime";

    public UpdateYardWIEstimatedMoveTimeSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        Logger.getLogger(UpdateYardWIEstimatedMoveTimeSaTestSuite.class.getName()).setLevel(Level.INFO);
        // Every test runs against the yard model coded by YARD_MODEL_CODE.
        changeModelForYard1111(YARD_MODEL_CODE);
    }

    /**
     * Test that the groovy populates estimated move times for work instructions.
     */
    public void testYardEmtAreGeneratedForSingleInterBlockMoves() throws Exception {
        // The data helper commits in its own session, so the extension runs in a fresh one and
        // sees stored data.
        setInterBlockTestData();
        startHibernateAtYard1111();
        try {
            runUpdateWIEstimatedMoveTimeGroovy();
            // These three containers come from the inter-block XML data.
            List<String> testContainers = Arrays.asList("TEST0000001", "TEST0000002", "TEST0000003");
            assertEmtsAreWithinCurrentTimeFrame(testContainers);
            assertEmtsAreNotNull(testContainers);
        } finally {
            endHibernate();
        }
    }

    /**
     * Test that the groovy generates the same, valid EMTs for twin companions.
     */
    public void testYardEmtAreGeneratedForTwinInterBlockMoves() throws Exception {
        setTwinInterBlockTestData();
        startHibernateAtYard1111();
        try {
            // The session ends before the checks, so the EMTs are read back from a new session.
            runUpdateWIEstimatedMoveTimeGroovy();
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            List<String> testContainers = Arrays.asList("TEST0000001", "TEST0000002", "TEST0000003", "TEST0000004");
            assertEmtsAreWithinCurrentTimeFrame(testContainers);
            assertEmtsAreNotNull(testContainers);
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            // Pairs match the twinning done in setTwinInterBlockTestData: 1 with 2, and 3 with 4.
            assertTwinWiEmtAreTheSame("TEST0000001", "TEST0000002");
            assertTwinWiEmtAreTheSame("TEST0000003", "TEST0000004");
        } finally {
            endHibernate();
        }
    }

    /**
     * Test that the groovy generates intra stack moves EMTs.
     */
    public void testYardEmtAreGeneratedForIntraStackMoves() throws Exception {
        setIntraStackTestData();
        startHibernateAtYard1111();
        try {
            runUpdateWIEstimatedMoveTimeGroovy();
            // Ten containers from the intra-block XML data.
            List<String> testContainers = Arrays.asList("TEST0000001", "TEST0000002", "TEST0000003", "TEST0000004",
                    "TEST0000005", "TEST0000006", "TEST0000007", "TEST0000008", "TEST0000009", "TEST0000010");
            assertEmtsAreWithinCurrentTimeFrame(testContainers);
            assertEmtsAreNotNull(testContainers);
        } finally {
            endHibernate();
        }
    }

    public void testRetrivalOfYardPows() throws Exception {

    }

    /**
     * Estimated move times for ASC moves should be after the last ASC move of the block,
     * also after the ASC scheduler has run again and added new moves.
     */
    public void testAscSchedulerFeedbackLoop() throws Exception {
        // Create models and their initial ASC moves
        setAscSchedulerFeedbackLoopData();
        startHibernateAtYard1111();
        try {
            // By this point the setup has already run the ASC scheduler for both blocks, so ASC
            // moves exist for the extension to take into account.
            runUpdateWIEstimatedMoveTimeGroovy();

        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            // Validate that estimated move times are after last move time found for the blocks.
            List<String> testContainers = Arrays.asList("01XY000004");
            assertEmtsAreWithinCurrentTimeFrame(testContainers);
            assertEmtsAreNotNull(testContainers);
            // Last move in list order for crane 01XYLW of block M1XY; EMTs are compared against
            // its end time.
            AscMove move = findLastAscMoveForBlock("M1XY", "01XYLW");
            assert move != null;
            for (String id : testContainers) {
                List<WorkInstruction> wis = getYardWiListFromContainerId(id);
                for (WorkInstruction wi1 : wis) {
                    // before() is strict, so an EMT equal to the end time fails this check.
                    assertTrue("Estimated move time should be after the last productive ASC move time = " + move.getAscmoveEndTime(), move.getAscmoveEndTime().before(wi1.getWiEstimatedMoveTime()));
                }
            }
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            // Run the ASC scheduler again
            StackBlock block1 = StackBlock.findStackBlock("M1XY");
            assertNotNull(block1);
            Serializable blockGkey1 = block1.getPrimaryKey();
            assertNotNull(block1);
            // A second scheduler run adds new ASC moves to block M1XY before the EMTs are
            // recalculated.
            AscSchedulerTestResults results1 = runAscidScheduler(blockGkey1);
            results1.assertSuccess();
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            // Recalculate EMTs and validate that they are not before the ASC moves of the block.
            runUpdateWIEstimatedMoveTimeGroovy();
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            List<String> testContainers = Arrays.asList("01XY000004");
            assertEmtsAreWithinCurrentTimeFrame(testContainers);
            assertEmtsAreNotNull(testContainers);
            for (String id : testContainers) {
                // After rescheduling, each container is compared with its own ASC move rather than
                // the block's last move.
                AscMove move = findAscMoveForContainerID(id, "M1XY");
                assert move != null;
                List<WorkInstruction> wis = getYardWiListFromContainerId(id);
                for (WorkInstruction wi1 : wis) {
                    // Using !after allows an EMT equal to the move end time, unlike the strict
                    // check earlier.
                    assertTrue("Estimated move time should be after the ASC move end time = " + move.getAscmoveEndTime(), !move.getAscmoveEndTime().after(wi1.getWiEstimatedMoveTime()));
                }
            }
        } finally {
            endHibernate();
        }
    }

    /**
     * Bypassed moves should have no EMT after the groovy has run.
     */
    public void testBypassedMoves() throws Exception {
        setInterBlockTestData();
        startHibernateAtYard1111();
        try {
            //Set some EMT non-zero
            WorkInstruction wi = _dataList.get(0).getCarryWi();
            // Giving the work instruction an EMT before bypassing it means the test checks that
            // the extension clears an existing value rather than merely leaving it empty.
            wi.setEstimatedMoveTime(ArgoUtils.timeNow());
            wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
            runUpdateWIEstimatedMoveTimeGroovy();
            // Read back in the same session in which the extension ran.
            assertNull("Non-null EMT returned", ControlUtils.findEstimatedMoveTime(wi));
        } finally {
            endHibernate();
        }
    }

    /**
     * Returns null when the block id is not found; otherwise the search is passed to
     * findMoveForContainer with the block's primary key.
     */
    private AscMove findAscMoveForContainerID(String inContainerID, String inBlockID) {
        StackBlock block = StackBlock.findStackBlock(inBlockID);
        if (block != null) {
            IAscMoveManager manager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
            return findMoveForContainer(inContainerID, block.getPrimaryKey());
        } else {
            return null;
        }
    }

    private AscMove findLastAscMoveForBlock(String inBlockId, String inCraneId) {
        StackBlock block = StackBlock.findStackBlock(inBlockId);
        if (block != null) {
            IAscMoveManager manager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
            List<AscMove> moves = manager.findMoves(block.getPrimaryKey());
            // Scans from the end, so the first match is the crane's last move in the order
            // returned by findMoves. For example, with moves [A crane X, B crane 01XYLW, C crane
            // X], the scan returns B. It returns null if no move matches or the block is missing.
            for (int i = moves.size() - 1; i >= 0; i--) {
                AscMove move1 = moves.get(i);
                if (move1.getAscmoveCraneShortName().equals(inCraneId)) {
                    return move1;
                }
            }
        }
        return null;
    }

    private void setAscSchedulerFeedbackLoopData() throws Exception {

        startHibernateAtYard1111();
        try {
            // Clearing moves, AHTs, work queues, work shifts and dispatched POWs leaves only the
            // moves created from the two loaded models.
            ControlTestUtils.purgeMovesAndHistory();
            ControlTestUtils.purgeAllAhts();
            ControlTestUtils.purgeAllA4WorkQueues();
            ControlTestUtils.purgeAllA4WorkShifts();
            ControlTestUtils.purgeAllA4DispatchedPows();

        } finally {
            endHibernate();
        }

        // Save yard models in to the database
        String filePath1 = "testdata/emtdata/01XY default model.xlsx";
        // Each spreadsheet model is written to the database; the returned block key is what the
        // scheduler runs on.
        IAscModel excelModel1 = AscTestUtils.readImminentDispatchModel(filePath1);
        Serializable blockGkey1 = writeModelToDatabase(excelModel1);
        String filePath2 = "testdata/emtdata/02XY default model.xlsx";
        IAscModel excelModel2 = AscTestUtils.readImminentDispatchModel(filePath2);
        Serializable blockGkey2 = writeModelToDatabase(excelModel2);

        // run ascidscheduler
        AscSchedulerTestResults results1 = runAscidScheduler(blockGkey1);
        results1.assertSuccess();
        AscSchedulerTestResults results2 = runAscidScheduler(blockGkey2);
        results2.assertSuccess();
        // The model unit 01XY000004 carries NEW_UFV_GKEY_PROPERTY, the key of its stored facility
        // visit, which is used to hydrate the visit in a new session.
        IAscUnit ascUnit1 = excelModel1.getUnits().findByNameKey("01XY000004");
        assertNotNull(ascUnit1);
        Serializable ufvGkey1 = (Serializable) ascUnit1.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
        assertNotNull(ufvGkey1);
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
            // Add a yard move WI to the ufv
            ControlTestUtils.planUnitYardMove(ufv1.getUyvForYard(ContextHelper.getThreadYard()), "M20109.4");
            // A pool named XYAGVPOOL and a YARD POW tied to it are found or created for the yard
            // work.
            ChePool ahtPool = ControlTestUtils.findOrCreateChePool("XYAGVPOOL");
            ControlTestUtils.findOrCreatePow("YARD", ahtPool);
        } finally {
            endHibernate();
        }
    }


    private void setInterBlockTestData() throws BizViolation {
        startHibernateAtYard1111();
        try {
            // The first record's carry CHE must have a pool; its key is kept in _agvPoolGkey.
            _dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_INTER_DATA_XML);
            ChePool pool = _dataList.get(0).getCarryChe().getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();
        } finally {
            endHibernate();
        }
    }

    private void setTwinInterBlockTestData() throws BizViolation {
        startHibernateAtYard1111();
        try {
            _dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_TWIN_INTER_DATA_XML);
            ChePool pool = _dataList.get(0).getCarryChe().getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();
        } finally {
            endHibernate();
        }
        startHibernateAtYard1111();
        try {
            // Twinning runs in a second session after the data is committed, because it looks up
            // work instructions by container id.
            twinUpWorkInstructionsForContainers("TEST0000001", "TEST0000002");
            twinUpWorkInstructionsForContainers("TEST0000003", "TEST0000004");
        } finally {
            endHibernate();
        }
    }

    private void setIntraStackTestData() throws Exception {

        // The XML is read outside any session; the database reset happens inside one below.
        _intraStackTestData = SteadyStateIntraBlockJobTestData.getTestData(TEST_INTRA_DATA_XML);

        startHibernateAtYard1111();
        try {
            // Moves and history are purged before the reset so that only the XML's jobs remain.
            purgeMovesAndHistory();
            _intraStackTestData.resetSteadyStateTestData();
            ChePool ahtPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
            // One AGV is placed in the AHT pool, and a YARD POW is tied to that pool.
            ControlTestUtils.findOrCreateChe("AGV101", CheKindEnum.AGV, ahtPool, null);
            ControlTestUtils.findOrCreatePow("YARD", ahtPool);
        } finally {
            endHibernate();
        }
    }

    private void twinUpWorkInstructionsForContainers(String inContainer1, String inContainer2) {
        // Takes the first open yard work instruction of each container; get(0) throws if a
        // container has none.
        WorkInstruction wi1 = getYardWiListFromContainerId(inContainer1).get(0);
        assertNotNull(wi1);
        WorkInstruction wi2 = getYardWiListFromContainerId(inContainer2).get(0);
        assertNotNull(wi2);
        ControlTestUtils.twinUpPlans(wi1, wi2);
    }

    private void runUpdateWIEstimatedMoveTimeGroovy() throws Exception {

        // Tries the extension for the current user's scope first; if none is found, falls back to
        // the last one returned for the name.
        Extension extension = Extension.findExtension(GROOVY_NAME,
                ContextHelper.getThreadUserContext().getScopeCoordinate());
        if (extension == null) {
            List<Extension> extensions = Extension.findExtensions(GROOVY_NAME);
            if (!extensions.isEmpty()) {
                extension = extensions.get(extensions.size() - 1);
            }
        }
        assertNotNull(extension);
        Object extensionClassInstance = null;
        if (extension != null) {
            IExtensionClassProvider extensionClassProvider =
                    (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            extensionClassInstance = extensionClassProvider.
                    getExtensionClassInstance(extension);
        }
        // If the instance is not an AbstractUpdateWIEstimatedMoveTime, nothing runs here and no
        // failure is raised; the later EMT assertions then show the problem.
        if (extensionClassInstance instanceof AbstractUpdateWIEstimatedMoveTime) {
            AbstractUpdateWIEstimatedMoveTime updateWIEstimatedMoveTime = (AbstractUpdateWIEstimatedMoveTime) extensionClassInstance;
            updateWIEstimatedMoveTime.updateWIEstimatedMoveTime();
        }
    }

    private void assertEmtsAreWithinCurrentTimeFrame(List<String> inContainerIds) {

        for (String container : inContainerIds) {
            List<WorkInstruction> wis = getYardWiListFromContainerId(container);
            // Now is taken again for each container, so slow lookups do not narrow the window for
            // later containers.
            Date now = ArgoUtils.timeNow();
            // One hour is 3,600,000 ms. With now at 12:00, an EMT of 12:59:59 or 11:00:01 passes,
            // while 13:00:00 fails because the comparison is strict.
            long timeFrame = 60 * 60 * 1000L; // Set to one hour
            final long timeNow = now.getTime();
            for (WorkInstruction wi : wis) {
                // A null EMT throws a NullPointerException here instead of failing with this
                // message, because the null check runs after this method in the tests.
                assertTrue("Estimated move time should be within an hour timeframe from now",
                        Math.abs(timeNow - wi.getWiEstimatedMoveTime().getTime()) < timeFrame);
            }
        }
    }

    private void assertEmtsAreNotNull(List<String> inContainerIds) {
        for (String container : inContainerIds) {
            List<WorkInstruction> wis = getYardWiListFromContainerId(container);
            for (WorkInstruction wi : wis) {
                // Every open yard work instruction of each container must have an EMT.
                assertNotNull("WI move times should be populated by the groovy", wi.getWiEstimatedMoveTime());
            }
        }
    }

    private void assertTwinWiEmtAreTheSame(String inContainer1, String inContainer2) {
        WorkInstruction wi1 = getYardWiListFromContainerId(inContainer1).get(0);
        assertNotNull(wi1);
        assertNotNull(wi1.getWiEstimatedMoveTime());
        WorkInstruction wi2 = getYardWiListFromContainerId(inContainer2).get(0);
        assertNotNull(wi2);
        assertNotNull(wi2.getWiEstimatedMoveTime());
        // Milliseconds are compared, so the twins' EMTs must match exactly.
        assertTrue("Twin companions should have same EMT", wi1.getWiEstimatedMoveTime().getTime() == wi2.getWiEstimatedMoveTime().getTime());
    }

    private List<WorkInstruction> getYardWiListFromContainerId(String inContainerId) {

        // Searches for the unit facility visit by the container's exact digits, with the two flags
        // passed as shown.
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        SearchResults results = null;
        try {
            results = unitFinder.findUfvByExactDigits(inContainerId, true, false);
        } catch (BizViolation inBizViolation) {

            // fail throws, so the test stops when the search raises BizViolation.
            fail("Could not find ufv for " + inContainerId);
        }
        UnitFacilityVisit ufv = null;
        if (results != null) {
            // The visit is loaded by the primary key of the search result.
            ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            return getYardWiListForUfv(ufv);
        } else {
            fail("Could not find ufv for " + inContainerId);
            // fail always throws, so this return is never reached; it is there only so the method
            // compiles.
            return null;
        }
    }

    private List<WorkInstruction> getYardWiListForUfv(UnitFacilityVisit inUfv) {

        // Selects the visit's work instructions that are yard moves and not yet COMPLETE, so
        // finished moves never enter the EMT checks.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(UnitField.WI_UFV_GKEY, inUfv.getUfvGkey()))
                .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.YardMove));
        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    /**
     * Returns the earliest EMT in the list, or null for an empty list. For example, EMTs of 10:05,
     * 10:00 and 10:10 give 10:00.
     */
    private Date getMinEstimatedMoveTime(List<WorkInstruction> inWiList) {

        Date minEmt = null;
        for (WorkInstruction wi : inWiList) {
            // The first EMT seen becomes the starting minimum; later ones replace it only if they
            // are earlier.
            if (minEmt == null) {
                minEmt = wi.getWiEstimatedMoveTime();
            }
            if (minEmt != null) {
                if (wi.getWiEstimatedMoveTime().before(minEmt)) {
                    minEmt = wi.getWiEstimatedMoveTime();
                }

            }
        }
        return minEmt;
    }

    private static final Logger LOGGER = Logger.getLogger(UpdateYardWIEstimatedMoveTimeSaTestSuite.class);
}
