/*
 * Stress test for the AGV parking decker solver when many transfer zones are offered. setUp
 * switches the yard model and loads the system problem solutions. It builds the test data once per
 * JVM, guarded by the static solve context, then lays out the yard and purges moves. The test
 * places the AGV, runs the solve against twenty candidate zones with a fifteen-second limit, and
 * passes only if a completion event comes back that is not flagged failed-to-deck. tearDown clears
 * the AGV's last known position.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/*
Places the test AGV at A001001 with many suggested transfer zones and runs the parking decker solve,
expecting it to find a spot.
 */

public class  ParkingDeckerStressWsSaTestSuite extends BaseControlTestCase {


	private static final String YARD_MODEL_CODE = "55861";
	/**
	 * Longest wait for the solve future. Past it, runSolver returns a failed-to-deck event instead
	 * of throwing.
	 */
	private final static long TIMEOUT_IN_SECS = 15;

	private static final int NUM_OF_TZS_TO_CREATE = 20;
	private static final String TEST_AGV_ID = "AGV01";


	/**
	 * Sole constructor.
	 *
	 * Must provide an argument for the test name.
	 *
	 * @param inS test method name
	 */
	public  ParkingDeckerStressWsSaTestSuite(String inS) {
		super(inS);
	}

	public void testParkingDeckerWithManySuggestedTransferZones() {

        // The placement runs in its own session, and that session ends before the solver client is
        // built from the database.
        this.startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");
        this.endHibernate();

		ParkingSpotCompletionEvent solveCompletionEvent = runSolver();
		assertNotNull(solveCompletionEvent);
		assertFalse(solveCompletionEvent.isFailedToDeck());

    }


