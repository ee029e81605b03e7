/*
 * Checks how the AGV zone provider turns quay crane occupancy events into dispatch-to-busy data
 * for vessel loads. Each test loads the same vessel-load test data and registers occupancy events
 * for the put CHE of the first load move in one yard session. In a second session it builds an
 * advanced-scheduler snapshot, derives zones from it and checks that crane's quay zone. It asserts
 * whether the zone counts as recently active, how many 40ft and 20ft platform positions are free,
 * and whether the portal trolley is free. setUp switches the yard model and turns verbose AGV
 * logging on; tearDown turns it off again.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.reassign.AgvAdvancedSchedulerTestUtils;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppresses deprecation warnings for every member of the suite.
 */
@SuppressWarnings("deprecation")
public class AgvSchedulerEcEventD2BSaTestSuite extends BaseControlTestCase {

    /**
     * JUnit 3 style constructor: the test name selects which test method runs.
     */
    public AgvSchedulerEcEventD2BSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        // LOGGER is static, so raising it to DEBUG here affects the class logger for every
        // instance created, not just this test.
        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    protected void setUp() throws Exception {
        // The base setup runs first so the yard context exists before the model is changed for it.
        super.setUp();

        // *** Change model for creating containers and cranes and zones ***
        changeModelForYard1111(YARD_MODEL);
        // Enables extra AGV logging for the duration of one test; tearDown switches it back off.
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    @Override
    protected void tearDown() throws Exception {
        // Turned off before the base teardown so the logging flag set in setUp is reset even
        // though the base class then tears down the context.
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();
    }

    /**
     * Every platform and the trolley are occupied at time offset 0 with both load flags on. The
     * quay zone is expected to be active with 0 free 40ft positions, 0 free 20ft positions and the
     * portal trolley not free.
     */
    public void testLoadD2BAllPlatformsOccupied() throws Exception {
        // The pool name is set before the test data is built so the generated moves belong to that
        // AHT pool.
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        // Only the load XML is supplied; the seven remaining sources are null, so the lists below
        // come from this one file.
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        // Stored in fields because assertQcOccupancyCount reads the first load move's put CHE and
        // the first move's carry CHE from them.
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events on all platforms/trolley
        sessionForYard1111().invokeRunnable(() -> AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(_loadList.get(0).getPutChe(), true, true, true, true, 0))
                            .throwIfError();

        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = enableD2BForLoads();
            assertQcOccupancyCount(true, dispatchToBusyConfiguration, 0, false, true, 0);
        }).throwIfError();
    }

    /**
     * With arguments true, false, true, false the zone is expected to report 1 free 40ft position,
     * 2 free 20ft positions and a free portal trolley.
     */
    public void testLoadD2BOnePlatformFree() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events on the QC platforms/trolley
        sessionForYard1111().invokeRunnable(() -> AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(_loadList.get(0).getPutChe(), true, false, true, false, 0))
                            .throwIfError();

        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = enableD2BForLoads();
            // Compared with testLoadD2BTwoPlatformsFree, switching the first boolean to true drops
            // the 40ft count from 2 to 1 and the 20ft count from 4 to 2.
            assertQcOccupancyCount(true, dispatchToBusyConfiguration, 1, true, true, 2);
        }).throwIfError();
    }

    /**
     * With arguments false, false, true, false the zone is expected to report 2 free 40ft
     * positions, 4 free 20ft positions and a free portal trolley.
     */
    public void testLoadD2BTwoPlatformsFree() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events on the QC platforms/trolley
        sessionForYard1111().invokeRunnable(() -> AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(_loadList.get(0).getPutChe(), false, false, true, false, 0))
                            .throwIfError();

        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = enableD2BForLoads();
            assertQcOccupancyCount(true, dispatchToBusyConfiguration, 2, true, true, 4);
        }).throwIfError();
    }

    /**
     * Starts from the same events as testLoadD2BOnePlatformFree, then adds one more occupancy
     * event on a single platform slot. The expected counts change from 1 to 0 free 40ft positions
     * and from 2 to 1 free 20ft positions.
     */
    public void testLoadD2BOne20PlatformFree() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events on the QC platforms/trolley
        sessionForYard1111().invokeRunnable(() -> {
            // The same QC is reused for the extra event so it lands on the zone that
            // assertQcOccupancyCount inspects.
            Che qc = _loadList.get(0).getPutChe();
            AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(qc, true, false, true, false, 0);

            // Add 20ft container event
            LocPosition qcPlatformLS = LocPosition.createLocPosition(LocTypeEnum.YARD,
                                                                     ContextHelper.getThreadYard().getYrdId(),
                                                                     null,
                                                                     qc.getCheShortName() + "LC.1",
                                                                     null);
            // Add operational LS
            qcPlatformLS.setPosOperationalPosId("QCPLATFORM." + qc.getCheShortName() + ".LS.H");
            // The event is stamped with the current time so it falls in the same window as the
            // events generated at offset 0.
            List<EcEvent> eventLS = getControlManager().registerEcEvent("QCPL",
                                                                        new Date(ArgoUtils.timeNow().getTime()),
                                                                        WorkAssignment.create(qc),
                                                                        qcPlatformLS);
            // Unit name and reference are set on the first returned event after registration,
            // giving the slot a unit so it counts as occupied.
            eventLS.get(0).setEceventUnitIdName("UNIT_X");
            eventLS.get(0).setEceventUnitReference("92345678");

        }).throwIfError();

        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = enableD2BForLoads();
            assertQcOccupancyCount(true, dispatchToBusyConfiguration, 0, true, true, 1);
        }).throwIfError();
    }

    /**
     * The events are generated at offset -400 instead of 0. The zone is expected not to count as
     * recently active, so the null expectations for platforms and trolley are never compared.
     */
    public void testLoadD2BInactiveQc() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events on all platforms/trolley
        // Before inactivity time period
        sessionForYard1111().invokeRunnable(() -> AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(_loadList.get(0).getPutChe(),
                                                                                                            true,
                                                                                                            true,
                                                                                                            true,
                                                                                                            true,
                                                                                                            -400))
                            .throwIfError();


        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = enableD2BForLoads();
            // Passing null for the counts is only valid because assertQcOccupancyCount compares
            // them only when the zone reports recent activity.
            assertQcOccupancyCount(true, dispatchToBusyConfiguration, null, null, false, 0);
        }).throwIfError();
    }

    /**
     * All platforms and the trolley are generated free, and one QCPL event on a vessel slot is
     * added. The zone is still expected to be active, with 2 free 40ft positions, 4 free 20ft
     * positions and a free trolley.
     */
    public void testLoadD2BQcPerformedVesselPut() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events with all platforms/trolley free
        sessionForYard1111().invokeRunnable(() -> {
            // All four occupancy flags are false, so any recent activity the zone reports must
            // come from the vessel event registered below.
            AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(_loadList.get(0).getPutChe(), false, false, false, false, 0);

            // Add vessel position event
            LocPosition vesselPosition = LocPosition.createLocPosition(LocTypeEnum.VESSEL,
                                                                     ContextHelper.getThreadYard().getYrdId(),
                                                                     null,
                                                                     "LocSlot1",
                                                                     null);
            // Add operational vessel position
            vesselPosition.setPosOperationalPosId("VESSEL.KRKW01.01.01.82");
            // Adding zero milliseconds keeps the event at the current time, matching the offset of
            // the generated occupancy events.
            List<EcEvent> eventPortal = getControlManager().registerEcEvent("QCPL",
                                                                            new Date(ArgoUtils.timeNow().getTime() + (long)0),
                                                                            WorkAssignment.create(_loadList.get(0).getPutChe()),
                                                                            vesselPosition);
            eventPortal.get(0).setEceventUnitIdName("UNIT_E");
            eventPortal.get(0).setEceventUnitReference("52345678");

        }).throwIfError();


        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = enableD2BForLoads();
            assertQcOccupancyCount(true, dispatchToBusyConfiguration, 2, true, true, 4);
        }).throwIfError();
    }

    /**
     * Like testLoadD2BQcPerformedVesselPut, but the vessel event is registered as QCFL against a
     * completed work assignment. The expected counts are the same: active, 2 free 40ft, 4 free
     * 20ft, trolley free.
     */
    public void testLoadD2BQcCompletedVesselPutRecently() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events with all platforms/trolley free
        sessionForYard1111().invokeRunnable(() -> {
            AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(_loadList.get(0).getPutChe(), false, false, false, false, 0);

            // Add vessel position event
            LocPosition qcPortalTrolley = LocPosition.createLocPosition(LocTypeEnum.VESSEL,
                                                                        ContextHelper.getThreadYard().getYrdId(),
                                                                        null,
                                                                        "LocSlot1",
                                                                        null);
            // Add operational vessel position
            qcPortalTrolley.setPosOperationalPosId("VESSEL.KRKW01.01.01.82");
            WorkAssignment qcWa = WorkAssignment.create(_loadList.get(0).getPutChe());
            // The work assignment is marked COMPLETED before registration so the event is recorded
            // against a finished assignment.
            qcWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            List<EcEvent> eventPortal = getControlManager().registerEcEvent("QCFL",
                                                                            new Date(ArgoUtils.timeNow().getTime() + (long)0),
                                                                            qcWa,
                                                                            qcPortalTrolley);
            eventPortal.get(0).setEceventUnitIdName("UNIT_E");
            eventPortal.get(0).setEceventUnitReference("52345678");

        }).throwIfError();


        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = enableD2BForLoads();
            assertQcOccupancyCount(true, dispatchToBusyConfiguration, 2, true, true, 4);
        }).throwIfError();
    }

    /**
     * Uses the same fully occupied events as testLoadD2BAllPlatformsOccupied but passes no
     * dispatch-to-busy configuration. The helper falls back to the default one, and the zone is
     * expected not to be active.
     */
    public void testLoadD2BDisabledFlags() throws Exception {
        ControlTestUtils.setAhtPoolName("AGVLOADD2B");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);

        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // Arrange: Create occupancy events on all platforms/trolley
        sessionForYard1111().invokeRunnable(() -> AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents(_loadList.get(0).getPutChe(), true, true, true, true, 0))
                            .throwIfError();

        // Assert the QC occupancy seen by the zone provider
        sessionForYard1111().invokeRunnable(() -> {
            // Do not enable flags
            assertQcOccupancyCount(true, null, null, null, false, null);
        }).throwIfError();
    }

    /**
     * Creates a dispatch-to-busy configuration with both load flags enabled.
     */
    protected IAhtDispatchToBusyConfiguration enableD2BForLoads() {
        // Returns a new anonymous instance on each call; both load-related switches report true,
        // so load-to-discharge and load-to-load dispatch to busy are on.
        return new IAhtDispatchToBusyConfiguration() {
            @Override
            public boolean isDispatchToBusyLoadToDischargeEnabled() {
                return true;
            }

            @Override
            public boolean isDispatchToBusyLoadToLoadEnabled() {
                return true;
            }
        };
    }

    /**
     * Generates a snapshot and checks if the QC occupancy matches what is expected.
     */
    private Collection<IAhtMove> assertQcOccupancyCount(boolean inUsePushRate,
                                                        @Nullable IAhtDispatchToBusyConfiguration inDispatchToBusyConfiguration,
                                                        Integer inExpectedNumFree40ftPlatformPositions,
                                                        Boolean inExpectedPortalTrolleyFree,
                                                        boolean inExpectedQcActiveForD2B,
                                                        Integer inExpectedNumFree20ftPlatformPositions)
            throws BizViolation {
        // The cast throws ClassCastException if the advanced configuration read returns a
        // different snapshot type.
        AhtProblemSnapshot snapshot = (AhtProblemSnapshot)AgvModelHelper.readAgvModelAdvancedConfiguration();


        // Create a test configuration provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        // Push-rate use comes from the caller; every test here passes true.
        configProvider.setUsePushRate(inUsePushRate);
        // The last quay access threshold is fixed at 10 minutes for every test in the suite.
        configProvider.setLastQuayAccessTimeThresholdInMinutes(10);
        // Set to snapshot
        snapshot.setConfigurationProvider(configProvider);

        // Fall back to the default dispatch-to-busy configuration when none is given
        if (inDispatchToBusyConfiguration == null) {
            // A null argument is replaced with a newly constructed AhtDispatchToBusyConfiguration.
            // The provider is already attached to the snapshot, so the snapshot sees this setting
            // through the same provider object.
            configProvider.setDispatchToBusyConfiguration(new AhtDispatchToBusyConfiguration());
        } else {
            configProvider.setDispatchToBusyConfiguration(inDispatchToBusyConfiguration);
        }


        assertNotNull("AhtProblemSnapshot is null", snapshot);

        // The pool key comes from the carry CHE of the first single move, otherwise from the first
        // twin move. If both lists are empty no pool key is set on the snapshot.
        if (!_allMoveList.isEmpty()) {
            snapshot.setAgvPoolKey(_allMoveList.get(0).getCarryChe().getChePool().getPoolGkey());
        } else if (!_allTwinMoveList.isEmpty()) {
            snapshot.setAgvPoolKey(_allTwinMoveList.get(0).getCarryChe().getChePool().getPoolGkey());
        }

        // Build the zones from the snapshot
        AhtZoneProvider zoneProvider = new AhtZoneProvider();
        // Zones are built only after the configuration provider and pool key are on the snapshot,
        // so zone construction sees them.
        zoneProvider.provideAgvZones(snapshot);

        // Only the quay zone whose name key equals the first load move's put CHE short name is
        // checked. If no zone matches, the loop runs no assertions and the method returns
        // normally.
        for (IAhtZone zone : zoneProvider.getRegisteredZones()) {

            // Zone type is compared by its name key against "Quay", and the constant is on the
            // left so a null name key gives false rather than an exception.
            if ("Quay".equals(zone.getZoneType().getNameKey()) && _loadList.get(0)
                                                                      .getPutChe()
                                                                      .getCheShortName()
                                                                      .equals(zone.getNameKey())) {
                // Recent activity is asserted first because it decides whether the occupancy
                // expectations below are compared at all.
                assertEquals("Expecting qc activity to be " + inExpectedQcActiveForD2B,
                             inExpectedQcActiveForD2B,
                             zone.hasQcPerformedMoveRecently());
                // The counts and trolley state are compared only for an active zone, so an
                // inactive case may pass null for all three.
                if (zone.hasQcPerformedMoveRecently()) {
                    // getNumPlatformsAvailable(false) gives the 40ft count and
                    // getNumPlatformsAvailable(true) the 20ft count.
                    assertEquals("Expecting the number of free 40ft platforms to be " + inExpectedNumFree40ftPlatformPositions,
                                 inExpectedNumFree40ftPlatformPositions,
                                 zone.getNumPlatformsAvailable(false));
                    assertEquals("Expecting the number of free 20ft platforms to be " + inExpectedNumFree20ftPlatformPositions,
                                 inExpectedNumFree20ftPlatformPositions,
                                 zone.getNumPlatformsAvailable(true));
                    assertEquals("Expecting portal trolley availability to be " + inExpectedPortalTrolleyFree,
                                 inExpectedPortalTrolleyFree,
                                 zone.isPortalTrolleyAvailable());
                }
            }
        }
        // Returns the moves registered by the zone provider; the tests in this suite do not use
        // the result.
        return zoneProvider.getRegisteredMoves();
    }

    /**
     * Filled by each test from the data provider; element 0 supplies the QC whose quay zone is
     * asserted.
     */
    private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<>();
    private List<BasicVesselTwinDschJobTestData> _twinDschList = new ArrayList<>();
    private List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<>();
    private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<>();
    /**
     * Holds every move from the test data; its first element supplies the AGV pool key for the
     * snapshot.
     */
    private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();
    /**
     * Fallback source for the pool key when the single-move list is empty.
     */
    private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<>();
    /**
     * Classpath location of the load test data shared by every test in the suite.
     */
    private final static String TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_tenLoadMovesTwoQc.xml";
    private Serializable _agvPoolGkey;
    private static Logger LOGGER = Logger.getLogger(AgvSchedulerEcEventD2BSaTestSuite.class);
    /**
     * Yard model name passed to changeModelForYard1111 in setUp before each test.
     */
    private static String YARD_MODEL = "LOADD2B";
}
