package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * {@link AbstractDatabaseResultsAssertions} contains asserts for enforcing ASC result consistency with the database.
 * The asserts from this subclass are only concerned with preservation of data between moves to be dispatched and moves
 * in progress and interactions between the database (ASC moves, ASC move steps, and work assignments).
 *
 */
public abstract class AbstractDatabaseResultsAssertions extends AssertionCollector {

    /**
     * Key under which pairUpMoveEntities stores each move's AscMove entity. checkWorkAssignment
     * and findMoveStepEntity read it back, so pairUpMoveEntities must run before them.
     */
    protected static final String ASCMOVE_ENTITY_PROPERTY = "ASCMOVE_ENTITY_PROPERTY";

    protected final Serializable _blockGkey;

    protected final IAscModel _results;


    public AbstractDatabaseResultsAssertions(Serializable inBlockGkey, IAscModel inResults) {
        _blockGkey = inBlockGkey;
        _results = AscSnapshotTestUtils.copySerializableObject(inResults);
    }

    public void clearErrors() {
        // Drops every collected failure so the same collector can run another round of checks.
        _failuresAndUncaughtThrowables.clear();
    }

    public void checkForErrorsAndThrow() throws AssertionCollectorException {
        super.checkForExceptions(getDefaultLogger());
    }

    public Collection<Throwable> copyFailures() {
        // Returns a separate list, so a later clearErrors or new failures do not change what the
        // caller holds.
        return new ArrayList<Throwable>(getFailures());
    }

    /**
     * Every move must reference a work assignment in the database. Moves not yet started whose work assignment is
     * pending dispatch must have job step projections for all of their move steps.
     */
    protected void checkWorkAssignments() {
        for (IAscMove move : _results.getMoves()) {
            checkWorkAssignment(move);
        }
    }

    protected void checkWorkAssignment(IAscMove inMove) {
        // The property is only set by pairUpMoveEntities. A move that was never paired gives a
        // null entity, and the next line then throws.
        AscMove moveEntity = (AscMove) inMove.getOptionalProperty(ASCMOVE_ENTITY_PROPERTY);
        Serializable waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
        // Only assigned moves are required to carry a work assignment gkey.
        if (inMove.isAssigned()) {
            assertNotNull("AscMove#waGkey cannot be null", waGkey);
        }

        // find the work assignment
        WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
        assertNotNull("AscMove references a work assignment not found in database: " + waGkey, wa);

        // The projection check applies only to moves not yet started whose assignment is still
        // pending dispatch. Moves in progress, or with any other status, skip it.
        if (!inMove.isMoveInProgress() && WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
            // since the move has not started yet the work assignment must be a default one
            // that can be dispatched

            // find job step projections
            List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);

            // each move should have one projection for each step
            // each step state should match as well
            checkProjections(inMove, projections);
        }
    }

    /**
     * Each move must have one projection for each of its move steps.
     */
    protected void checkProjections(IAscMove inMove, List<JobStepProjection> inProjections) {
        // Comparing counts first catches extra or missing projections even when every state would
        // otherwise match.
        assertEquals("incorrect number of job step projections", inMove.getMoveSteps().size(), inProjections.size());

        // convert move steps to a map
        Map<CheJobStepStateEnum, IAscMoveStep> map = new HashMap<CheJobStepStateEnum, IAscMoveStep>();
        for (IAscMoveStep step : inMove.getMoveSteps()) {
            map.put(step.getJobStep(), step);
        }

        for (JobStepProjection p : inProjections) {
            CheJobStepStateEnum jobStepState = p.getJobStep();
            // Uses remove rather than get, so a second projection with the same state fails the
            // lookup. Whatever stays in the map then has no projection.
            IAscMoveStep matchingMoveStep = map.remove(jobStepState);
            assertNotNull("cannot find matching move step for job step state: " + jobStepState + ", " + inMove, matchingMoveStep);
            assertEqualDates("start time must match", matchingMoveStep.getStartTime(), p.getStartTime());
            assertEqualDates("end time must match", matchingMoveStep.getEndTime(), p.getEndTime());
        }

        assertTrue("expected to find projections for the following steps" + map.keySet(), map.isEmpty());
    }

    /**
     * Returns the database step whose state equals the workflow state for this step's operation
     * type. It takes the first match, or returns null when none matches. The move must already be
     * paired with its entity.
     */
    protected AscMoveStep findMoveStepEntity(IAscMoveStep inMoveStep) {
        IAscMove move = inMoveStep.getMove();
        IMoveWorkflow workflow = move.getMoveWorkflow();
        CheJobStepStateEnum expectedState = workflow.getJobStepStateEnum(inMoveStep.getOperationType());

        // get the move step entity from the database
        AscMove moveEntity = (AscMove) move.getOptionalProperty(ASCMOVE_ENTITY_PROPERTY);
        IAscMoveManager ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
        Collection<AscMoveStep> moveSteps = ascMoveManager.findMoveSteps(moveEntity.getAscmoveGkey());

        for (AscMoveStep step : moveSteps) {
            if (expectedState.equals(step.getAscstepState())) {
                return step;
            }
        }

        return null;
    }

    protected void assertEqualDates(String inMessage, Date inDate1, Date inDate2) {
        // Fails when either date is null, including when both are null.
        if (inDate1 == null || inDate2 == null) {
            fail(inMessage + ": one or more dates is null");
        } else {
            // Truncates both dates to whole seconds and allows one second of difference. For
            // example, 1100 ms and 2999 ms give 1 and 2 and pass, while 1900 ms and 3100 ms give 1
            // and 3 and fail.
            long d1 = inDate1.getTime() / 1000;
            long d2 = inDate2.getTime() / 1000;
            inMessage = inMessage + " expected " + d1 + ", found " + d2;
            assertTrue(inMessage, Math.abs(d1 - d2) <= 1);
        }
    }

    /**
     * Attaches each result move to its database entity by gkey. Entities that no move claims are
     * passed to the subclass.
     */
    protected void pairUpMoveEntities() {
        Map<Serializable, AscMove> moveEntityMap = getMoveEntities();
        for (IAscMove move : _results.getMoves()) {
            assertNotNull("move must have a non-null asc move gkey", move.getMoveGkey());
            // Uses remove so each entity pairs with at most one move, and the map ends up holding
            // only the unpaired ones.
            AscMove entity = moveEntityMap.remove(move.getMoveGkey());
            assertNotNull("every move must have a matching entity in the database: " + move, entity);
            move.setOptionalProperty(ASCMOVE_ENTITY_PROPERTY, entity);
        }

        handleUnpairedAscMoves(moveEntityMap.values());
    }

    /**
     * Receives this block's imminent database moves that no result move referenced. The subclass
     * decides whether that counts as a failure.
     */
    protected abstract void handleUnpairedAscMoves(Collection<AscMove> inAscMoves);

    protected Map<Serializable, AscMove> getMoveEntities() {
        // find all imminent moves in the database
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        // Only imminent moves of this block are loaded, so moves in other time horizons are never
        // compared.
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _blockGkey));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT));
        List<AscMove> ascMoves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        // convert list to a map for easy accessing later
        Map<Serializable, AscMove> map = new HashMap<Serializable, AscMove>();
        for (AscMove move : ascMoves) {
            // Gkeys are treated as unique; a repeated gkey would overwrite the earlier entity.
            map.put(move.getAscmoveGkey(), move);
        }

        return map;
    }
}
