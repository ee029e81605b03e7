package com.talbero.control.integration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.providers.AbstractDriveDataProvider;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.EciDriveDataProvider;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.emulation.BaseEciEmulationTestCase;
import com.talbero.control.esb.teams.emulation.TeamsDriveTimeEmulationHelperEnhanced;
import com.talbero.control.esb.util.EsbTestHelper;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.BinBackedAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcAgvWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This abstract class is the base for ECI drive time emulation tests - the idea being to test ECI drive times against
 * their N4 equivalents. The concrete test cases for this base are in the same package and cover yard, dsch and load
 * jobs. They are skipped unless ECI is initialized.
 */
public abstract class EciDriveTimeEmulationBaseTestCase extends BaseTeamsEciEmulationTestCase {

    /**
     * Set by runEmulationHelper. Every N4 drive time goes through it.
     */
    protected TeamsDriveTimeEmulationHelperEnhanced _dteh;
    protected IAgvWorker _agvWorker;


    /**
     * Waypoints not built for a queue type stay null. Origin fields are null for DISCH,
     * destination fields for LOAD, and the QC waypoint for YARD.
     */
    private WorkInstruction _testWI;
    protected BaseSingleCntrMoveTestData _testData;
    private WqTypeEnum _wqType;
    private IAgvWaypoint _agvWaypoint;
    private IAgvWaypoint _qcWaypoint;
    private IAgvWaypoint _destinationWsTpWaypoint;
    private IAgvWaypoint _originWsTpWaypoint;
    private IAgvWaypoint _destinationWsTzWaypoint;
    private IAgvWaypoint _originWsTzWaypoint;
    private static final String WATERSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_WATERSIDE";
    private static final String QUAYSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_QUAYSIDE";

    /**
     * The same model code is used by setup, by the emulation helper and by the concrete tests.
     */
    protected static final String YARD_MODEL_CODE = "39184";


    /**
     * @param inS test case name
     */
    public EciDriveTimeEmulationBaseTestCase(@NotNull String inS) {
        super(inS);
    }


    public IAgvWaypoint getAgvWaypoint() {
        return _agvWaypoint;
    }

    public IAgvWorker getAgvWorker() {
        return _agvWorker;
    }

    public IAgvWaypoint getQcWaypoint() {
        return _qcWaypoint;
    }

    public IAgvWaypoint getWiDestinationWsTpWaypoint() {
        return _destinationWsTpWaypoint;
    }

    public IAgvWaypoint getWiDestinationWsTzWaypoint() {
        return _destinationWsTzWaypoint;
    }

    public IAgvWaypoint getWiOriginWsTpWaypoint() {
        return _originWsTpWaypoint;
    }

    public IAgvWaypoint getWiOriginWsTzWaypoint() {
        return _originWsTzWaypoint;
    }

    /**
     * _dteh is null until runEmulationHelper has run.
     */
    protected double getN4DriveTime(IAgvWaypoint inWayPoint1, IAgvWaypoint inWayPoint2) {
        return _dteh.getN4DriveTime(_agvWorker, inWayPoint1, inWayPoint2);
    }

    /**
     * A BizViolation fails the test, so the 0.0 start value is never returned.
     */
    protected double getEciDriveTime(IAgvWaypoint inWaypoint1, IAgvWaypoint inWaypoint2, CheJobStepStateEnum inJobStep) {
        double retVal = 0.0;
        try {
            // The bean is looked up by name on every call.
            IDriveTimeManager eciDtm = (IDriveTimeManager) Roastery.getBean("eciDriveTimeManager");
            retVal = eciDtm.getDriveTime(_agvWorker, inWaypoint1, inWaypoint2, inJobStep);
            LOGGER.info("ECI test drive time from " + inWaypoint1.getNameKey() + " to " + inWaypoint2.getNameKey()
                    + " is " + retVal);
        } catch (BizViolation bv) {
            fail(bv.getMessage());
        }
        return retVal;
    }


    /**
     * The steps run in this order because each needs the one before it. setData fills _testData
     * and the waypoints, activateAgvAutoDispatch reads _testData, and runMainTestMethod needs
     * _dteh from runEmulationHelper.
     */
    @Override
    protected void runTest() {
        // This returns before any setup when ECI is not initialized, so no yard, data or waypoints
        // are created.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        setLoggerLevels(Level.DEBUG);
        setData();
        activateAgvAutoDispatch();
        runEmulationHelper();
        runMainTestMethod();
        setLoggerLevels(Level.INFO);
    }

