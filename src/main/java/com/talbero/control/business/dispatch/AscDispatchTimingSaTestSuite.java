/*
 * Runs scheduler and dispatcher tests for ASC dispatch timing against block models read from
 * spreadsheet test data and written to the database. Each test loads a model, persists it, runs
 * the ASC scheduler or the CHE dispatcher, and then checks persisted moves inside a Hibernate
 * session opened with the ASC user. Debug logging for three control classes is switched on in
 * setUp and set to WARN in tearDown, so the log output covers every test.
 */
package com.talbero.control.business.dispatch;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test cases for ASC dispatch timing
 */
public class AscDispatchTimingSaTestSuite extends BaseAscDataTestCase {
	/**
	 * Test constructor
	 */
	public AscDispatchTimingSaTestSuite(final String inS) {
		super(inS);
	}

	/**
	 * Set up
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
		// DEBUG is set after super.setUp() so that logging from the control manager, dispatcher
		// and transfer-claims manager is visible while the test runs.
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferClaimsManagerPea.class).setLevel(Level.DEBUG);
	}

	/**
	 * Tear down
	 */
	@Override
	public void tearDown() throws Exception {
		super.tearDown();
		// The levels are set back to WARN, not to whatever level they had before setUp.
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
		Logger.getLogger(TransferClaimsManagerPea.class).setLevel(Level.WARN);
	}

	/**
	 * Test that the ASC-move end time matches the start time of its idle step.
	 */
	@SuppressWarnings("unchecked")
	public void testAscMoveEndTime() throws Exception {
		final String filePath = "testdata/ascdata/dispatcher/AscDispatchTimingSaTestSuite.testAscMoveEndTime.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// The table is keyed by two strings and holds numeric penalties; here the
		// GenericOutbound/TZWait cell is set to 2.0 and the table is written back before the
		// scheduler runs.
		final Table<String, String, Number> timingPenalties = configProvider.getTimingPenalties();
		timingPenalties.put("GenericOutbound", "TZWait", 2.0);
		configProvider.setTimingPenalties(timingPenalties);

		final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();

		final IAscModel resultsModel = results.getResultsModel();

		// The spreadsheet model must produce exactly two scheduled moves, or the end-time check
		// below would be looking at an unexpected result.
		assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());

		final Serializable ascMoveGkey = resultsModel.findFirstMoveForUnit("01XY000001").getMoveGkey();

		// Hydrating the move and reading its steps need an open session, and the finally block
		// ends the session even if an assertion fails.
		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.hydrate(ascMoveGkey);
			Collection<AscMoveStep> steps = move.getAscmoveMoveSteps();

			// Picks the first step of the move whose job step is IDLE; that step's start time is
			// the reference for the move's end time.
			final AscMoveStep idleStep = Iterables.find(steps, new Predicate<AscMoveStep>() {
				@Override
				public boolean apply(AscMoveStep inInput) {
					return CheJobStepStateEnum.IDLE.equals(inInput.getJobStep());
				}
			});
			assertNotNull("cannot find idle step", idleStep);
			final Date idleStartTime = idleStep.getStartTime();

			// The move's end time is the expected value and the idle step's start time is the
			// actual value, compared as Date objects.
			assertEquals("AscMove.endTime must match idle start time", move.getAscmoveEndTime(), idleStartTime);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Checks dispatch when the first move has the CARMG UTR move component assigned.
	 */
	public void testFirstMoveFarAheadCarmg() throws Exception {
		final String filePath = "testdata/ascdata/dispatcher/AscDispatchTimingSaTestSuite.testFirstMoveFarAhead.xlsx";
		final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		final IAscMove move1 = excelModel.findFirstMoveForUnit("01XY000001");
		// The gkey of the persisted ASC move is read from an optional property on the spreadsheet
		// move, so writeModelToDatabase must have run first.
		final Long ascMoveGkey = (Long) move1.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		startHibernateWithAscUser();
		try {
			final AscMove ascMove = AscMove.hydrate(ascMoveGkey);
			// The component id is changed inside the session opened above, before the dispatcher
			// runs, so that the first move carries the CARMG UTR component during dispatch.
			ascMove.setAscmoveComponentId("CARMG_UTR_MOVE_COMPONENT");

		} finally {
			endHibernate();
		}

		runCheDispatcher();

		// the first move is expected to stay UNKNOWN, the second to be PENDING_DISPATCH
		final IAscMove move11 = excelModel.findFirstMoveForUnit("01XY000001");
		final Long ascMoveGkey1 = (Long) move11.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		assertWaStatusForAscMove(ascMoveGkey1, WaStatusEnum.UNKNOWN);

		final IAscMove move2 = excelModel.findFirstMoveForUnit("01XY000002");
		final Long ascMoveGkey2 = (Long) move2.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// The second move is expected to reach PENDING_DISPATCH while the first, CARMG-assigned
		// move stays UNKNOWN.
		assertWaStatusForAscMove(ascMoveGkey2, WaStatusEnum.PENDING_DISPATCH);
	}

}
