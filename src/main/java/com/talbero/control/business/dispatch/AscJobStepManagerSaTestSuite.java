package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.jsm.JobStepPredicateValueSource;
import com.talbero.control.portal.jsm.ISystemProvidedJobStepConfigurationFilter;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This tests the ASC job step configuration filters and job step projections.
 *
 */
public class AscJobStepManagerSaTestSuite extends BaseAscDataTestCase {

	private static final Logger LOGGER = Logger.getLogger(AscJobStepManagerSaTestSuite.class);
	private static final String WA_GKEY_PROPERTY = "WA_GKEY_PROPERTY";

	/**
	 * One filter per ASC instruction type: inbound, outbound and intrastack. Their allowed-purpose
	 * sets do not overlap, so each move purpose points to a single expected filter.
	 */
	private final Set<TestJobStepFilter> _ascJobStepFilters = setupJobStepFilters();
	

	public AscJobStepManagerSaTestSuite(final String inS) {
		super(inS);
	}

	/**
	 * @return the job step filters for inbound, outbound and intrastack moves, with their allowed move purposes
	 */
	private static Set<TestJobStepFilter> setupJobStepFilters() {
		Set<TestJobStepFilter> filters = new HashSet<TestJobStepFilter>();
		
		TestJobStepFilter inboundFilter = new TestJobStepFilter(CheInstructionTypeEnum.ASC_INBOUND, "ascInboundJobStepConfigurationFilter");
		inboundFilter.addAllowedMovePurpose(WaMovePurposeEnum.TRANSFER_IN, WaMovePurposeEnum.SPLIT_TRANSFER_IN);
		filters.add(inboundFilter);

		TestJobStepFilter outboundFilter = new TestJobStepFilter(CheInstructionTypeEnum.ASC_OUTBOUND, "ascOutboundJobStepConfigurationFilter");
		outboundFilter.addAllowedMovePurpose(WaMovePurposeEnum.TRANSFER_OUT, WaMovePurposeEnum.SPLIT_TRANSFER_OUT);
		filters.add(outboundFilter);
		
		TestJobStepFilter intrastackFilter = new TestJobStepFilter(CheInstructionTypeEnum.ASC_INTRASTACK, "ascIntraStackJobStepConfigurationFilter");
		intrastackFilter.addAllowedMovePurpose(WaMovePurposeEnum.HOUSEKEEPING, WaMovePurposeEnum.INTRASTACK, WaMovePurposeEnum.PREPOSITION, WaMovePurposeEnum.SPLIT_INTRASTACK, WaMovePurposeEnum.REHANDLE);
		filters.add(intrastackFilter);

		return filters;
	}

	/**
	 * Pairs a system-provided job step filter bean with the move purposes that filter is expected
	 * to accept. The purposes are test expectations and are not read from the bean.
	 */
	private static class TestJobStepFilter {

		private final String _jobStepFilterBeanName;
		private final CheInstructionTypeEnum _cheInstructionTypeEnum;
		private final Set<WaMovePurposeEnum> _allowedMovePurposes;

		TestJobStepFilter(final CheInstructionTypeEnum inCheInstructionTypeEnum, final String inJobStepFilterBeanName) {
			_cheInstructionTypeEnum = inCheInstructionTypeEnum;
			_jobStepFilterBeanName = inJobStepFilterBeanName;
			_allowedMovePurposes = new HashSet<>();
		}

		void addAllowedMovePurpose(final WaMovePurposeEnum ...inMovePurpose) {
			_allowedMovePurposes.addAll(Arrays.asList(inMovePurpose));
		}

		/**
		 * The filter bean is looked up by name and its predicate rebuilt on every call. An unknown
		 * bean name fails here, not at construction.
		 */
		boolean matches(final JobStepPredicateValueSource inValueSource) {
			ISystemProvidedJobStepConfigurationFilter filter = (ISystemProvidedJobStepConfigurationFilter) PortalApplicationContext.getBean(_jobStepFilterBeanName);
			SavedPredicate predicate = new SavedPredicate(filter.getFilter());
			return predicate.getExecutablePredicate().isSatisfiedBy(inValueSource);
		}

