package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dtm.EciDriveTimeManager;
import com.talbero.control.business.dtm.providers.AbstractDriveDataProvider;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.BaseEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.parking.ParkingDeckerDataProvider;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EciDriveTimeEmulationBaseTestCase extends AutomationEciEmulationTestCase {


    protected static final String YARD_MODEL_CODE = "39184";


    protected AutoDbDriveTimeEmulationHelper _dteh;
    protected IAhtWorker _agvWorker;
    protected BaseSingleCntrMoveTestData _testData;

    /**
     * Constructor
     *
     * @param inS The test method name (per JUnit)    *
     */
    public EciDriveTimeEmulationBaseTestCase(@NotNull String inS) {
        super(inS);
    }

    public IAhtWaypoint getAgvWaypoint() {
        return _agvWaypoint;
    }

    public IAhtWorker getAgvWorker() {
        return _agvWorker;
    }


    public IAhtWaypoint getQcWaypoint() {
        return _qcWaypoint;
    }

    public IAhtWaypoint getWiDestinationWsTpWaypoint() {
        return _destinationWsTpWaypoint;
    }

    public IAhtWaypoint getWiDestinationWsTzWaypoint() {
        return _destinationWsTzWaypoint;
    }

    public IAhtWaypoint getWiOriginWsTpWaypoint() {
        return _originWsTpWaypoint;
    }

    public IAhtWaypoint getWiOriginWsTzWaypoint() {
        return _originWsTzWaypoint;
    }

    /**
     * Calls the N4 Algorithm Drive Time Method
     *
     * @param inWayPoint1
     * @param inWayPoint2
     * @return Drive Time Value
     */
    protected double getN4DriveTime(@NotNull IAhtWaypoint inWayPoint1, @NotNull IAhtWaypoint inWayPoint2, @NotNull CheJobStepStateEnum inJobStep) {

        return _dteh.getN4DriveTime(_agvWorker, inWayPoint1, inWayPoint2, inJobStep);
    }

    /**
     * Gets DriveTime using the default job step.
     *
     * @param inWayPoint1
     * @param inWayPoint2
     */
    protected double getN4DriveTime(@NotNull IAhtWaypoint inWayPoint1, @NotNull IAhtWaypoint inWayPoint2) {
        return _dteh.getN4DriveTime(_agvWorker, inWayPoint1, inWayPoint2);
    }

    /**
     * Calls Step 3 (PBEnabledECI) Drive Time Method
     *
     * @param inWaypoint1  Drive Time Method from Waypoint
     * @param inWaypoint2  Drive Time Method to Waypoint
     * @param inJobStepVal Job Step
     * @return Drive Time Value
     */
    protected double getEciDriveTime(@NotNull IAhtWaypoint inWaypoint1, @NotNull IAhtWaypoint inWaypoint2, @NotNull CheJobStepStateEnum inJobStepVal) {
        double retVal = 0;
        try {
            // A BizViolation fails the test, so a drive time of 0 is never returned as a real
            // result.
            retVal = getEciDtm().getDriveTime(_agvWorker, inWaypoint1, inWaypoint2, inJobStepVal);
            LOGGER.info("ECI test drive time from " + inWaypoint1.getNameKey() + " to " + inWaypoint2.getNameKey() + " is " + retVal);
        } catch (BizViolation bv) {
            fail(bv.getMessage());
        }
        return retVal;
    }

    /**
     * Helper to automate retrieval of the DriveTimeManager for PBEnabled ECI
     *
     * @return The IDriveTimeManager instance managing drive times for the PB Enabled ECI providers
     */
    protected IDriveTimeManager getEciDtm() {
        // The bean name must match the registered PB-enabled ECI drive time manager, otherwise the
        // lookup fails.
        return (IDriveTimeManager) Roastery.getBean("pbEnabledEciDriveTimeManager");
    }


    /**
     * Run the workflow for drive time emulation test
     * <p/>
     * Helper: Utility class to encapsulate the behavior needed by all drive time emulation tests. And providing extension points for calling class to call during the test.
     * <p/>
     * 1: Sets data - It creates test data for the the test cases.
     * 2: Activates AGV auto dispatch
     * 3: Runs emulation helper - This involves creation of cache
     * 4: Runs main test method - the actual test case
     */
    protected void runDriveTimeEmulationTest() {

        // The sequence below depends on its order. setData fills _testData, _testWI and _wqType,
        // and both activateAgvAutoDispatch and runEmulationHelper read them. Levels go back to
        // INFO only when every step returns normally.
        setLoggerLevels(Level.DEBUG);

        //1. Setup data for test
        setData();

        //2. Activate AGV
        activateAgvAutoDispatch();

        //3. Run emulation helper
        runEmulationHelper();

        //4. Run the actual test method
        runMainTestMethod();

        setLoggerLevels(Level.INFO);

    }

    /**
     * Should be overridden by subclasses to provide data for test
     */
    protected BaseSingleCntrMoveTestData getData() {
        // Subclasses must override this and return non-null data, because setData calls
        // initYardAndChes on the result without a check.
        return null;
    }

    /**
     * Should be overridden by subclasses to implement the actual test
     */
    protected void runMainTestMethod() {

    }


    protected void activateAgvAutoDispatch(){
    	startHibernateWithEciUser();
        ChePool agvPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
        // The POW is reached through the work shift and may be absent. In that case the queue is
        // still activated, but ownership and A4 dispatch mode are not set.
        PointOfWork pow = _testData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
        if (pow != null && agvPool != null) {
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
        WorkQueue wq = _testData.getCarryWi().getWiWorkQueue();
        wq.setActive(true);
        
        // The flush writes the pool, dispatch mode and active flag before the session ends, so the
        // later emulation steps can read them.
        HibernateApi.getInstance().flush();
        
    	endHibernate();
    }

    /**
     * Helper method to create AhtWorker and AhtWaypoints for objects at the origin/destination WS TP.
     * The method creates AHT objects for the origin WS TP and the destination WS TP. The method assumes data has already been created.
     */
    private void createWsTpWaypoints() {


        if (needOriginWsTp()) {

            //Find TZ block from WI
            StackBlock originTz = findWiOriginTz();
            assertNotNull(originTz);

            _originWsTzWaypoint = new BinBackedAhtWaypoint(originTz);


            //Find TP from TZ
            AbstractBin originTp = getTpFromTz(originTz);

            _originWsTpWaypoint = new BinBackedAhtWaypoint(originTp);
            assertNotNull(_originWsTpWaypoint);
            LOGGER.debug("origin WS TP waypoint is " + _originWsTpWaypoint.getNameKey());

            setAgvPosAndCreateAgvObjects(originTp);

        } else {
            LOGGER.debug("origin WS TP waypoint not assigned for this move type");
        }

        if (needDestinationWsTp()) {

            //Find TZ block from WI
            StackBlock destinationTz = findWiDestinationTz();
            assertNotNull(destinationTz);

            _destinationWsTzWaypoint = new BinBackedAhtWaypoint(destinationTz);

            //Find TP from TZ
            AbstractBin destinationTp = getTpFromTz(destinationTz);

            _destinationWsTpWaypoint = new BinBackedAhtWaypoint(destinationTp);
            assertNotNull(_destinationWsTpWaypoint);
            LOGGER.debug("destination WS TP waypoint is " + _destinationWsTpWaypoint.getNameKey());

            // When both origin and destination are needed, this second call replaces the AGV
            // worker and waypoint set for the origin TP, so the AGV ends up at the destination TP.
            // LOAD leaves it at the origin TP and DISCH at the destination TP.
            setAgvPosAndCreateAgvObjects(destinationTp);

        } else {
            LOGGER.debug("destination WS TP waypoint not assigned for this move type");
        }
    }

    /**
     * creates the worker and waypoint for an AGV in a give position
     *
     * @param inAgvPos
     */
    private void setAgvPosAndCreateAgvObjects(AbstractBin inAgvPos) {
        Che agv = _testData.getCarryChe();

        assertNotNull(agv);

        //Create location position for the AGV.
        try {
            // The AGV is placed on the TP bin by name as a 20-foot position. The worker built next
            // takes its last known waypoint from this position.
            agv.setCheLastKnownLocPos(LocPosition.createYardPosition(agv.getCheYard(), inAgvPos.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true));
        		
            //Create AGV worker and store it
            _agvWorker = AgvModelHelper.createAgvWorker(agv);
            assertNotNull(_agvWorker);

            //Create AHT Waypoint from AGV worker and store it
            _agvWaypoint = _agvWorker.getLastKnownWaypoint();
            assertNotNull(_agvWaypoint);
            LOGGER.debug("AGV waypoint is " + _agvWaypoint.getNameKey());

        } catch (BizViolation bv) {
            fail(bv.getMessage());
        }

    }


    private void createQcWaypoint() {

        // A discharge takes the container from the fetch CHE and a load hands it to the put CHE,
        // so the QC waypoint is keyed on that CHE. For YARD queues no QC waypoint is built and
        // getQcWaypoint returns null.
        if (WqTypeEnum.DISCH == _wqType) {
            _qcWaypoint = new QcWorkQueueAhtWaypoint(_testWI.getWiWorkQueue().getPrimaryKey(), _testWI.getWiWorkQueue().getWqName(), _testData.getFetchCheGkey(), _testData.getFetchCheName());
            LOGGER.debug("QC waypoint is " + _qcWaypoint.getNameKey());
        } else if (WqTypeEnum.LOAD == _wqType) {
            _qcWaypoint = new QcWorkQueueAhtWaypoint(_testWI.getWiWorkQueue().getPrimaryKey(), _testWI.getWiWorkQueue().getWqName(), _testData.getPutCheGkey(),_testData.getPutCheName());
            LOGGER.debug("QC waypoint is " + _qcWaypoint.getNameKey());
        }
    }

    /**
     * Find TZ block for the destination from the work instruction
     *
     * @return TZ for the destination from the work instruction
     */
    @Nullable
    private StackBlock findWiDestinationTz() {
        if (!needDestinationWsTp()) {
            LOGGER.error("this method should not be used for this data type");
            return null;
        }

        return _testData.getDestinationWsTzBlock();
    }


    /**
     * Find TZ block for the origin from the work instruction
     *
     * @return TZ for the origin from the work instruction
     */
    @Nullable
    private StackBlock findWiOriginTz() {

        if (!needOriginWsTp()) {
            LOGGER.error("this method should not be used for this data type");
            return null;
        }

        

        return _testData.getOriginWsTzBlock();
    }

    /**
     * Whether the destination WS TP is relevant for this data type
     *
     * @return true if the data type has a different destination WS TP waypoint
     */
    private boolean needDestinationWsTp() {
        // LOAD work has no destination WS TP, so only the origin transfer zone gets waypoints.
        // Every other queue type, YARD included, needs one.
        return (WqTypeEnum.LOAD == _wqType ? false : true);
    }

    /**
     * Whether the origin WS TP is relevant for this data type
     *
     * @return true if the data type has a different origin WS TP waypoint
     */
    private boolean needOriginWsTp() {
        // DISCH work has no origin WS TP. For YARD work both this and needDestinationWsTp are
        // true, so both TZ/TP waypoint pairs are built.
        return (WqTypeEnum.DISCH == _wqType ? false : true);
    }


    /**
     * Change model and run the AutoDb drive time emulation helper setup.
     * NB: assumes test data has already been created.
     */
    protected void runEmulationHelper() {

        //Change model if please
        changeModelForYard1111(getYardModelCode());


        //Wait for the qc work queue status update to finish
        startHibernateWithEciUser();

        WorkQueue wq = _testWI.getWiWorkQueue();
        AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);
        // Only vessel DISCH/LOAD queues get a qc_work_queue_status row. The helper must not start
        // until that row shows WORKING, and waitForAutoDbQueryResult also asserts that exactly one
        // row matched.
        if (LocTypeEnum.VESSEL.equals(wq.getWqPosLocType())
                && (WqTypeEnum.DISCH.equals(wq.getWqType()) || WqTypeEnum.LOAD.equals(wq.getWqType()))) {
            String query = String.format("select * from qc_work_queue_status where work_queue='%s' and wq_status='%s'",
                    autoDbWqId.toString(), "WORKING");
            waitForAutoDbQueryResult(query, WAIT_MAX_WAIT_MILLIS);
        }

        //Run Emulation helper
        _dteh = ControlTestUtils.createAndRunAutoDbDriveTimeEmulationHelper();
        // Drive time queries are only meaningful after the ECI provider cache has loaded, so this
        // blocks for up to CACHE_INITIALIZATION_TIMEOUT seconds before the session closes.
        awaitEciDriveDataProviderCacheReady();
        endHibernate();

    }

    /**
     * Creates test data
     */
    protected void setData() {


        // Change model if please
        changeModelForYard1111(getYardModelCode());

        try {

            startHibernateWithEciUser();

            //Cleanup test data
            purgeMovesAndHistory();

            // Work queues and the parallel buffers block from earlier runs are removed first.
            // layoutYardWithParallelBuffers and the data builders then start from an empty state.
            ControlTestUtils.purgeAllWorkQueues();

            ControlTestUtils.deleteParallelBuffersBlock();

            //Initialize blocks
            initBlocks();


            // Initialize test data
            _testData = getData();

            // Create yard and AGVs
            _testData.initYardAndChes();

            //Create containers and work instruction
            _testData.initUnits();

            _testWI = _testData.getCarryWi();

            assertNotNull(_testWI);
            assertNotNull(_testWI.getWiWorkQueue());

            // The queue type decides which waypoints are built, which layout is used, and whether
            // the AutoDb status wait happens.
            _wqType = _testWI.getWiWorkQueue().getWqType();

            //Layout yard
            layoutYard();

            endHibernate();

            // Waypoints are built in a new session, after the session that created the units and
            // laid out the yard has ended. This way the TZ blocks and their TP bins come from the
            // finished layout.
            startHibernateWithEciUser();

            // Create WP waypoints associated with this test
            createWsTpWaypoints();

            //Create QC waypoint
            createQcWaypoint();

            endHibernate();
        } catch (BizViolation bv) {
            fail(bv.getMessage());
        }
    }

    /**
     * Returns the YardModelCode for the yard model to be used for the test
     * By default the base yard model is used.
     */

    protected String getYardModelCode(){
    	// Subclasses override this to run against another yard model. The default applies to both
    	// setData and runEmulationHelper.
    	return YARD_MODEL_CODE;
    	
    }

    /**
     * Override this method to create additional blocks for a test's yard model.
     */
    protected void initBlocks() {
        //Create ASC blocks and assign ASC ChE for the block.
        ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01");

        ControlTestUtils.initAscBlockAndChe("02ASC", "02WS", null, "ASC02");
    }

    /**
     * Layout yard
     *
     * @throws BizViolation
     */
    protected void layoutYard() throws BizViolation {
        // YARD moves use the plain layout. Vessel moves get the parallel buffers layout.
        if (WqTypeEnum.YARD == _wqType) {
            ControlTestUtils.layoutYard();
        } else {
            ControlTestUtils.layoutYardWithParallelBuffers();
        }
    }

    private static void waitForAutoDbQueryResult(@NotNull String inSqlStatement, long inMaxWaitMillis) {
        Collection queryResult = new AutoDbEcsTestMethods().waitForQueryResult(inSqlStatement, inMaxWaitMillis);
        assertTrue("queryResult size should be 1", queryResult.size() == 1);

    }

    /**
     * There should be one TP with only one slot, created under the Tz.
     *
     * @return the TP under the TZ specified.
     */
    private static AbstractBin getTpFromTz(StackBlock inTz) {

        // Only the first ABM_STACK descendant is used, which is why each TZ is expected to hold a
        // single TP.
        List<AbstractBin> tps = inTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));

        assertNotNull(tps);
        assertNotNull(tps.get(0));

        return tps.get(0);
    }

    /**
     * Finds or creates a wheeled TZ block with the given name.
     *
     * @param inTzName The name of the tz to be obtained.
     * @return the TZ with the given name.
     */
    private static StackBlock getTzFromName(String inTzName) {

        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

        assertNotNull(tz);

        return tz;
    }

    @NotNull
    public static YardBinModel getYardBinModel() {
        final Yard yard = ContextHelper.getThreadDefaultYard();
        assertNotNull(yard);
        // The thread default yard must already have a bin model; both lookups are asserted
        // non-null.
        final YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        assertNotNull(yardBinModel);
        return yardBinModel;
    }

    /**
     * utility method to set logging levels of the test classes and their components.
     * In the generic (calling) test helper lower levels of logging should be on at that method level and should not be set at the individual test method level.
     *
     * @param inLevel The level to set all loggers to - use Log4j levels
     */
    protected static void setLoggerLevels(Level inLevel) {

        //Set logger level for base class
        LOGGER.setLevel(inLevel);

        // Log4j loggers are global per class, so these levels outlast the test. That is why
        // runDriveTimeEmulationTest sets DEBUG at the start and INFO at the end.
        Logger.getLogger(AbstractDriveDataProvider.class).setLevel(inLevel);
        Logger.getLogger(AutoDbDriveTimeEmulationHelper.class).setLevel(inLevel);
        Logger.getLogger(AutomationEciEmulationTestCase.class).setLevel(inLevel);
        Logger.getLogger(BaseEciEmulationTestCase.class).setLevel(inLevel);
        Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
        Logger.getLogger(ControlTestUtils.class).setLevel(inLevel);
        Logger.getLogger(PbEnabledEciDriveDataProvider.class).setLevel(inLevel);


        //Set logger level for subclasses
        Logger.getLogger(EciDriveTimeEmulationDschSaTestSuite.class).setLevel(inLevel);
        Logger.getLogger(EciDriveTimeEmulationLoadSaTestSuite.class).setLevel(inLevel);
        Logger.getLogger(EciDriveTimeEmulationYardSaTestSuite.class).setLevel(inLevel);

        //Set logger level for the drive time manager
        Logger.getLogger(EciDriveTimeManager.class).setLevel(inLevel);

        //Set logger level for common utils
        Logger.getLogger(EsbTestUtils.class).setLevel(inLevel);

        //Set logger level for parking decker data provider
        Logger.getLogger(ParkingDeckerDataProvider.class).setLevel(inLevel);

    }

    /**
     * Asserts drive time is in valid range [0..100]
     *
     * @param inDriveTime The drive time value
     */
    protected void assertDriveTimeInValidRange(double inDriveTime) {
        assertTrue(isDriveTimeInValidRange(inDriveTime));
    }

    /**
     * Asserts drive time is not in valid range [0..100]
     *
     * @param inDriveTime The drive time value
     */
    protected void assertDriveTimeNotInValidRange(double inDriveTime) {
        assertFalse(isDriveTimeInValidRange(inDriveTime));
    }

    private static boolean isDriveTimeInValidRange(double inDriveTime) {
        // Both bounds are inclusive, so 0.0 and 100.0 pass while 100.01 and -0.5 do not. NaN fails
        // both comparisons and counts as out of range.
        return ((inDriveTime >= 0) && (inDriveTime <= 100));
    }


    @Override
    protected void awaitEciDriveDataProviderCacheReady() {
        ControlTestUtils.awaitEciDriveDataProviderCacheReady(CACHE_INITIALIZATION_TIMEOUT);
    }
    
    protected void awaitQcWorkQueueStatusRecord() {
        final long inTimeOutInSeconds = CACHE_INITIALIZATION_TIMEOUT;

    	WorkQueue workQueue = _testData.getCarryWi().getWiWorkQueue();
    	assertNotNull(workQueue);
    	AutoDbWqId autoDbWqId = AutoDbWqId.of(workQueue);
    	
        long begin = ArgoUtils.timeNowMillis();
        // This polls the AutoDb count once a second until at least one status record exists for
        // the queue. With the 60 second timeout below, it gives up after about 60000 ms.
        while (true) {
            Object objResultOfWorkqueueExist = AutoDbWorkInstructionUtil.sendSynchronousNotificationToAutoDb("vm://selectCountOfQcWqStatusFromN4Endpoint",
            		"work_instruction_status",
            		Collections.singletonMap("WORKQUEUE", autoDbWqId.toString()));
            
            List wqList = (List) objResultOfWorkqueueExist;
            Map<String, Object> mapExistingWq = (Map<String, Object>) (wqList != null ? wqList.get(0) : null);
            int numOfRecs = EciMessageAccessor.getEciMessageFieldValue(Integer.class, mapExistingWq, "COUNTQCWQSTATUS");

            if (numOfRecs > 0) {
                return;
            }

            long now = ArgoUtils.timeNowMillis();
            // CACHE_INITIALIZATION_TIMEOUT is in seconds, so 60 becomes 60000 ms here.
            long timeout = (inTimeOutInSeconds * 1000);
            if ((now - begin) > timeout) {
                fail("cache ops - ECI drive data provider did not initialize within " + timeout + " ms");
                return; // in case fail() doesn't throw an exception
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }


    protected ParkingSpotCompletionEvent runSolver(ParkingDeckerSolveContext inSolveContext) {
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(
        		getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(),
                inSolveContext,
                360000L); //Wait max 6 minutes for the solve method to complete
        // Any status other than SUCCESS fails the test, and the messages go into the failure text.
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + solveStatusEvent.getMessages());
        }

        assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());
        // The completion event is assumed to be a ParkingSpotCompletionEvent because the problem
        // type is AGV_PARKING_DECKER.
        return (ParkingSpotCompletionEvent) solveStatusEvent.getCompletionEvent();
    }

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationBaseTestCase.class);

    /**
     * Given in seconds, not milliseconds.
     */
    private static final long CACHE_INITIALIZATION_TIMEOUT = 60;
    /**
     * 200000 ms gives the AutoDb status query 200 seconds to return its row.
     */
    private static final long WAIT_MAX_WAIT_MILLIS = 200000L;

    private static final String WAIT_SQL_STATEMENT_FOR_WQ = "select * from qc_work_queue_status where work_queue='%s' and wq_status='%s'";

    private WorkInstruction _testWI;
    private WqTypeEnum _wqType;

    private IAhtWaypoint _agvWaypoint;
    private IAhtWaypoint _qcWaypoint;
    private IAhtWaypoint _destinationWsTpWaypoint;
    private IAhtWaypoint _originWsTpWaypoint;
    private IAhtWaypoint _destinationWsTzWaypoint;
    private IAhtWaypoint _originWsTzWaypoint;

    @Override
    @NotNull
    protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
        return AutoDbEmulationTestHelper.class;
    }

    @Override
    @NotNull
    protected String[] getCandidateEciAdapterTypes() {
        // The emulation is accepted for either the autodb or the teams adapter type.
        return new String[]{"autodb", "teams"};
    }
}
