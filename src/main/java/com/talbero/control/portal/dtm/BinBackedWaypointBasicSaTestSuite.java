/*
 * Sanity tests that ask a drive time manager built from the AGV model spreadsheet for drive times
 * between waypoints. setUp applies a yard model, creates a yard test scope from a yard file and
 * keeps a system user context for that yard. Each test opens a session with that context, resolves
 * stowage bins by their internal slot strings into BinBackedAhtWaypoint objects and closes the
 * session. It then queries the manager with a job step state and an origin and destination time.
 * Apart from the bin lookups, a test fails only if the manager throws BizViolation; the returned
 * time is logged, not checked.
 */
package com.talbero.control.portal.dtm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.ExcelBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.util.excel.ExcelHandlerInternal;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardTestScope;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.junit.BeforeClass;

/**
 * Basic sanity tests for Drive Time Manager working with Bin Backed Waypoints
 */

public class BinBackedWaypointBasicSaTestSuite extends BaseControlTestCase {

    private static final Logger LOGGER = Logger.getLogger(BinBackedWaypointBasicSaTestSuite.class);
    /**
     * Workbook from which every test builds its drive time manager.
     */
    public static final File AGV_MODEL_SPREADSHEET = new File("testdata/ilog/AGV_Scheduler/AGV_Data_Input.xlsm");

    /**
     * Yard file that setUp loads into the test scope under the id held in _agvYardId.
     */
    private final String _agvYardFile = new String("testdata/EuromaxYard/emax_all_blks_ig_eg_laid.nyd");
    private final String _agvYardId = new String("STW24");
    /**
     * System user context scoped to the test yard; every test starts its session with it, so the
     * bin lookups run in that yard's scope.
     */
    private UserContext _userContext;