    /**
     * Sub-class should return apt test data initializer.
     *
     * @return a test data object
     */
    protected BaseSingleCntrMoveTestData getData() {
        return null;
    }

    /**
     * Runs last in runTest, after waypoints, the AGV worker, _dteh and both ECI caches are ready.
     */
    protected void runMainTestMethod() {
    }

    /**
     * Turns on AGV auto-dispatch for the point of work of the work queue used by this test and activates the
     * work queue.
     */
    private void activateAgvAutoDispatch() {
        startHibernateWithEciUser();
        ChePool agvPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAgvChePoolName());
        // The point of work may be null. In that case only the work queue is activated.
        PointOfWork pow = _testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
        if (pow != null && agvPool != null) {
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
        WorkQueue wq = _testData.getCarryWi().getWiWorkQueue();
        wq.setActive(true);
        // Pending changes are flushed before the session ends.
        HibernateApi.getInstance().flush();
        endHibernate();

    }

    /**
     * Creates up to two sets of waypoints: origin and destination (TZ and TP in WS) which are used by the concrete
     * test to find ECI drive times. Origin waypoints are not created for DISCH work queues, destination waypoints
     * are not created for LOAD work queues. The AGV position is set to each created TP in turn.
     */
    private void createWsTpWaypoints() {
        // For YARD queues both branches run. The AGV is placed at the origin TP and then moved to
        // the destination TP, so the destination position wins.
        if (needOriginWsTp()) {
            StackBlock originTz = getTzFromName(findWiOriginTzName());
            _originWsTzWaypoint = new BinBackedAgvWaypoint(originTz);
            AbstractBin originTp = getTpFromTz(originTz);
            _originWsTpWaypoint = new BinBackedAgvWaypoint(originTp);
            assertNotNull(_originWsTpWaypoint);
            LOGGER.debug("origin WS TP waypoint is " + _originWsTpWaypoint.getNameKey());
            // also set or re-set AGV Position - which both ECI and N4 use to make the AgvWorker object
            setAgvPosAndCreateAgvObjects(originTp);
        } else {
            LOGGER.debug("origin WS TP waypoint not assigned for this move type");
        }
        if (needDestinationWsTp()) {
            StackBlock destinationTz = getTzFromName(findWiDestinationTzName());
            _destinationWsTzWaypoint = new BinBackedAgvWaypoint(destinationTz);
            AbstractBin destinationTp = getTpFromTz(destinationTz);
            _destinationWsTpWaypoint = new BinBackedAgvWaypoint(destinationTp);
            assertNotNull(_destinationWsTpWaypoint);
            LOGGER.debug("destination WS TP waypoint is " + _destinationWsTpWaypoint.getNameKey());
            // also set or re-set AGV Position - which both ECI and N4 use to make the AgvWorker object
            setAgvPosAndCreateAgvObjects(destinationTp);
        } else {
            LOGGER.debug("destination WS TP waypoint not assigned for this move type");
        }
    }


    /**
     * Set AGV position according to tp in WS; create AgvWorker object and waypoint derived from it.
     *
     * @param inAgvPos tp to use as init AGV zone block.
     */
    private void setAgvPosAndCreateAgvObjects(AbstractBin inAgvPos) {
        // Each call replaces _agvWorker and _agvWaypoint, so only the last call's position is
        // kept.
        String carryCheName = _testData.getCarryCheName();
        Che agv = ControlTestUtils.initAgvChe(carryCheName);
        assertNotNull(agv);
        try {
            // doesn't set a move on the AGV - just puts it in a place somewhere from which the drive time will be
            // calculated...
            agv.setCheLastKnownLocPos(LocPosition.createYardPosition(
                    agv.getCheYard(), inAgvPos.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true));
            // The worker is built from the che's last known position, which is set just above.
            _agvWorker = AgvModelHelper.createAgvWorker(agv);
            assertNotNull(_agvWorker);
            // last waypoint used by emulated ECI and N4 drive time calculations
            _agvWaypoint = _agvWorker.getLastKnownWaypoint();
            assertNotNull(_agvWaypoint);
            LOGGER.debug("AGV waypoint is " + _agvWaypoint.getNameKey());
        } catch (BizViolation bv) {
            fail(bv.getMessage());
        }
    }


