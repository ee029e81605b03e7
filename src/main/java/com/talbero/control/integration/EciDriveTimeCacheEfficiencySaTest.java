/*
 * Checks that the ECI drive-time cache can be rebuilt for a yard laid out with parallel buffers,
 * and that every drive time between buffers can then be read back quickly. The test switches the
 * yard model, empties the drive-time tables and waits for both caches to report READY. It then
 * builds fresh yard data, creates drive times, invalidates the cache again and waits once more.
 * Finally it times reading every buffer-to-buffer pair. awaitCacheReady polls the waterside and
 * quayside caches, and tearDown removes the parallel buffers block again.
 */
package com.talbero.control.integration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.EciDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.teams.N4EciPositionAdapter;
import com.talbero.control.esb.teams.emulation.TeamsDriveTimeEmulationHelperEnhanced;
import com.talbero.control.esb.teams.transformers.DriveTimeStatusEventGenerator;
import com.talbero.control.eventbus.processors.DriveTimeStatusEventProcessor;
import com.talbero.control.eventbus.processors.EciEventBusPublisher;
import com.talbero.control.eventbus.processors.EciEventBusResponseHandler;
import com.talbero.control.eventbus.processors.WorkInstructionStatusEventBusProcessor;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.BinBackedAgvWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"JavaDoc"})
public class EciDriveTimeCacheEfficiencySaTest extends BaseTeamsEciEmulationTestCase {

	public EciDriveTimeCacheEfficiencySaTest(@NotNull String inS) {
		super(inS);
	}

	/**
	 * Creates drive times for all parallel buffers, reinitializes the cache and reads them back.
	 */
	public void testCacheReinitialization() throws Exception {

		// Without ECI the test returns early and passes without checking anything.
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}

		// LOGGER is not among the loggers set here, so raising it to DEBUG afterwards keeps this
		// test's own timing output visible while the drive-time and ECI classes log only errors.
		setLoggerLevels(Level.ERROR);
		LOGGER.setLevel(Level.DEBUG);

		// The yard model is changed before the session starts, so the session works against that
		// model.
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateWithEciUser();

		EciDriveDataProvider dataProvider = getEciDriveDataProvider();
		TeamsDriveTimeEmulationHelperEnhanced dteh = new TeamsDriveTimeEmulationHelperEnhanced();


		// Emptying the stored drive times first means the later creation step starts from no rows.
		TeamsDriveTimeEmulationHelperEnhanced.truncateEciDriveTimeTables();

		// cache invalidation outside transaction
		dataProvider.invalidate(ContextHelper.getThreadYardKey(), true);

		// wait for cache to be ready
		awaitCacheReady();

		// setup data for drive time providers
		setData();
		// Ending the session and opening a new one separates the setData changes from the
		// drive-time creation that follows.
		endHibernate();
		startHibernateWithEciUser();


		LOGGER.info("***** creating drive times for all PBs ***");
		dteh.createDriveTimesForAllPbs(true, 0L);
		LOGGER.info("***** finished creating drive times for all PBs ***");

		awaitCacheReady();

		// Unlike the earlier call, this invalidation passes false.
		dataProvider.invalidate(ContextHelper.getThreadYardKey(), false);

		// The one-second pause gives the invalidation time to act before awaitCacheReady starts
		// polling the status.
		Thread.sleep(1000);
		
		awaitCacheReady();

		LOGGER.info("***** getting drive times for all PBs ***");
		// This reads every ordered pair, including each buffer with itself, so n buffer sections
		// give n*n lookups; for example, 3 sections give 9.
		getEciDriveTimesForPbs(true /*getAllDriveTimes*/, 0);
		LOGGER.info("***** finished getting drive times for all PBs ***");