    protected void setUp() throws Exception {
        super.setUp();

        // Internal Excel handling logs at DEBUG, while the outer handler and this class stay at
        // INFO.
        Logger.getLogger(ExcelHandlerInternal.class).setLevel(Level.DEBUG);
        Logger.getLogger(ExcelHandler.class).setLevel(Level.INFO);
        LOGGER.setLevel(Level.INFO);

        super.changeModelForYard1111("BiBW01");

        // Creates the yard scope from _agvYardFile; its yard gkey is what scopes the user context
        // below.
        YardTestScope yts = YardTestUtils.initYardTestScopeWithYardModel(_agvYardId, _agvYardFile);

        ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
        _userContext = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, yts.getYrdGkey(), Roastery.getBeanFactory());
    }

    @BeforeClass
    public void oneTimeSetup() throws Exception {
    }

    public BinBackedWaypointBasicSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Test whether we can call the drive time manager and have it do the bridge to the excel input adapter to get a drive time.
     *
     */
    public void testBinBackedWaypoints() throws Exception {
        Double driveTime = 0.0;

        // Each test builds a fresh manager from the spreadsheet, passing a regular expression as
        // the second argument.
        IDriveTimeManager mgr = AbstractAgvExcelReader.getNewDriveTimeManagerInstanceWithExcelProvider(AGV_MODEL_SPREADSHEET, "A0[0-9][0-9]-WS(-[0-9])?");

        // The worker is built directly from a key and a name; no CHE record is looked up.
        AhtWorker agv = new AhtWorker(1, "AGV1");
        AbstractBin bin1 = null;
        String bin1Name = "A025WS1";
        AbstractBin bin2 = null;
        String bin2Name = "A026WS6";


        startHibernateWithUser(_userContext);
        // The automation data source is set right after the session opens, before any bin lookup.
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

        Yard yard = ContextHelper.getThreadDefaultYard();
        YardBinModel yardBinModel = null;
        // Bins are looked up only when the thread has a default yard, and both are resolved in the
        // STOWAGE_CONTAINERS bin context.
        if (yard != null) {
            yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
            bin1 = yardBinModel.findDescendantBinFromInternalSlotString(bin1Name, BinContext.findBinContext("STOWAGE_CONTAINERS"));
            if (bin1 == null) {
                // This throw sits outside the try below, so a missing bin ends the test with a
                // BizViolation error rather than through fail().
                throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new String("Drive time manager: Failure to find origin bin: " + bin1Name));
            }

            bin2 = yardBinModel.findDescendantBinFromInternalSlotString(bin2Name,  BinContext.findBinContext("STOWAGE_CONTAINERS"));
            if (bin2 == null) {
                throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new String("Drive time manager: Failure to find destination bin: " + bin2Name));
            }
        }

        // The waypoints are built while the session is still open; the drive time query itself
        // runs after endHibernate.
        IAhtWaypoint wpOrig = new BinBackedAhtWaypoint(bin1);
        IAhtWaypoint wpDest = new BinBackedAhtWaypoint(bin2);;

        endHibernate();

        CheJobStepStateEnum state = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
        Date timeAtOrig = new Date(106, 11, 9, 14, 0);
        // The origin and destination times are five minutes apart and are handed to the manager as
        // the trip's time window.
        Date timeAtDest = new Date(106, 11, 9, 14, 5);

        try {
            // Only BizViolation is caught; the result is logged and never compared with an
            // expected value.
            driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
            LOGGER.log(Priority.INFO, new String("Drive Time Manager returned: " + driveTime.toString()));

        } catch (BizViolation e) {
            fail(e.getMessage());
        }
    }

    /**
     * Uses the same bin origin as the first test, but the destination is an Excel backed waypoint
     * built from a number and a code instead of a yard bin.
     */
    public void testBinBackedWaypointWithExcelBackedWaypoint() throws Exception {
        Double driveTime = 0.0;

        IDriveTimeManager mgr = AbstractAgvExcelReader.getNewDriveTimeManagerInstanceWithExcelProvider(AGV_MODEL_SPREADSHEET, "A0[0-9][0-9]-WS(-[0-9])?");

        AhtWorker agv = new AhtWorker(1, "AGV1");
        AbstractBin bin1 = null;
        String bin1Name = "A025WS1";

        startHibernateWithUser(_userContext);
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

        Yard yard = ContextHelper.getThreadDefaultYard();
        YardBinModel yardBinModel = null;
        if (yard != null) {
            yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
            bin1 = yardBinModel.findDescendantBinFromInternalSlotString(bin1Name, BinContext.findBinContext("STOWAGE_CONTAINERS"));
            if (bin1 == null) {
                throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new String("Drive time manager: Failure to find origin bin: " + bin1Name));
            }
        }

        IAhtWaypoint wpOrig = new BinBackedAhtWaypoint(bin1);

        endHibernate();

        // Built only from literals, after the session has already closed.
        IAhtWaypoint wpDest = new ExcelBackedAhtWaypoint(3, "189");

        CheJobStepStateEnum state = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
        Date timeAtOrig = new Date(106, 11, 9, 14, 0);
        Date timeAtDest = new Date(106, 11, 9, 14, 5);

        try {
            driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
            LOGGER.log(Priority.INFO, new String("Drive Time Manager returned: " + driveTime.toString()));

        } catch (BizViolation e) {
            fail(e.getMessage());
        }
    }


    /**
     * Gets a drive time from a bin backed waypoint to an Excel backed dynamic waypoint (QC32) for a given time window.
     *
     */
    public void testBinBackedWaypointWithExcelBackedDynamicWaypoint() throws Exception {
        Double driveTime = 0.0;

        IDriveTimeManager mgr = AbstractAgvExcelReader.getNewDriveTimeManagerInstanceWithExcelProvider(AGV_MODEL_SPREADSHEET, "A0[0-9][0-9]-WS(-[0-9])?");

        AhtWorker agv = new AhtWorker(1, "AGV1");
        AbstractBin bin1 = null;
        String bin1Name = "A025WS1";

        startHibernateWithUser(_userContext);
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

        Yard yard = ContextHelper.getThreadDefaultYard();
        YardBinModel yardBinModel = null;
        if (yard != null) {
            yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
            bin1 = yardBinModel.findDescendantBinFromInternalSlotString(bin1Name, BinContext.findBinContext("STOWAGE_CONTAINERS"));
            if (bin1 == null) {
                throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new String("Drive time manager: Failure to find origin bin: " + bin1Name));
            }
        }

        IAhtWaypoint wpOrig = new BinBackedAhtWaypoint(bin1);
        endHibernate();

        CheJobStepStateEnum state = CheJobStepStateEnum.TOROWTOCOLLECTCNTR;
        GregorianCalendar gc = new GregorianCalendar();
        // One GregorianCalendar is reused; the second set() overwrites the first after getTime()
        // has been read, which gives 22 minutes between the origin and destination times.
        gc.set(2009, 2, 3, 13, 45, 0);
        Date timeAtOrig = gc.getTime();
        gc.set(2009, 2, 3, 14, 7, 0);
        Date timeAtDest = gc.getTime();
        // The destination is the Excel waypoint that the javadoc calls dynamic.
        IAhtWaypoint wpDest = new ExcelBackedAhtWaypoint(4,"QC32");

        try {
            driveTime = mgr.getDriveTime(agv, wpOrig, wpDest, state, timeAtOrig, timeAtDest);
            LOGGER.log(Priority.INFO, new String("Drive Time Manager returned: " + driveTime.toString()));

        } catch (BizViolation e) {
            fail(e.getMessage());
        }
    }


}
