/*
 * Checks how the ECI drive time from a load QC work queue to a discharge QC work queue depends on
 * the parallel buffer ranges stored for each queue. Setup lays out a yard with parallel buffers
 * and builds load and discharge jobs, keeping their QC waypoints, an AGV worker and an emulation
 * helper in fields. Each buffer case truncates the drive time tables, inserts buffer status rows
 * for both queues, reloads the provider cache and then asks for the drive time. The no-data case
 * truncates the tables and leaves them empty, so it runs after the buffer cases.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This tests ECI drive time getters with different driving times come from QC to QC model where Pb's overlap

 */
@SuppressWarnings({"JUnitTestCaseWithNoTests", "JUnitTestClassNamingConvention"})
public class EciDriveTimeEmulationQcToQcSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

	public EciDriveTimeEmulationQcToQcSaTestSuite(@NotNull String inS) {
		super(inS);
	}


	public void testDriveTimesFromQcToQc() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		runDriveTimeEmulationTest();		
	}


	// Runs the checks in a fixed order. setupDataMain must come first because it fills the
	// waypoint, worker and helper fields the others read, and the no-data check runs last because
	// it leaves the drive time tables empty. Logging is raised to DEBUG for the run and set back
	// to INFO at the end.
	@Override
	protected void runDriveTimeEmulationTest() {
		setLoggerLevels(Level.DEBUG);
		setupDataMain();
		runTestForPbsOverlapping();

		runTestForPbsNotOverlapping();
		runTestForNoData();
		setLoggerLevels(Level.INFO);
	}


	// The load exit range starts at buffer 0 and ends at buffer 2, and the discharge entry range
	// starts at buffer 1 and ends at buffer 3, so the two ranges share buffers 1 and 2.
	protected void runTestForPbsOverlapping() {

		double eciDriveTime = getDriveTimeForBuffers(0, 2, 1, 3);
		LOGGER.info("--------------------------------------------");
		LOGGER.info("runTestForPbsOverlapping()");
		LOGGER.info("eciDriveTime is " + eciDriveTime);
		LOGGER.info("--------------------------------------------");
		//buffers are overlapping, the drive time must not be the way-too-far value
        assertFalse(eciDriveTime == 1E08);
	}


	// Load exit buffers 0 to 1 and discharge entry buffers 2 to 3 share no buffer. For this
	// disjoint case the test expects exactly 200.0, the same value the no-data case expects from
	// load QC to discharge QC.
	protected void runTestForPbsNotOverlapping() {

		double eciDriveTime = getDriveTimeForBuffers(0, 1, 2, 3);
		LOGGER.info("--------------------------------------------");
		LOGGER.info("runTestForPbsNotOverlapping()");
		LOGGER.info("eciDriveTime is " + eciDriveTime);
		LOGGER.info("--------------------------------------------");
		assertTrue(eciDriveTime == 200.0);
	}

	/**
	 * ECI drive time for no data has to return valid driving value. Load QC to discharge QC, QC to same QC
	 */
	protected void runTestForNoData() {
		// Truncating the tables and invalidating the cache with false leaves no drive data at all.
		// Unlike the buffer cases, this path does not wait for the cache to become ready.
		startHibernateWithEciUser();
		AutoDbDriveTimeEmulationHelper.truncateEciDriveTimeTables();
        AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(false);

		double eciDriveTimeLoadQcToDschQc = getEciDriveTime(_qcLoadWaypoint, _qcDschWaypoint, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		double eciDriveTimeQcToSameQc = getEciDriveTime(_qcDschWaypoint, _qcDschWaypoint, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		
		endHibernate();

		LOGGER.info("--------------------------------------------");
		LOGGER.info("runTestForNoData()");
		LOGGER.info("eciDriveTimeLoadQcToDschQc is " + eciDriveTimeLoadQcToDschQc);
		LOGGER.info("eciDriveTimeQcToSameQc is " + eciDriveTimeQcToSameQc);
		LOGGER.info("--------------------------------------------");

		// Load QC to discharge QC must give exactly 200.0, while a QC to itself only has to fall
		// in the range accepted by assertDriveTimeInValidRange.
		assertTrue(eciDriveTimeLoadQcToDschQc == 200.0);
		assertDriveTimeInValidRange(eciDriveTimeQcToSameQc);
	}


	// Rebuilds the buffer status data for the given indices, then reads the load-to-discharge
	// drive time in its own ECI user session. For example, (0, 2, 1, 3) stores a load exit range
	// from buffer 0 to buffer 2 and a discharge entry range from buffer 1 to buffer 3. Each index
	// must be below the number of parallel buffers, or List.get throws.
	private double getDriveTimeForBuffers(int inExitLoadStart, int inExitLoadEnd, int inEntryDschStart, int inEntryDschEnd) {

		setupPbWaypointsAndInserWorkQueueBufferStatusValues(inExitLoadStart, inExitLoadEnd, inEntryDschStart, inEntryDschEnd);

		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateWithEciUser();
		double eciDriveTime = getEciDriveTime(_qcLoadWaypoint, _qcDschWaypoint, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		endHibernate();
		
		return eciDriveTime;
	}

	// Looks up the parallel buffers block and its yard sections on the first call and keeps both
	// in fields, so every later case reuses the same list. It is only called inside an open
	// session.
	private void findParallelBuffers() {
		if (_parallelBuffersBlock == null) {
			_parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
			assertNotNull(_parallelBuffersBlock);
			_parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(_parallelBuffersBlock.getPrimaryKey());
			assertNotNull(_parallelBuffers);
		}
	}

	// Removes any old parallel buffers block in a separate session. A new session then purges
	// moves, builds discharge and load job data, and lays out a fresh block. The load waypoint
	// pairs the load carry instruction's work queue with the put CHE, and the discharge waypoint
	// pairs the discharge work queue with the fetch CHE. The AGV worker comes from the discharge
	// job's carry CHE. A BizViolation becomes a test failure with its message.
	private void setupDataMain() {
		try {
			changeModelForYard1111(YARD_MODEL_CODE);
			startHibernateWithEciUser();
			ControlTestUtils.deleteParallelBuffersBlock();
			endHibernate();

			startHibernateWithEciUser();
			purgeMovesAndHistory();
			BasicVesselDschOnAgvJobTestData dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
			dschData.initYardAndChes();
			dschData.initUnits();
			BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			loadData.initYardAndChes();
			loadData.initUnits();

			_qcLoadWaypoint = new QcWorkQueueAhtWaypoint(loadData.getCarryWi().getWiWorkQueue().getPrimaryKey(),
					loadData.getCarryWi().getWiWorkQueue().getWqName(),
					loadData.getPutCheGkey(), loadData.getPutCheName());

			_qcDschWaypoint = new QcWorkQueueAhtWaypoint(dschData.getCarryWi().getWiWorkQueue().getPrimaryKey(),
					dschData.getCarryWi().getWiWorkQueue().getWqName(),
					dschData.getFetchCheGkey(), dschData.getFetchCheName());

			ControlTestUtils.layoutYardWithParallelBuffers();

			Che agv = dschData.getCarryChe();
			_agvWorker = AgvModelHelper.createAgvWorker(agv);
			_dteh = new AutoDbDriveTimeEmulationHelper();
			endHibernate();
		} catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}

	// Only the load exit and discharge entry ranges take the given indices. Discharge exit and
	// load entry are pinned to the last buffer, so the cases differ only in whether those two
	// ranges overlap.
	private void setupPbWaypointsAndInserWorkQueueBufferStatusValues(int inExitLoadStart, int inExitLoadEnd, int inEntryDschStart, int inEntryDschEnd) {
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateWithEciUser();
		findParallelBuffers();
		BinBackedAhtWaypoint exitLoadPbStartWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(inExitLoadStart));
		assertNotNull(exitLoadPbStartWaypoint);
		BinBackedAhtWaypoint exitLoadPbEndWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(inExitLoadEnd));
		assertNotNull(exitLoadPbEndWaypoint);

		BinBackedAhtWaypoint entryDschPbStartWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(inEntryDschStart));
		assertNotNull(entryDschPbStartWaypoint);
		BinBackedAhtWaypoint entryDschPbEndWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(inEntryDschEnd));
		assertNotNull(entryDschPbEndWaypoint);


		int numPbs = _parallelBuffers.size();

		BinBackedAhtWaypoint exitDschPbStartWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(numPbs - 1));
		assertNotNull(exitDschPbStartWaypoint);
		BinBackedAhtWaypoint exitDschPbEndWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(numPbs - 1));
		assertNotNull(exitDschPbEndWaypoint);

		BinBackedAhtWaypoint entryLoadPbStartWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(numPbs - 1));
		assertNotNull(entryLoadPbStartWaypoint);
		BinBackedAhtWaypoint entryLoadPbEndWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(numPbs - 1));
		assertNotNull(entryLoadPbEndWaypoint);


		// Truncating first leaves only the rows inserted below, so data from an earlier case
		// cannot affect this one.
		AutoDbDriveTimeEmulationHelper.truncateEciDriveTimeTables();
		_dteh.emulateWorkQueueBufferStatusInsert(
				_agvWorker, _qcDschWaypoint,
				entryDschPbStartWaypoint, entryDschPbEndWaypoint,
				exitDschPbStartWaypoint, exitDschPbEndWaypoint);

		_dteh.emulateWorkQueueBufferStatusInsert(
				_agvWorker, _qcLoadWaypoint,
				entryLoadPbStartWaypoint, entryLoadPbEndWaypoint,
				exitLoadPbStartWaypoint, exitLoadPbEndWaypoint);

		
		// Invalidating with true and then waiting for the cache means the next drive time query
		// reads the new rows instead of cached data from before.
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);

		awaitEciDriveDataProviderCacheReady();
		endHibernate();

	}

	// Both QC waypoints are built once in setupDataMain and reused by every case.
	private QcWorkQueueAhtWaypoint _qcDschWaypoint;
	private QcWorkQueueAhtWaypoint _qcLoadWaypoint;
	// Set by findParallelBuffers and null until its first call.
	private StackBlock _parallelBuffersBlock;
	private List<YardSection> _parallelBuffers;

	private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationQcToQcSaTestSuite.class);

	private static final String YARD_MODEL_CODE = "52548";
}
