package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.AbstractDatabaseResultsAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BucketAssignment;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * AscgmDatabaseResultsAssertions is the Asc Grand Model driver-specific implementation of the base
 * asserter for database results asserting. This asserter verifies that dirty written database rows
 * match the scheduled results. For instance, this asserter verifies that the assigned crane
 * matches that written in the database.  It also verifies that certain constraints are held.
 *
 */
public class AscgmDatabaseResultsAssertions extends AbstractDatabaseResultsAssertions {

	/**
	 * Use this constructor to assert the results.
	 *
	 * @param inBlockGkey the block whose database results we should verify
	 * @param inResults   the scheduled results to compare to the database results
	 */
	public AscgmDatabaseResultsAssertions(final Serializable inBlockGkey, final IAscModel inResults) {
		super(inBlockGkey, inResults);
	}

	@Override
	protected Logger getDefaultLogger() {
		return LOGGER;
	}

	protected void doAssertProtected() {
		// Must run before the loop below: it stores each move's entity under
		// "ASCMOVE_ENTITY_PROPERTY". Without it the lookup yields null, and every field comparison
		// would be skipped without failing.
		pairUpMoveEntities();
		for (IAscMove move : _results.getMoves()) {
			// May be null for a move that was imminent at snapshot time; compareMoveWithEntity
			// skips the comparison when the entity is null.
			AscMove moveEntity = (AscMove) move.getOptionalProperty("ASCMOVE_ENTITY_PROPERTY");
			compareMoveWithEntity(move, moveEntity, _results.getSnapshotTime());
		}

		for (IAscMove move : _results.getMoves()) {
			final BucketAssignment ba = move.getBucketAssignment();
			// if the move was already in the imminent horizon at the time the snapshot was taken,
			// its work assignment is not checked here.
			if (!ba.getPreviousBucket().isImminent()) {
				checkWorkAssignment(move);
			}
		}
	}

	@Override
	protected void pairUpMoveEntities() {
		Map<Serializable, AscMove> moveEntityMap = getMoveEntities();
		for (IAscMove move : _results.getMoves()) {
			// Removed rather than read, so after the loop the map holds only entities that no move
			// claimed. A second move with the same gkey gets null.
			final AscMove entity = moveEntityMap.remove(move.getMoveGkey());

			// the only exception to this check is if the move was imminent when the snapshot was
			// taken. moves in this state don't need a database entry.
			if (entity == null && !move.getBucketAssignment().getPreviousBucket().isImminent()) {
				fail("every move must have a matching entity in the database: " + move);
			}
			// Null is stored too, so moves without an entity still carry the property.
			move.setOptionalProperty("ASCMOVE_ENTITY_PROPERTY", entity);
		}
		// These entities were not scheduled in this run; they are checked against the blocked and
		// deferred sets.
		handleUnpairedAscMoves(moveEntityMap.values());
	}

	protected void compareMoveWithEntity(final IAscMove inMove,
										 AscMove inEntity,
										 final Date inSnapshotTime) {

		if (!isFieldComparisonRequired(inMove, inEntity)) {
			return;
		}

		// The entity is non-null here because isFieldComparisonRequired returns false for a null
		// entity.
		assertEqualDates("The snapshot time on the move should match that on the results model",
				inSnapshotTime,
				inEntity.getAscmoveSnapshotTime());
		assertEquals("block gkey must match for move: " + inEntity,
				inMove.getBlockGkey(),
				inEntity.getAscmoveBlockGkey());
		assertEquals("move purpose must match for move: " + inEntity,
				inMove.getMovePurpose(),
				inEntity.getAscmovePurpose());

		// dates must be set, both in the move and the entity.
		assertNotNull("start time cannnot be null: " + inMove, inMove.getStartTime());
		assertNotNull("end time cannot be null: " + inMove, inMove.getEndTime());
		assertEqualDates("start time must match for move: " + inEntity, inMove.getStartTime(), inEntity.getAscmoveStartTime());
		assertEqualDates("end time must match for move: " + inEntity, inMove.getEndTime(), inEntity.getAscmoveEndTime());

		if (inMove.isAssigned()) {
			assertEquals("assigned worker must match: " + inEntity,
					inMove.getAssignedWorker().getGkey(),
					inEntity.getAscmoveCraneGkey());
			assertEquals("assigned sequence must match: " + inEntity,
					new Long(inMove.getAssignedSequence()),
					inEntity.getAscmoveSequenceIndex());
		} else {
			// An unscheduled-worker move must leave the entity with no crane and no sequence
			// index.
			assertFalse("move entity should not be assigned: " + inEntity, inEntity.isAssigned());
			assertNull("move entity should not have an assigned crane: " + inEntity, inEntity.getAscmoveCraneGkey());
			assertNull("move entity should not have a sequence: " + inEntity, inEntity.getAscmoveSequenceIndex());
		}

		// compare by work instruction gkey if there is one, otherwise by ufv gkey
		if (inMove.getWiGkey() != null) {
			// The ufv gkey is compared only when the move has no work instruction gkey.
			assertEquals("wi gkey must match for move: " + inEntity,
					inMove.getWiGkey(),
					inEntity.getAscmoveWorkInstructionGkey());
		} else {
			assertEquals("ufv gkey must match for move: " + inEntity,
					inMove.getUnit().getUfvGkey(),
					inEntity.getAscmoveUfvGkey());
		}

		// A promotion into the imminent horizon is checked differently: the entity keeps the
		// CANDIDATE horizon and, unless the move is a rehandle, must be flagged promoted. Every
		// other move must match the horizon exactly.
		final BucketAssignment bucketAssignment = inMove.getBucketAssignment();

		// promoted? check specifics here.
		if (bucketAssignment.getNewBucket().isImminent() && bucketAssignment.isPromotion()) {
			// promoted rehandle moves are not required to be marked as 'promoted'.
			if (!WaMovePurposeEnum.REHANDLE.equals(inMove.getMovePurpose())) {
				assertTrue("moves which are promoted into the imminent horizon should have 'promoted' flag set",
						inEntity.isPromoted());
			}

			// promoted moves still are saved as candidate moves in the database
			assertEquals("moves which are promoted into the imminent horizon should still be marked in the candidate horizon",
					ControlAscTimeHorizonEnum.CANDIDATE,
					inEntity.getAscmoveTimeHorizon());
		} else {
			// regular move? compare as usual.
			assertEquals("time horizon must agree",
					inMove.getTimeHorizon(),
					inEntity.getAscmoveTimeHorizon());
		}
	}