    /**
     * Creates QC waypoint based on work queue type, and QC and sub-lift che. (for DSCH and LOAD types of work
     * queue only).
     */
    private void createQcWaypoint() {
        // DISCH uses the fetch che and LOAD uses the put che. For any other queue type _qcWaypoint
        // stays null.
        if (WqTypeEnum.DISCH == _wqType) {
            _qcWaypoint = new QcAgvWaypoint(_testData.getFetchCheGkey(),
                    _testData.getFetchCheName(), _testWI.getWiWorkQueue().getWqName()
            );
            LOGGER.debug("QC waypoint is " + _qcWaypoint.getNameKey());
        } else if (WqTypeEnum.LOAD == _wqType) {
            _qcWaypoint = new QcAgvWaypoint(_testData.getPutCheGkey(),
                    _testData.getPutCheName(), _testWI.getWiWorkQueue().getWqName()
            );
            LOGGER.debug("QC waypoint is " + _qcWaypoint.getNameKey());
        }
    }

    /**
     * Examines the test data object, dynamically, looking for a destination TZ block name to work-with.
     * Not relevant for LOAD work queues.
     *
     * @return a fully-qualified TZ block name or null if not found.
     */
    private String findWiDestinationTzName() {
        if (!needDestinationWsTp()) {
            LOGGER.error("this method should not be used for this data type");
            return null;
        }

        // Data types other than the two listed give null.
        if (_testData instanceof BasicInterBlockJobTestData) {
            return ((BasicInterBlockJobTestData) _testData).getDestinationAscBlockTzName();
        } else if (_testData instanceof BasicVesselDschOnAgvJobTestData) {
            return ((BasicVesselDschOnAgvJobTestData) _testData).getDestinationAscBlockTzName();
        }

        return null;
    }

    /**
     * Examines the test data object, dynamically, looking for a origin TZ block name to work-with.
     * Not relevant for DISCH work queues.
     *
     * @return a fully-qualified TZ block name or null if not found.
     */
    private String findWiOriginTzName() {
        if (!needOriginWsTp()) {
            LOGGER.error("this method should not be used for this data type");
            return null;
        }

        // Data types other than the two listed give null.
        if (_testData instanceof BasicInterBlockJobTestData) {
            return ((BasicInterBlockJobTestData) _testData).getOriginAscBlockTzName();
        } else if (_testData instanceof BasicVesselLoadJobTestData) {
            return ((BasicVesselLoadJobTestData) _testData).getOriginAscBlockTzName();
        }

        return null;
    }

    /**
     * This is true for every queue type except LOAD, including YARD.
     */
    private boolean needDestinationWsTp() {
        return WqTypeEnum.LOAD != _wqType ? true : false;
    }

    /**
     * This is true for every queue type except DISCH, including YARD.
     */
    private boolean needOriginWsTp() {
        return WqTypeEnum.DISCH != _wqType ? true : false;
    }

    /**
     * Creates and runs the drive time emulation helper, then waits for the ECI drive data provider cache.
     */
    protected void runEmulationHelper() {
        changeModelForYard1111(YARD_MODEL_CODE);
        startHibernateWithEciUser();
        _dteh = ControlTestUtils.createAndRunTeamsDriveTimeEmulationHelper();
        awaitEciDriveDataProviderCacheReady();
        endHibernate();
    }


    /**
     * This is the first part of a set of setup operations needed by derived classes: it sets up the yard, ches,
     * units and test data, then creates the waypoints.
     */
    protected void setData() {
        // The yard model is switched before any session opens. The emulation helper and the
        // concrete tests switch to the same code before their own work.
        changeModelForYard1111(YARD_MODEL_CODE);
        try {
            startHibernateWithEciUser();
            // Moves and history are purged first so that moves left by an earlier run don't join
            // this one.
            purgeMovesAndHistory();
            // ASC blocks so test can work for vessel - ASC - QC, etc. moves
            ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01");
            ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", null, "ASC02");
            // now configure for different work types like DSCH, LOAD, YARD
            _testData = getData();
            _testData.initYardAndChes();
            _testData.initUnits();
            _testWI = _testData.getCarryWi();
            assertNotNull(_testWI);
            assertNotNull(_testWI.getWiWorkQueue());
            _wqType = _testWI.getWiWorkQueue().getWqType();
            // YARD queues get the plain layout; every other queue type gets the layout with
            // parallel buffers.
            if (WqTypeEnum.YARD == _wqType) {
                ControlTestUtils.layoutYard();
            } else {
                ControlTestUtils.layoutYardWithParallelBuffers();
            }
            // The first session ends before the waypoints are built in a second session.
            endHibernate();

            // The lower part of this setup procedure is what creates the waypoints which are used by
            // drive time methods
            startHibernateWithEciUser();
            createWsTpWaypoints();
            createQcWaypoint();
            endHibernate();

        } catch (BizViolation bv) {
            fail(bv.getMessage());
        }
    }


