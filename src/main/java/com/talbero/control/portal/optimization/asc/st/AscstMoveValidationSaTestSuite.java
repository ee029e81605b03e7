/*
 * Checks how the ST scheduler's move validation treats moves that start and end in the same stack.
 * Each test loads a spreadsheet model, writes it to the database, swaps the standard validation
 * component in the ST provider for an inner subclass, runs ST with that provider and reads counts
 * back from the subclass. The subclass forces accepted candidate moves to end where they start and
 * tallies each move validation blocks for that reason, split into ongoing and not ongoing. The
 * second test first dispatches a move and advances its work assignment before ST runs.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.business.asc.reader.AscMoveValidationComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class AscstMoveValidationSaTestSuite extends BaseAscDataTestCase {

	/**
	 * @param inS test Name
	 */
	public AscstMoveValidationSaTestSuite(String inS) {
		super(inS);
	}


	public void testMoveStartsAndEndsInSameStack() throws Exception {

		// A move moving from a stack and back to the same stack
		// e.g. C.STACK01 -> C.STACK01 should not be possible in asc

		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testMoveStartsAndEndsInSameStack.xlsx";

		IAscModel model = AscTestUtils.readGrandModel(filepath);

		Serializable blockGkey = writeModelToDatabase(model);

		AscTestConfigurationProvider configProvider = getAscstConfigProvider();
		// The test component must be in place before the scheduler runs, since it rewrites
		// waypoints while the model is read.
		configProvider.replaceComponent(AscMoveValidationComponent.class, new AscstMoveValidationTestComponent());

		//Resulting move is invalid - results in a noop
		AscSchedulerTestResults results = runAscstScheduler(blockGkey, configProvider );
		results.assertSuccess();

		AscstMoveValidationTestComponent myComponent = configProvider.getModelReaderComponent(AscstMoveValidationTestComponent.class);
		// Two non-ongoing moves are expected to be blocked, because the component gives every
		// accepted candidate the same start and end waypoint.
		assertEquals("unexpected number of same start and end stack moves", 2, myComponent.getSameStartAndEndStackMoveCount());

	}


	public void testOngoingIntrastackMove() throws Exception {
		//Hook is assigned to container, hook is in same stack as container.
		//This is a valid state.
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testOngoingIntrastackMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		IAscMove move01 = excelModel.findFirstMoveForUnit("04XY000001");
		// The move's database key comes from an optional property on the spreadsheet move, read
		// after the model has been written, and is then used to load the entity.
		Serializable moveGkey = (Serializable) move01.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			// Get the move and advance its work assignment status
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: "  + moveGkey, moveEntity);
			// Dispatch comes before fetching the work assignment, which is asserted to exist;
			// advancing it from UNKNOWN to SENDING is what the later count of one ongoing blocked
			// move relies on.
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING );
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
		} finally {
			// Closing the session in finally ends it even when an assertion inside the try fails.
			endHibernate();
		}

		AscTestConfigurationProvider configProvider = getAscstConfigProvider();
		configProvider.replaceComponent(AscMoveValidationComponent.class, new AscstMoveValidationTestComponent());

		AscSchedulerTestResults results = runAscstScheduler(blockGkey,configProvider );
		results.assertSuccess();

		AscstMoveValidationTestComponent myComponent = configProvider.getModelReaderComponent(AscstMoveValidationTestComponent.class);
		assertEquals("unexpected number of same start and end stack moves", 0, myComponent.getSameStartAndEndStackMoveCount());
		assertEquals("unexpected number of same start and end stack ongoing moves",1, myComponent.getNumberOfSameStartAndEndStackOngoingMoves());

		// With the only blocked move counted as ongoing, ST is expected to report that no
		// scheduling is required.
		assertFalse("only ongoing moves were detected, scheduler should not run", results.isSchedulingRequired());

		IAscModel model = results.getOriginalModel();
		IAscMove move = model.findFirstMoveForUnit("04XY000001");

		// The worker at the model's base index is only logged below, together with the size of its
		// assigned moves.
		IAscWorker asc = model.getWorkers().getByIndex(model.getWorkers().getBaseIndex());

		LOGGER.debug("Checking move " + move.getNameKey() + " to verify that it is ongoing (" + move.isMoveInProgress() + ")" );

		assertTrue("move should be ongoing", move.isMoveInProgress());

		LOGGER.debug("Checking asc " + asc.getNameKey() + " assigned moves size = " + asc.getAssignedMoves().size());

		//Move to lift
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			// Reports the move as moving to lift in a fresh session; nothing after this call is
			// asserted, only the resulting status is logged.
			new AscTasks().processAscMovingToLiftContainer(wa, new Date());
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());

		} finally {
			endHibernate();
		}
	}


	class AscstMoveValidationTestComponent extends AscMoveValidationComponent {

		/**
		 * Both counters stay at zero until validation blocks a move and grow only in
		 * blockMoveWithSameStartAndEndStack.
		 */
		protected int _numberOfSameStartAndEndStackMoves;
		protected int _numberOfSameStartAndEndStackOngoingMoves;

		@Override
		protected void beforeProcess(IAscModelReaderContext inContext) {
			super.beforeProcess(inContext);

			// After the superclass's preparation, each accepted candidate gets its end waypoint
			// set to its start waypoint, so every accepted move becomes a same-stack move for
			// validation to catch.
			for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
				getLogger().debug(" Test code - changing end waypoint from " + move.getEndWaypoint() + " to " + move.getStartWaypoint());
				//Set end waypoint as same as start waypoint.
				move.setEndWaypoint(move.getStartWaypoint());
			}
		}

		@Override
		protected void blockMoveWithSameStartAndEndStack(ICandidateMove inMove) {
			// Super runs first so the standard blocking still happens; this override only adds
			// counting, e.g. one blocked ongoing move raises only the ongoing counter.
			super.blockMoveWithSameStartAndEndStack(inMove);
			if (inMove.isOngoingMove()) {
				_numberOfSameStartAndEndStackOngoingMoves++;
			} else {
				_numberOfSameStartAndEndStackMoves++;
			}
		}

		/**
		 * @return count of same start and end stack moves that were blocked in AscMoveValidationComponent
		 */
		public int getSameStartAndEndStackMoveCount() {
			return _numberOfSameStartAndEndStackMoves;
		}

		public int getNumberOfSameStartAndEndStackOngoingMoves() {
			return _numberOfSameStartAndEndStackOngoingMoves;
		}

	}

	private static final Logger LOGGER = Logger.getLogger(AscstMoveValidationSaTestSuite.class);
}