	/**
	 * If the inMove was marked as ongoing, or there is no inEntity, then the entity / model do not
	 * need to be compared. Otherwise they are compared if the entity is managed by the grand model
	 * scheduler or the move was promoted.
	 *
	 * @param inMove  the move whose entity should be looked up
	 * @param inEntity the entity, or null if there isn't one.
	 * @return true if both should be compared. false if only the move should.
	 */
	protected boolean isFieldComparisonRequired(final IAscMove inMove, final AscMove inEntity) {
		// Fields are compared only when the move is not in progress, an entity exists, and either
		// the entity is managed by the grand model scheduler or the move was promoted. For
		// example, an entity owned by the imminent dispatch scheduler is skipped unless the move
		// was promoted.
		if (inMove.isMoveInProgress()) {
			return false;
		}

		// no entity was found for this move. no assertion required.
		if (inEntity == null) {
			return false;
		}

		// if they're marked as managed by the grand model, or the move was promoted
		// into the imminent horizon, tests can proceed as usual.
		return inEntity.isManagedByGrandModelScheduler() ||
				inMove.getBucketAssignment().isPromotion();
	}

	@Override
	protected void handleUnpairedAscMoves(final Collection<AscMove> inUnpairedMoves) {

		// remove any moves that are imminent scheduler managed, since they won't be looked at
		Iterables.removeIf(inUnpairedMoves, new Predicate<AscMove>() {
			@Override
			public boolean apply(final AscMove inMove) {
				// These entities are owned by the imminent dispatch scheduler, so their absence
				// from the results is not an error.
				return inMove.isManagedByImminentDispatchScheduler();
			}
		});

		// remove all moves that are marked as 'unassigned' from unpaired moves.
		Iterables.removeIf(inUnpairedMoves, new Predicate<AscMove>() {
			@Override
			public boolean apply(final AscMove inMove) {
				// Unassigned leftover entities are tolerated; only assigned ones need an
				// explanation.
				return !inMove.isAssigned();
			}
		});

		// the remaining unpaired moves must be marked as blocked or deferred.
		Collection<Serializable> unscheduledGkeys = new HashSet<Serializable>();
		// Unchecked casts; null if the test did not set the property, which the assertions below
		// reject.
		Collection<Serializable> blockedGkeys = (Collection<Serializable>) _results.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY");
		Collection<Serializable> deferredGkeys = (Collection<Serializable>) _results.getOptionalProperty("DEFERRED_ASCMOVE_GKEYS_PROPERTY");

		// the tests must have set these properties
		assertNotNull("tests must include the collection of BLOCKED gkeys", blockedGkeys);
		assertNotNull("tests must include the collection of DEFERRED gkeys", deferredGkeys);

		// The union allows one membership test. A gkey in both collections counts once, and if
		// both are empty, any remaining entity fails.
		unscheduledGkeys.addAll(blockedGkeys);
		unscheduledGkeys.addAll(deferredGkeys);

		for (AscMove move : inUnpairedMoves) {
			assertTrue("move entity found in database that was not scheduled and was not marked " +
					"as 'BLOCKED' or 'DEFERRED': " + move,
					unscheduledGkeys.contains(move.getAscmoveGkey()));
		}
	}

    private static final Logger LOGGER = Logger.getLogger(AscgmDatabaseResultsAssertions.class);
}