    private static AbstractBin getTpFromTz(StackBlock inTz) {
        // The first ABM_STACK descendant is used as the TP. An empty list makes get(0) throw
        // before the second assertion.
        List<AbstractBin> tps = inTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        assertNotNull(tps);
        assertNotNull(tps.get(0));
        return tps.get(0);
    }

    private static StackBlock getTzFromName(String inTzName) {
        // The block is created with the default wheeled TZ field changes if it does not exist yet.
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName,
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        assertNotNull(tz);
        return tz;
    }

    public static YardBinModel getYardBinModel() {
        Yard yard = ContextHelper.getThreadDefaultYard();
        assertNotNull(yard);
        YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        assertNotNull(yardBinModel);
        return yardBinModel;
    }

    protected static void setLoggerLevels(Level inLevel) {
        LOGGER.setLevel(inLevel);
        Logger.getLogger(AbstractDriveDataProvider.class).setLevel(inLevel);
        Logger.getLogger(BaseEciEmulationTestCase.class).setLevel(inLevel);
        Logger.getLogger(BaseTeamsEciEmulationTestCase.class).setLevel(inLevel);
        Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
        Logger.getLogger(ControlTestUtils.class).setLevel(inLevel);
        Logger.getLogger(EciDriveDataProvider.class).setLevel(inLevel);

        // The concrete suites are listed here so that their logging follows runTest's level too.
        Logger.getLogger(EciDriveTimeEmulationDschSaTestSuite.class).setLevel(inLevel);
        Logger.getLogger(EciDriveTimeEmulationLoadSaTestSuite.class).setLevel(inLevel);
        Logger.getLogger(EciDriveTimeEmulationYardSaTestSuite.class).setLevel(inLevel);

        Logger.getLogger(EsbTestHelper.class).setLevel(inLevel);
        Logger.getLogger(TeamsDriveTimeEmulationHelperEnhanced.class).setLevel(inLevel);

    }

    /**
     * Both bounds are exclusive: 0.0 and 100.0 fail, 42.5 passes.
     */
    protected void assertDriveTimeInValidRange(double inDriveTime) {
        assertTrue(inDriveTime > 0.0 && inDriveTime < 100.0);
    }


    /**
     * Makes sure that the drive data cache subsystem has been initialized and is in a stable state ("READY") in order
     * to run tests against it. Polls the waterside and quayside caches once per second until both are ready.
     */
    protected void awaitEciDriveDataProviderCacheReady() {
        // The loop polls both caches once a second with no timeout. A status of null counts as not
        // ready. If the thread is interrupted, the loop ends and the method goes on without both
        // caches being READY.
        startHibernateWithEciUser();
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - waiting for ECI drive data provider cache ready...");
        EciDriveDataProvider dataProvider = getEciDriveDataProvider();
        EciDriveDataProvider.CacheStatus watersideStatus = dataProvider.getDriveDataCacheStatus(WATERSIDE_CACHE_NAME);
        EciDriveDataProvider.CacheStatus quaysideStatus = dataProvider.getDriveDataCacheStatus(QUAYSIDE_CACHE_NAME);
        while (!EciDriveDataProvider.CacheStatus.READY.equals(watersideStatus)
                || !EciDriveDataProvider.CacheStatus.READY.equals(quaysideStatus)) {
            try {
                Thread.sleep(1000);
                watersideStatus = dataProvider.getDriveDataCacheStatus(WATERSIDE_CACHE_NAME);
                quaysideStatus = dataProvider.getDriveDataCacheStatus(QUAYSIDE_CACHE_NAME);
            } catch (InterruptedException e) {
                break;
            }
        }
        LogUtils.forceLogAtInfo(LOGGER, "cache ops - ECI drive data provider cache is ready");
        endHibernate();
    }

    /**
     * Get the EciDriveDataProvider bean.
     *
     * @return an ECI drive data provider bean.
     */
    protected static EciDriveDataProvider getEciDriveDataProvider() {
        return (EciDriveDataProvider) Roastery.getBean("eciDriveDataProvider");
    }


    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationBaseTestCase.class);
}
