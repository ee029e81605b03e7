/*
 * Integration test for reading the AGV model of a single rail discharge move. setUp registers a
 * Groovy library extension from a test file. The test prepares the data and assigns points of work
 * in one session. In a second session it loads a configuration snapshot through that extension and
 * fills it with the moves, workers and zones read from the database by AhtSnapshotReader. It then
 * checks the move count, kind, job id, waypoint types, crane time window and the single worker.
 * readAgvModelRailConfiguration depends on the extension created in setUp being findable by its
 * library name.
 */
package com.talbero.control.portal.optimization.agv.rail;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvReadingRailMovesSaTestSuite extends BaseControlTestCase {

    public AgvReadingRailMovesSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);

        // The extension must exist before the test runs, because the test looks up the library by
        // name.
        createAgvModelConfigurationCodeExtension();
        // Raises this class's logger to INFO so that the time stamps logged by the test are
        // written.
        Logger.getLogger(AgvReadingRailMovesSaTestSuite.class).setLevel(Level.INFO);
        AgvTestUtils.setMoreVerboseLogging(true);
        // Clears the live positionable cache for the current thread's yard; throwIfError raises
        // any failure here.
        sessionForYard1111().invokeRunnable(() ->
                YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
    }

    @Override
    protected void tearDown() throws Exception {
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();

    }
    public void testReadingModelFromDb() throws Exception {
        BasicRailDschJobTestData testData = initializeTestData();
        startHibernateAtYard1111();
        try {
            ControlTestUtils.setAhtPoolName("AGVRAIL");
            ControlTestUtils.purgeAllJobStepProjections();
            ControlTestUtils.purgeAllAgvs();
            testData.reset(true);
            assertNotNull(testData.getCarryChe());
            assertNotNull(testData.getCarryChe().getChePool());
            _agvPoolGkey = testData.getCarryChe().getChePool().getPoolGkey();
            PointOfWork pow = testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.updatePointofworkOwnerPool(testData.getCarryChe().getChePool());

            // The ASC point of work is owned by the pool and dispatched in mode A4. The YARD point
            // of work gets mode A4 but no owner pool.
            PointOfWork ascPow = ControlTestUtils.findOrCreatePow("ASC", null);
            ascPow.updatePointofworkOwnerPool(testData.getCarryChe().getChePool());
            ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

            PointOfWork yardPow = ControlTestUtils.findOrCreatePow("YARD", null);
            yardPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
        finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            AhtProblemSnapshot snapshot = (AhtProblemSnapshot) readAgvModelRailConfiguration();
            // The reader is bound to the pool captured above. Parking types are copied from the
            // configuration snapshot into the reader's snapshot before the database read.
            AhtSnapshotReader dbReader = new AhtSnapshotReader(_agvPoolGkey);
            dbReader.getSnapshot().setParkingTypes(snapshot.getParkingTypes());
            IAhtModel modelData = dbReader.readModelFromDatabase();
            snapshot.setSnapshotTime(modelData.getSnapshotTime());
            snapshot.setMoves(modelData.getMoves());
            // Each move's kind is replaced by the configuration snapshot's move kind with the same
            // name key, so moves refer to the snapshot's own kind objects.
            for (IAhtMove move : snapshot.getMoves()) {
                move.setMoveKind(snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
            }
            snapshot.setWorkers(modelData.getWorkers());
            snapshot.setZones(modelData.getZones());

            // Expects exactly one move: kind RDSC for unit TEST0000010, starting at a RAIL_TZ
            // waypoint and ending at a LANDSIDE transfer position.
            assertTrue("The number of moves admin   adminis not equal to 1",
                    snapshot.getMoves().size() == 1);
            IAhtMove agvMove = snapshot.getMoves().iterator().next();
            assertTrue("The move kind is not rail discharge",
                    agvMove.getMoveKind().getNameKey().equals("RDSC"));
            assertTrue("The container is not 'TEST0000010'",
                    agvMove.getJobId().equals("TEST0000010"));
            assertTrue("The start waypoint is not of type RAIL_CRANE",
                    agvMove.getStartWaypoint().getAgvWaypointType() == AhtWaypointTypeEnum.RAIL_TZ);
            assertTrue("The end waypoint is not of type LANDSIDE",
                    agvMove.getEndWaypoint().getTransferPositionType() == ZoneLocationGroupType.LANDSIDE);

            long timeNowmillis = ArgoUtils.timeNowMillis();
            // The estimated crane move time must lie before now. The second check compares it with
            // now plus 180000 ms, which is three minutes; a crane time of 10:02 passes against a
            // now of 10:00 plus three minutes, which is 10:03.
            long emtInMillis = agvMove.getEstimatedCraneMoveTime().getTime();

            LOGGER.info("Time Now[" + getFormattedDate(timeNowmillis) + "]");
            LOGGER.info("Crane EMT[" + getFormattedDate(emtInMillis) + "]");
            assertTrue("Crane EMT is greater than current time[Time now=" +
                            getFormattedDate(timeNowmillis) + "],[Crane EMT=" +
                            getFormattedDate(emtInMillis),
                    (timeNowmillis > emtInMillis));
            assertTrue("Crane EMT is greater than 3 minutes + the current time[Time after 3 mins=" +
                            getFormattedDate(timeNowmillis + 180000) + "],[Crane EMT=" +
                            getFormattedDate(emtInMillis),
                    (timeNowmillis + 180000 > emtInMillis));

            // Exactly one worker, named AGV01, is expected in the merged snapshot.
            assertTrue("The number of workers is not equal to 1",
                    snapshot.getWorkers().size() == 1);
            assertTrue("The worker is not AGV01",
                    snapshot.getWorkers().iterator().next().getNameKey().equals("AGV01"));

        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
        finally {
            endHibernate();
        }
    }

    /**
     * Formats epoch milliseconds as year-month-day and 24-hour time in the JVM default time zone,
     * for log and assertion messages.
     */
    private String getFormattedDate(long inTimeMillis){
        return DateFormatUtils.format(inTimeMillis, "yyyy-MM-dd HH:mm:ss");
    }

    protected BasicRailDschJobTestData initializeTestData() {
        BasicRailDschJobTestData testData = BasicRailDschJobTestData.getDefaultData();
        assertNotNull(testData);
        return testData;
    }

    /**
     * Reads the Groovy source from the test resource file and stores it as a global-scope LIBRARY
     * extension. It uses the name that readAgvModelRailConfiguration searches for.
     */
    private void createAgvModelConfigurationCodeExtension() {
        UserContext userContext = getTestUserContext();

        String groovy = TestFileUtils.getFileContentsAsString(READ_CONFIGURATION_LIBRARY_FILE);
        LOGGER.debug(groovy);

        ExtensionTestUtils.createOrUpdateExtension(userContext,
                "LIBRARY", ExtensionLanguageEnum.GROOVY,
                READ_CONFIGURATION_LIBRARY_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
    }

    /**
     * Looks up the library by name and asks the extension class provider for its instance. A
     * missing extension throws a NO_ACTIVE_EXTENSION BizViolation. An instance that is not an
     * IAgvModelConfigurationReader yields null, and the test then fails when it dereferences the
     * snapshot.
     */
    public IAhtProblemSnapshot readAgvModelRailConfiguration() throws BizViolation {

        IExtension extension = Extension.findLibrary(ContextHelper.getThreadUserContext(),
                                    "AgvModelRailConfigurationReader");

        Object extensionClassInstance = null;
        if (extension != null) {
            IExtensionClassProvider extensionClassProvider =
                    (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);

            if (extensionClassInstance instanceof IAgvModelConfigurationReader) {
                IAgvModelConfigurationReader library = (IAgvModelConfigurationReader)extensionClassInstance;
                return library.readAgvModelConfiguration();
            }

        } else {
            throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION,
                    null, "AgvModelRailConfigurationReader");
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(AgvReadingRailMovesSaTestSuite.class);
    /**
     * Must match the literal that readAgvModelRailConfiguration passes to findLibrary.
     */
    private final String READ_CONFIGURATION_LIBRARY_NAME = "AgvModelRailConfigurationReader";
    private final static String READ_CONFIGURATION_LIBRARY_FILE = "extension/system/agv/rail/AgvRailModelConfigurationReader.groovy";
    /**
     * Set during data preparation in the first session and passed to AhtSnapshotReader in the
     * second.
     */
    private Serializable _agvPoolGkey;
    private static final String YARD_MODEL_CODE = "45002C";
}
