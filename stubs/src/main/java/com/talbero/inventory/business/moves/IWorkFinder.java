package com.talbero.inventory.business.moves;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's work finder service: only what this module calls. */
public interface IWorkFinder {

    /** @return the query of the instructions a quay crane has still to do */
    com.talbero.framework.portal.query.DomainQuery getRemainingWisQueryForQc();

    /** The fields read by work-queue queries. */
    MetafieldIdList WQ_QUERY_METAFIELDID_LIST = new MetafieldIdList();

    /** @return the active work queues of the point of work in the order */
    QueryResult findActiveWQsForPOW(PointOfWork inPow, Ordering inOrdering);

    /** @return the quay crane of the point of work, or null */
    Che findAssociatedCraneCheForPOW(PointOfWork inPow);

    /** @return the current discharge work queue of the point of work for the carrier visit, or null */
    WorkQueue findCurrentDischWorkQueueForPOW(PointOfWork inPow, String inCvId);

    /** @return the current work queue of the point of work, or null */
    WorkQueue findCurrentWorkQueueForPOW(PointOfWork inPow);

    /** @return the earliest active work queue of the point of work, or null */
    WorkQueue findEarliestActiveWorkQueueForPOW(PointOfWork inPow);

    /** @return the active work queue after the given one at its point of work, or null */
    WorkQueue findNextActiveWorkQueueForPOW(WorkQueue inWq);

    /** @return the names of the points of work of the carrier visit */
    List<String> findPOWNamesForCarrierVisit(String inCvId);

    /** @return the work instruction with the gkey, else the pkey, or null */
    WorkInstruction findWorkInstructionByGkeyOrPkey(Serializable inGkey, Serializable inPkey) throws BizViolation;

    /** @return the work instructions of the work assignment */
    List<WorkInstruction> findWorkInstructionsForWorkAssignment(WorkAssignment inWa);

    /** @return the work queue with the name at the vessel visit, or null */
    WorkQueue findWqByNameAndVesselVisitId(String inWqName, String inVesselVisitId);
}
