/*
 * Checks that the moves the scheduler wrote to the database for one block agree with the results
 * model it returned. doAssertProtected first pairs model moves with stored AscMove entities. It
 * then reads the entity each model move carries under the optional property
 * ASCMOVE_ENTITY_PROPERTY, compares their fields, and finally checks work assignments. Stored
 * entities with no model move are handed to handleUnpairedAscMoves, which accepts them only if the
 * model lists their gkey as blocked or deferred. The block gkey and results model passed to the
 * constructor are kept by the superclass as _blockGkey and _results and are shared by every check.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.portal.optimization.asc.AbstractDatabaseResultsAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AscidDatabaseResultsAssertions extends AbstractDatabaseResultsAssertions {

    public AscidDatabaseResultsAssertions(Serializable inBlockGkey, IAscModel inResults) {
        super(inBlockGkey, inResults);
    }

    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    protected void doAssertProtected() {
        // Pairing runs before the loop because the loop reads the entity reference that each move
        // carries under ASCMOVE_ENTITY_PROPERTY.
        pairUpMoveEntities();
        for (IAscMove move : _results.getMoves()) {
            AscMove moveEntity = (AscMove) move.getOptionalProperty("ASCMOVE_ENTITY_PROPERTY");
            compareMoveWithEntity(move, moveEntity, _results);
        }
        checkWorkAssignments();
    }

    /**
     For every unpaired entity, the model must include a record indicating why the move was not scheduled.
     */
    @Override
    protected void handleUnpairedAscMoves(Collection<AscMove> inMoves) {
        // A HashSet holds the union of the blocked and deferred gkeys, so a gkey that appears in
        // both lists counts once.
        Collection<Serializable> unscheduledGkeys = new HashSet<Serializable>();

        Collection<Serializable> blockedGkeys = (Collection<Serializable>) _results.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY");
        Collection<Serializable> deferredGkeys = (Collection<Serializable>) _results.getOptionalProperty("DEFERRED_ASCMOVE_GKEYS_PROPERTY");
        // Both collections must be present even when they are empty; a missing one fails the test
        // instead of being treated as empty.
        assertNotNull("tests must include the collection of BLOCKED gkeys", blockedGkeys);
        assertNotNull("tests must include the collection of DEFERRED gkeys", deferredGkeys);
        unscheduledGkeys.addAll(blockedGkeys);
        unscheduledGkeys.addAll(deferredGkeys);

        // check that each move not scheduled has been explicitly marked as BLOCKED or DEFERRED
        for (AscMove move : inMoves) {
            // For example, with blocked gkeys {7} and deferred gkeys {9}, an unpaired entity with
            // gkey 9 passes and one with gkey 8 fails.
            assertTrue("move entity found in database that was not scheduled and was not marked as 'BLOCKED' or 'DEFERRED': " + move,
                       unscheduledGkeys.contains(move.getAscmoveGkey()));
        }
    }

    protected void checkNoPromotions() {
        // Counts the AscMove rows for this block whose promoted flag is TRUE; the test fails if
        // even one such row is left.
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _blockGkey));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PROMOTED, Boolean.TRUE));
        List queryResults = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        assertEquals("no promotions should remain in database after scheduler runs", 0, queryResults.size());
    }

    protected void compareMoveWithEntity(IAscMove inMove, AscMove inEntity, IAscModel inResultsModel) {
        IAscMove move = inMove;
        AscMove entity = inEntity;

        // The snapshot time is compared before the in-progress return, so in-progress moves must
        // also carry the model's snapshot time.
        assertEqualDates("The snapshot time on the move should match that on the results model", inResultsModel.getSnapshotTime(), inEntity.getAscmoveSnapshotTime());

        // For moves in progress, every check below this point is skipped.
        if (move.isMoveInProgress()) {
            // FUTRUE we should verify the in-progress move here
            return;
        }

        assertEquals("block gkey must match for move: " + entity, move.getBlockGkey(), entity.getAscmoveBlockGkey());
        assertEquals("time horizon must match for move: " + entity, move.getTimeHorizon(), entity.getAscmoveTimeHorizon());
        assertEquals("transfer type must match for move: " + entity, move.getTransferType().getEnum(), entity.getAscmoveTransferType());
        assertEquals("move purpose must match for move: " + entity, move.getMovePurpose(), entity.getAscmovePurpose());

        // The model's times are checked for null first, so a missing time fails with this message
        // rather than inside the date comparison.
        assertNotNull("start time cannnot be null: " + move, move.getStartTime());
        assertNotNull("end time cannot be null: " + move, move.getEndTime());
        assertEqualDates("start time must match for move: " + entity, move.getStartTime(), entity.getAscmoveStartTime());
        assertEqualDates("end time must match for move: " + entity, move.getEndTime(), entity.getAscmoveEndTime());

        // The reference time is optional and is only logged, never asserted. The tolerance is 2000
        // ms: a start 1500 ms before the reference gives a difference of -1500, which is not
        // logged, while a start 2000 ms before gives -2000, which is logged.
        Date referenceTime = (Date) inResultsModel.getOptionalProperty("TIME_SHIFT_REFERENCE_TIME");
        if (referenceTime != null) {
            long timeDiffFromReference = entity.getAscmoveStartTime().getTime() - referenceTime.getTime();
            long acceptableDelta = TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS);
            if (timeDiffFromReference <= (-1 * acceptableDelta))
                LOGGER.error("the start time should be at or after the reference time  [time diff=" + timeDiffFromReference + "; entity start time=" + entity.getAscmoveStartTime() + "; reference time=" + referenceTime + "] " + inMove);
        }

        // Boolean.TRUE.equals turns a null flag on the entity into false, so a null flag matches a
        // model move that is not ASC-initiated.
        boolean entityValue = Boolean.TRUE.equals(entity.getAscmoveIsInitiated());
        assertEquals("ascInitiated flag must match for move: " + entity, move.isAscInitiatedMove(), entityValue);

        if (move.isAssigned()) {
            assertEquals("assigned worker must match: " + entity, move.getAssignedWorker().getGkey(), entity.getAscmoveCraneGkey());
            // The model sequence is boxed into a Long so that assertEquals compares it with the
            // entity's Long value by equals.
            assertEquals("assigned sequence must match: " + entity, new Long(move.getAssignedSequence()), entity.getAscmoveSequenceIndex());
        } else {
            // An unassigned model move requires the entity to have no crane gkey and no sequence
            // index, as well as to report itself unassigned.
            assertFalse("move entity should not be assigned: " + entity, entity.isAssigned());
            assertNull("move entity should not have an assigned crane: " + entity, entity.getAscmoveCraneGkey());
            assertNull("move entity should not have a sequence: " + entity, entity.getAscmoveSequenceIndex());
        }

        // The entity is matched on its work instruction gkey when the model move has one;
        // otherwise it is matched on the ufv gkey of the move's unit.
        if (move.getWiGkey()!=null) {
            assertEquals("wi gkey must match for move: " + entity, move.getWiGkey(), entity.getAscmoveWorkInstructionGkey());
        } else {
            assertEquals("ufv gkey must match for move: " + entity, move.getUnit().getUfvGkey(), entity.getAscmoveUfvGkey());
        }


        // The expected related gkey stays null unless the move holds that property as a Long, so
        // the entity's value must then be null too.
        Long relatedWiGkey = null;
        if (move.containsOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY", Long.class)) {
            relatedWiGkey = (Long)move.getOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY");
        }
        assertEquals("related work instruction gkey must match", relatedWiGkey, inEntity.getAscmoveRelatedWiGkey());
        // A rehandle must also carry a related work instruction gkey, on top of the equality check
        // above.
        if (WaMovePurposeEnum.REHANDLE.equals(move.getMovePurpose())){
            assertNotNull("relatedWiGkey cannot be null for rehandles", relatedWiGkey);
        }

        // compare move steps
        for (IAscMoveStep step : move.getMoveSteps()) {
            // Every model step needs a matching step entity, and the start and end times of both
            // must agree.
            AscMoveStep stepEntity = findMoveStepEntity(step);
            assertNotNull("could not locate move step entity for: " + step, stepEntity);
            assertNotNull("start time cannot be null: " + step, step.getStartTime());
            assertNotNull("end time cannot be null: " + step, step.getEndTime());
            assertEqualDates("move step start time must match: " + stepEntity, step.getStartTime(), stepEntity.getAscstepStartTime());
            assertEqualDates("move step end time must match: " + stepEntity, step.getEndTime(), stepEntity.getAscstepEndTime());
        }

        // The interchange time is required only for moves that are not intrastack, and it must
        // equal the model's transport interchange time.
        if (!entity.isIntrastack()) {
            assertNotNull("interchange time should be calculated for any inbound or outbound move [" + entity + "]", entity.getAscmoveInterchangeTime());
            assertEqualDates("interchange times must match: " + entity, entity.getAscmoveInterchangeTime(), move.getTransportInterchangeTime());
        }
//FUTURE should capture all additional move properties
    }

    private static final Logger LOGGER = Logger.getLogger(AscidDatabaseResultsAssertions.class);

}
