/*
 * Checks the drive time that the emulated ECI data gives from a quay crane load waypoint to a quay
 * crane discharge waypoint when both cranes' work queues use parallel buffer ranges. runTest first
 * calls setupDataMain once. It removes any existing parallel buffers block, builds the discharge
 * and load test data and the two crane waypoints, lays out the yard with parallel buffers, and
 * creates the AGV worker and the emulation helper. Each case then picks positions in the list of
 * parallel buffer sections, writes emulated work queue buffer status rows for both cranes, clears
 * the provider cache and reads the drive time in a new session. Setup must come first because the
 * cases read the waypoint, worker and helper fields it fills.
 */
package com.talbero.control.integration;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.teams.emulation.TeamsDriveTimeEmulationHelperEnhanced;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcAgvWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;

import java.util.List;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/*
 *
 * This test calculates the difference in drive times for jobs with parallel buffers
 */

public class EciDriveTimeEmulationQcToQcSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

	public EciDriveTimeEmulationQcToQcSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	/**
	 * The only test method allowed in this suite.
	 */
	@SuppressWarnings(value = {"EmptyMethod"})
	public void testDriveTimesFromQcToQc() throws BizViolation {
		// When ECI is not initialized the method returns at once, so nothing is set up and the
		// test passes without checking anything.
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		runTest();
	}

	/**
	 * Override the super's runTest method in order to supply the proper Yard Model and setup the QC to QC situation
	 */
	@Override
  protected void runTest() {
		// runTest repeats the guard, so the ECI check also holds when runTest is entered directly.
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}

		setLoggerLevels(Level.DEBUG);
		setupDataMain();

		// Each case truncates the drive time tables before it inserts its own buffer rows, so the
		// rows from runTest1 do not reach runTest2.
		runTest1();
		runTest2();

		setLoggerLevels(Level.INFO);
	}

	protected void runTest1() {
		// The load exit range covers buffers 0 to 2 and the discharge entry range covers 1 to 3,
		// so they share buffers 1 and 2 and a usable drive time is expected.
		double eciDriveTime = getDriveTimeForBuffers(0, 2, 1, 3);
		assertFalse(eciDriveTime == IDriveDataProvider.INVALID_DRIVE_DATA.doubleValue());
	}

	protected void runTest2() {
		double eciDriveTime = getDriveTimeForBuffers(0, 1, 2, 3);
		// The end buffers do not overlap, so an invalid drive time is expected
		assertTrue(eciDriveTime == IDriveModel.INVALID_DRIVE_TIME.doubleValue());
	}

	/**
	 * The four arguments are positions in the parallel buffer section list. Each must be below the
	 * list size, or get throws IndexOutOfBoundsException.
	 */
	private double getDriveTimeForBuffers(int inExitLoadStart, int inExitLoadEnd, int inEntryDschStart, int inEntryDschEnd) {
		setupPbWaypointsAndInserWorkQueueBufferStatusValues(inExitLoadStart, inExitLoadEnd, inEntryDschStart, inEntryDschEnd);

		// The read uses its own session, opened after the setup session that inserted the buffer
		// rows was closed.
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateWithEciUser();

		// Drive times already setup by triggering buffer berthing equipment events so we go right to fetching the data
		double eciDriveTime = getEciDriveTime(_qcLoadWaypoint, _qcDschWaypoint, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		endHibernate();
		return eciDriveTime;
	}

	/**
	 * The block and its sections are looked up only on the first call and then kept in fields, so
	 * both cases use the same list. The caller must already have a session open.
	 */
	private void findParallelBuffers() {
		if (_parallelBuffersBlock == null) {
			_parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
			Assert.assertNotNull(_parallelBuffersBlock);
			_parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(_parallelBuffersBlock.getPrimaryKey());
			Assert.assertNotNull(_parallelBuffers);
		}
	}

	private void setupDataMain() {
		try {
			// The block deletion runs in its own session and ends before the purge and data
			// creation begin in the next one.
			changeModelForYard1111(YARD_MODEL_CODE);
			startHibernateWithEciUser();
			ControlTestUtils.deleteParallelBuffersBlock();
			endHibernate();
			startHibernateWithEciUser();
			purgeMovesAndHistory();

			_dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
			_dschData.initYardAndChes();
			_dschData.initUnits();

			_loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData() ;
			_loadData.initYardAndChes();
			_loadData.initUnits();

			// The load waypoint comes from the load job's put CHE and its carry work instruction's
			// queue name. The discharge waypoint comes from the discharge job's fetch CHE.
			_qcLoadWaypoint = new QcAgvWaypoint(_loadData.getPutCheGkey(), _loadData.getPutCheName(), _loadData.getCarryWi().getWiWorkQueue().getWqName());
			_qcDschWaypoint = new QcAgvWaypoint(_dschData.getFetchCheGkey(), _dschData.getFetchCheName(), _dschData.getCarryWi().getWiWorkQueue().getWqName());

			// Creates the parallel buffers block that findParallelBuffers looks up later.
			ControlTestUtils.layoutYardWithParallelBuffers();
			Che agv = _dschData.getCarryChe();
			_agvWorker = AgvModelHelper.createAgvWorker(agv);

			_dteh = new TeamsDriveTimeEmulationHelperEnhanced();

			endHibernate();
		} catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}

	/**
	 * The chosen positions set the load exit and discharge entry ranges. The discharge exit and
	 * load entry ranges both use the last section; with four sections, numPbs-1 is 3.
	 */
	private void setupPbWaypointsAndInserWorkQueueBufferStatusValues(int inExitLoadStart, int inExitLoadEnd, int inEntryDschStart, int inEntryDschEnd) {
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateWithEciUser();

		findParallelBuffers();

		BinBackedAgvWaypoint exitLoadPbStartWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(inExitLoadStart));
		Assert.assertNotNull(exitLoadPbStartWaypoint);

		BinBackedAgvWaypoint exitLoadPbEndWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(inExitLoadEnd));
		Assert.assertNotNull(exitLoadPbEndWaypoint);

		BinBackedAgvWaypoint entryDschPbStartWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(inEntryDschStart));
		Assert.assertNotNull(entryDschPbStartWaypoint);

		BinBackedAgvWaypoint entryDschPbEndWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(inEntryDschEnd));
		Assert.assertNotNull(entryDschPbEndWaypoint);

		int numPbs = _parallelBuffers.size();

		BinBackedAgvWaypoint exitDschPbStartWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(numPbs-1));
		Assert.assertNotNull(exitDschPbStartWaypoint);

		BinBackedAgvWaypoint exitDschPbEndWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(numPbs-1));
		Assert.assertNotNull(exitDschPbEndWaypoint);

		BinBackedAgvWaypoint entryLoadPbStartWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(numPbs-1));
		Assert.assertNotNull(entryLoadPbStartWaypoint);

		BinBackedAgvWaypoint entryLoadPbEndWaypoint = new BinBackedAgvWaypoint(_parallelBuffers.get(numPbs-1));
		Assert.assertNotNull(entryLoadPbEndWaypoint);


		// Clears the tables so that only the two rows inserted below exist for this case.
		TeamsDriveTimeEmulationHelperEnhanced.truncateEciDriveTimeTables();

		// Arguments go in the order crane waypoint, entry start, entry end, exit start, exit end.
		_dteh.emulateWorkQueueBufferStatusInsert(_agvWorker, _qcDschWaypoint, entryDschPbStartWaypoint, entryDschPbEndWaypoint, exitDschPbStartWaypoint, exitDschPbEndWaypoint);
		_dteh.emulateWorkQueueBufferStatusInsert(_agvWorker, _qcLoadWaypoint, entryLoadPbStartWaypoint, entryLoadPbEndWaypoint, exitLoadPbStartWaypoint, exitLoadPbEndWaypoint);

		// Tell the DataProvider to drop its cache so that it loads the data
		TeamsDriveTimeEmulationHelperEnhanced.invalidateDataProviderCache(true);

		endHibernate();
	}

	private BasicVesselDschOnAgvJobTestData _dschData;
	private BasicVesselLoadJobTestData 			_loadData;

	private QcAgvWaypoint _qcDschWaypoint;
	private QcAgvWaypoint _qcLoadWaypoint;

	/**
	 * Filled by findParallelBuffers and kept for the whole run.
	 */
	private StackBlock _parallelBuffersBlock;
	private List		<YardSection> _parallelBuffers;

	private static final Logger LOGGER = Logger.getLogger(EciDriveTimeEmulationQcToQcSaTestSuite.class);
	/**
	 * Every changeModelForYard1111 call in this class uses this code.
	 */
	private static final String YARD_MODEL_CODE = "52548";
}
