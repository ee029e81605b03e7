/*
 * Integration test that asks the AGV parking decker solver to choose a parking spot for one AGV
 * among two transfer-zone blocks while an autodb or teams ECI is emulated. setUp loads the solver
 * problem definitions, builds the static test data on the first run (AGV, three TZ blocks with
 * stowage blocks and associations, and a solve context that lists two candidate TZs), and then
 * raises log levels. Each test places the AGV, closes its Hibernate session, creates emulated
 * drive times from the AGV to each candidate TZ, runs the solver and checks the chosen spot.
 * Static fields carry the AGV key, the TZ list and the solve context from one test instance to the
 * next.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.BaseEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SmartParkingWithEciEmulnSaTest extends AutomationEciEmulationTestCase {
	public SmartParkingWithEciEmulnSaTest(String inTestName) {
		super(inTestName);
	}

	// ===========================================
	// unit tests
	// ===========================================

	public void testWsToWs() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();

		//just position AGV at TP for now
		ControlTestUtils.layoutYardWithBollards();
		// Only the AGV's last known position changes between tests, so the different starting
		// points (A001001 here, QC102 below) are the variable under test against the same expected
		// spot.
		placeAgvInTp(getTestAgv(), "A001001");

		// The session is closed here because runAutoDbDriveTimeEmulation opens its own session at
		// yard 1111.
		endHibernate();
		runAutoDbDriveTimeEmulation();
		runSolverAndAnalyzeResult("B001001");
	}

	public void testQcToWs() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		startHibernateAtYard1111();
		// The discharge data is used here only for its reset call; nothing else in this test reads
		// it.
		BasicVesselDschOnAgvJobTestData dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dschData.reset(); // reset the auto db positions to defaults

		ControlTestUtils.layoutYardWithParallelBuffers();
		placeAgvInTp(getTestAgv(), "QC102");

		endHibernate();
		runAutoDbDriveTimeEmulation();
		runSolverAndAnalyzeResult("B001001");

	}

	// ===================================================================================
	// helper methods
	// ===================================================================================

	private void runSolverAndAnalyzeResult(String inExpectedResult) {
		// send solve request
		ParkingSpotCompletionEvent solveCompletionEvent = runSolver(_solveContext);

		// Analyze the result
		String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();
		// The chosen spot is compared as a plain string, so a null spot fails here too.
		assertEquals(inExpectedResult, chosenParkingSpot);

		// A matching spot is not enough; the solver must also not report a failure to deck.
		assertFalse(solveCompletionEvent.isFailedToDeck());

	}

	private ParkingSpotCompletionEvent runSolver(ParkingDeckerSolveContext inSolveContext) {
		// Runs the AGV_PARKING_DECKER problem for the shared context with a limit of 360000L,
		// using the problem solutions loaded in setUp.
		ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
																					ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), inSolveContext, 360000L); // TODO change time period

		// Any status other than SUCCESS ends the test, with the solver messages in the failure
		// text.
		if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
			fail("Solve Method failed: " + solveStatusEvent.getMessages());
		}

		// The cast below depends on the completion event being a ParkingSpotCompletionEvent; any
		// other event type throws ClassCastException.
		assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());

		//extract the completion info
		return (ParkingSpotCompletionEvent) solveStatusEvent.getCompletionEvent();
	}

	private static void placeAgvInTp(Che inAgv, String inTp) throws BizViolation {
		// Builds a yard position from the bin name alone; the other arguments are fixed to an
		// empty string, BASIC20 and true.
		LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
																  inTp, "", EquipBasicLengthEnum.BASIC20, true);
		// The AGV passed in comes from getTestAgv in the current session, so callers must be
		// between startHibernateAtYard1111 and endHibernate.
		inAgv.setCheLastKnownLocPos(yardPosition);
	}

	/**
	 * setUp applies DEBUG and tearDown restores INFO to this test, the emulation base classes, the
	 * drive data providers, the test utilities and the solve strategy.
	 */
	protected static void setLoggerLevels(final Level inLevel) {
		LOGGER.setLevel(inLevel);
		Logger.getLogger(BaseEciEmulationTestCase.class).setLevel(inLevel);
		Logger.getLogger(AutomationEciEmulationTestCase.class).setLevel(inLevel);
		Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(ControlTestUtils.class).setLevel(inLevel);
		Logger.getLogger(PbEnabledEciDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(EsbTestUtils.class).setLevel(inLevel);
		Logger.getLogger(AutoDbDriveTimeEmulationHelper.class).setLevel(inLevel);
		// The solve strategy is a Groovy class with no Java type here, so its logger is looked up
		// by name.
		Logger.getLogger(PARKING_DECKER_SOLVE_STRATEGY_GROOVY_CLASS).setLevel(inLevel);
	}

	// ===================================================================================
	// junit harness methods
	// ===================================================================================
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// superclass changes necessary for all tests on yard 1111
		super.changeModelForYard1111("PrDk02");

		// Loads the problem definitions that runSolver later resolves by the AGV_PARKING_DECKER
		// id.
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();

		createTestData();

		// Log levels are raised only after the test data is built.
		setLoggerLevels(Level.DEBUG);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();

		// Levels are reset after the superclass teardown, so that teardown still logs at DEBUG.
		setLoggerLevels(Level.INFO);
	}

	// ===================================================================================
	// methods related to the layout of test data
	// ===================================================================================

	private void createTestData() {
		// The static solve context doubles as a once-only flag, so later tests reuse the AGV, the
		// blocks and _tzList without adding them twice.
		if (_solveContext != null) {
			return;
		}

		startHibernateAtYard1111();

		final Che testAgv = ControlTestUtils.initAhtChe(TEST_AGV_ID, CheKindEnum.AGV);
		assertNotNull(testAgv);
		// Only the key is kept, so each later session can reload the AGV through getTestAgv.
		_testAgvGkey = testAgv.getCheGkey();

		// create the TZ's on which we will assign transfer zone associations
		AbstractBin agvTzBlock = createTZ(AGV_TZ_NAME);
		// Block "A" gets a stowage block and an association but is never added to the candidate
		// list; only "B" and "C" are passed to the solver.
		assertNotNull(agvTzBlock);
		AbstractBin tz1Block = createTZ(TZ1_NAME);
		assertNotNull(tz1Block);
		AbstractBin tz2Block = createTZ(TZ2_NAME);
		assertNotNull(tz2Block);

		// Create stack blocks for the TZAssociations
		AbstractBin agvTzStowageBlock = ControlTestUtils.initAscBlock(AGV_TZ_STOW_BLOCK_NAME);
		assertNotNull(agvTzStowageBlock);
		AbstractBin tz1StowageBlock = ControlTestUtils.initAscBlock(TZ1_STOW_BLOCK_NAME);
		assertNotNull(tz1StowageBlock);
		AbstractBin tz2StowageBlock = ControlTestUtils.initAscBlock(TZ2_STOW_BLOCK_NAME);
		assertNotNull(tz2StowageBlock);

		// create TZ Associations
		TransferZoneAssociation assnA = YardTestUtils.findOrCreateTransferZoneAssociation(agvTzStowageBlock, agvTzBlock,
																						  "groupA", TZBlockAssociationEnum.ROWHIGH,
																						  0L, 0L);
		// Each TZ block is paired with its own stowage block in a separate group, each with
		// ROWHIGH and zero for both numeric arguments.
		assertNotNull(assnA);
		TransferZoneAssociation assnB = YardTestUtils.findOrCreateTransferZoneAssociation(tz1StowageBlock, tz1Block,
																						  "groupB", TZBlockAssociationEnum.ROWHIGH,
																						  0L, 0L);
		assertNotNull(assnB);
		TransferZoneAssociation assnC = YardTestUtils.findOrCreateTransferZoneAssociation(tz2StowageBlock, tz2Block,
																						  "groupC", TZBlockAssociationEnum.ROWHIGH,
																						  0L, 0L);
		assertNotNull(assnC);

		endHibernate();

		// _tzList holds only the two candidates, so drive times are emulated just for these.
		_tzList.add(tz1Block);
		_tzList.add(tz2Block);

		List<Serializable> tzKeyList = new ArrayList<Serializable>();
		tzKeyList.add(tz1Block.getPrimaryKey());
		tzKeyList.add(tz2Block.getPrimaryKey());
		// The context holds only the AGV key and the block primary keys, read after the session
		// closed, and not the entities themselves.
		_solveContext = new ParkingDeckerSolveContext(_testAgvGkey, tzKeyList);
	}

	private static StackBlock createTZ(final String inTzName) {
		// Stack status is purged before the find-or-create, so a block that is reused starts from
		// clean state.
		YardTestUtils.purgeStackStatusEntities(inTzName);
		StackBlock tz =
				YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
		assertNotNull(tz);
		// Flushing writes the new block to the database before the purge that selects units by its
		// gkey.
		HibernateApi.getInstance().flush();
		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));
		YardTestUtils.createOrUpdateSectionsAndStacks(tz, 1, 3, 1, 2,
													  YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
		// The block allows vessel load, vessel discharge and yard moves.
		YardTestUtils.createOrUpdateMoveKindsAllowed(tz, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch,
													 WiMoveKindEnum.YardMove});
		return tz;
	}


	private void runAutoDbDriveTimeEmulation() {
		startHibernateAtYard1111();

		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		// One set of drive times is created per candidate TZ, each for the AGV reloaded in this
		// session.
		for (AbstractBin tz : _tzList) {
			dteh.createDriveTimesForAgvAndTz(getTestAgv(), tz);
		}

		endHibernate();
	}

	// ===================================================================================
	// general utility methods
	// ===================================================================================

	private static Che getTestAgv() {
		// Needs an open session and the key stored by createTestData; before that the key is null.
		return (Che) HibernateApi.getInstance().get(Che.class, _testAgvGkey);
	}

	@Override
	protected
	@NotNull
	Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		// Makes the base class emulate the ECI through the autodb helper.
		return AutoDbEmulationTestHelper.class;
	}

	@Override
	protected
	@NotNull
	String[] getCandidateEciAdapterTypes() {
		//Test harness is not set up for ECIs other than autodb and teams.
		return new String[]{"autodb", "teams"};
	}

	// ===================================================================================
	// member data
	// ===================================================================================

	private static List<AbstractBin> _tzList = new ArrayList<AbstractBin>();
	private static final String TEST_AGV_ID = "AGV11";
	private static Serializable _testAgvGkey;
	private static final String AGV_TZ_NAME = "A";
	private static final String TZ1_NAME = "B";
	private static final String TZ2_NAME = "C";
	private static final String AGV_TZ_STOW_BLOCK_NAME = "AST";
	private static final String TZ1_STOW_BLOCK_NAME = "BST";
	private static final String TZ2_STOW_BLOCK_NAME = "CST";

	/**
	 * Stays null until the first createTestData call; after that every test shares it.
	 */
	private static ParkingDeckerSolveContext _solveContext = null;

	private static final Logger LOGGER = Logger.getLogger(SmartParkingWithEciEmulnSaTest.class);
	/**
	 * The logger name setLoggerLevels uses for the Groovy solve strategy.
	 */
	private static final String PARKING_DECKER_SOLVE_STRATEGY_GROOVY_CLASS = "ParkingDeckerSolveStrategy";

}
