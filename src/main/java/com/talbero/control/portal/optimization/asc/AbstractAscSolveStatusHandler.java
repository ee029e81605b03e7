/*
 * Writes the ASC scheduler's solve results back to persistent entities for subclasses that handle
 * solve status. For a given AscMove entity and its snapshot move, updateMoveSteps replaces the
 * entity's move steps with one new step per snapshot step. updatePendingWorkAssignment keeps or
 * creates a pending-dispatch work assignment for the assigned CHE, flushes and refreshes it, and
 * then updates job step projections only while it is still pending dispatch. Manager beans are
 * looked up by name on first use and cached in instance fields.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.util.AscModelPrintStreamWriter;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.ilog.LoggerOutputStream;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractAscSolveStatusHandler extends AbstractSolveStatusHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractAscSolveStatusHandler.class);

    /**
     * Casts the solver's context, so a solver whose context is not an AscSchedulerSolveContext
     * causes a ClassCastException here.
     */
    protected AscSchedulerSolveContext getContext() {
        return (AscSchedulerSolveContext)getProblemSolver().getSolveContext();
    }

    protected AbstractAscDataProvider getDataProvider() {
        return (AbstractAscDataProvider)getProblemSolver().getDataProvider();
    }

    protected void printSolutionToLog(IAscSchedulerSolution inSolution) {
        // The results model is only written when debug logging is on, so nothing is printed at
        // other levels.
        if (LOGGER.isDebugEnabled()) {
            LoggerOutputStream outputStream = new LoggerOutputStream(LOGGER);
            // Try-with-resources closes the PrintStream even when writing fails, and the catch
            // only logs a warning, so a printing failure never stops status handling.
            try (PrintStream ps = new PrintStream(outputStream)) {
                new AscModelPrintStreamWriter(inSolution.getResultsModel()).writeTo(ps);
            } catch (Exception e) {
                LOGGER.warn("while printing solution to logs", e);
            }
        }
    }

    /**
     * Makes the entity's move steps match the snapshot exactly. For example, an entity with 5 old
     * steps and a snapshot with 3 ends up holding only the 3 newly created steps.
     */
    protected void updateMoveSteps(AscMove inMoveEntity, IAscMove inSnapshotMove) {
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("updateMoveSteps() " + inMoveEntity);
        }
        //first clear out any existing move steps
        if (inMoveEntity.getAscmoveMoveSteps() != null) {
            inMoveEntity.getAscmoveMoveSteps().clear();
        }
        for (IAscMoveStep myStep : inSnapshotMove.getMoveSteps()) {
            // The step state comes from the snapshot move's workflow, chosen by the step's
            // operation type.
            CheJobStepStateEnum jobStepState = inSnapshotMove.getMoveWorkflow().getJobStepStateEnum(myStep.getOperationType());
            FieldChanges fieldChanges = new FieldChanges();
            fieldChanges.setFieldChange(ControlField.ASCSTEP_MOVE, inMoveEntity);
            fieldChanges.setFieldChange(ControlField.ASCSTEP_STATE, jobStepState);
            fieldChanges.setFieldChange(ControlField.ASCSTEP_START_TIME, myStep.getStartTime());
            fieldChanges.setFieldChange(ControlField.ASCSTEP_END_TIME, myStep.getEndTime());
            AscMoveStep hbrMoveStep = getAscMoveManager().createMoveStep(fieldChanges);

            // The set is read again on each pass because it may be null at the start. The first
            // pass then creates it and attaches it to the entity, and later passes reuse that set.
            Set<AscMoveStep> hbrMoveStepSet = inMoveEntity.getAscmoveMoveSteps();
            if(hbrMoveStepSet == null) {
                hbrMoveStepSet = new HashSet<AscMoveStep>();
                inMoveEntity.setAscmoveMoveSteps(hbrMoveStepSet);
            }
            hbrMoveStepSet.add(hbrMoveStep);
        }
    }

    /**
     * Decides which work assignment to use. With none on the entity it creates one. If one exists
     * and the move is assigned to a different CHE, it creates a new one. Otherwise it keeps the
     * existing one, including when the snapshot move is unassigned.
     */
    protected void updatePendingWorkAssignment(AscMove inMoveEntity, IAscMove inSnapshotMove) throws BizViolation {
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("updatePendingWorkAssignment() " + inMoveEntity);
        }
        //update or create the work assignment
        WorkAssignment wa = inMoveEntity.getAscmoveWorkAssignment();

        if (wa == null) {
            wa = createPendingWorkAssignment(inMoveEntity, inSnapshotMove);
        } else if (inSnapshotMove.isAssigned()) { //check for change in che assignment
            Serializable cheGkey = wa.getWorkassignmentChe().getCheGkey();
            // The stored CHE gkey is compared with the gkey of the worker assigned in the
            // snapshot. A mismatch means the solver moved the job to another CHE.
            if (!cheGkey.equals(inSnapshotMove.getAssignedWorker().getGkey())) {
                LOGGER.debug("che assignment has changed, creating new pending dispatch work assignment " + inMoveEntity);
                wa = createPendingWorkAssignment(inMoveEntity, inSnapshotMove);
            }
        }

        // createPendingWorkAssignment returns null for unassigned moves, moves in progress or a
        // missing CHE, so no projection is made in those cases.
        if(wa == null){
            LOGGER.error("failed to create or locate work assignment for: " + inMoveEntity + ", job step projections will not be updated");
            return;
        }
        //flush pending changes and refresh the work assignment to detect concurrent updates
        HibernateApi.getInstance().flush();
        LOGGER.debug("refreshing " + wa.describeWa() + " to protect against concurrent updates");
        HibernateApi.getInstance().refresh(wa);
        // Projections are only written at the pre-dispatch stage. Once the refreshed status has
        // moved past PENDING_DISPATCH, the method leaves the job steps alone.
        if(!WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())){
            LOGGER.info("work assignment is no longer pending, ASC scheduler will not update projections: " + wa.describeWa());
            return;
        }

        LOGGER.debug("updating job step estimates for " + wa.describeWa() + " at the pre-dispatch stage");
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        //update job steps projections
        getJobStepManager().createOrUpdateJobStepProjection(wa, inMoveEntity.getAscmoveStartTime(), JobStepRevisionReasonEnum.RESCHEDULING);
        ct.reportInterval("time taken to update job step estimates for " + wa + ": ");


    }

    /**
     * creates a "PD" work assignment for the move entity
     */
    protected WorkAssignment createPendingWorkAssignment(AscMove inMoveEntity, IAscMove inSnapshotMove){
        // Returns null rather than throwing, in each of three cases: unassigned move, move in
        // progress, or CHE not found. Callers must handle null.
        if (!inSnapshotMove.isAssigned()) {
            LOGGER.warn("cannot create pending work assignment for move that is unassigned: " + inMoveEntity);
            return null;
        }

        if (inSnapshotMove.isMoveInProgress()) {
            LOGGER.warn("cannot create pending work assignment for move in progress: " + inMoveEntity);
            return null;
        }

        Serializable cheGkey = inSnapshotMove.getAssignedWorker().getGkey();
        // The CHE is loaded by the assigned worker's gkey, so a worker deleted since the snapshot
        // was taken yields null here.
        Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);

        if (che == null) {
            LOGGER.error("AscMove entity references Che that is no longer in database, failed to create pending work assignment [chegkey: " + cheGkey + ", " + inMoveEntity + "]");
            return null;
        }

        IWorkAssignmentManager workAssignmentManager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
        WorkAssignment wa = workAssignmentManager.createPendingDispatchWorkAssignment(che, inSnapshotMove.getMovePurpose());
        wa.setWorkassignmentJobType(inSnapshotMove.getCheInstructionType());
        // Only the new assignment's gkey is stored on the move entity. The returned object is what
        // updatePendingWorkAssignment goes on to use.
        inMoveEntity.setAscmoveWorkAssignmentGkey(wa.getWorkassignmentGkey());

        return wa;
    }

    /**
     * Looked up once and cached in the field, so later calls reuse the same bean.
     */
    protected IAscMoveManager getAscMoveManager(){
        if(_ascMoveManager == null){
            _ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
        }
        return _ascMoveManager;
    }

    protected IJobStepManager getJobStepManager(){
        if(_jobStepManager == null){
            _jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
        }
        return _jobStepManager;
    }

    protected IControlFinder getControlFinder(){
        if(_controlFinder == null){
            _controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        }
        return _controlFinder;
    }

    /**
     * Filled lazily by the getters above. Code should use those getters rather than read these
     * fields directly.
     */
    private IAscMoveManager _ascMoveManager = null;
    private IJobStepManager _jobStepManager = null;
    private IControlFinder _controlFinder = null;

}