	/**
	 * Has three outcomes. On success it returns the solver's completion event. On timeout it
	 * returns a synthetic failed event. On a non-success status it returns null, which the
	 * caller's assertNotNull rejects.
	 */
	@Nullable
	private ParkingSpotCompletionEvent runSolver() {
		// Building from the database needs the problem solutions loaded in setUp. The client reads
		// the shared static solve context.
		IProblemSolverClient problemSolverClient = IProblemSolver.newBuilderFromDatabase(getTestUserContextAtYrd1111(), ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), _solveContext).buildClient();
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		ct.reportInterval("Started");
		try {
			// start() returns a future, and get blocks for at most TIMEOUT_IN_SECS seconds.
			ISolveStatusEvent statusEvent = problemSolverClient.start().get(TIMEOUT_IN_SECS, TimeUnit.SECONDS);
			if (statusEvent.isSuccess()) {
				return (ParkingSpotCompletionEvent) statusEvent.getCompletionEvent();
			} else {
				ct.reportInterval("Ended");
			}
		} catch (TimeoutException e) {
			ct.reportInterval("Failed by timeout " + e);
			// Built with FAILED_TO_DECK, so a timeout arrives as an ordinary completion event and
			// the caller's assertFalse fails the test.
			return new ParkingSpotCompletionEvent(FAILED_TO_DECK);

		} catch (Exception e) {
			ct.reportInterval("Failed by Exception " + e);
			// fail() throws an Error, not an Exception, so this branch never falls through to the
			// final return.
			fail();
		}
		// Reached only when the solver finished without success.
		return null;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
        // The yard model must be switched before createTestData and layoutYard, because both work
        // against yard 1111.
        super.changeModelForYard1111(YARD_MODEL_CODE);
		LOGGER.setLevel(Level.DEBUG);
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		createTestData();
        startHibernateAtYard1111();
        ControlTestUtils.layoutYard();
        endHibernate();
        // Purging moves and history on every setUp means each test starts without work
        // instructions left over from an earlier test.
        purgeAllWisAndWas();
	}

	@Override
	protected void tearDown() throws Exception {
        // Clearing the position means the next test's placement does not start from this test's
        // location.
        startHibernateAtYard1111();
		getTestAgv().setCheLastKnownLocPos(null);
		this.endHibernate();
		super.tearDown();
	}

	/**
	 * Runs only once per JVM. After the first run the static _solveContext is non-null, so later
	 * setUps return early and reuse the same AGV key and zones.
	 */
	private void createTestData() {
		if (_solveContext != null) {
			return;
		}

		changeModelForYard1111(YARD_MODEL_CODE);
		startHibernateAtYard1111();
        // Purging every AGV first leaves AGV01 as the only one.
        ControlTestUtils.purgeAllAgvs();

		Che testAgv = ControlTestUtils.initAhtChe(TEST_AGV_ID, CheKindEnum.AGV);
		assertNotNull(testAgv);
		testAgv.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
		_testAgvGkey = testAgv.getCheGkey();

		// Zone A and its stowage block AST form their own association group. Zone A is not added
		// to the candidate list.
		AbstractBin agvTzBlock = createTZ(AGV_TZ_NAME);
		assertNotNull(agvTzBlock);
		AbstractBin agvTzStowageBlock = ControlTestUtils.initAscBlock(AGV_TZ_STOW_BLOCK_NAME,
				YardTestUtils.getDefaultAscBlockFieldChanges(), YardTestUtils.getDefaultAscSectionFieldChanges(), 1, 1, 1, 1);
		assertNotNull(agvTzStowageBlock);

		TransferZoneAssociation assnA = YardTestUtils.findOrCreateTransferZoneAssociation(agvTzStowageBlock, agvTzBlock, "groupA",
				TZBlockAssociationEnum.ROWHIGH, 0l, 0l);
		assertNotNull(assnA);

		List<Serializable> tzKeyList = new ArrayList<>();
		// The bounds 11 through 30 give twenty zones, TZ11 to TZ30. Each has its own stowage block
		// TZST11 to TZST30 and association group group11 to group30.
		for (int i = 11; i < 31; i++) {
			AbstractBin tzBlock = createTZ("TZ" + i);
			assertNotNull(tzBlock);
			AbstractBin tzStowageBlock = ControlTestUtils.initAscBlock("TZST" + i,
					YardTestUtils.getDefaultAscBlockFieldChanges(), YardTestUtils.getDefaultAscSectionFieldChanges(), 1, 1, 1, 1);
			assertNotNull(tzStowageBlock);

			TransferZoneAssociation tzAssn = YardTestUtils.findOrCreateTransferZoneAssociation(tzStowageBlock, tzBlock,
					"group" + i, TZBlockAssociationEnum.ROWHIGH, 0l, 0l);
			assertNotNull(tzAssn);
			// Only these candidate zone keys go into the solve context as destination bins.
			tzKeyList.add(tzBlock.getPrimaryKey());
		}

		// Flushing before the session ends means the solver, which builds from the database, sees
		// the new zones.
		HibernateApi.getInstance().flush();
		this.endHibernate();

		// The literal matches the solve context's private default bean id.
		_solveContext = new ParkingDeckerSolveContext(_testAgvGkey, tzKeyList, "driveTimeManager");
	}

	/**
	 * Purges stack status before finding or creating the block, so a rerun starts from fresh
	 * status. Each zone gets one section and one stack.
	 */
	private static StackBlock createTZ(String inTzName) {
		YardTestUtils.purgeStackStatusEntities(inTzName);
		StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
		assertNotNull(tz);
		YardTestUtils.createOrUpdateSectionsAndStacks(tz, 1, 1, 1, 1,
				YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
		YardTestUtils.initializeStackStatusForBlock(tz);
		return tz;
	}


	private void purgeAllWisAndWas() {
        this.startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
        this.endHibernate();
	}

	/**
	 * Loads through the current Hibernate session, so it must be called between
	 * startHibernateAtYard1111 and endHibernate.
	 */
	private static Che getTestAgv() {
		return (Che) HibernateApi.getInstance().get(Che.class, _testAgvGkey);
	}

	/**
	 * Static, so it survives JUnit creating a new test instance for each method. Zero is only the
	 * value until createTestData sets the real key.
	 */
	private static Serializable _testAgvGkey = 0;
	/**
	 * AGV location TZ name
	 */
	private static final String AGV_TZ_NAME = "A";
	private static final String AGV_TZ_STOW_BLOCK_NAME = "AST";

	/**
	 * Non-null once test data exists. createTestData uses this as its run-once guard.
	 */
	private static ParkingDeckerSolveContext _solveContext = null;


	private static final boolean FAILED_TO_DECK = true;

	private static final Logger LOGGER = Logger.getLogger(ParkingDeckerStressWsSaTestSuite.class);

}
