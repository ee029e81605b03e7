/*
 * Attaches a QC work assignment to every load candidate move that lacks one. doRun first fills
 * _pendingWas with the yard's pending-dispatch work assignments for the model's QC. Then, for each
 * such move, setQcWorkAssignment prefers the incomplete assignment on the move's work instruction.
 * Otherwise it looks up the persisted QcMove for that instruction and takes the pending assignment
 * whose key that QcMove records.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class LoadMoveQcWorkAssignmentComponent extends AbstractQcModelReaderComponent {
    @Override
    protected void doRun(@NotNull final IQcModelReaderContext inContext) throws BizViolation {
        // This has to run before the loop, because setQcWorkAssignment falls back on the
        // _pendingWas map that it fills.
        initPendingQcLoadWas();

        for (IQcCandidateMove candidateMove : inContext.filterMoves(IQcCandidateMove.LOAD)) {
            // A move that already carries an assignment keeps it and is not looked up again.
            if (candidateMove.getQcWorkAssignment() != null) {
                continue;
            }

            setQcWorkAssignment(candidateMove);
        }
    }

    /**
     * A move with no work instruction is left unassigned. The instruction's own assignment is used
     * only when isWorkAssignmentIncomplete() is true. Otherwise the QcMove matched by the
     * instruction's primary key supplies a work assignment gkey, which is used only if it names a
     * pending assignment loaded earlier.
     */
    protected void setQcWorkAssignment(IQcCandidateMove inCandidateMove) {
        WorkInstruction wi = inCandidateMove.getWorkInstruction();
        if (wi != null) {
            WorkAssignment qcWa = wi.getWiCheWorkAssignment();
            if (qcWa != null && qcWa.isWorkAssignmentIncomplete()) {
                inCandidateMove.setQcWorkAssignment(qcWa);
            } else {
                IQcMoveEntityProvider provider = _context.getQcMoveEntityProvider();
                QcMove move = provider.findMatchingMoveByWiGkey(wi.getPrimaryKey(), null);
                if (move != null) {
                    WorkAssignment wa = _pendingWas.get(move.getQcmoveQcWorkAssignmentGkey());
                    if (wa != null) {
                        inCandidateMove.setQcWorkAssignment(wa);
                    }
                }
            }
        }
    }

    /**
     * The query is restricted to the thread's yard, the model's QC as CHE, status PENDING_DISPATCH
     * and job type QC_INBOUND.
     */
    private void initPendingQcLoadWas() {
        DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, _model.getQcGkey()))
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH))
            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_JOB_TYPE, CheInstructionTypeEnum.QC_INBOUND));
        List<WorkAssignment> was = (List<WorkAssignment>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        for(WorkAssignment wa : was) {
            _pendingWas.put(wa.getPrimaryKey(), wa);
        }
    }

    /**
     * Keyed by work assignment primary key, so it can be looked up directly with the gkey a QcMove
     * records.
     */
    protected final Map<Serializable, WorkAssignment> _pendingWas = new HashMap<Serializable, WorkAssignment>();
}