		boolean isMovePurposeAllowed(final WaMovePurposeEnum inMovePurpose) {
			return _allowedMovePurposes.contains(inMovePurpose);
		}

	}

	@Override
	protected void setUp() throws Exception {
		// Set before super.setUp() so DEBUG output from this logger also covers setup.
		LOGGER.setLevel(Level.DEBUG);
		super.setUp();
	}


	/**
	 * Make sure each IAscMove will be matched by a single JobStepConfigurationFilter.  This test only works in the
	 * case where each Ascmove has one work instruction on it.
	 *
	 * @throws Exception if anything goes wrong
	 */
	public void testAscJobStepConfigurationFilters() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscJobStepManagerSaTestSuite.testMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		for (IAscMove move :excelModel.getMoves()) {
			validateSpreadsheetMove(move);
		}
		// write the model to the database
		Serializable blockGkey = writeModelToDatabase(excelModel);
		validateMoveTypes(excelModel);

		// each move in the spreadsheet => equivalent must exist for an AscMove in the database
		assertAscMoveCountInDatabase(9, blockGkey);

		startHibernateWithAscUser();
		try {
			Collection<AscMove> ascMoves = AscTestUtils.findAscMovesInDatabase(blockGkey);
			for (AscMove moveEntity:ascMoves) {
				Serializable wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
				assertNotNull("all moves should have work instruction: " + moveEntity, wiGkey);
				WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
				assertNotNull("could not find work instruction for move: " + moveEntity, wi);

				Serializable cheGkey = moveEntity.getAscmoveCraneGkey();
				assertNotNull("move must be assigned to a che: " + moveEntity, cheGkey);
				Che che = (Che) HibernateApi.getInstance().load(Che.class, cheGkey);
				assertNotNull("could not find che for move: " + moveEntity, che);

				WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
				assertNotNull("move must have a work assignment: " + moveEntity, wa);
				WaMovePurposeEnum movePurpose = wa.getWorkassignmentMovePurposeEnum();

				// The move is dispatched and flushed before the value source is built, so the
				// filters are evaluated against the dispatched work instruction and assignment.
				AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, true);
				HibernateApi.getInstance().flush();

				LOGGER.info("running filter on work instruction: " + wi.describeWi());
				LOGGER.info("...move purpose: " + movePurpose);
				LOGGER.info("...from loc position: " + wi.getWiFromPosition());
				LOGGER.info("...to loc position: " + wi.getWiToPosition());

				JobStepPredicateValueSource myValueSource = new JobStepPredicateValueSource(che, wi, wa);
				Collection<TestJobStepFilter> matchingFilters = findMatchingJobStepFilter(myValueSource);
				assertFalse("no matches found for work instruction: " + wi, matchingFilters.isEmpty());
				// the idea is that for each move, there should be exactly one matching filter. it is an error if 2+
				// matches are found
				assertFalse("too many matches found for work instruction: " + wi, matchingFilters.size() > 1);

				// now, validate the match is correct. the move purpose from the WA must be in the list of allowed move
				// purposes found in the job step filter.

				TestJobStepFilter filter = matchingFilters.iterator().next();
				assertTrue("this move purpose matched the incorrect filter: " + movePurpose, filter.isMovePurposeAllowed(movePurpose));

				// Each move is completed and flushed inside the loop, so it is closed before the
				// next move is dispatched in the same session.
				AscTestUtils.completeWorkAssignmentTestsOnly(moveEntity); // force complete
				HibernateApi.getInstance().flush();
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Collects every filter that matches instead of stopping at the first, so the caller can tell
	 * no match, one match and overlapping matches apart. Returns an empty list when none match.
	 */
	private Collection<TestJobStepFilter> findMatchingJobStepFilter(
			final JobStepPredicateValueSource inValueSource) {
		List<TestJobStepFilter> matchingFilters = new LinkedList<>();
		for (TestJobStepFilter f : _ascJobStepFilters) {
			if (f.matches(inValueSource)) {
				matchingFilters.add(f);
			}
		}
		return matchingFilters;
	}

	/**
	 * This test will validate the data in the spreadsheet and database.  The following must all hold true:
	 * <li> the spreadsheet must have at least one move of each valid move purpose
	 * 	<li> each move will be persisted as an AscMove in the database
	 *  <li> each move step in the spreadsheet must be persisted as an AscMoveStep in the database
	 *
	 * @throws Exception
	 */
	public void testCreateJobStepProjection() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscJobStepManagerSaTestSuite.testMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		validateMoveTypes(excelModel);
		for (IAscMove move :excelModel.getMoves()) {
			validateSpreadsheetMove(move);
		}
		// write the model to the database
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// 9 is the number of moves in the test spreadsheet, the same file the other test reads.
		// Changing its rows means changing this count in both tests.
		assertAscMoveCountInDatabase(9, blockGkey);

		// we must start hibernate as the ASC user before this test does anything
		startHibernateWithAscUser();
		try {
			for (IAscMove move : excelModel.getMoves()) {
				createJobStepProjection(move);
			}
		} finally {
			endHibernate();
		}

		// Validation runs in a second session, after the one that created the projections has
		// ended, so it reads them from the database rather than from the creating session.
		startHibernateWithAscUser();
		try {
			for (IAscMove move : excelModel.getMoves()) {
				validateJobStepProjection(move);
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Must run after createJobStepProjection for the same move, which sets WA_GKEY_PROPERTY.
	 * Without it the first assertion fails.
	 */
	private void validateJobStepProjection(final IAscMove inMove) {
		Serializable waGkey = (Serializable) inMove.getOptionalProperty(WA_GKEY_PROPERTY);
		assertNotNull("wa gkey cannot be null", waGkey);

		List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
		List<IAscMoveStep> moveSteps = inMove.getMoveSteps();
		assertEquals("unexpected number of projections: " + inMove, moveSteps.size(), projections.size());

		// make sure job step projection assigns the correct states for various move purposes.

		int n = moveSteps.size();
		// Projections and move steps are paired by index, so this relies on findAllProjections
		// returning them in the same order as the spreadsheet steps. The count check above makes a
		// length mismatch fail before any pairing.
		for (int i = 0; i < n; i++) {
			JobStepProjection jsp = projections.get(i);
			IAscMoveStep step = moveSteps.get(i);

			CheJobStepStateEnum expectedJobStep = inMove.getMoveWorkflow().getJobStepStateEnum(step.getOperationType());
			assertEquals("che job step state should match: [movePurpose=" + inMove.getMovePurpose() + ", instructionType=" + inMove.getCheInstructionType() + "]", expectedJobStep, jsp.getJspJobStepState());
		}
	}

	private void createJobStepProjection(final IAscMove inMove) throws Exception {
		// This property is expected to hold the gkey of the AscMove that writeModelToDatabase
		// wrote for this spreadsheet move.
		Serializable moveGkey = (Serializable) inMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		assertNotNull("every move in the spreadsheet must be written as an AscMove entity: " + inMove, moveGkey);
		AscMove moveEntity = AscMove.get(moveGkey);
		assertNotNull("cannot find move entity for move: " + inMove, moveEntity);

		assertEquals("incorrect number of move steps for: " + moveEntity, inMove.getMoveSteps().size(), moveEntity.getAscmoveMoveSteps().size());
		for (Object o : moveEntity.getAscmoveMoveSteps()) {
			AscMoveStep stepEntity = (AscMoveStep) o;
			assertNotNull("all move steps must have a start time: " + stepEntity, stepEntity.getStartTime());
			assertNotNull("all move steps must have an end time: " + stepEntity, stepEntity.getEndTime());
			IAscMoveStep step = inMove.getMoveStep(stepEntity.getAscstepState());
			assertNotNull("could not find step for: " + stepEntity.getAscstepState(), step);
			// The persisted start and end times are copied onto the spreadsheet step with the same
			// state, so the in-memory model carries the times the database holds.
			step.setStartTime(stepEntity.getStartTime());
			step.setEndTime(stepEntity.getEndTime());
		}

		WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
		assertNotNull("could not find work instruction on: " + moveEntity, wi);

		WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		assertNotNull("could not find work assignment on: " + moveEntity, wa);

		LOGGER.info("create job step projection for " + wa.getWorkassignmentMovePurposeEnum());
		// Projections are created as for a work assignment dispatch at the current time.
		List<IJobStepProjection> projections = getJobStepManager().createOrUpdateJobStepProjection(wa, new Date(), JobStepRevisionReasonEnum.WA_DISPATCH);
		for (IJobStepProjection p : projections) {
			LOGGER.info("...created job step projection: " + p);
		}
		// Only the gkey is kept on the spreadsheet move, because the work assignment entity
		// belongs to a session that ends before validateJobStepProjection reads it back.
		inMove.setOptionalProperty(WA_GKEY_PROPERTY, wa.getWorkassignmentGkey());
	}

	/**
	 * Make sure the spreadsheet contains at least one of each valid move purpose (found in
	 * _ascJobStepFilters).  This is important, because each move is mapped to one of the
	 * predicates in _ascJobStepFilters, so we must have one of each. Additionally, any
	 * move purpose on the spreadsheet not found in _ascJobStepFilters is a test error.
	 *
	 * @param inModel
	 */
	private void validateMoveTypes(IAscModel inModel) {
		// Union of the allowed purposes of all filters. A purpose added to any filter must then
		// appear in the spreadsheet at least once.
		Set<WaMovePurposeEnum> allowedMovePurposes = new HashSet<WaMovePurposeEnum>();
		for (TestJobStepFilter f : _ascJobStepFilters) {
			allowedMovePurposes.addAll(f._allowedMovePurposes);
		}

		for (WaMovePurposeEnum movePurpose: allowedMovePurposes) {
			// for test completeness, must contain at least one move with this move purpose
			assertTrue(assertAtLeastOne(inModel, movePurpose));
		}

		for (IAscMove move: inModel.getMoves()) {
			// every move purpose found in the model must be allowed
			assertTrue("invalid move purpose: " + move, allowedMovePurposes.contains(move.getMovePurpose()));
		}
	}

	/**
	 * Never returns false: fail throws, so the caller's assertTrue only wraps a check that has
	 * already passed.
	 */
	private boolean assertAtLeastOne(IAscModel inModel, WaMovePurposeEnum inMovePurpose) {
		for (IAscMove move :inModel.getMoves()) {
			if (inMovePurpose.equals(move.getMovePurpose())) {
				return true;
			}
		}

		fail("for test completeness, model must contain at least one move with move purpose: " + inMovePurpose);
		return false; // won't be executed
	}

	/**
	 * Spreadsheet preconditions: every move is assigned and not in progress, and every step has
	 * both a start and an end time.
	 */
	private void validateSpreadsheetMove(IAscMove inMove) {
		assertFalse("moves on the spreadsheet cannot be in progress", inMove.isMoveInProgress());
		assertTrue("moves on the spreadsheet must be assigned to a worker", inMove.isAssigned());
		for (IAscMoveStep step: inMove.getMoveSteps()) {
			assertNotNull("every move step for each move on the spreadsheet must have a start time", step.getStartTime());
			assertNotNull("every move step for each move on the spreadsheet move steps must have an end time", step.getEndTime());
		}
	}

}
