package com.talbero.control.business.dispatch2.rtg;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.BasicDispatchRequest;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchDataProvider;
import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.ISolveContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds RTG dispatch requests from RtgMove records and provides the next request per transfer lane.
 */
public class BaseRtgDispatchDataProvider extends AbstractDataProvider implements IDispatchDataProvider {

    private static final Logger LOGGER = Logger.getLogger(BaseRtgDispatchDataProvider.class);

    /**
     * A failure with one of these keys ends dispatch for the whole lane; findNextAfterFailure
     * returns null.
     */
    protected final List<PropertyKey> _dispatchFailureKeys = Lists.newArrayList(ControlPropertyKeys.DISPATCH_VALIDATE_INCONSISTENT_RTG_MOVE_VERSION_NUMBER);

    /**
     * Dispatch failures owing to conditions that merely prevent service at the current time.
     * Unready requests for the same destination stack are then eliminated from further consideration.
     */
    protected final List<PropertyKey> _noTruckAvailableKeys = Lists.newArrayList(
            ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED,
            ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH,
            ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND
    );

    // The dispatch requests grouped by transfer lane name
    protected Map<String, Queue<IDispatchRequest>> _requestsByLaneName;

    /**
     * Get the Rtg Dispatch -specific Configuration Provider
     *
     * @return RTG dispatch config provider
     */
    protected IRtgDispatchConfigProvider getConfigProvider() {
        // Throws ClassCastException if the problem solver's configuration provider does not
        // implement IRtgDispatchConfigProvider.
        return (IRtgDispatchConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    /**
     * Get all RtgMove records, create dispatch requests, group to lanes
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<IDispatchRequest> createDispatchRequests() {
        //  Need to turn off inner transactions for the record retrieval, and the group by lane name
        return (List<IDispatchRequest>) PersistenceTemplate.withInnerTransactionsDisabled(getProblemSolver().getUserContext())
                .invokeCallable(this::createDispatchRequestsInTransaction).throwIfError().getResult();
    }

    /**
     * Creates the initial dispatch requests.
     * <p>
     * Looks for RtgMoves and copies the relevant info into IDispatchRequest instances,
     * groups the dispatch requests into lanes and takes the head request of each lane.
     *
     * @return A list of initial RTG Dispatch requests, one per lane
     */
    @NotNull
    protected List<IDispatchRequest> createDispatchRequestsInTransaction() {
        // Replaces the lane map on every run; findNextAfterFailure and findNextAfterSuccess read
        // this map, so they rely on it being built here first.
        _requestsByLaneName = groupDispatchRequestsByLane();
        // groupingBy never creates an empty group, so Queue.remove on each lane cannot throw. The
        // head is taken out of its queue, so later polls start from the second request.
        List<IDispatchRequest> initialRequests = new ArrayList<>();

        //  Take the head request from each lane
        initialRequests = _requestsByLaneName.values().stream()
                .map(Queue::remove)
                .collect(Collectors.toList());

        return initialRequests;
    }

    /**
     * Builds a IDispatchRequest instance for an RtgMove
     *
     * @param inRtgMove The RtgMove from RTG Dispatch
     * @return A dispatch request
     */
    @NotNull
    protected IDispatchRequest buildDispatchRequest(@NotNull RtgMove inRtgMove) {
        // The CHE is resolved to read its kind; the RtgMove holds only the CHE gkey.
        Che che = getEntity(Che.class, inRtgMove.getRtgmoveCheGkey());

        var request = new BasicDispatchRequest();
        request.setWiGkey(inRtgMove.getRtgmoveWorkInstructionGkey());
        request.setCheGkey(che.getCheGkey());
        request.setCheKind(che.getCheKindEnum());
        request.setWaMovePurpose(inRtgMove.getRtgmovePurpose());
        request.setMoveOrigin(inRtgMove.getRtgmoveOriginYardStackGkey());
        request.setMoveDestinationStackGkey(inRtgMove.getRtgmoveDestYardStackGkey());
        request.setUfvGkey(inRtgMove.getRtgmoveUfvGkey());
        request.setMoveDestinationTier(inRtgMove.getRtgmoveDestTier());
        request.setMoveOriginTier(inRtgMove.getRtgmoveOriginTier());
        request.setMoveKind(inRtgMove.getRtgMoveKind());
        request.putValue(RtgKeys.TRANSFER_LANE_NAME, inRtgMove.getRtgmoveLaneName());
        request.putValue(RtgKeys.RTG_MOVE_VERSION_NUMBER, inRtgMove.getRtgmoveVersionNumber());
        // A null truck-ready flag is stored as false, so the Boolean cast and unboxing in
        // findNextAfterFailure always sees a value.
        request.putValue(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER, Boolean.TRUE.equals(inRtgMove.getRtgmoveTruckReadyForTransfer()));
        // A null preceding-moves value is stored as an empty string, so handlers never read null
        // for this key.
        request.putValue(RtgKeys.PRECEDING_MOVES, StringUtils.defaultString(inRtgMove.getRtgmovePrecedingMoves()));
        request.putValue(RtgKeys.RTG_MOVE_GKEY, inRtgMove.getRtgmoveGkey());
        // If the UFV is not found, the UYV gkey stays unset; if it has no visit in the current
        // yard, it is set to null.
        UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inRtgMove.getRtgmoveUfvGkey());
        if (ufv != null) {
            UnitYardVisit uyv = getUnitYardVisit(ufv);
            request.setUyvGkey(uyv == null ? null : uyv.getUyvGkey());
        }
        return request;
    }

    /**
     * Returns the first yard visit whose yard equals the thread's yard, or null. A thread yard
     * must be set, because equals is called on it.
     */
    protected UnitYardVisit getUnitYardVisit(UnitFacilityVisit inUfv) {
        Yard myYard = ContextHelper.getThreadYard();
        List<UnitYardVisit> uyvList = inUfv.getUfvUyvList();
        return uyvList.stream().filter(uyv -> myYard.equals(uyv.getUyvYard())).findFirst().orElse((null));
    }

    @SuppressWarnings("unchecked")
    protected <T> T getEntity(Class<T> inClass, Long inGkey) {
        return (T) N4Resolver.SYSTEM.getEntity(inClass, inGkey);
    }

    /**
     * Build dispatch requests, set aborted transfer and redirect WAs, and group them by lane
     */
    @NotNull
    protected Map<String, Queue<IDispatchRequest>> groupDispatchRequestsByLane() {
        // Requests keep the query order within each lane, because groupingBy into LinkedList
        // preserves encounter order.
        List<IDispatchRequest> allRequests = getRtgMoves().stream().map(this::buildDispatchRequest).collect(Collectors.toList());
        // The multimap and the lane queues share the same request objects, so keys put through the
        // multimap appear on the queued requests.
        var cheMultimap = Multimaps.index(allRequests, IDispatchRequest::getCheGkey);
        setWorkAssignmentsAbortedOrLadenRedirect(cheMultimap);
        return allRequests.stream().collect(
               Collectors.groupingBy(r -> (String) r.findResource(RtgKeys.TRANSFER_LANE_NAME),
                   Collectors.toCollection(LinkedList::new)));
    }

    /**
     * For example, with a 5000 ms period and now at 1,000,000 ms, the cutoff is 995,000 ms. Only
     * work assignments updated strictly after it are returned.
     */
    private Date getCutOffDate() {
        long delayMillis = getConfigProvider().getAbortHandlingPeriodMillis();
        return new Date(ArgoUtils.timeNowMillis() - delayMillis);
    }

    /**
     * Retrieves recently aborted transfer and completed laden redirect work assignments
     * and puts their keys into the IDispatchRequests of the same CHE
     *
     * @param inRequestMultimap Dispatch requests by CHE gkey
     */
    protected void setWorkAssignmentsAbortedOrLadenRedirect(ListMultimap<Long, IDispatchRequest> inRequestMultimap) {
        // With no CHE to match, the query is skipped entirely.
        Set<Long> cheGKeys = inRequestMultimap.keySet();
        if (cheGKeys.isEmpty()) {
            return;
        }
        DomainQuery waDq = QueryUtils.createDomainQuery("WorkAssignment")
                .addDqField(ArgoField.WORKASSIGNMENT_CHE)
                .addDqField(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM)
                .addDqField(ArgoField.WORKASSIGNMENT_STATUS_ENUM)
                .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_CHE, cheGKeys))
                .addDqPredicate(PredicateFactory.gt(ArgoField.WORKASSIGNMENT_LAST_STATUS_UPDATE, getCutOffDate()));

