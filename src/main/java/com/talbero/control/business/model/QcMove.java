/*
 * Persistent snapshot of one QC move that adds lookups and query helpers to the field-only
 * QcMoveHbr. Related records are stored as gkeys. The name and entity getters resolve those gkeys
 * on demand through Che, WorkAssignment, WorkQueue and HibernateApi, and the name getters return
 * null when a key does not resolve. The constructor stamps a snapshot time, which isStale compares
 * with the current time. The static form...Predicate methods turn a filter on a displayed name
 * into a sub-query on the stored gkey.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public class QcMove extends QcMoveHbr implements IJobStepModelInstruction {

    /**
     * Age in minutes beyond which isStale treats a snapshot as out of date.
     */
    private static int STALE_SNAPSHOT_THRESHOLD_MINS = 2;

    public QcMove() {
        // Every instance starts with its snapshot time set to its creation time, including
        // instances from the keyed constructor, which chains here.
        setQcmoveSnapshotTime(new Date());
    }

    public QcMove(Yard inYard, Long inQcGkey, Long inWqGkey,Long inPlannedSeq, Long inWaGkey){
        this();
        setQcmoveYard(inYard);
        setQcmoveQcGkey(inQcGkey);
        setQcmoveWorkQueueGkey(inWqGkey);
        setQcmovePlannedSequence(inPlannedSeq);
        setQcmoveQcWorkAssignmentGkey(inWaGkey);
    }

    public String getQcmoveQcShortName(){
        Che qc = Che.hydrate(getQcmoveQcGkey());
        return qc != null ? qc.getCheShortName() : null;
    }

    public Date getQcmoveWiEstimatedMoveTime(){
        WorkInstruction wi = getQcMoveWorkInstruction();
        return wi != null ? wi.getWiEstimatedMoveTime() : null;
    }

    public String getQcmoveTransportName(){
        WorkAssignment wa = WorkAssignment.hydrate(getQcmoveTransportWorkAssignmentGkey());
        // Null if the transport work assignment key does not resolve or if the assignment has no
        // CHE.
        if (wa != null){
            if (wa.getWorkassignmentChe() != null){
                return wa.getWorkassignmentChe().getCheShortName();
            }
        }
        return null;
    }

    public String getQcmoveWorkQueueName(){
        WorkQueue wq = WorkQueue.hydrate(getQcmoveWorkQueueGkey());
        return wq != null ? wq.getWqName() : null;
    }

    @Override
    public String toString() {
        return "QcMove[" + getQcmoveGkey() + ":waGkey=" + getQcmoveQcWorkAssignmentGkey() + ":wiGkey=" + getQcmoveWorkInstructionGkey() + "]";
    }

    public WorkAssignment getQcMoveWorkAssignment(){
        // Loaded through HibernateApi on each call rather than held in the entity.
        return (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, getQcmoveQcWorkAssignmentGkey());
    }

    public WorkInstruction getQcMoveWorkInstruction(){
        return (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, getQcmoveWorkInstructionGkey());
    }

    public boolean isStale(){
        // True when the snapshot is more than two minutes old; for example, a snapshot taken at
        // 10:00 and checked at 10:03 is compared with 10:01 and is stale, but checked at 10:01:30
        // it is compared with 9:59:30 and is not.
        return getQcmoveSnapshotTime().before(DateUtils.addMinutes(ArgoUtils.timeNow(), -1 * STALE_SNAPSHOT_THRESHOLD_MINS));
    }

    public static PredicateIntf formQcmoveQcShortNamePredicate(MetafieldId inMetafieldId, PredicateVerbEnum inVerb, Object inValue){
        // Selects the gkeys of CHEs whose short name satisfies the verb and value under the system
        // user context, then limits QCMOVE_QC_GKEY to that set; for example, an equality on one
        // short name matches moves whose QC gkey is that CHE's gkey.
        DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqField(ArgoField.CHE_GKEY);
        PredicateIntf intf = PredicateFactory.createPredicate(UserContextUtils.getSystemUserContext(), ArgoField.CHE_SHORT_NAME, inVerb, inValue);
        dq.addDqPredicate(intf);
        return PredicateFactory.subQueryIn(dq, ControlField.QCMOVE_QC_GKEY);
    }

    public static PredicateIntf formQcmoveWorkQueueNamePredicate(MetafieldId inMetafieldId, PredicateVerbEnum inVerb, Object inValue){
        // Same sub-query pattern applied to work queue names, limiting QCMOVE_WORK_QUEUE_GKEY.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkQueue").addDqField(MovesField.WQ_GKEY);
        PredicateIntf intf = PredicateFactory.createPredicate(UserContextUtils.getSystemUserContext(), MovesField.WQ_NAME, inVerb, inValue);
        dq.addDqPredicate(intf);
        return PredicateFactory.subQueryIn(dq, ControlField.QCMOVE_WORK_QUEUE_GKEY);
    }
}