		endHibernate();

	}



	// --------------------------------------------------------------------------
	/**
	 * Wait for the cache to be ready until a set timeout
	 */
	private static void awaitCacheReady() {

		// The timer measures how long the caches took to become ready and reports it at the end.
		CodeTimer timer = new CodeTimer(LOGGER, Level.INFO);
		// get cache status
		EciDriveDataProvider dataProvider = getEciDriveDataProvider();

		long startTime = ArgoUtils.timeNowMillis();
		EciDriveDataProvider.CacheStatus watersideStatus =
				dataProvider.getDriveDataCacheStatus(WATERSIDE_CACHE_NAME);
		EciDriveDataProvider.CacheStatus quaysideStatus
				= dataProvider.getDriveDataCacheStatus(QUAYSIDE_CACHE_NAME);

		// The loop continues while either cache is not READY, so one ready cache alone is not
		// enough.
		while (!EciDriveDataProvider.CacheStatus.READY.equals(watersideStatus)
				|| !EciDriveDataProvider.CacheStatus.READY.equals(quaysideStatus)) {
			// With INITIALIZATION_TIME at 60000 ms and a start at time t, the test fails on the
			// first check after t+60000.
			if (ArgoUtils.timeNowMillis() > (startTime + INITIALIZATION_TIME)) {
				fail("Cache failed to initialize within the required time limit, timeout = "
						+ INITIALIZATION_TIME);
				break;
			}
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				// An interrupt leaves the loop and the method returns normally without failing.
				break;
			}
			// Both statuses are read again after each one-second sleep before the loop condition
			// is tested.
			watersideStatus = dataProvider.getDriveDataCacheStatus(WATERSIDE_CACHE_NAME);
			quaysideStatus = dataProvider.getDriveDataCacheStatus(QUAYSIDE_CACHE_NAME);
		}
		timer.reportTotalInterval("***** cache is ready ***");
		LOGGER.info("***** cache is ready ***");

	}
	// --------------------------------------------------------------------------
	/**
	 * get ECI drive data provider
	 */
	private static EciDriveDataProvider getEciDriveDataProvider() {
		// The bean is looked up by name on every call rather than being stored.
		return (EciDriveDataProvider) Roastery.getBean(
				"eciDriveDataProvider");
	}

	// --------------------------------------------------------------------------
	/**
	 * get drive times for Basic PBs
	 */
	private static void getEciDriveTimesForPbs(boolean inGetAllDriveTimes,
										long inNumberOfDriveTimesToGet) {

		// The worker comes from the first AGV that yields one; any BizViolation fails the test.
		IAgvWorker agvWorker = null;
		List<Che> agvs = ControlTestUtils.findAllAgvsInYard();

		for (Che agv : agvs) {
			try {
				agvWorker = AgvModelHelper.createAgvWorker(agv);
				Assert.assertNotNull(agvWorker);
				break;
			}
			catch (BizViolation bv) {
				Assert.fail("could not create agv worker " + bv.getMessage());
			}
		}

		// get all pb waypoints from the parallel buffers block
		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
		Assert.assertNotNull(parallelBuffersBlock);

		List<BinBackedAgvWaypoint> pbWaypoints = new ArrayList<>();
		// Each yard section in the parallel buffers block becomes one waypoint.
		List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		for (YardSection parallelBuffer : parallelBuffers) {
			BinBackedAgvWaypoint pbWaypoint = new BinBackedAgvWaypoint(parallelBuffer);
			pbWaypoints.add(pbWaypoint);
		}
		Assert.assertFalse(pbWaypoints.isEmpty());

		IDriveTimeManager eciDtm = (IDriveTimeManager) Roastery.getBean(
				"eciDriveTimeManager");


		try {
			int i = 0;

			// The timer starts before the loops, so its total is cumulative across all lookups.
			CodeTimer timer = new CodeTimer(LOGGER, Level.INFO);
			timer.report("getting ECI drive times with warm cache state");

			for (BinBackedAgvWaypoint pbWaypoint1 : pbWaypoints) {
				for (BinBackedAgvWaypoint pbWaypoint2 : pbWaypoints) {
					double driveTime = eciDtm.getDriveTime(
							agvWorker, pbWaypoint1, pbWaypoint2,
							CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
					// A lookup that returns the model's invalid sentinel value fails the test.
					if (driveTime == IDriveModel.INVALID_DRIVE_TIME.doubleValue()) {
						fail("drive time from "
								+ pbWaypoint1.getNameKey() + " to "
								+ pbWaypoint2.getNameKey() + " is invalid, but should not be");
					}
					// The time checked is the running total for all lookups so far, not the time
					// of this one lookup, compared with the 60000 ms limit.
					long timeSpentSoFar = timer.getTotalMillis();
					if (timeSpentSoFar > INITIALIZATION_TIME) {
						fail("Failed to get drive times within the required time limit "
								+ INITIALIZATION_TIME);
					}
					i++;

					// A limit only applies when inGetAllDriveTimes is false, and the outer check
					// repeats it to leave both loops. With 3 waypoints and a limit of 5, the inner
					// loop stops in the second row and the outer loop ends too. A limit of 0 is
					// never matched, because i is already 1 after the first increment.
					if (!inGetAllDriveTimes) {
						if (i == inNumberOfDriveTimesToGet) {
							break;
						}
					}
				}
				if (!inGetAllDriveTimes) {
					if (i == inNumberOfDriveTimesToGet) {
						break;
					}
				}
			}
			// i is the number of lookups actually made.
			timer.reportTotalInterval("***** done, " + i + " drive times ***");
		}
		catch (BizViolation bv) {
			fail(bv.getMessage());
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * set data for ECI drive time tests
	 */
	private void setData() throws BizViolation {

		// remove all yard moves
		purgeMovesAndHistory();
		// remove pbs
		ControlTestUtils.deleteParallelBuffersBlock();
		// Moves, history and any old buffers block are removed before the default data loads, so
		// the yard starts without them.
		_testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		_testData.initYardAndChes();
		_testData.initUnits();
		// Creates the parallel buffers that getEciDriveTimesForPbs later reads as waypoints.
		ControlTestUtils.layoutYardWithParallelBuffers(NUMBER_OF_PARALLEL_BUFFERS_TO_CREATE);

	}

	@Override
	protected void tearDown() throws Exception {
		// Opens a session on the same yard model again, so the buffers block that setData created
		// can be deleted before the base class tears down.
		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateWithEciUser();
		ControlTestUtils.deleteParallelBuffersBlock();
		endHibernate();
		super.tearDown();
	}

	// --------------------------------------------------------------------------
	/**
	 * Convenience method to get the Yard Bin Model.
	 */
	private static YardBinModel getYardBinModel() {
		Yard yard = ContextHelper.getThreadDefaultYard();
		Assert.assertNotNull(yard);
		// Both the yard and its bin model must be present, or the assertions fail the test.
		YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		Assert.assertNotNull(yardBinModel);
		return yardBinModel;
	}

	// Sets the level on the esb package logger, the flowlog logger and each listed class logger,
	// but not on LOGGER.
	private static void setLoggerLevels(Level inLevel) {
		Logger.getLogger("com.talbero.control.esb").setLevel(inLevel);
		Logger.getLogger("dev.com.navis.control.flowlog").setLevel(inLevel);
		Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(DriveTimeStatusEventGenerator.class).setLevel(inLevel);
		Logger.getLogger(DriveTimeStatusEventProcessor.class).setLevel(inLevel);
		Logger.getLogger(EciDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(EciEventBusPublisher.class).setLevel(inLevel);
		Logger.getLogger(EciEventBusResponseHandler.class).setLevel(inLevel);
		Logger.getLogger(EciMessageProcessor.class).setLevel(inLevel);
		Logger.getLogger(N4EciPositionAdapter.class).setLevel(inLevel);
		Logger.getLogger(TeamsDriveTimeEmulationHelperEnhanced.class).setLevel(inLevel);
		Logger.getLogger(WorkInstructionStatusEventBusProcessor.class).setLevel(inLevel);
	}

	/**
	 * data used for ECI drive time tests
	 */
	private BasicVesselDschOnAgvJobTestData _testData;
	/**
	 * the number of parallel buffers to create
	 */
	private static final int NUMBER_OF_PARALLEL_BUFFERS_TO_CREATE = 250;
	/**
	 * yard model code
	 */
	private static final String YARD_MODEL_CODE = "50628";
	/**
	 * logger
	 */
	private static final Logger LOGGER = Logger.getLogger(
			EciDriveTimeCacheEfficiencySaTest.class);

	// awaitCacheReady waits on these two cache names, and both must report READY.
	private static final String WATERSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_WATERSIDE";
	private static final String QUAYSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_QUAYSIDE";
	/**
	 * time allowed for cache initialization before test failure
	 */
	public static final long INITIALIZATION_TIME = 60 * 1000;
}
