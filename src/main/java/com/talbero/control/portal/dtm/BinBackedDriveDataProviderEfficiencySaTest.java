/*
 * Measures how fast the drive time manager answers lookups between parallel-buffer bin waypoints
 * for an AGV. resetTestData rebuilds the yard model, the vessel discharge data, the bollards and a
 * block of NUM_OF_PBS parallel buffers. The test then opens a new session, clears the drive time
 * manager data and runs getDriveTimesForAllPbs under the automation data source. That method times
 * one lookup against INITIALIZATION_TIME and a full pairwise sweep against OPERATION_TIME, and
 * fails if either limit is passed. _dschDataList carries the loaded discharge data from setup to
 * the lookups, and tearDown deletes the parallel buffers block again.
 */
package com.talbero.control.portal.dtm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtm.models.DriveModel;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.BollardBackedAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.YardManagerPea;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BinBackedDriveDataProviderEfficiencySaTest extends BaseControlTestCase {

    private static final String YARD_MODEL_CODE = "53040";
    /**
     * Number of parallel buffers laid out during setup; it is also quoted in the timing messages,
     * whatever count the block actually holds.
     */
    private static final int NUM_OF_PBS = 200;
    private List<YardSection> _parallelBuffers;
    private BasicVesselDschOnAgvJobTestData _dschDataForBollards;

    /**
     * Filled by resetTestData from TEST_DATA_XML; getDriveTimesForAllPbs takes the carry CHE name
     * of the first entry to build the AGV.
     */
    private List<BasicVesselDschOnAgvJobTestData> _dschDataList;
    private static final String TEST_DATA_XML = "testdata/steadystate/DriveTimeManagerQcTestData.xml";


    public BinBackedDriveDataProviderEfficiencySaTest(String inS) {
        super(inS);
    }


    /**
     * resetTestData opens and closes its own sessions, so this test starts a fresh one; the
     * manager data is reset before the automation data source is set and the lookups run.
     */
    public void testWithManyDriveTimes() throws Exception {
		resetTestData();

		startHibernateAtYard1111();
		ControlTestUtils.resetDriveTimeManagerData();

		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		getDriveTimesForAllPbs();
		endHibernate();
	}

    private void getDriveTimesForAllPbs() {
		// The manager comes from the bean factory, so the timings cover the configured bean rather
		// than a hand-built instance.
		IDriveTimeManager dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");

	    assertNotNull(_dschDataList);
		String carryCheName = _dschDataList.get(0).getCarryCheName();
		// The AGV is created from the first discharge record's carry CHE name and wrapped as the
		// single worker passed to every lookup below.
		Che agv = ControlTestUtils.initAhtChe(carryCheName, CheKindEnum.AGV);
		assertNotNull(agv);
		AhtWorker agvWorker =  new AhtWorker(agv.getCheGkey(), agv.getCheShortName());
		assertNotNull(agvWorker);

		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
		assertNotNull(parallelBuffersBlock);
		List pbWaypoints = new ArrayList<BinBackedAhtWaypoint>();
		List parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		for (Iterator pbIter = parallelBuffers.iterator(); pbIter.hasNext();) {
			YardSection parallelBuffer = (YardSection) pbIter.next();
            BinBackedAhtWaypoint pbWaypoint = new BinBackedAhtWaypoint(parallelBuffer);
            pbWaypoints.add(pbWaypoint);
		}
		assertFalse(pbWaypoints.isEmpty());
		assertNotNull(pbWaypoints.get(0));
		// Both index checks need at least two sections; with fewer, get(1) throws
		// IndexOutOfBoundsException instead of failing an assertion.
		assertNotNull(pbWaypoints.get(1));

	    try {
			// First phase: a single lookup between the first two waypoints, timed on its own
			// against INITIALIZATION_TIME (30,000 ms), apart from the bulk lookups that follow.
			CodeTimer timer1 = new CodeTimer(LOGGER ,Level.INFO);
	        final BinBackedAhtWaypoint start = (BinBackedAhtWaypoint)pbWaypoints.get(0);
	        final BinBackedAhtWaypoint end = (BinBackedAhtWaypoint)pbWaypoints.get(1);
	        dtm.getDriveTime(agvWorker, start, end, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

	        timer1.reportTotalInterval("***** done initializing drive data matrix with " + NUM_OF_PBS + " parallel buffers ***");
            long timeSpent1 = timer1.getTotalMillis();
            LOGGER.info("***** spent " + timeSpent1 + " millis for " + NUM_OF_PBS + " parallel buffers ***");
            // The check is strictly greater, so a run of exactly 30,000 ms still passes.
            if (timeSpent1 > INITIALIZATION_TIME) {
                fail("failed to initialize drive data matrix within the required time limit " + INITIALIZATION_TIME);
            }



	        // i counts every call, including each waypoint paired with itself, so n sections give
	        // n*n lookups; with 200 sections that is 40,000 calls, which must together finish
	        // within OPERATION_TIME (3,000 ms).
	        int i = 0;
            CodeTimer timer2 = new CodeTimer(LOGGER ,Level.INFO);
            for (Object o : pbWaypoints) {
                final BinBackedAhtWaypoint wp1 = (BinBackedAhtWaypoint) o;
                for (Object aPbWaypoints : pbWaypoints) {
                    final BinBackedAhtWaypoint wp2 = (BinBackedAhtWaypoint) aPbWaypoints;
                    dtm.getDriveTime(agvWorker, wp1, wp2, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
                    i++;
                }
            }
	        timer2.reportTotalInterval("***** done getting " + i + " drive times ***");
            long timeSpent2 = timer2.getTotalMillis();
            LOGGER.info("***** spent " + timeSpent2 + " millis for " + i + " drive times ***");

            if (timeSpent2 > OPERATION_TIME) {
                fail("failed to get drive times within the required time limit " + OPERATION_TIME);
            }
	    } catch (BizViolation bv) {
    	    fail(bv.getMessage());
	    }
	}

    /**
     * Deletes the parallel buffers block in a session of its own and reapplies the yard model. A
     * second session then purges berth markers, loads the discharge data and builds default
     * discharge data for bollards. It calls createVVBAndBollards for that data's carry work queue,
     * lays out NUM_OF_PBS parallel buffers and reads the new block back.
     */
    private void resetTestData() throws BizViolation {
        changeModelForYard1111(YARD_MODEL_CODE);
        startHibernateAtYard1111();
        ControlTestUtils.deleteParallelBuffersBlock();
        endHibernate();

        changeModelForYard1111(YARD_MODEL_CODE);

		startHibernateAtYard1111();
		YardTestUtils.purgeBerthMarkers(getYardBinModel());

		_dschDataList = setUpVesselDischargeTestData(TEST_DATA_XML);
        _dschDataForBollards  = BasicVesselDschOnAgvJobTestData.getDefaultData();
        _dschDataForBollards.initYardAndChes();
        _dschDataForBollards.initUnits();
        WorkInstruction dschWI = _dschDataForBollards.getCarryWi();

        // createVVBAndBollards takes the carry work instruction's queue, so a missing queue fails
        // here, before any layout is done.
        assertNotNull(dschWI.getWiWorkQueue());
        ControlTestUtils.createVVBAndBollards(dschWI.getWiWorkQueue(), false);
        ControlTestUtils.layoutYardWithParallelBuffers(NUM_OF_PBS);


		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
		assertNotNull(parallelBuffersBlock);
		// Keeps the sections of the freshly laid out block; the assertion confirms that the layout
		// produced a readable block.
		_parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		assertNotNull(_parallelBuffers);

		endHibernate();
    }



    /**
     * Loads discharge records from the XML file and clears moves and history once. It then clears
     * each record's unit and CHEs and sets up that record's yard and CHEs. Units are created in a
     * second pass, after every record's yard and CHEs exist. An empty file fails the assertion.
     */
    private static List<BasicVesselDschOnAgvJobTestData> setUpVesselDischargeTestData(@NotNull final String inTestDataXml) throws BizViolation {

		final List<BasicVesselDschOnAgvJobTestData> dataList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
		dataList.addAll(VesselDischargeTestDataProvider.getTestData(inTestDataXml));
		assertFalse(dataList.isEmpty());

		ControlTestUtils.purgeMovesAndHistory();

		for (BasicVesselDschOnAgvJobTestData data : dataList) {
			ControlTestUtils.purgeUnit(data.getUnitId());
			ControlTestUtils.purgeChes(data.getFetchCheName(), data.getCarryCheName(), data.getPutCheName());
			data.initYardAndChes();
		}
		for (BasicVesselDschOnAgvJobTestData data : dataList) {
			data.initUnits();
		}
		return dataList;

	}


    /**
     * Sets one level on this test's logger and on the waypoint, provider, drive model and yard
     * manager loggers together.
     */
    private static void setLoggerLevels(final Level inLevel) {
        LOGGER.setLevel(inLevel);
        Logger.getLogger(BinBackedAhtWaypoint.class.getName()).setLevel(inLevel);
        Logger.getLogger(BinBackedDriveDataProvider.class.getName()).setLevel(inLevel);
        Logger.getLogger(BollardBackedAhtWaypoint.class.getName()).setLevel(inLevel);
        Logger.getLogger(DriveModel.class.getName()).setLevel(inLevel);
        Logger.getLogger(YardManagerPea.class).setLevel(inLevel);
    }

    protected void setUp() throws Exception {
        super.setUp();
        setLoggerLevels(Level.INFO);

		ControlTestUtils.loadSystemProvidedCodeExtensions();
	}

	/**
	 * Removes the parallel buffers block after each test, in its own session, so later tests run
	 * against the yard without it.
	 */
	protected void tearDown() throws Exception {
        super.tearDown();
        changeModelForYard1111(YARD_MODEL_CODE);
        startHibernateAtYard1111();
        ControlTestUtils.deleteParallelBuffersBlock();
        endHibernate();

        setLoggerLevels(Level.INFO);
	}


    /**
     * Reads the thread's default yard, so here it is only called while a session opened by
     * startHibernateAtYard1111 is active; asserts that both the yard and its bin model are
     * present.
     */
    private static YardBinModel getYardBinModel() {
		Yard yard = ContextHelper.getThreadDefaultYard();
		assertNotNull(yard);
		YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		assertNotNull(yardBinModel);
		return yardBinModel;
	}

    private static final Logger LOGGER = Logger.getLogger(BinBackedDriveDataProviderEfficiencySaTest.class);
	public static final long INITIALIZATION_TIME = 1000 * 30;			// Can fill the DTM matrix within 30 seconds
	public static final long OPERATION_TIME = 1000 * 3;					// does all matrix lookups within 3 seconds

}