        // This junction serves both as part of the query and, below, as an in-memory test on each
        // result row.
        Junction abortedTransfer = PredicateFactory.conjunction()
                .add(PredicateFactory.in(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
                        new Object[]{WaMovePurposeEnum.TRANSFER_IN, WaMovePurposeEnum.TRANSFER_OUT}))
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ABORTED));

        Junction completedReDirect = PredicateFactory.conjunction()
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.LADEN_REDIRECT))
                .add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED));

        waDq.addDqPredicate(PredicateFactory.disjunction()
                .add(abortedTransfer)
                .add(completedReDirect));
        QueryResult queryResult = getHibernateApi().findValuesByDomainQuery(waDq);
        int workAssignmentCheIndex = queryResult.getIndexForMetafieldId(ArgoField.WORKASSIGNMENT_CHE);
        int waGKeyIndex = queryResult.getIndexForMetafieldId(ArgoField.WORKASSIGNMENT_GKEY);
        for (int i = 0; i < queryResult.getTotalResultCount(); i++) {
            Long cheGKey = (Long) queryResult.getValue(i, workAssignmentCheIndex);
            Long waGKey = (Long) queryResult.getValue(i, waGKeyIndex);
            ValueHolder valueHolder = queryResult.getValueHolder(i);
            // The query is limited to the two branches, so a row that fails the aborted-transfer
            // test matched the completed-redirect branch.
            TypedKey<Long> key = abortedTransfer.test(valueHolder) ? RtgKeys.PREVIOUS_ABORTED_WA : RtgKeys.PREVIOUS_REDIRECT_WA;
            // Every request for that CHE gets the key, whichever lane it is in.
            inRequestMultimap.get(cheGKey).forEach(dispatchRequest ->
                    dispatchRequest.putValue(key, waGKey));
        }
    }

    /**
     * Fetches a collection of RtgMoves for all idle automated cranes, ordered by time slot, destination tier and UFV.
     *
     * @return a list of RtgMoves with a nonzero sequence index for idle cranes
     */
    protected List<RtgMove> getRtgMoves() {
        // With no idle crane, return early instead of querying with an empty IN list.
        List<Long> cheGkeys = getIdleCheGkeys();
        if (cheGkeys.isEmpty()) {
            return new LinkedList<>();
        }

        // Moves with sequence index 0 are excluded. The ordering (time slot ascending, destination
        // tier descending, UFV) becomes the order of each lane queue.
        DomainQuery dq = QueryUtils.createDomainQuery("RtgMove")
                .addDqPredicate(PredicateFactory.in(ControlField.RTGMOVE_CHE_GKEY, cheGkeys))
                .addDqPredicate(PredicateFactory.ne(ControlField.RTGMOVE_SEQUENCE_INDEX, 0))
                .addDqOrdering(Ordering.asc(ControlField.RTGMOVE_TIME_SLOT))
                .addDqOrdering(Ordering.desc(ControlField.RTGMOVE_DEST_TIER))
                .addDqOrdering(Ordering.asc(ControlField.RTGMOVE_UFV_GKEY));
        return getHibernateApi().findEntitiesByDomainQuery(dq);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDispatchContext createDispatchContext(IDispatchRequest inRequest) {
        // Each request gets its own handler list. The config provider is put in the context so
        // handlers can read its settings.
        List<IDispatchHandler> handlers = getConfigProvider().getHandlers(inRequest);
        IDispatchContext context = new BasicDispatchContext(inRequest, handlers);
        context.putValue(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER, getConfigProvider());
        return context;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Examine the dispatch failure result and return the next request if possible
     */
    @Override
    @Nullable
    public IDispatchRequest findNextAfterFailure(@NotNull final IDispatchRequest inFailedRequest) {
        // A version-number mismatch stops this lane; the remaining queued requests are not tried.
        PropertyKey failKey = inFailedRequest.getFailureKey();
        //  No further dispatch from this lane on a version mismatch
        if (_dispatchFailureKeys.contains(failKey)) {
            return null;
        }
        String laneName = (String) inFailedRequest.findResource(RtgKeys.TRANSFER_LANE_NAME);
        final Queue<IDispatchRequest> requestsForLane = _requestsByLaneName.get(laneName);

        //  If the fail may be caused by absence of a suitable truck, remove unready requests that use the same destination stack
        if (_noTruckAvailableKeys.contains(failKey)) {
            // Only requests in the failed request's lane are pruned; requests for the same stack
            // in other lanes remain.
            Iterator<IDispatchRequest> requestIterator = _requestsByLaneName.get(laneName).iterator();
            IDispatchRequest request;
            while (requestIterator.hasNext()) {
                request = requestIterator.next();
                // Objects.equals treats two null destination stacks as the same stack.
                if (Objects.equals(
                        inFailedRequest.getMoveDestinationStackGkey(),
                        request.getMoveDestinationStackGkey()) && !((Boolean) request.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER))) {
                    LOGGER.debug("Skipping unready dispatch " + request + " to avoid truck updates during dispatch loop");
                    requestIterator.remove();
                }
            }
        }
        //  Returns null once the lane has no more requests
        return requestsForLane.poll();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Removes the remaining requests for the successfully dispatched CHE from its lane and returns the next request
     */
    @Override
    @Nullable
    public IDispatchRequest findNextAfterSuccess(@NotNull final IDispatchRequest inSuccessRequest) {
        String laneName = (String) inSuccessRequest.findResource(RtgKeys.TRANSFER_LANE_NAME);
        final Queue<IDispatchRequest> requestsForLane = _requestsByLaneName.get(laneName);
        Long successChe = inSuccessRequest.getCheGkey();
        // Removes this CHE's remaining requests from this lane only; its requests in other lanes
        // stay queued.
        requestsForLane.removeIf(disp -> successChe.equals(disp.getCheGkey()));

        // Returns null once the lane is empty.
        return requestsForLane.poll();
    }

    /**
     * Gets the CHE pool gkey from the solve context, if any
     *
     * @return the CHE pool gkey, or null
     */
    @Nullable
    protected Long getChePoolGkeyFromContext() {
        ISolveContext context = getProblemSolver().getSolveContext();
        // Returns null when there is no solve context or no "EntityGkey" property.
        return context == null ? null : (Long) context.getProperty("EntityGkey");
    }

    /**
     * Fetches a collection of CheGkeys for all idle automated ASCs, RTGs and RMGs without an active work assignment.
     * <p>
     * Restrict to CHEs belonging to the current dispatching pool, if there is one
     *
     * @return a collection of CHE PKs for idle cranes
     */
    protected List<Long> getIdleCheGkeys() {
        // Candidates are automated ASC, RTG and RMG cranes whose job step state is IDLE.
        DomainQuery dq = QueryUtils.createDomainQuery("Che")
                .addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, new Object[]{CheKindEnum.ASC, CheKindEnum.RTG, CheKindEnum.RMG}))
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_JOB_STEP_STATE_ENUM, CheJobStepStateEnum.IDLE))
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE));


        // A correlated subquery: each CHE row is matched against work assignments in an active
        // status for that same CHE.
        DomainQuery activeWaDq = QueryUtils.createDomainQuery("WorkAssignment")
                .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WorkAssignment.ACTIVE_WA_STATUSES))
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY)));
        // A CHE with any active work assignment is excluded, even if its job step state is IDLE.
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(activeWaDq)));

        Long chePoolGkey = getChePoolGkeyFromContext();
        // Without a pool in the solve context, idle cranes from all pools are included.
        if (chePoolGkey != null) {
            dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_POOL, chePoolGkey));
        }

        // Primary keys come back as Objects and are cast to Long; a key of another type would
        // throw ClassCastException.
        return Arrays.stream(getHibernateApi().findPrimaryKeysByDomainQuery(dq))
                .map(Long.class::cast)
                .collect(Collectors.toList());
    }

}
