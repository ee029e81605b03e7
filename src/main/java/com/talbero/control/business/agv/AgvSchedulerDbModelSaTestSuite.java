/*
 * Exercises the AGV scheduling model against a database-backed yard. Each test loads XML test data
 * in Hibernate sessions for yard 1111, builds an AGV model, zones or drive-time data from it, and
 * asserts on the result. The helpers resetTestData and resetLoadMoveData open and close their own
 * sessions, so a test has to start a fresh session before it touches entities again. resetTestData
 * carries only the AGV pool key across sessions. A method that JUnit 3 does not run fills the
 * waterside drive-time cache and times concurrent lookups from a thread pool.
 */
package com.talbero.control.business.agv;

import com.google.common.io.ByteStreams;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.extension.invocation.dynamiccode.groovy.DefaultGroovyScriptParser;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;

public class AgvSchedulerDbModelSaTestSuite extends BaseControlTestCase {

    /**
     * Primary key of the AGV pool taken from the first test record. resetTestData sets it, and
     * later sessions pass it to AhtSnapshotReader, because the pool entity itself belongs to the
     * session that has already ended.
     */
    private Serializable _agvPoolGkey;
    /**
     * Inter-block job records parsed from TEST_DATA_XML by resetTestData; it stays null until that
     * method has run.
     */
    private List<BasicInterBlockJobTestData> _dataList;

    /**
     * Yard model that setUp applies before every test; some tests switch to another model code
     * themselves at their start.
     */
    private static final String YARD_MODEL_CODE     = "45001DB";
    /**
     * Prefix shared by the parallel-buffer block code and the transfer point ids built in getTpId.
     */
    private static final String TP_NAME_PREFIX      = "TP";
    private static final String TEST_DATA_XML       = "testdata/steadystate/InterBlockTestData.xml";
    private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadTestDataForAdvancedAgvZones.xml";

    public AgvSchedulerDbModelSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Runs after the base setUp so each test starts on this yard model, unless the test
        // changes it again.
        changeModelForYard1111(YARD_MODEL_CODE);
    }

    /**
     * Reloads the inter-block XML data inside its own session and records the AGV pool key of the
     * first record. The session is closed before returning, so callers must open a new one.
     */
    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();
        _dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);
        ChePool pool = _dataList.get(0).getCarryChe().getChePool();
        // A record whose carry CHE has no pool would leave _agvPoolGkey unusable for the snapshot
        // reader, so the test stops here.
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        endHibernate();
    }

    /**
     * Calculates distances between slots, transfer zones and the che position.
     */
    public void testDistanceCalculations() throws BizViolation {
        // resetTestData ends its session, so a second one is opened for the lookups below.
        resetTestData();
        startHibernateAtYard1111();
        Yard contextYard = ContextHelper.getThreadYard();
        assertNotNull(contextYard);
        YardBinModel model = YardBinModel.downcast(contextYard.getYrdBinModel());
        // Every slot and transfer zone name below is resolved within this one bin context.
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        for (BasicInterBlockJobTestData data : _dataList) {
            String originSlot = data.getOrigin();
            AbstractBin origin = model.findDescendantBinFromInternalSlotString(originSlot, binContext);
            String destinationSlot = data.getDestination();
            AbstractBin destination = model.findDescendantBinFromInternalSlotString(destinationSlot, binContext);
            // Slot-to-slot distance is only logged; the positive-distance asserts apply to the
            // transfer-zone and CHE-position distances.
            double distance = getYardManager().getDistanceBetweenBins(model, origin, destination);

            LOGGER.info("Distance between slots = " + distance);

            String originTzName = data.getOriginAscBlockTzName();
            AbstractBin originTz = model.findDescendantBinFromInternalSlotString(originTzName, binContext);
            String destinationTzName = data.getDestinationAscBlockTzName();
            AbstractBin destinationTz = model.findDescendantBinFromInternalSlotString(destinationTzName, binContext);
            distance = getYardManager().getDistanceBetweenBins(model, originTz, destinationTz);

            LOGGER.info("Distance between TZs = " + distance);

            assertTrue("Distance between TZs should be > 0.0", distance > 0.0);
            Che agvChe = data.getCarryChe();
            AbstractBin lastKnownBin = agvChe.getCheLastKnownLocPos().getPosBin();
            assertNotNull(lastKnownBin);
            // Block-level ancestor of the CHE's last known position. If that bin is the
            // destination transfer zone, the distance is measured to the origin transfer zone
            // instead, so the distance is not taken from a bin to itself, which the
            // positive-distance assert below would reject.
            AbstractBin lastKnownBlock = lastKnownBin.findAncestorBinAtLevel(2L);
            distance = getYardManager().getDistanceBetweenBins(model,
                    lastKnownBin, lastKnownBlock == destinationTz ? originTz : destinationTz);
            LOGGER.info("Distance between che position and destination TZ = " + distance);
            assertTrue("Distance between che position and destination TZ should be > 0.0", distance > 0.0);
        }
        endHibernate();
    }

    /**
     * Calculates drive times between the start and end waypoints of each move.
     */
    public void testDriveTimeCalculations() throws BizViolation {
        resetTestData();
        startHibernateAtYard1111();

        // Reads a full AGV model for the stored pool from the database within the session opened
        // above.
        AhtSnapshotReader snapshotReader = new AhtSnapshotReader(_agvPoolGkey);
        IAhtModel agvModel = snapshotReader.readModelFromDatabase();

        IDriveTimeManager dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
        // The same worker, at index 1 of the model's workers, is used for every move's lookup.
        IAhtWorker agvWorker = agvModel.getWorkers().getByIndex(1);

        IndexSet<IAhtMove> moves = agvModel.getMoves();

        for (IAhtMove move : moves) {
            IAhtWaypoint originWp = move.getStartWaypoint();
            IAhtWaypoint destinationWp = move.getEndWaypoint();
            // Each lookup uses the same job step state and two fresh timestamps, so results differ
            // only by waypoint pair.
            Double driveTime = dtm.getDriveTime(
                    agvWorker, originWp, destinationWp, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, new Date(), new Date());
            LOGGER.info(String.format("Calculated drive time [origin=%s, destination=%s, driveTime=%s]",
                    originWp.getNameKey(), destinationWp.getNameKey(), driveTime.toString()));
            assertTrue(driveTime >= 0.0);
        }
        endHibernate();
    }

    /**
     * Generates an AGV model from the database.
     */
    public void testGenerateAgvModel() throws BizViolation {
        resetTestData();
        startHibernateAtYard1111();

        // Fails the test if any of zones, workers or moves comes back empty from the database
        // read.
        AhtSnapshotReader snapshotReader = new AhtSnapshotReader(_agvPoolGkey);
        IAhtModel agvModel = snapshotReader.readModelFromDatabase();
        assertTrue("Zones should NOT be Empty!", !agvModel.getZones().isEmpty());
        assertTrue("Workers should NOT be Empty!", !agvModel.getWorkers().isEmpty());
        assertTrue("Moves should NOT be Empty!", !agvModel.getMoves().isEmpty());
        endHibernate();
    }

    @NotNull
    private IAgvConfigurationProvider getConfigurationProvider(){
        // Test provider for the advanced scheduler type with push rate turned off. The zone tests
        // use it so they do not depend on the Groovy configuration script.
        AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        configurationProvider.setUsePushRate(false);
        return configurationProvider;
    }
    /**
     * Groovy script path that GroovyHelper mocks in the push-rate test.
     */
    public static final String CONFIG_PROVIDER = "extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy";

    @NotNull
    private IAgvConfigurationProvider getConfigurationProvider(String inPath){
        try {
            Resource resource = ResourceUtils.loadResource(inPath);
            String resourceName = resource.getFilename();
            InputStream is = resource.getInputStream();

            return (IAgvConfigurationProvider)new DefaultGroovyScriptParser().parseGroovy(resourceName, ByteStreams.toByteArray(is)).newInstance();

        }
        catch (Exception e) {
            // fail throws an assertion error, so the null return below is reached only if fail
            // returns normally.
            fail(e.getMessage());
        }
        return null;
    }

    public void testAdvancedAgvZones() throws BizViolation {
        // Switches to a different yard model for this test; the assertions below depend on that
        // model's layout of ASC blocks and quay transfer zones.
        changeModelForYard1111("494061");

        List<BasicVesselLoadJobTestData> loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
        // Rebuilds yard, CHE and unit data from the vessel load XML and returns a snapshot already
        // tied to the AGV pool.
        AhtProblemSnapshot snapshot = resetLoadMoveData(loadDataList);
        snapshot.setConfigurationProvider(getConfigurationProvider());

        startHibernateAtYard1111();
        AhtZoneProvider zoneProvider = new AhtZoneProvider();
        // Zone provision reads yard entities, so it runs inside the session opened just above, not
        // in one of the sessions resetLoadMoveData has closed.
        zoneProvider.provideAgvZones(snapshot);

        assertEquals("There should be 5 AGV zones - 4 ASC type zones & 1 QC type zone", 5, zoneProvider.getRegisteredZones().size());
        assertEquals("There should be 4 AGV moves for 4 Load moves", 4, zoneProvider.getRegisteredMoves().size());
        // moves holds the expected queue length for the current zone: 1 for ASC zones and 4 for
        // Quay zones. A zone of any other type keeps the value set by the previous zone.
        int ascZones = 0;
        int qcZones = 0;
        int moves = 0;
        for (IAhtZone zone : zoneProvider.getRegisteredZones()) {
            // Zone types are compared by constructing a ZoneType from the name, relying on
            // ZoneType equality; the parking test compares name keys instead.
            if (new ZoneType("ASC").equals(zone.getZoneType())) {
                ascZones++;
                assertTrue("Asc zone Land side waypoints should be empty",
                        zone.getEligibleWaypoints(new AhtInstructionType(IAhtInstructionType.PARKING_AT_LANDSIDE_ASC)).isEmpty());
                assertEquals("Asc zone should have one water side waypoint", 1,
                        zone.getEligibleWaypoints(new AhtInstructionType(IAhtInstructionType.PARKING_AT_WATERSIDE_ASC)).size());
                moves = 1;
            } else if (new ZoneType("Quay").equals(zone.getZoneType())) {
                qcZones++;
                assertTrue("Qc zone Land side waypoints should be empty",
                        zone.getEligibleWaypoints(new AhtInstructionType(IAhtInstructionType.PARKING_AT_LANDSIDE_ASC)).isEmpty());
                assertTrue("Qc zone Water side waypoints should be empty",
                        zone.getEligibleWaypoints(new AhtInstructionType(IAhtInstructionType.PARKING_AT_WATERSIDE_ASC)).isEmpty());
                moves = 4;
            }
            // Each queue of the zone must have a start time, a positive push rate and exactly the
            // expected number of moves.
            for (Map.Entry<Serializable, IAhtZoneQueue> entry : zone.getAgvZoneQueueMap().entrySet()) {
                assertZoneQueue((AhtZoneQueue) entry.getValue(), moves);
            }
        }
        assertEquals("There should be 4 zones for TZ associations with 4 different group between 4 ASC blocks", 4, ascZones);
        assertEquals("There should be 1 zone for TZ association between one QC TZ & Quay side", 1, qcZones);
        endHibernate();
    }

    public void testParkingMoveBuilder() throws BizViolation {
        // Uses its own yard model, on which an X-ray block is initialised below in addition to the
        // load test data.
        changeModelForYard1111("494062");

        List<BasicVesselLoadJobTestData> loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
        AhtProblemSnapshot snapshot = resetLoadMoveData(loadDataList);
        snapshot.setConfigurationProvider(getConfigurationProvider());

        startHibernateAtYard1111();
        // The X-ray block is created and committed in a separate session, so the zone provider in
        // the next session reads it from the database.
        ControlTestUtils.initXrayBlock();
        endHibernate();
        startHibernateAtYard1111();

        AhtZoneProvider zoneProvider = new AhtZoneProvider();
        zoneProvider.provideAgvZones(snapshot);

        // Expects six zones in all, one more than the previous test; one of them is the zone named
        // XRAY.
        assertEquals("There should be 5 AGV zones - 5 ASC type zones & 1 QC type zone", 6, zoneProvider.getRegisteredZones().size());
        assertEquals("There should be 4 AGV moves for 4 Load moves", 4, zoneProvider.getRegisteredMoves().size());

        boolean xrayZoneFound = false;
        for (IAhtZone zone : zoneProvider.getRegisteredZones()) {
            // Builds parking moves for every parking type in the snapshot. The checks below apply
            // by zone: none for XRAY and Quay zones, and at least one for ASC zones, each with
            // origin and destination transfer-zone candidates.
            Collection<IAhtMove> parkingMoves = zone.createAgvParkingMoves(snapshot.getParkingTypes().getCollection());
            if ("XRAY".equals(zone.getZoneName())) {
                xrayZoneFound = true;
                assertTrue("No parking move should be generated for Xray zone", parkingMoves.isEmpty());
                // The XRAY check comes first and skips the type checks below, so its zone type
                // plays no part here.
                continue;
            }

            if ("ASC".equals(zone.getZoneType().getNameKey())) {
                assertTrue("No parking generated for waterside Asc zone", !parkingMoves.isEmpty());
                for (IAhtMove move : parkingMoves) {
                    assertTrue("Parking move does not have origin TZ waypoints", !move.getEligibleTransferZonesAtOrigin().isEmpty());
                    assertTrue("Parking move does not have destination TZ waypoints", !move.getEligibleTransferZonesAtDestination().isEmpty());
                }
                continue;
            }

            if ("Quay".equals(zone.getZoneType().getNameKey())) {
                assertTrue("No parking move should be generated for QC zone", parkingMoves.isEmpty());
            }
        }
        endHibernate();
        // Checked after the session ends, so the loop above has seen all zones before a missing
        // XRAY zone fails the test.
        assertTrue("No zone created for Xray block", xrayZoneFound);
    }

    public void  testAgvZonesGetPushRateFactorFromConfigProvider() throws BizViolation {
        // arrangement
        changeModelForYard1111("494063");

        List<BasicVesselLoadJobTestData> loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
        // Mocks the Groovy configuration script so that only getPushRateFactor is stubbed; it must
        // return 0.5 at least once, and verify at the end enforces that.
        GroovyHelper groovyHelper = GroovyHelper.create(CONFIG_PROVIDER, "getPushRateFactor");

        groovyHelper.expect("getPushRateFactor").andReturn(0.5d).atLeastOnce();
        // The expectation is recorded before replay; calls made before replay would not be checked
        // against it.
        groovyHelper.replay();

        IAgvConfigurationProvider configProvider = groovyHelper.as(IAgvConfigurationProvider.class);

        // Confirms the mock answers 0.5 before it reaches the zone provider; this call alone
        // already satisfies the at-least-once expectation.
        assertEquals("testAgvZonesGetPushRateFactorFromConfigProvider()", 0.5d, configProvider.getPushRateFactor());

        AhtProblemSnapshot snapshot = resetLoadMoveData(loadDataList);
        snapshot.setConfigurationProvider(configProvider);

        // run assertion as a runnable, to throw any assertion failures that happen in the test thread

        // action / assertion
        sessionForYard1111().invokeRunnable(() -> {

            // Zone provision and the assertions run in a session bound to yard 1111 that is opened
            // for this runnable only.
            AhtZoneProvider zoneProvider = new AhtZoneProvider();
            zoneProvider.provideAgvZones(snapshot);

            // assertion
            Collection<IAhtZone> zones = zoneProvider.getRegisteredZones();
            assertNotNull("testAgvZonesGetPushRateFactorFromConfigProvider() zones was not expected to be null", zones);

            // Only the first Quay zone found is checked; the test expects it to carry the 0.5
            // factor that came from the mocked provider.
            IAhtZone firstQcZone = null;
            for ( IAhtZone zone : zones ) {
                if ("Quay".equals(zone.getZoneType().getNameKey())){
                    firstQcZone = zone;
                    break;
                }
            }

            assertNotNull("testAgvZonesGetPushRateFactorFromConfigProvider() firstQcZone was not expected to be null", firstQcZone);
            assertEquals("testAgvZonesGetPushRateFactorFromConfigProvider() - expected 0.5", 0.5d, firstQcZone.getPushRateFactor());

        }).throwIfError();

        // cleanup
        groovyHelper.verify();

    }

    /**
     * JUnit 3 runs only public methods whose names start with test, so this timing routine runs
     * only when called directly.
     */
    public void  doNotTestEciDtmCacheReadPerformance() {
        changeModelForYard1111("596871");
        startHibernateAtYard1111();
        // Creates or finds a parallel buffer block and records its key and the yard key, so later
        // sessions can rehydrate them.
        StackBlock pb = setupParallelBuffer(TP_NAME_PREFIX);
        assertNotNull(pb);
        Serializable pbGKey = pb.getPrimaryKey();
        Serializable yardGKey = getYrd1111().getPrimaryKey();
        endHibernate();
        startHibernateAtYard1111();
        IDriveDataProvider eciDdp = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
        // Invalidates the yard's cached drive data in the ECI provider before the drive-time cache
        // is filled below.
        eciDdp.invalidate(yardGKey, true);

        LogUtils.forceLogAtInfo(LOGGER, "Eci Drive data - waypoint cache loaded.");

        endHibernate();
        startHibernateAtYard1111();
        IDriveTimeStatusWriter cacheWriter = DriveTimeCacheAccessor.getWatersideDriveTimeStatusWriter(yardGKey);
        // Writes 1000 x 1000 = 1,000,000 entries keyed by transfer point id. For example, i = 1
        // and j = 2 give the key PB.TP001 to PB.TP002 with a time of 3 plus a random amount below
        // 5, so a value from 3 to just under 8.
        for (int i = 1; i <= 1000; i++) {
            String fromTpId = getTpId(i);
            for (int j = 1; j <= 1000; j++) {
                String toTpId = getTpId(j);
                cacheWriter.putDriveTimeStatusEntry("PB." + fromTpId, "PB." + toTpId, ((Math.random() * 5) + i + j));
            }
        }
        LogUtils.forceLogAtInfo(LOGGER, "Eci Drive time data cache loaded.");
        endHibernate();
        // Marks the waterside cache READY after its session has ended, so the lookups below read
        // the entries that were just written.
        DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(yardGKey, DriveTimeCacheAccessor.CacheStatus.READY);

        List<IAhtWaypoint> waypoints = new ArrayList<IAhtWaypoint>();
        startHibernateAtYard1111();
        pb = StackBlock.hydrate(pbGKey);
        // Each ABM_SECTION bin of the rehydrated buffer block becomes one AGV waypoint for the
        // random lookups.
        List<AbstractBin> pbSlots = pb.findDescendantsOfBinType(BinType.findBinType("ABM_SECTION"));
        for (AbstractBin pbSlot : pbSlots) {
                IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(pbSlot);
                waypoints.add(waypoint);
        }
        endHibernate();

        LogUtils.forceLogAtInfo(LOGGER, "Multi-threaded parallel invocations to Eci DTM...");
        // Runs 5 tasks on 10 threads, then 1 task on 1 thread. Each task makes 10 lookups, so the
        // two runs log 50 and 10 timed lookups.
        runThreadedDriveTimeRequests(waypoints, "EciDtmMultiThreadParallelInvocation", 10, 5);

        LogUtils.forceLogAtInfo(LOGGER, "Single-threaded serial invocation to Eci DTM...");
        runThreadedDriveTimeRequests(waypoints, "EciDtmSingleThreadSerialInvocation", 1, 1);

    }

    /**
     * Submits inNumOfParallelRequests tasks to a pool of inThreadCount named threads, then waits
     * up to five minutes for them to finish. The task results are not collected.
     */
    private void runThreadedDriveTimeRequests(List<IAhtWaypoint> inWaypoints, String inTestName, int inThreadCount, int inNumOfParallelRequests) {
        final ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), inTestName);
        final ExecutorService executorService = Executors.newFixedThreadPool(inThreadCount, threadFactory);
        try {
            for (int i = 1; i <= inNumOfParallelRequests; i ++) {
                // Each task gets the test user context, because worker threads have no session of
                // their own and must open one from that context.
                DriveTimeComponentCallable invoker = new DriveTimeComponentCallable(inWaypoints, getTestUserContextAtYrd1111(), 10);
                executorService.submit(invoker);
            }
            // shutdown stops new submissions but lets queued tasks run, so awaitTermination waits
            // for all submitted tasks; the second shutdown in finally has no further effect once
            // the pool is shut down.
            executorService.shutdown();
            executorService.awaitTermination(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            return;
        } finally {
            executorService.shutdown();
        }
    }

    /**
     * Task that opens its own transaction and requests drive times between randomly chosen
     * waypoint pairs, timing and logging each request.
     */
    private static class DriveTimeComponentCallable implements Callable<Object> {

        private int _invocationCount;
        private List<IAhtWaypoint> _waypoints;
        private UserContext _userContext;

        private DriveTimeComponentCallable(Collection<IAhtWaypoint> inWaypoints, UserContext inUserContext, int inInvocationCount) {
            // Copies the waypoints into a list owned by this task, so each task reads its own list
            // instead of the caller's.
            _waypoints = new ArrayList<>(inWaypoints.size());
            _waypoints.addAll(inWaypoints);
            _userContext = inUserContext;
            _invocationCount = inInvocationCount;
        }

        @Override
        public Object call() throws Exception {
            // Opens a transaction for the stored user context on the worker thread; the drive time
            // manager is used only inside it.
            final PersistenceTemplate template = new PersistenceTemplate(_userContext);
            template.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        final IDriveTimeManager dtm = (IDriveTimeManager) Roastery.getBean("pbEnabledEciDriveTimeManager");
                        // One fixed worker with a default name is used for every lookup of this
                        // task.
                        AhtWorker worker = new AhtWorker("defaultAGV", "defaultAGV");
                        for (int i = 1; i <= _invocationCount; i ++) {
                            // Math.random() is below 1, so the truncated index runs from 0 to size
                            // - 1. With 1000 waypoints, 0.9995 gives 999.5, which truncates to
                            // 999. An empty list would make the get below throw.
                            Double index1 = Math.random() * _waypoints.size();
                            Double index2 = Math.random() * _waypoints.size();
                                            IAhtWaypoint waypoint1 = _waypoints.get(index1.intValue());
                                            IAhtWaypoint waypoint2 = _waypoints.get(index2.intValue());
                            CodeTimer ct = new CodeTimer(LOGGER);
                            double time = dtm.getDriveTime(worker, waypoint1, waypoint2, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
                            ct.reportInterval("Drive time obtained");
                            LogUtils.forceLogAtDebug(LOGGER, String.format("Drive time from=%s, to=%s, time=%s", waypoint1, waypoint2, time));
                        }
                    } catch (BizViolation bv) {
                        // A business violation ends this task's remaining lookups without logging
                        // or rethrowing.
                        return;
                    }
                }
            });
            return null;
        }
    }

    /**
     * Left-pads the index with zeros to at least three digits: 7 gives TP007 and 42 gives TP042.
     * 1000 already has four digits and gives TP1000.
     */
    private static String getTpId(int inTpIndex) {
        String result = Integer.toString(inTpIndex);
        while (result.length() < 3) {
            result = "0" + result;
        }
        return TP_NAME_PREFIX + result;
    }

    /**
     * Creates or finds a straddle-type block with the given code and a maximum z index of 1, marks
     * it as a parallel buffer, and creates or updates its sections and stacks.
     */
    private static StackBlock setupParallelBuffer(String inPbBlockCode) {
        FieldChanges fcs = YardTestUtils.getDefaultStraddleBlockFieldChanges();
        fcs.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B2R3.T1");
        fcs.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B2R3");
        fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1L);

        StackBlock parallelBuffersBlock = YardTestUtils.findOrCreateStackBlock(inPbBlockCode, fcs);
        assertNotNull(parallelBuffersBlock);
        parallelBuffersBlock.updateAyblkBlockType(YardBlockTypeEnum.BUFFER_PARALLEL);

        LOGGER.info("creating sections and stacks...");

        YardTestUtils.createOrUpdateSectionsAndStacks(parallelBuffersBlock, 1, 1000, 1, 1,
                YardTestUtils.getDefaultStraddleSectionFieldChanges(), true);
        return parallelBuffersBlock;
    }

    /**
     * Push rate must be strictly above zero, not merely present, and the move queue size must
     * equal inNumberOfMoves exactly.
     */
    private void assertZoneQueue(AhtZoneQueue inZoneQueue, int inNumberOfMoves) {
        assertNotNull("Zone queue start time should not be NULL. Zone queue name=" + inZoneQueue.getNameKey(),
                inZoneQueue.getQueueStartTime());
        assertTrue("Zone queue push rate should not be NULL. Zone queue name=" + inZoneQueue.getNameKey(),
                inZoneQueue.getPushRate() >0);
        assertEquals("Zone queue has wrong number of moves. Zone queue name=" + inZoneQueue.getNameKey(),
                inNumberOfMoves, inZoneQueue.getMoveQueue().size());
    }

    /**
     * Uses three sessions in order. The first purges moves, history, AGVs and ASC moves. The
     * second initialises yard, CHEs and units for each record. The third reads the advanced
     * configuration snapshot and points each record's point of work at the AGV pool. Each stage
     * commits before the next one reads its data.
     */
    private AhtProblemSnapshot resetLoadMoveData(List<BasicVesselLoadJobTestData> inLoadDataList) throws BizViolation {
        // purge old data
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        endHibernate();
        // set up yard, CHEs and units
        startHibernateAtYard1111();
        for (BasicVesselLoadJobTestData data : inLoadDataList) {
            data.initYardAndChes();
            data.initUnits();
        }
        endHibernate();

        // create initial data snapshot
        startHibernateAtYard1111();
        // The snapshot comes from the advanced configuration reader script and is read before the
        // points of work are changed, within the same session.
        AhtProblemSnapshot problemSnapshot = AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(),
                "AgvModelAdvancedConfigurationReader",
                "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy");

        // agv pool of the test data
        ChePool agvPool = inLoadDataList.get(0).getCarryChe().getChePool();
        Serializable agvPoolGKey = agvPool.getPrimaryKey();

        // Change transport mode to AGV
        for (BasicVesselLoadJobTestData data : inLoadDataList) {
            PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            assertNotNull(pow);
            // Assigns the point of work to the AGV pool and sets the A4 dispatch mode, then saves
            // it through the Hibernate API so the change is committed when the session ends.
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            _hibernateApi.update(pow);
        }
        endHibernate();
        assertNotNull(problemSnapshot);
        // The pool key is set after the session ends; it is a plain key, not an entity, so it
        // stays valid for later sessions.
        problemSnapshot.setAgvPoolKey(agvPoolGKey);
        return problemSnapshot;
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Declared after the nested task class, which uses it; static initialisation is complete
     * before any test runs.
     */
    private static final Logger LOGGER = Logger.getLogger(AgvSchedulerDbModelSaTestSuite.class);

    static {
        // Forces INFO level so the distance and drive-time messages are logged whatever the global
        // logging setup is.
        LOGGER.setLevel(Level.INFO);
    }
}
