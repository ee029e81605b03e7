/*
 * Stress-tests the AGV parking decker solver with a solve context that holds every parallel buffer
 * of a generated yard. setData lays out 200 parallel buffers and creates the test AGV, then seeds
 * the drive-time emulation tables with buffer statuses and repositioning AGVs. The test collects
 * the buffers' primary keys and passes them to runSolver, which waits a bounded time for a
 * solution. The test AGV's key lives in a static field that setData writes and the test reads.
 * Database work runs between startHibernateAtYard1111 and endHibernate, and tearDown removes the
 * parallel buffers block and resets logging to INFO.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dtm.EciDriveTimeManager;
import com.talbero.control.business.dtm.providers.AbstractDriveDataProvider;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.BaseEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.parking.ParkingDeckerDataProvider;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParkingDeckerStressPbSaTestSuite extends AutomationEciEmulationTestCase {

	private static final String TEST_AGV_ID = "AGV01";

	public ParkingDeckerStressPbSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	@NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return AutoDbEmulationTestHelper.class;
	}

	@Override
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		return new String[]{"autodb", "teams"};
	}

	public void testParkingDeckerWithManyPbsInContext() throws Exception {
		failIfNoAutoDbOrTeamsEci();
		LOGGER.setLevel(Level.DEBUG);
		setLoggerLevels(Level.DEBUG);
		setData();

		// A new session is opened because setData ends its own; the buffers are looked up inside
		// it, and only their primary keys are used after endHibernate.
		startHibernateAtYard1111();
		DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "020421");
		List<YardSection> parallelBuffers = getParallelBuffers();
		endHibernate();

		List<Serializable> listOfPbKeys = new ArrayList<>();
		for (YardSection parallelBuffer : parallelBuffers) {
			listOfPbKeys.add(parallelBuffer.getPrimaryKey());

		}
		// Every buffer key goes into the context, so with the current layout the solver is handed
		// 200 parallel buffers at once.
		ParkingDeckerSolveContext solveContest = new ParkingDeckerSolveContext(_testAgvGkey, listOfPbKeys, "driveTimeManager");

		assertNotNull(runSolver(solveContest));
	}

	@NotNull
	private static List<YardSection> getParallelBuffers() {
		// Reads the thread's default yard, so callers must be inside a session opened at yard
		// 1111, as both callers are.
		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
		assertNotNull(parallelBuffersBlock);
		List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		assertNotNull(parallelBuffers);
		return parallelBuffers;
	}

	@Nullable
	private ParkingSpotCompletionEvent runSolver(ParkingDeckerSolveContext inSolveContext) {

		IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(getTestUserContextAtYrd1111(),
				ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), inSolveContext).buildClient();

		LOGGER.debug("Started getting solution from Parking Decker");

		try {
			CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
			ct.reportInterval("Started getting solution from Parking Decker");
			client.start();


			// Blocks for at most TIMEOUT_IN_SECS seconds; a timeout goes to the first catch, while
			// an unsuccessful status falls through to return null, which the test's assertNotNull
			// turns into a failure.
			ISolveStatusEvent statusEvent = (ISolveStatusEvent) client.get(TIMEOUT_IN_SECS, TimeUnit.SECONDS);
			if (statusEvent.isSuccess()) {
				return (ParkingSpotCompletionEvent) statusEvent.getCompletionEvent();
			}
			// Reached only when the status is not a success, because the success branch returns
			// before this line.
			ct.reportInterval("Ended getting solution from Parking Decker");
		} catch (TimeoutException e) {
			LOGGER.error("Parking Decker did not find solution during the specified timeout", e);
			// fail() throws from the catch block, so a timeout or other error ends the test here
			// instead of returning null.
			fail();
		} catch (Exception e) {
			LOGGER.error("exception caught", e);
			fail();
		}

		return null;
	}

	private void setData() throws BizViolation {
		changeModelForYard1111(YARD_MODEL_CODE);
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		// Removes any parallel buffers block left from an earlier run so the layout below starts
		// from none; tearDown repeats this step.
		ControlTestUtils.deleteParallelBuffersBlock();

		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();

		testData.initYardAndChes();
		testData.initUnits();

		ControlTestUtils.layoutYardWithParallelBuffers(NUMBER_OF_PARALLEL_BUFFERS_TO_CREATE);

		Che testAgv = ControlTestUtils.initAhtChe(TEST_AGV_ID, CheKindEnum.AGV);
		assertNotNull(testAgv);
		// Kept in a static field because the test method reads it after this session has ended.
		_testAgvGkey = testAgv.getCheGkey();
		IAhtWorker agvWorker = AgvModelHelper.createAgvWorker(testAgv);

		List<YardSection> parallelBuffers = getParallelBuffers();
		int numPbs = parallelBuffers.size();

		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		// Emptied before seeding so the tables hold only the rows that the loop below inserts.
		AutoDbDriveTimeEmulationHelper.truncateEciDriveTimeTables();

		// every group of ten parallel buffers gets one buffer status and a few repositioning AGVs
		for (int i = 0; i < numPbs - 10 + 2; i += 10) {
			// The bound i < numPbs - 8 keeps the largest index used, i + 8, inside the list; with
			// 200 buffers, i runs 0, 10, ..., 190, which gives twenty groups.
			WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
			assertNotNull(wq);
			QcWorkQueueAhtWaypoint qcWaypoint = new QcWorkQueueAhtWaypoint(
					wq.getPrimaryKey(),
					wq.getWqName(),
					testData.getFetchCheGkey(),
					testData.getFetchCheName()
			);

			// Within each group of ten, the entry waypoints use buffers i+1 and i+3 and the exit
			// waypoints use i+6 and i+8.
			BinBackedAhtWaypoint entryStartWaypoint = new BinBackedAhtWaypoint(parallelBuffers.get(i + 1));
			BinBackedAhtWaypoint entryEndWaypoint = new BinBackedAhtWaypoint(parallelBuffers.get(i + 3));
			BinBackedAhtWaypoint exitStartWaypoint = new BinBackedAhtWaypoint(parallelBuffers.get(i + 6));
			BinBackedAhtWaypoint exitEndWaypoint = new BinBackedAhtWaypoint(parallelBuffers.get(i + 8));

			dteh.emulateWorkQueueBufferStatusInsert(agvWorker, qcWaypoint, entryStartWaypoint, entryEndWaypoint, exitStartWaypoint, exitEndWaypoint);
			// k takes i, i+3 and i+6 (i+9 fails k + 1 < i + 10), so each group adds three AGVs,
			// each named after buffer k, placed there and given a reposition to buffer k + 1.
			for (int k = i; k + 1 < i + 10; k += 3) {
				Che tmpAgv = ControlTestUtils.initAhtChe("AGV" + parallelBuffers.get(k).getAbnName(), CheKindEnum.AGV);
				DriveTimeTestUtils.placeAgvInPosition(tmpAgv, parallelBuffers.get(k).getAbnName());
				DriveTimeTestUtils.createRepositionWa(tmpAgv.getCheGkey(), parallelBuffers.get(k + 1).getAbnName());
			}

		}


		// Runs after all seeding so the drive data providers do not keep cached values from before
		// the inserts.
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		endHibernate();
	}

	/**
	 * The test raises these loggers to DEBUG at its start, and tearDown brings them back to INFO.
	 */
	protected static void setLoggerLevels(Level inLevel) {
		LOGGER.setLevel(inLevel);
		Logger.getLogger(AbstractDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(AutoDbDriveTimeEmulationHelper.class).setLevel(inLevel);
		Logger.getLogger(AutomationEciEmulationTestCase.class).setLevel(inLevel);
		Logger.getLogger(BaseEciEmulationTestCase.class).setLevel(inLevel);
		Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(ControlTestUtils.class).setLevel(inLevel);
		Logger.getLogger(PbEnabledEciDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(EciDriveTimeManager.class).setLevel(inLevel);
		Logger.getLogger(ParkingDeckerDataProvider.class).setLevel(inLevel);
	}

	@Override
	protected void tearDown() throws Exception {
		// tearDown opens its own session because the test leaves none open when it ends.
		startHibernateAtYard1111();
		ControlTestUtils.deleteParallelBuffersBlock();
		endHibernate();
		setLoggerLevels(Level.INFO);
		super.tearDown();
	}

	private static YardBinModel getYardBinModel() {
		Yard yard = ContextHelper.getThreadDefaultYard();
		assertNotNull(yard);
		YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		assertNotNull(yardBinModel);
		return yardBinModel;
	}

	/**
	 * Starts as 0 and is replaced by the key of the AGV that setData creates.
	 */
	private static Serializable _testAgvGkey = 0;

	private static final String YARD_MODEL_CODE = "58450";
	private static final Logger LOGGER = Logger.getLogger(ParkingDeckerStressPbSaTestSuite.class);

	/**
	 * With groups of ten, 200 buffers yield twenty buffer status inserts and sixty repositioning
	 * AGVs.
	 */
	private static final int NUMBER_OF_PARALLEL_BUFFERS_TO_CREATE = 200;
	/**
	 * Upper bound in seconds on the wait for the solver's result in runSolver.
	 */
	private static final long TIMEOUT_IN_SECS = 20;
}
