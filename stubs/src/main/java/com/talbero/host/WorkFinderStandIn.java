package com.talbero.host;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.query.common.impl.QueryResultImpl;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the host platform's work finder (bean {@code workFinder}): work queues and work instructions are looked up
 * in the persistence stand-in's in-memory store by point of work, name, carrier visit, key and work assignment; which
 * queue is current, earliest or next and which instructions remain for a quay crane follow the host's work rules and
 * fail here, as they need the host platform.
 */
public class WorkFinderStandIn implements IWorkFinder {

    @Override
    public DomainQuery getRemainingWisQueryForQc() {
        throw needsHost("getRemainingWisQueryForQc");
    }

    /** @return the values of {@link #WQ_QUERY_METAFIELDID_LIST} of the stored active work queues of the point of work, in the order */
    @Override
    public QueryResult findActiveWQsForPOW(final PointOfWork inPow, final Ordering inOrdering) {
        DomainQuery query = QueryUtils.createDomainQuery("WorkQueue");
        if (inOrdering != null) {
            query.addDqOrdering(inOrdering);
        }
        List<ValueObject> rows = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(query)) {
            WorkQueue wq = (WorkQueue) found;
            if (Boolean.TRUE.equals(wq.getActive()) && Objects.equals(inPow, wq.getWqPow())) {
                rows.add(wq.getValueObject(WQ_QUERY_METAFIELDID_LIST));
            }
        }
        return new QueryResultImpl(rows);
    }

    /** @return the crane of the point of work, or null */
    @Override
    @Nullable
    public Che findAssociatedCraneCheForPOW(final PointOfWork inPow) {
        return inPow == null ? null : inPow.getCraneChe();
    }

    @Override
    public WorkQueue findCurrentDischWorkQueueForPOW(final PointOfWork inPow, final String inCvId) {
        throw needsHost("findCurrentDischWorkQueueForPOW");
    }

    @Override
    public WorkQueue findCurrentWorkQueueForPOW(final PointOfWork inPow) {
        throw needsHost("findCurrentWorkQueueForPOW");
    }

    @Override
    public WorkQueue findEarliestActiveWorkQueueForPOW(final PointOfWork inPow) {
        throw needsHost("findEarliestActiveWorkQueueForPOW");
    }

    @Override
    public WorkQueue findNextActiveWorkQueueForPOW(final WorkQueue inWq) {
        throw needsHost("findNextActiveWorkQueueForPOW");
    }

    /** @return the names of the points of work of the stored work queues at the carrier visit, each once */
    @Override
    public List<String> findPOWNamesForCarrierVisit(final String inCvId) {
        List<String> names = new ArrayList<>();
        for (WorkQueue wq : findWorkQueues()) {
            if (Objects.equals(inCvId, wq.getWqPosLocId()) && wq.getWqPow() != null && !names.contains(wq.getWqPow().getPointofworkName())) {
                names.add(wq.getWqPow().getPointofworkName());
            }
        }
        return names;
    }

    /** @return the stored work instruction with the gkey, else the one with the pkey, or null */
    @Override
    @Nullable
    public WorkInstruction findWorkInstructionByGkeyOrPkey(final Serializable inGkey, final Serializable inPkey) {
        List<WorkInstruction> wis = findWorkInstructions();
        if (inGkey != null) {
            for (WorkInstruction wi : wis) {
                if (Objects.equals(HibernateApi.asKey(inGkey), wi.getWiGkey())) {
                    return wi;
                }
            }
        }
        if (inPkey != null) {
            for (WorkInstruction wi : wis) {
                if (Objects.equals(HibernateApi.asKey(inPkey), wi.getWiPkey())) {
                    return wi;
                }
            }
        }
        return null;
    }

    /** @return the stored work instructions whose CHE or ITV work assignment is the given one */
    @Override
    public List<WorkInstruction> findWorkInstructionsForWorkAssignment(final WorkAssignment inWa) {
        List<WorkInstruction> found = new ArrayList<>();
        for (WorkInstruction wi : findWorkInstructions()) {
            if (inWa != null && (inWa.equals(wi.getWiCheWorkAssignment()) || inWa.equals(wi.getWiItvWorkAssignment()))) {
                found.add(wi);
            }
        }
        return found;
    }

    /** @return the stored work queue with the name at the vessel visit, or null */
    @Override
    @Nullable
    public WorkQueue findWqByNameAndVesselVisitId(final String inWqName, final String inVesselVisitId) {
        for (WorkQueue wq : findWorkQueues()) {
            if (Objects.equals(inWqName, wq.getWqName()) && LocTypeEnum.VESSEL.equals(wq.getWqPosLocType())
                    && Objects.equals(inVesselVisitId, wq.getWqPosLocId())) {
                return wq;
            }
        }
        return null;
    }

    private static List<WorkQueue> findWorkQueues() {
        List<WorkQueue> wqs = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"))) {
            wqs.add((WorkQueue) found);
        }
        return wqs;
    }

    private static List<WorkInstruction> findWorkInstructions() {
        List<WorkInstruction> wis = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"))) {
            wis.add((WorkInstruction) found);
        }
        return wis;
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
