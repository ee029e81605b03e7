/*
 * JUnit test suite that checks how AscMove and AscMoveStep rows are saved, read back, deleted,
 * unassigned and renumbered through HibernateApi and IAscMoveManager. Each test brackets its work
 * in startHibernate.../endHibernate pairs, so data written in one unit of work is read back in a
 * new one and not from the unit that wrote it. Most tests use the scope opened by
 * startHibernateAtYard1111; the scoping tests switch between that and startHibernateAtYard1121 to
 * show that rows in one yard are hidden from the other. setUp deletes all moves first, so the
 * count checks start from a known state. The private helpers handle step comparison, ordered move
 * queries, checks that sequences run 1..n, purpose flag checks and date arithmetic.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscMoveManagerPeaSaTestSuite extends BaseAscDataTestCase {

	/**
	 * Used in setUp to set the INFO level and in testCreateControlAction to log each control
	 * action it creates.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscMoveManagerPeaSaTestSuite.class);
	/**
	 * The test name is passed to the base case, as JUnit 3 style constructors do.
	 */
	public AscMoveManagerPeaSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.INFO);
		// Clears moves in the 1111 scope; the finally block ends the unit even if deleteMoves
		// throws, so a later test never starts inside an open unit.
		startHibernateAtYard1111();
		try {
		IAscMoveManager ascMoveManager =
						AscTestUtils.getAscMoveManager();
		ascMoveManager.deleteMoves();
		} finally {
			endHibernate();
		}
	}

	/**
	 * Saves a move in one unit, then counts it by gkey in a fresh unit of the same yard; a count
	 * of 1 shows the row was persisted and is visible there.
	 */
	public void testMoveCreation() {
		startHibernateAtYard1111();
		AscMove myMove = AscTestUtils.createGarbageMove();

		HibernateApi.getInstance().save(myMove);
		// The gkey is read after save, so assertNotNull confirms that saving assigned an
		// identifier.
		Long moveGkey= myMove.getAscmoveGkey();
		assertNotNull(moveGkey);
		endHibernate();

		startHibernateAtYard1111();
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkey));
		assertEquals(1, HibernateApi.getInstance().findCountByDomainQuery(dq));
		endHibernate();
	}

	/**
	 * Test creation of move steps.  Create 2 distinct move steps for the same
	 * move and compare the created move steps to steps that were queried from
	 * the database.
	 */
	public void testMoveStepCreation() {
		// Create the time periods for the move steps that are going to be created below.
		Date startTime1 = new Date();
		// Worked example: if startTime1 is 10:00, then endTime1 is 10:10, startTime2 is 10:11 and
		// endTime2 is 10:16, so the two step intervals never overlap.
		Date endTime1 = addMinutes(startTime1, 10);
		Date startTime2 = addMinutes(endTime1, 1);
		Date endTime2 = addMinutes(startTime2, 5);

		// Create a move and 2 move steps.
		startHibernateAtYard1111();
		AscMove move = AscTestUtils.createGarbageMove();
		HibernateApi.getInstance().save(move);
		Long moveGkey = move.getAscmoveGkey();
		// Both steps belong to the same move but have different states and times, so
		// compareAscMoveSteps can tell them apart.
		AscMoveStep moveStep1 = new AscMoveStep(move, CheJobStepStateEnum.IDLE, startTime1, endTime1);
		HibernateApi.getInstance().save(moveStep1);
		// The step gkeys are kept across endHibernate so the reloaded steps can be matched to
		// their originals.
		Serializable moveStep1Gkey = moveStep1.getAscstepGkey();
		AscMoveStep moveStep2 = new AscMoveStep(move, CheJobStepStateEnum.EMPTYATROW, startTime2, endTime2);
		HibernateApi.getInstance().save(moveStep2);
		Serializable moveStep2Gkey = moveStep2.getAscstepGkey();
		endHibernate();

		// Query all AscMoveSteps for the move created above and verify the query results.
		startHibernateAtYard1111();
		IAscMoveManager moveManager = AscTestUtils.getAscMoveManager();
		// findMoveSteps is queried in a new unit by move gkey and must return exactly the two
		// steps saved above.
		Collection<AscMoveStep> hibernatingMoveSteps = moveManager.findMoveSteps(moveGkey);
		assertTrue("There are a different number of move steps than were created for the move created in this test.",
				hibernatingMoveSteps.size() == 2);
		boolean moveStep1Compared = false;
		boolean moveStep2Compared = false;
		// Steps are matched by gkey, not by position, because the test does not rely on the order
		// of the collection.
		for (AscMoveStep candidateMoveStep : hibernatingMoveSteps) {
			if (moveStep1Gkey.equals(candidateMoveStep.getAscstepGkey())) {
				assertTrue("Queried Move Step 1 contains different information than was persisted.",
						compareAscMoveSteps(candidateMoveStep, moveStep1));
				moveStep1Compared = true;
			}
			if (moveStep2Gkey.equals(candidateMoveStep.getAscstepGkey())) {
				assertTrue("Queried Move Step 2 contains different information than was persisted.",
						compareAscMoveSteps(candidateMoveStep, moveStep2));
				moveStep2Compared = true;
			}
		}
		// Both flags must be set, so each saved step was found, and one step found twice cannot
		// pass for both.
		assertTrue("One of the Move Steps wasn't persisted.", moveStep1Compared && moveStep2Compared);
		endHibernate();
	}

	/**
	 * Helper method for comparing AscMoveSteps.
	 *
	 * @param inStep1 A Move Step to compare,  Must not be null.
	 * @param inStep2 Another Move Step to compare.
	 * @return True if the move step information matches, false otherwise.
	 */
	private static boolean compareAscMoveSteps(@NotNull AscMoveStep inStep1, @NotNull AscMoveStep inStep2) {
		// Test for object equality.
		if (inStep1.equals(inStep2)) {
			// Equal objects match at once; any other pair falls through to the field-by-field
			// comparison below.
			return true;
		}

		// Compare the move identifiers.
		Serializable step1MoveGkey = inStep1.getAscstepMove().getAscmoveGkey();
		Serializable step2MoveGkey = inStep2.getAscstepMove().getAscmoveGkey();
		// A null move gkey never matches, so two steps whose moves both lack a gkey compare as
		// different.
		if (step1MoveGkey != null && step1MoveGkey.equals(step2MoveGkey)) {

			// Compare the move step states.
			CheJobStepStateEnum step1State = inStep1.getAscstepState();
			CheJobStepStateEnum step2State = inStep2.getAscstepState();
			// The state must be non-null and equal on both steps; a null state on the first step
			// always fails.
			if (step1State != null && step1State.equals(step2State)) {

				// Compare the start times.
				Date step1StartTime = inStep1.getAscstepStartTime();;
				Date step2StartTime = inStep2.getAscstepStartTime();;
				// Dates match when both are null or both hold the same value; one null and one set
				// fails.
				if ((step1StartTime == null && step2StartTime == null) ||
						(step1StartTime != null && step1StartTime.equals(step2StartTime))) {

					// Compare the end times.
					Date step1EndTime = inStep1.getAscstepEndTime();;
					Date step2EndTime = inStep2.getAscstepEndTime();;
					if ((step1EndTime == null && step2EndTime == null) ||
							(step1EndTime != null && step1EndTime.equals(step2EndTime))) {

						// All relevant move step information matches.
						return true;
					}
				}
			}
		}
		// Reached on the first field that differs.
		return false;
	}

	/**
	 * The no-argument deleteMoves runs in its own unit after the save, and the count is read in a
	 * third unit, so the check sees the stored result of the delete.
	 */
	public void testDeleteMoves() {

		startHibernateAtYard1111();
		AscMove myMove = AscTestUtils.createGarbageMove();

		HibernateApi.getInstance().save(myMove);
		Long moveGkey1 = myMove.getAscmoveGkey();
		assertNotNull(moveGkey1);
		endHibernate();

		startHibernateAtYard1111();
		IAscMoveManager ascMoveManager =
						AscTestUtils.getAscMoveManager();
		ascMoveManager.deleteMoves();
		endHibernate();

		startHibernateAtYard1111();
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkey1));
		assertEquals(0, HibernateApi.getInstance().findCountByDomainQuery(dq));
	}

	/*
	 * Tests that when delete moves is called with a particular block GKEY,
	 * that the appropriate moves are deleted and that both the moves and their
	 * steps are properly deleted.
	 */
	public void testDeleteMovesByBlockId() {
		startHibernateAtYard1111();
		// The block gkeys are read back from the saved moves rather than taken from the creation
		// arguments.
		AscMove moveBlock1 = AscTestUtils.createGarbageMove(1L);
		HibernateApi.getInstance().save(moveBlock1);
		Serializable moveGkeyBlock1 = moveBlock1.getAscmoveGkey();
		Serializable block1Gkey = moveBlock1.getAscmoveBlockGkey();
		assertNotNull(moveGkeyBlock1);

		AscMove moveBlock2 = AscTestUtils.createGarbageMove(2L);
		HibernateApi.getInstance().save(moveBlock2);
		Serializable moveGkeyBlock2 = moveBlock2.getAscmoveGkey();
		Serializable block2Gkey = moveBlock2.getAscmoveBlockGkey();
		assertNotNull(moveGkeyBlock2);

		// Only the block 2 move gets a step, so deleting block 1 can be checked for leaving other
		// blocks' steps untouched.
		AscMoveStep moveStepBlock2 = new AscMoveStep(moveBlock2, CheJobStepStateEnum.IDLE, new Date(), addMinutes(new Date(), 1));
		HibernateApi.getInstance().save(moveStepBlock2);

		assertNotNull(moveStepBlock2);
		endHibernate();

		startHibernateAtYard1111();
		// Deleting by block 1's gkey should remove only the block 1 move.
		AscTestUtils.getAscMoveManager().deleteMoves(block1Gkey);
		endHibernate();

		startHibernateAtYard1111();
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkeyBlock1));
		assertEquals(0, HibernateApi.getInstance().findCountByDomainQuery(dq));

		DomainQuery dqMoveStep = QueryUtils.createDomainQuery("AscMoveStep");
		// Steps are counted by their owning move's gkey; a count above zero shows the block 1
		// delete did not reach block 2.
		dqMoveStep.addDqPredicate(PredicateFactory.eq(ControlField.ASCSTEP_MOVE, moveGkeyBlock2));
		int moveStepCount = HibernateApi.getInstance().findCountByDomainQuery(dqMoveStep);
		assertTrue("The Move Steps for Block 2 should not have been deleted.", moveStepCount > 0);
		endHibernate();

		startHibernateAtYard1111();
		// Block 2 is deleted in the same unit that checks it, and both its move and its step must
		// then count zero.
		AscTestUtils.getAscMoveManager().deleteMoves(block2Gkey);
		DomainQuery dq1 = QueryUtils.createDomainQuery("AscMove");
		dq1.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkeyBlock2));
		assertEquals(0, HibernateApi.getInstance().findCountByDomainQuery(dq1));

		DomainQuery dqMoveStep1 = QueryUtils.createDomainQuery("AscMoveStep");
		dqMoveStep1.addDqPredicate(PredicateFactory.eq(ControlField.ASCSTEP_MOVE, moveGkeyBlock2));
		int moveStepCount1 = HibernateApi.getInstance().findCountByDomainQuery(dqMoveStep1);
		assertTrue("The Move Steps for Block 2 should have been deleted.", moveStepCount1 == 0);
		endHibernate();
	}

	/**
	 * A move saved in yard 1111 must not be visible from 1121 and the reverse, and deleteMoves in
	 * 1111 must leave the 1121 move in place.
	 */
	public void testYardScoping() {
		startHibernateAtYard1111();
		AscMove myMove = AscTestUtils.createGarbageMove();
		HibernateApi.getInstance().save(myMove);
		Long moveGkey1 = myMove.getAscmoveGkey();
		assertNotNull(moveGkey1);
		endHibernate();

		startHibernateAtYard1121();
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkey1));
		// The gkey is known to exist, so a zero count here comes only from the yard scope of the
		// query.
		assertEquals(0, HibernateApi.getInstance().findCountByDomainQuery(dq));

		AscMove myMove1 = AscTestUtils.createGarbageMove();
		HibernateApi.getInstance().save(myMove1);
		Long moveGkey2 = myMove1.getAscmoveGkey();
		assertNotNull(moveGkey2);
		endHibernate();

		startHibernateAtYard1111();
		DomainQuery dq1 = QueryUtils.createDomainQuery("AscMove");
		dq1.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkey2));
		// The move saved under 1121 is hidden from the 1111 scope.
		assertEquals(0, HibernateApi.getInstance().findCountByDomainQuery(dq1));

		dq1 = QueryUtils.createDomainQuery("AscMove");
		dq1.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkey1));
		// The 1111 move is still visible from its own yard.
		assertEquals(1, HibernateApi.getInstance().findCountByDomainQuery(dq1));

		// A delete in yard 1111; the final 1121 check still counting 1 shows that deleteMoves is
		// confined to the current yard.
		AscTestUtils.getAscMoveManager().deleteMoves();
		endHibernate();

		startHibernateAtYard1121();
		DomainQuery dq2 = QueryUtils.createDomainQuery("AscMove");
		dq2.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_GKEY, moveGkey2));
		assertEquals(1, HibernateApi.getInstance().findCountByDomainQuery(dq2));
		endHibernate();
	}

	/**
	 * Test to ensure that moves and move steps are scoped to the current yard.
	 */
	public void testYardScopeForMoveSteps() {

		// Create a move at yard 1111 and save it to the database.
		startHibernateAtYard1111();
		// Yard 1111 gets one move with one step; yard 1121 below gets one move with two steps.
		AscMove moveYard1111 = AscTestUtils.createGarbageMove();
		HibernateApi.getInstance().save(moveYard1111);
		Serializable moveGkeyYard1111 = moveYard1111.getAscmoveGkey();
		assertNotNull(moveGkeyYard1111);

		// Create and save a move step for the move created above.
		AscMoveStep moveStepYard1111 = new AscMoveStep(moveYard1111, CheJobStepStateEnum.IDLE, new Date(),
				addMinutes(new Date(), 7));
		HibernateApi.getInstance().save(moveStepYard1111);
		endHibernate();

		// Create a move at yard 1121 and save it to the database.
		startHibernateAtYard1121();
		AscMove moveYard1121 = AscTestUtils.createGarbageMove();
		HibernateApi.getInstance().save(moveYard1121);
		Serializable moveGkeyYard1121 = moveYard1121.getAscmoveGkey();
		assertNotNull(moveGkeyYard1121);

		// Create and save 2 move steps for the move created above.
		AscMoveStep moveStep1Yard1121 = new AscMoveStep(moveYard1121, CheJobStepStateEnum.IDLE, new Date(),
				addMinutes(new Date(), 2));
		HibernateApi.getInstance().save(moveStep1Yard1121);
		AscMoveStep moveStep2Yard1121 = new AscMoveStep(moveYard1121, CheJobStepStateEnum.EMPTYATROW, new Date(),
				addMinutes(new Date(), 3));
		HibernateApi.getInstance().save(moveStep2Yard1121);
		endHibernate();

		// Find all the Move Steps for yard 1121 and verify none of them have a move
		// associated for yard 1111.
		startHibernateAtYard1121();
		DomainQuery dqYard1121 = QueryUtils.createDomainQuery("AscMoveStep");
		// The query has no predicate, so any 1111 step leaking into the result can come only from
		// yard scoping; an empty result also passes the loop.
		List<AscMoveStep> moveStepsYard1121 = HibernateApi.getInstance().findEntitiesByDomainQuery(dqYard1121);
		for (AscMoveStep moveStep : moveStepsYard1121) {
			// A step without a move is skipped by the null guard rather than failing.
			assertFalse("The scoping logic isn't correct for Move Steps.", moveStep.getAscstepMove() != null
					&& moveGkeyYard1111.equals(moveStep.getAscstepMove().getAscmoveGkey()));
		}
		endHibernate();
	}

	/**
	 * Assigns crane 1 with sequence 1, saves, then unassigns in a second unit and checks the
	 * object in memory, then reloads in a third unit to check that the cleared values were stored.
	 */
	public void testUnassignClearsWorkerAndSequence() {
		Long blockGkey = 1L;
		Long cheGkey = 1L;

		Long moveGkey;
		startHibernateAtYard1111();
		try {
			AscMove move = AscTestUtils.createGarbageMove();
			Long sequence = 1L;
			move.setAscmoveBlockGkey(blockGkey);
			// Sets the crane gkey and sequence index together, so the saved move starts out
			// assigned.
			move.setAssignedCrane(cheGkey, sequence);
			HibernateApi.getInstance().save(move);
			moveGkey = move.getAscmoveGkey();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			// Loaded by the gkey captured from the first unit.
			AscMove move = (AscMove) HibernateApi.getInstance().load(AscMove.class, moveGkey);
			assertNotNull("could not find move with gkey: " + moveGkey, move);
			AscTestUtils.getAscMoveManager().unassignMove(move);
			assertFalse("move should not be assigned", move.isAssigned());
			assertNull("move should not have a worker gkey", move.getAscmoveCraneGkey());
			assertNull("move should not have a sequence index", move.getAscmoveSequenceIndex());
		} finally {
			endHibernate();
		}

		// need to start a new hibernate transaction here...
		startHibernateAtYard1111();
		try {
			// Reloaded in a new unit, so these checks read what unassignMove left in the database,
			// not the object it changed.
			AscMove move = (AscMove) HibernateApi.getInstance().load(AscMove.class, moveGkey);
			assertNotNull("could not find move with gkey: " + moveGkey, move);
			assertFalse("move should not be assigned", move.isAssigned());
			assertNull("move should not have a worker gkey", move.getAscmoveCraneGkey());
			assertNull("move should not have a sequence index", move.getAscmoveSequenceIndex());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Saves 10 moves on block 1 and crane 1 with sequences 1..10, then deletes the first, last and
	 * middle moves in separate units, checking after each that the survivors are numbered 1..n
	 * with no gap.
	 */
	public void testDeletePreservesSequence() {
		int nMoves = 10;
		Long blockGkey = 1L;
		Long cheGkey = 1L;

		startHibernateAtYard1111();
		try {
			for (int i = 0; i < nMoves; i++) {
				AscMove move = AscTestUtils.createGarbageMove();
				// i + 1 makes sequences start at 1, matching the starting value that
				// assertValidSequence expects.
				Long sequence = new Long(i + 1);
				move.setAscmoveBlockGkey(blockGkey);
				move.setAssignedCrane(cheGkey, sequence);
				HibernateApi.getInstance().save(move);
			}
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			// The query filters by crane and block and sorts by sequence index, so the list order
			// is the stored sequence.
			List<AscMove> moves = queryMovesInOrder(blockGkey, cheGkey);
			assertEquals("incorrect number of moves", nMoves, moves.size());
			assertValidSequence(moves);

			// The move is removed from the local list before deleteMove, so the list holds exactly
			// the moves expected to remain; the check then reads the sequence indexes on those
			// loaded objects.
			AscMove firstMove = moves.remove(0);
			AscTestUtils.getAscMoveManager().deleteMove(firstMove);
			assertValidSequence(moves);
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			List<AscMove> moves = queryMovesInOrder(blockGkey, cheGkey);
			// nMoves is reset from the query, 9 after the first delete.
			nMoves = moves.size();
			assertValidSequence(moves);

			// With 9 moves, index 8 is the last one, sequence 9.
			AscMove lastMove = moves.remove(nMoves - 1);
			AscTestUtils.getAscMoveManager().deleteMove(lastMove);
			assertValidSequence(moves);
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			List<AscMove> moves = queryMovesInOrder(blockGkey, cheGkey);
			nMoves = moves.size();
			assertValidSequence(moves);

			// With 8 moves left, 8 / 2 = 4 removes the fifth move, and the remaining 7 must read
			// 1..7.
			int middleIndex = nMoves / 2;

			AscMove middleMove = moves.remove(middleIndex);

			AscTestUtils.getAscMoveManager().deleteMove(middleMove);
			assertValidSequence(moves);
		} finally {
			endHibernate();
		}
		// double check the db to verify that the stored sequence is correct

		startHibernateAtYard1111();
		try {
			// A fresh unit confirms that the renumbered indexes were stored, not just set in
			// memory.
			List<AscMove> moves = queryMovesInOrder(blockGkey, cheGkey);
			assertValidSequence(moves);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test for all the AscMove "is" methods to make sure they return the proper value for
	 * each AscMove type.
	 */
	public void testAscMoveIsMethods() {
		// Every purpose is created on block 1, and each line states which of the inbound, outbound
		// and intrastack flags should be true.
		Serializable blockGkey = 1L;
		startHibernateAtYard1111();
		try {
			// Test the inbound move purposes.
			AscMove inboundMoveTransferIn =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.TRANSFER_IN);
			assertAscMoveWithPurpose(inboundMoveTransferIn, WaMovePurposeEnum.TRANSFER_IN, true, false, false);
			AscMove inboundMoveSplitTransferIn =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.SPLIT_TRANSFER_IN);
			// The purpose argument of assertAscMoveWithPurpose only feeds the failure messages;
			// the move's real purpose comes from the creation call on the line above.
			assertAscMoveWithPurpose(inboundMoveSplitTransferIn, WaMovePurposeEnum.TRANSFER_IN, true, false, false);

			// Test the outbound move purposes.
			AscMove outboundMoveTransferOut =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.TRANSFER_OUT);
			assertAscMoveWithPurpose(outboundMoveTransferOut, WaMovePurposeEnum.TRANSFER_OUT, false, true, false);
			AscMove outboundMoveSplitTransferOut =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.SPLIT_TRANSFER_OUT);
			assertAscMoveWithPurpose(outboundMoveSplitTransferOut, WaMovePurposeEnum.SPLIT_TRANSFER_OUT, false, true, false);

			// Test the remaining move purposes.
			AscMove intrastackMoveSplit =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.SPLIT_INTRASTACK);
			assertAscMoveWithPurpose(intrastackMoveSplit, WaMovePurposeEnum.SPLIT_INTRASTACK, false, false, true);
			AscMove intrastackMoveRehandle =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.REHANDLE);
			assertAscMoveWithPurpose(intrastackMoveRehandle, WaMovePurposeEnum.REHANDLE, false, false, true);
			AscMove intrastackMoveHousekeeping =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.HOUSEKEEPING);
			assertAscMoveWithPurpose(intrastackMoveHousekeeping, WaMovePurposeEnum.HOUSEKEEPING, false, false, true);
			AscMove intrastackMove =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.INTRASTACK);
			assertAscMoveWithPurpose(intrastackMove, WaMovePurposeEnum.INTRASTACK, false, false, true);
			AscMove intrastackMovePreposition =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.PREPOSITION);
			assertAscMoveWithPurpose(intrastackMovePreposition, WaMovePurposeEnum.PREPOSITION, false, false, true);
			AscMove unknownMove =
				AscTestUtils.createGarbageMoveWithMovePurpose(blockGkey, WaMovePurposeEnum.UNKNOWN);
			// UNKNOWN must report all three flags as false.
			assertAscMoveWithPurpose(unknownMove, WaMovePurposeEnum.UNKNOWN, false, false, false);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Loads a model from the spreadsheet, writes it to the database, then under the asc user
	 * checks that the move count for the returned block equals the model's move count, and builds
	 * a control action for each move.
	 */
	public void testCreateControlAction() throws Exception {
	 	String filepath = "testdata/ascdata/id/singleTestCases/AscJobStepManagerSaTestSuite.testMoves.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		startHibernateWithAscUser();
		try {
			IAscMoveManager manager = AscTestUtils.getAscMoveManager();
			Collection<AscMove> moves = manager.findMoves(blockGkey);
			assertEquals("unexpected number of moves", excelModel.getMoves().size(), moves.size());
			for (AscMove move : moves) {
				IControlAction action = manager.createControlAction(move.getAscmoveGkey());
				// The action is only logged, so the test passes as long as createControlAction
				// returns without throwing.
				LOGGER.info("created control action: " + action);
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Saves a move with a null crane gkey and a null sequence index, then reloads it in a new unit
	 * to check that both nulls were stored.
	 */
	public void testFieldNullability() {
		startHibernateWithAscUser();
		Serializable ascMoveGkey = null;
		try {
			AscMove garbageMove = AscTestUtils.createGarbageMove();
			garbageMove.setAscmoveCraneGkey(null);
			garbageMove.setAscmoveSequenceIndex(null);
			// The gkey is taken from the return value of save rather than from the move's getter.
			ascMoveGkey = HibernateApi.getInstance().save(garbageMove);
		} finally {
			endHibernate();
		}
		// Checked after the finally block, so the unit is closed even when save fails.
		assertNotNull("A garbage AscMove should have been created for testing nullability.", ascMoveGkey);

		startHibernateWithAscUser();
		try {
			// Query for the AscMove just created.
			AscMove move = (AscMove)HibernateApi.getInstance().get(AscMove.class, ascMoveGkey);;
			assertNotNull("The garbage AscMove should have been saved to the database.", move);
			assertNull("The crane gkey should be null.", move.getAscmoveCraneGkey());
			assertNull("The sequence number should be null.", move.getAscmoveSequenceIndex());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Helper method to assert whether the provided AscMove is of the expected type according
	 * to the information provided to this method.
	 * 
	 * @param inAscMove The AscMove to test, must not be null.
	 * @param inPurpose The move purpose of the AscMove.
	 * @param inIsInbound True if the AscMove is inbound, false otherwise.
	 * @param inIsOutbound True if the AscMove is outbound, false otherwise.
	 * @param inIsIntrastack True if the AscMove is intrastack, false otherwise.
	 */
	private void assertAscMoveWithPurpose(@NotNull AscMove inAscMove, @NotNull WaMovePurposeEnum inPurpose,
			boolean inIsInbound, boolean inIsOutbound, boolean inIsIntrastack) {

		// Test whether the specified AscMove has the correct attributes according to the
		// parameters provided to this method.
		assertNotNull("An inbound move of type " + inPurpose.getName() + " could not be created.",
				inAscMove);
		// Each flag is checked both ways, so a move that reports a flag it should not have fails
		// as well.
		if (inIsInbound) {
			assertTrue("An AscMove of type " + inPurpose.getName() + " should be marked as inbound.",
					inAscMove.isInbound());
		} else {
			assertFalse("An AscMove of type " + inPurpose.getName() + " should not be marked as inbound.",
					inAscMove.isInbound());
		}
		if (inIsOutbound) {
			assertTrue("An AscMove of type " + inPurpose.getName() + " should be marked as outbound.",
					inAscMove.isOutbound());
		} else {
			assertFalse("An AscMove of type " + inPurpose.getName() + " should not be marked as outbound.",
					inAscMove.isOutbound());
		}
		if (inIsIntrastack) {
			assertTrue("An AscMove of type " + inPurpose.getName() + " should be marked as intrastack.",
					inAscMove.isIntrastack());
		} else {
			assertFalse("An AscMove of type " + inPurpose.getName() + " should not be marked as intrastack.",
					inAscMove.isIntrastack());
		}
	}

	// helper methods
	// //////////////////////////////////////////////////////////////////
	private void assertValidSequence(List<AscMove> inMoves) {
		// The count starts at 1 and rises by one per move, so the list must read 1, 2, 3... in
		// order with no gaps; an empty list passes, and a null index throws when it is unboxed.
		long sequenceNumber = 1;
		for (AscMove move : inMoves) {
			assertNotNull("move should be assigned", move.isAssigned());
			assertNotNull("che should be set", move.getAscmoveCraneGkey());
			assertEquals("incorrect sequence number", sequenceNumber, move.getAscmoveSequenceIndex().longValue());
			sequenceNumber++;
		}
	}

	/**
	 * Returns the moves for one crane and block, sorted ascending by sequence index;
	 * testDeletePreservesSequence calls it before each delete and once more at the end.
	 */
	private List<AscMove> queryMovesInOrder(Serializable inBlockGkey, Serializable inCheGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_CRANE_GKEY, inCheGkey));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
		dq.addDqOrdering(Ordering.asc(ControlField.ASCMOVE_SEQUENCE_INDEX));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
	}

	/**
	 * Uses Calendar in the default time zone, which carries overflow into the hour: 10:55 plus 10
	 * minutes gives 11:05, and a negative count moves the time back.
	 */
	private Date addMinutes(Date inTime, int inMinutesToAdd) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(inTime);
		cal.add(Calendar.MINUTE, inMinutesToAdd);
		return cal.getTime();
	}
}
