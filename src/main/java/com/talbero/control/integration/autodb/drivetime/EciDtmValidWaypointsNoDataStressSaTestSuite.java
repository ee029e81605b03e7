/*
 * Stress test that lays out a yard with parallel buffers and a vessel discharge job. It then calls
 * the ECI drive time manager many times between the job's QC work queue and the first parallel
 * buffer bin, for which no drive data is set up. Only elapsed time is checked: 50000 calls must
 * finish within 50000 ms, about 1 ms per call on average. setData builds the data in its own
 * session, the test opens another, and tearDown removes the parallel buffers block again.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.models.EciDriveModel;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.YardSection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;

/**
 *    This stress tests the ECI drive time manager with valid waypoints
 *   for which no drive time data exists

 */
@SuppressWarnings({"JUnitTestCaseWithNoTests", "JUnitTestClassNamingConvention"})
@Ignore
public class EciDtmValidWaypointsNoDataStressSaTestSuite extends AutomationEciEmulationTestCase {

	public EciDtmValidWaypointsNoDataStressSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	// Tells the inherited emulation test case which emulation helper class to use.
	@Override
	@NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return AutoDbEmulationTestHelper.class;
	}

	// Lists the ECI adapter types this test accepts.
	@Override
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		return new String[]{"autodb", "teams"};
	}

	/**
	 * This test creates a job then asks the ECI drive time manager for drive times many times
	 * between a QC and a parallel buffer with no drive data, and fails if this takes too long.
	 */
	@SuppressWarnings("ConstantConditions")
	public void fixmetestForManyValidWaypointsButNoData() throws Exception {
		failIfNoAutoDbOrTeamsEci();
		LOGGER.setLevel(Level.DEBUG);//Remove this line to get rid of debugging
		setData();
		startHibernateAtYard1111();

		// The AGV worker wraps a CHE initialised here under TEST_AGV_ID, not a CHE from the job
		// data.
		Che testAgv = ControlTestUtils.initAhtChe(TEST_AGV_ID, CheKindEnum.AGV);
		IAhtWorker agvWorker = AgvModelHelper.createAgvWorker(testAgv);
		assertNotNull(testAgv);

		WorkInstruction testWi = _testData.getCarryWi();
		assertNotNull(testWi);

		// The QC waypoint pairs the discharge carry instruction's work queue with the job's fetch
		// CHE.
		IAhtWaypoint qcWaypoint = new QcWorkQueueAhtWaypoint(testWi.getWiWorkQueue().getPrimaryKey(),
				testWi.getWiWorkQueue().getWqName(),
				_testData.getFetchCheGkey(), _testData.getFetchCheName());
		assertNotNull(qcWaypoint);

		// The target is the first bin of the freshly laid out parallel buffer block, and no drive
		// data is inserted for it.
		YardSection pb1Bin = DriveTimeTestUtils.getFirstParallelBufferBin();
		assertNotNull(pb1Bin);
		IAhtWaypoint firstPbWaypoint = new BinBackedAhtWaypoint(pb1Bin);
		assertNotNull(firstPbWaypoint);

		IDriveTimeManager eciDtm = (IDriveTimeManager) Roastery.getBean("pbEnabledEciDriveTimeManager");
		IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		//clear the cache
		driveDataProvider.invalidate(ContextHelper.getThreadYardKey(), false);

		CodeTimer ct = new CodeTimer(LOGGER, Level.INFO);
		LOGGER.info("Started getting ECI drive times for missing data, the number of DTM calls is " + NUM_OF_ECI_DTM_CALLS);
		long startTime = ArgoUtils.timeNowMillis();
		// Return values are discarded because the loop only measures how long the repeated lookups
		// take.
		for (long i = 0; i < NUM_OF_ECI_DTM_CALLS; i++) {
			eciDtm.getDriveTime(agvWorker, qcWaypoint, firstPbWaypoint, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		}
		ct.reportInterval("Ended getting ECI drive times for missing data");
		LOGGER.info("Ended getting ECI drive times for missing data");
		// Time is counted from startTime, taken just before the loop. For example, finishing 52000
		// ms after the start exceeds ALLOWED_TIME_SPENT and fails.
		if (ArgoUtils.timeNowMillis() > (startTime + ALLOWED_TIME_SPENT)) {
			fail("did not get drive times on time");
		}

		endHibernate();
	}

	// Raising the provider and model loggers to ERROR keeps their lower-level messages out of the
	// call loop. Within one session it deletes any old parallel buffers block, creates the job,
	// and then lays out a new block.
	private void setData() throws BizViolation {
		LOGGER.setLevel(Level.DEBUG);//Remove this line to get rid of debugging
		Logger.getLogger(PbEnabledEciDriveDataProvider.class).setLevel(Level.ERROR);
		Logger.getLogger(EciDriveModel.class).setLevel(Level.ERROR);
		changeModelForYard1111(YARD_MODEL_CODE);

		ControlTestUtils.loadSystemProvidedProblemSolutions();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		ControlTestUtils.deleteParallelBuffersBlock();

		_testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		_testData.initYardAndChes();
		_testData.initUnits();

		ControlTestUtils.layoutYardWithParallelBuffers();
		endHibernate();
	}


	// Removes the parallel buffers block in its own session before the inherited tear-down runs.
	@Override
	protected void tearDown() throws Exception {
		startHibernateAtYard1111();
		ControlTestUtils.deleteParallelBuffersBlock();
		endHibernate();
		super.tearDown();
	}

	// Static, so it is shared by all instances of this class; setData replaces it on each run.
	private static BasicVesselDschOnAgvJobTestData _testData;

	private static final Logger LOGGER = Logger.getLogger(EciDtmValidWaypointsNoDataStressSaTestSuite.class);
	private static final String YARD_MODEL_CODE = "58926";
	private static final String TEST_AGV_ID = "AGV01";

	// Together with ALLOWED_TIME_SPENT, this allows an average of 1 ms per call.
	private static final long NUM_OF_ECI_DTM_CALLS = 50000;
	private static final long ALLOWED_TIME_SPENT = 50000;  // milliseconds
}
