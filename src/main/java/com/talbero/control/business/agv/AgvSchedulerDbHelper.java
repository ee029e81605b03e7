/*
 * Builds and runs the database queries that gather input for an automated AGV/ASH scheduler:
 * points of work, active work queues, work instructions, schedulable CHEs, reposition drive
 * instructions, incomplete work assignments and transfer zones. Many queries share one exclusion:
 * getQuarantineEventsQuery returns a fresh query for recent unacknowledged quarantine events, and
 * callers attach it as a correlated NOT EXISTS subquery or run it separately. Work instructions
 * flow from listWorkInstructions through either the per-POW push rate builder or getWiQuery, then
 * through getBaseWiQuery and getWiListCommonQuery, and finally through postProcessWisFromQuery and
 * processWi, which filter, split and cap the rows. Some helpers also acknowledge or record service
 * events as a side effect. Apart from static constants, no state is kept between calls.
 */
package com.talbero.control.business.agv;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.AggregateFunctionType;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.services.ServicesField;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.YardField;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements IAgvSchedulerDbHelper on top of BaseSessionPea, mostly through the inherited
 * _hibernateApi, with HibernateApi.getInstance() used in a few places; it declares no instance
 * fields, only the static constants at the end.
 */
public class AgvSchedulerDbHelper extends BaseSessionPea implements IAgvSchedulerDbHelper {

    /**
     * Returns the entities matched by getPOWquery; listPointOfWorkKeys runs the same query for
     * keys only, so a change to that query affects both results alike.
     */
    @Override
    public List<PointOfWork> listPointOfWorks(Serializable inChePoolGKey) {
        LOGGER.info("Querying POWs with ChePool gKey=" + inChePoolGKey);
        DomainQuery dq = getPOWquery(inChePoolGKey);
        return _hibernateApi.findEntitiesByDomainQuery(dq);
    }

    /**
     * Lists active transfer zone associations of the current yard model that have a group name and
     * whose transfer zone bin carries no recent unacknowledged quarantine event.
     */
    @Override
    public List<TransferZoneAssociation> listNamedTransferZones() {
        YardBinModel ybm = getCurrentYardBinModel();
        // Without a thread yard or bin model there is no model to scope by, so an empty mutable
        // list is returned instead of running an unscoped query.
        if (ybm == null) {
            LOGGER.error("listNamedTransferZones(): yard bin model is null for current yard");
            return new ArrayList<TransferZoneAssociation>();
        }

        DomainQuery dq = QueryUtils.createDomainQuery("TransferZoneAssociation")
                .addDqPredicate(PredicateFactory.eq(YardField.TZA_OWNING_YARD_MODEL, ybm.getAbnGkey()))
                .addDqPredicate(PredicateFactory.isNotNull(YardField.TZA_GROUP_NAME));

        // The show-active filter drops obsolete associations.
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());


        // Correlated subquery: the quarantine event query, tied to each outer association by
        // related class AbstractBin and the association's transfer zone bin gkey; the NOT EXISTS
        // below leaves out any zone with a matching event.
        DomainQuery innerDq = getQuarantineEventsQuery();
        innerDq.addDqPredicate(PredicateFactory.conjunction()
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, AbstractBin.class.getSimpleName()))
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY,
                        OuterQueryMetafieldId.valueOf(YardField.TZA_TRANSFER_ZONE_BIN))));

        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));

        return _hibernateApi.findEntitiesByDomainQuery(dq);

    }


    /**
     * Selects POWs of the given pool in dispatch mode A4 that either have no CHE id, have the
     * special id 0, or have at least one active work queue on their shift; a POW with a real CHE
     * id passes only through the active queue branch.
     */
    @Override
    public DomainQuery getPOWquery(Serializable inChePoolKey) {
        // Correlated subquery: a blue (active) work queue whose shift POW is the outer POW.
        DomainQuery hasActiveWQs = QueryUtils.createDomainQuery("WorkQueue")
                .addDqPredicate(PredicateFactory.eq(MovesField.WQ_IS_BLUE, Boolean.TRUE))
                .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WQ_SHIFT_POW, OuterQueryMetafieldId.valueOf(ArgoField.POINTOFWORK_GKEY)));

        DomainQuery dq = QueryUtils.createDomainQuery("PointOfWork");
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_OWNER_POOL, inChePoolKey));
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM, PowDispatchModeEnum.A4));
        dq.addDqPredicate(PredicateFactory.disjunction()
                .add(PredicateFactory.isNull(ArgoField.POINTOFWORK_CHE_ID))
                .add(PredicateFactory.eq(ArgoField.POINTOFWORK_CHE_ID, XPS_SPECIAL_NULL_CHE_ID_VALUE))
                .add(PredicateFactory.subQueryExists(hasActiveWQs)));
        return dq;
    }

    /**
     * Get a domain query that returns the unacknowledged CHE_SCHEDULER_QUARANTINE events applied
     * within the quarantine time out.
     *
     * @return DomainQuery
     */
    @Override
    public DomainQuery getQuarantineEventsQuery() {
        // The timeout comes from configuration for the thread user context. For example, a value
        // of 300 puts the cutoff five minutes before now, and quarantine events applied earlier
        // than that no longer count.
        int timeoutSeconds = (int) ControlConfig.CONTROL_AGV_SCHEDULER_QUARANTINE_TIMEOUT
                .getValue(ContextHelper.getThreadUserContext());
        Date cutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), -1 * timeoutSeconds);

        // Stays empty when the quarantine event type cannot be resolved; the query is still built,
        // with an IN over this empty list.
        List<Long> eventTypes = new ArrayList<Long>();
        EventType quarantine = EventType.resolveIEventType(EventEnum.CHE_SCHEDULER_QUARANTINE);
        if (quarantine == null) {
            LOGGER.warn("Could not obtain parameters necessary for AGV Scheduler quarantine feature");
        }
        else {
            eventTypes.add(quarantine.getEvnttypeGkey());
        }

        // Callers add their own related-entity predicates to the returned query, so a new instance
        // is built on every call; a shared instance would pile up predicates from different
        // callers.
        DomainQuery dqEvents = QueryUtils.createDomainQuery("Event");
        dqEvents.addDqPredicate(PredicateFactory.in(ServicesField.EVNT_EVENT_TYPE, eventTypes));
        dqEvents.addDqPredicate(PredicateFactory.ge(ServicesField.EVNT_APPLIED_DATE, cutoff));
        // Only unacknowledged events count, so acknowledging a quarantine event lifts it before
        // the timeout runs out.
        dqEvents.addDqPredicate(PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED));
        return dqEvents;
    }

    /**
     * Looks up the services finder bean from the Roastery registry on each call.
     */
    @NotNull
    private static IServicesFinder getServicesFinder() {
        return (IServicesFinder) Roastery.getBean("servicesFinder");
    }

    /**
     * Finds unacknowledged events of the given types, applied within the last 24 hours, on the
     * given entities of the given class, and maps each related entity gkey to one of those events.
     */
    public Map<Serializable, Event> gatherServiceEventsOnWqNotUpToDate(@NotNull String inRelatedEntityCls, @NotNull List<Serializable> inEventTypeGkeys, @NotNull List<Serializable> inRelatedEntityGkeys) {
        // The cutoff uses the system clock, unlike the quarantine query, which uses
        // ArgoUtils.timeNow().
        Date oneDayBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        DomainQuery dq = QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, inRelatedEntityCls))
                .addDqPredicate(PredicateFactory.in(ServicesField.EVNT_RELATED_ENTITY_GKEY, inRelatedEntityGkeys))
                .addDqPredicate(PredicateFactory.in(ServicesField.EVNT_EVENT_TYPE, inEventTypeGkeys))
                .addDqPredicate(PredicateFactory.ge(ServicesField.EVNT_APPLIED_DATE, oneDayBefore))
                .addDqPredicate(PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED));

        List<Event> unacknowledgedWorkQueueEvents = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        Map<Serializable, Event> mapOfUnacknowledgedWqEvents = new HashMap<Serializable, Event>();
        // Only one event per entity is kept: when several events match one gkey, the last one in
        // result order overwrites the others, so a caller acknowledging from this map acknowledges
        // only that one.
        for (Event event : unacknowledgedWorkQueueEvents) {
            mapOfUnacknowledgedWqEvents.put(event.getEvntRelatedEntityGkey(), event);
        }
        return mapOfUnacknowledgedWqEvents;
    }

    @Override
    @NotNull
    public List<WorkQueue> getActiveWqMatchingPows(@NotNull Serializable[] inPowPrimaryKeys) {
        // Null or empty keys return an empty list without any query, so no IN predicate over an
        // empty array is ever built here.
        if (inPowPrimaryKeys == null || inPowPrimaryKeys.length == 0) {
            return new ArrayList<WorkQueue>();
        }
        DomainQuery wqDq = QueryUtils.createDomainQuery("WorkQueue");
        // Blue marks an active work queue, the same test that getPOWquery uses in its subquery.
        wqDq.addDqPredicate(PredicateFactory.eq(MovesField.WQ_IS_BLUE, Boolean.TRUE));
        wqDq.addDqPredicate(PredicateFactory.in(MovesCompoundField.WQ_SHIFT_POW, inPowPrimaryKeys));

        return _hibernateApi.findEntitiesByDomainQuery(wqDq);
    }

    /**
     * Builds the WI query for a single POW. The time window comes either from the push rate
     * move-time predicate or from a cutoff on the estimated move time (EMT), depending on
     * inUsePushRate.
     */
    public DomainQuery getWorkInstructionsPerPow(@NotNull Serializable[] inPowPrimaryKeys,
                                                 IAhtSchedulerConfigurationProvider inConfigurationProvider,
                                                 boolean inUsePushRate) {
        // No work queue list is passed, so this path neither drops stale work queues nor records
        // the service events that getBaseWiQuery records.
        DomainQuery dq = getWiListCommonQuery(inPowPrimaryKeys, null);
        Disjunction disjunction = PredicateFactory.disjunction();

        if (inUsePushRate) {
            // The horizon is the largest total period duration among the LOAD, DSCH and YARD move
            // kinds.
            long horizonLimit = getMaxTimeWindowSecs(inConfigurationProvider);
            // Only the first key is read, so each call must carry exactly one POW, as
            // getWorkInstructionsViaPushRate does.
            PointOfWork pow = (PointOfWork) _hibernateApi.get(PointOfWork.class, inPowPrimaryKeys[0]);
            // Need to go earlier than start time
            long startLimit = -10L * PushrateOffsetUtils.getCycleTimeInSeconds(pow.getPointofworkPushRate());
            // Start limit example: with a push rate cycle time of 120 seconds, startLimit is
            // -1200, so push rate move times up to 20 minutes in the past are still in range.
            IWiMoveTimePredicateProvider wiMoveTimePredicateProvider =
                    (IWiMoveTimePredicateProvider) Roastery.getBean("wiMoveTimePredicateProvider");

            // A WI is kept if any one of these holds: it is already dispatched to an ITV, its ITV
            // work assignment is incomplete, it has an intended CHE, or its push rate move time
            // lies between startLimit and horizonLimit.
            disjunction.add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, Boolean.TRUE))
                    .add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, INCOMPLETE_WA_STATUS_SET))
                    .add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE))

                    .add(wiMoveTimePredicateProvider.getWiMoveTimeInRangePredicate(pow, startLimit, horizonLimit));
        }
        else {
            // Cutoff example: if the largest period is 1200 seconds, WIs with an EMT up to 20
            // minutes from now qualify, as do WIs with no EMT at all.
            Date emtCutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), getMaxTimeWindowSecs(inConfigurationProvider));
            disjunction.add(PredicateFactory.isNull(MovesField.WI_ESTIMATED_MOVE_TIME))
                    .add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, Boolean.TRUE))
                    .add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, INCOMPLETE_WA_STATUS_SET))
                    .add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE))
                    .add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, emtCutoff));
            // Only this non-push-rate branch caps the result, at 20 rows taken in the ordering set
            // below.
            dq.setDqMaxResults(20);
        }
        dq.addDqPredicate(disjunction);
        // Ordered by work queue order, then by WI sequence within the queue.
        dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER));
        dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
        return dq;
    }

    /**
     * Get a domain query that queries for work instructions requiring ASH/AGV move scheduling within
     * the scheduling time window.  This function also does basic pre-filtering of WIs determined to
     * be not suitable for scheduling at this time, such as reject/abort statuses and WIs in the middle
     * of their life cycles.
     *
     * @param inPowPrimaryKeys        POW primary keys to scope the scheduling
     * @param inConfigurationProvider Externalized configuration provider
     * @return DomainQuery
     */
    @Override
    public DomainQuery getWiQuery(@NotNull Serializable[] inPowPrimaryKeys, IAhtSchedulerConfigurationProvider inConfigurationProvider) {

        // Null means either no active work queue exists or none of them is up to date; this method
        // passes the null on, so callers must check it, as getWorkInstructions and
        // listWorkInstructionKeys do.
        DomainQuery dq = getBaseWiQuery(inPowPrimaryKeys);
        if (dq == null) {
            return null;
        }

        // Base alternatives shared with the non-push-rate branch of getWorkInstructionsPerPow: no
        // EMT, already dispatched to an ITV, an incomplete ITV work assignment, or an intended
        // CHE.
        Disjunction disjunction = PredicateFactory.disjunction();
        disjunction.add(PredicateFactory.isNull(MovesField.WI_ESTIMATED_MOVE_TIME))
                .add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, Boolean.TRUE))
                .add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, INCOMPLETE_WA_STATUS_SET))
                .add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE));

        // The ASH_ADVANCED scheduler also admits vessel discharge WIs already at CARRY_READY,
        // whatever their move time.
        if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(inConfigurationProvider.getSchedulerType())) {

            Junction moveStagePredicate = PredicateFactory.conjunction()
                    .add(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_READY))
                    .add(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch));
            disjunction.add(moveStagePredicate);
        }

        // Cutoff example: when the push rate sets crane EMTs, WIs with an EMT up to 1800 seconds
        // ahead qualify; otherwise the largest LOAD, DSCH or YARD period sets the window, for
        // example 900 seconds.
        if (inConfigurationProvider.usePushRateForCraneEmt()) {
            // Fixed 30 minute EMT window when the push rate is used for crane EMTs
            Date emtCutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), 1800);

            disjunction.add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, emtCutoff));
            dq.addDqPredicate(disjunction);

            // note Ordering by EMT is not used in this branch
            dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_SHIFT_POW));
            // WIs of one POW stay together, ordered by queue order and then by sequence.
            dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER));
            dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
        }
        else {
            Date emtCutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), getMaxTimeWindowSecs(inConfigurationProvider));
            disjunction.add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, emtCutoff));
            dq.addDqPredicate(disjunction);
            // Earliest EMT first, with ties broken by queue order and then by sequence.
            dq.addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME));
            dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER));
            dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
        }
        return dq;
    }

    /**
     * Restricts the WI query to active work queues whose WIs may be dispatched. Vessel DISCH and
     * LOAD queues must be up to date for dispatch; all other queues pass. As a side effect it
     * acknowledges or records AGV_SCHEDULER_MOVE_CREATION_FAILURE events, so calling it writes
     * events even if the returned query is never run.
     */
    protected DomainQuery getBaseWiQuery(@NotNull Serializable[] inPowPrimaryKeys) {
        List<WorkQueue> activeWqs = getActiveWqMatchingPows(inPowPrimaryKeys);
        List<Serializable> wqGkeys = new ArrayList<Serializable>();
        if (activeWqs.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No active work queues found");
            }
            return null;
        }

        // Resolved once and used both to look up open failure events and to record new ones.
        EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
        List<Serializable> activeWqGkeys = new ArrayList<Serializable>(activeWqs.size());
        for (WorkQueue wq : activeWqs) {
            activeWqGkeys.add(wq.getWqGkey());
        }
        // One query fetches open failure events from the last day for all active queues, instead
        // of one lookup per queue.
        Map<Serializable, Event> mapOfUnacknowledgedWqEvents = gatherServiceEventsOnWqNotUpToDate(
                WorkQueue.class.getSimpleName(), Arrays.asList((Serializable) eventType.getEvnttypeGkey()), activeWqGkeys);

        for (WorkQueue wq : activeWqs) {
            Serializable wqGkey = wq.getWqGkey();
            // Only vessel-positioned DISCH or LOAD queues are checked for staleness; any other
            // queue is kept as is.
            if (LocTypeEnum.VESSEL.equals(wq.getWqPosLocType()) &&
                    (wq.getWqType().equals(WqTypeEnum.DISCH) || wq.getWqType().equals(WqTypeEnum.LOAD))) {
                if (wq.isWqUpToDateForDispatch()) {
                    wqGkeys.add(wqGkey);
                    // An up-to-date queue acknowledges its open failure event, so an alarm raised
                    // on an earlier stale pass is cleared once the queue recovers.
                    if (mapOfUnacknowledgedWqEvents.containsKey(wq.getWqGkey())) {
                        Event unacknowledgeEvent = mapOfUnacknowledgedWqEvents.get(wqGkey);
                        unacknowledgeEvent.updateEventAcknowledged("Via AGV Scheduler");
                    }
                }
                else {
                    // A stale queue is left out of wqGkeys and an event is recorded against the
                    // CHE of its POW; a BizViolation from recording is only logged, so the loop
                    // goes on with the remaining queues.
                    PointOfWork pow = wq.getWqPowViaWorkShift();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Determined work queue " + wq.toString() + " not up to date");
                    }
                    Che che = PointOfWork.findCheForPointOfWork(pow);
                    try {
                        InventoryServicesUtils.recordServiceEventOnCheException(che, wq, eventType, "WIs in WQ [" + wq.toString() + "] are stale and were excluded from AGV scheduling");
                    }
                    catch (BizViolation bv) {
                        LOGGER.error(bv.getMessage());
                    }
                }
            }
            else {
                wqGkeys.add(wqGkey);
            }
        }
        // Every active queue can be left out as stale, which gives null just like the case with no
        // active queue.
        if (wqGkeys.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No active work queues found with wi's that are up to date");
            }
            return null;
        }

        // Both the POW keys and the kept queue gkeys restrict the WI query.
        return getWiListCommonQuery(inPowPrimaryKeys, wqGkeys);
    }

    /**
     * Common WI filter shared by both WI query builders; a null queue list means no restriction by
     * queue.
     */
    @NotNull
    private DomainQuery getWiListCommonQuery(@NotNull Serializable[] inPowPrimaryKeys, @Nullable List<Serializable> inWqGkeys) {
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
        // The WI's work queue must be active and on a shift of one of the given POWs.
        dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_IS_BLUE, Boolean.TRUE));
        dq.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_WQ_SHIFT_POW, inPowPrimaryKeys));
        if (inWqGkeys != null) {
            dq.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_WQ_GKEY, inWqGkeys));
        }
        // A WI is kept if its move stage is one of ITV_ACTIVE_MOVE_STAGES or its ITV work
        // assignment is still incomplete.
        dq.addDqPredicate(PredicateFactory.disjunction()
                .add(PredicateFactory.in(MovesField.WI_MOVE_STAGE, ITV_ACTIVE_MOVE_STAGES))
                .add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, INCOMPLETE_WA_STATUS_SET)));
        // WIs bypassed by a user or by the system are left out.
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(
                MovesField.WI_SUSPEND_STATE, Arrays.asList(WiSuspendStateEnum.BYPASS, WiSuspendStateEnum.SYSTEM_BYPASS))));
        // Left outer joins are requested for joined fields such as the ITV work assignment status,
        // so a WI without the joined record is not dropped by the join alone.
        dq.setFullLeftOuterJoin(true);

        // Leaves out WIs with an open quarantine event inside the timeout, matched by class name
        // WorkInstruction and the outer WI gkey.
        DomainQuery innerDq = getQuarantineEventsQuery();
        innerDq.addDqPredicate(PredicateFactory.conjunction()
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, WorkInstruction.class.getSimpleName()))
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY,
                        OuterQueryMetafieldId.valueOf(MovesField.WI_GKEY))));

        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));

        return dq;
    }


    /**
     * Get WI objects in map collection, keyed by associated POW objects.
     *
     * @param inPowPrimaryKeys  POW primary keys
     * @param inProblemSnapshot Problem snapshot
     * @return POW: List<WI> Map
     */
    @Override
    public Multimap<PointOfWork, WorkInstruction> getPowToWIMap(Serializable[] inPowPrimaryKeys,
                                                                AhtProblemSnapshot inProblemSnapshot) {
        // Each timer reports its elapsed time at DEBUG level once its step is done.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        List<WorkInstruction> wiList;
        IAhtSchedulerConfigurationProvider configurationProvider = inProblemSnapshot.getConfigProvider();
        // A null configuration provider gives no time window, so no work instructions are fetched.
        if (configurationProvider != null && configurationProvider.getUsePushrateOffset()) {
            // With the push rate offset on, WIs are queried per POW so that each POW can use its
            // own push rate window.
            wiList = listWorkInstructions(inPowPrimaryKeys, inProblemSnapshot);
        }
        else if (configurationProvider != null) {
            // Otherwise a single query over all POWs is built through getWiQuery.
            wiList = listWorkInstructions(inPowPrimaryKeys, configurationProvider);
        }
        else {
            wiList = new ArrayList<WorkInstruction>();
        }
        ct.report("Fetched a list of work instructions for scheduling");

        // ArrayListMultimap keeps insertion order per key, so each POW's WIs stay in the order the
        // query and post-processing produced.
        Multimap<PointOfWork, WorkInstruction> result = ArrayListMultimap.create();
        ct = new CodeTimer(LOGGER, Level.DEBUG);
        for (WorkInstruction wi : wiList) {
            // The key is the POW reached through the WI's work queue and its work shift.
            PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
            result.put(pow, wi);
        }
        ct.report("Created PointOfWork to WorkInstructions Map");
        return result;
    }

    // determine the maximum of all time segments in the phase for considering which WIs to schedule
    protected int getMaxTimeWindowSecs(IAhtSchedulerConfigurationProvider inConfigurationProvider) {
        // Example: periods of 600, 900 and 300 seconds for LOAD, DSCH and YARD give 900. Starting
        // from Integer.MIN_VALUE lets any returned duration, even a negative one, become the
        // result.
        String[] moveKindNames = {"LOAD", "DSCH", "YARD"};
        int maxDuration = Integer.MIN_VALUE;

        for (String moveKindName : moveKindNames) {
            maxDuration = Math.max(maxDuration, inConfigurationProvider.getTotalPeriodDurationForMoveKind(moveKindName));
        }
        return maxDuration;
    }

    /**
     * Produces a list of work instructions queried per POW. The push rate time window is used for POWs with an
     * inter/intra push rate strategy or served by a QC.
     */
    @NotNull
    protected List<WorkInstruction> getWorkInstructionsViaPushRate(Serializable[] inPowPrimaryKeys,
                                                                   AhtProblemSnapshot inProblemSnapshot) {
        List<WorkInstruction> result = new ArrayList<WorkInstruction>();
        if (inPowPrimaryKeys == null || inPowPrimaryKeys.length == 0) {
            return result;
        }
        // One query per POW, so each POW gets its own window; the results are joined in the order
        // of the keys.
        for (Serializable powGkey : inPowPrimaryKeys) {
            Serializable[] powGkeys = {powGkey};
            PointOfWork pow = (PointOfWork) _hibernateApi.get(PointOfWork.class, powGkey);
            // A key that no longer loads a POW is skipped without logging.
            if (pow != null) {
                Che che = PointOfWork.findCheForPointOfWork(pow);
                boolean usePushRateTime = false;
                // The push rate window applies when the POW has an inter or intra push rate
                // strategy or its CHE is a quay crane; otherwise the EMT branch is used, which
                // caps each POW at 20 rows.
                if (pow.isPushRateStrategyTypeSetToInterOrIntra() ||
                        (che != null && che.getCheKindEnum().equals(CheKindEnum.QC))) {
                    usePushRateTime = true;
                }
                DomainQuery dq = getWorkInstructionsPerPow(powGkeys, inProblemSnapshot.getConfigProvider(), usePushRateTime);
                result.addAll(_hibernateApi.findEntitiesByDomainQuery(dq));
            }
        }
        return result;
    }

    private List<WorkInstruction> getWorkInstructions(Serializable[] inPowPrimaryKeys,
                                                      IAhtSchedulerConfigurationProvider inConfigurationProvider) {
        // Null or empty keys, and a null query from getWiQuery, both give an empty list.
        List<WorkInstruction> result = new ArrayList<WorkInstruction>();
        if (inPowPrimaryKeys == null || inPowPrimaryKeys.length == 0) {
            return result;
        }
        DomainQuery dq = getWiQuery(inPowPrimaryKeys, inConfigurationProvider);
        if (dq == null) {
            return result;
        }
        result = _hibernateApi.findEntitiesByDomainQuery(dq);
        return result;

    }

    /**
     * Produces a list of work instructions to consider for optimization given the scheduler handles an array of POWs,
     * queried per POW with the push rate where applicable.
     *
     * @return List of WorkInstruction
     */
    @Override
    @NotNull
    public List<WorkInstruction> listWorkInstructions(Serializable[] inPowPrimaryKeys, AhtProblemSnapshot inProblemSnapshot) {
        List<WorkInstruction> result = new ArrayList<WorkInstruction>();
        // Push rate path: WIs are queried per POW before the shared post-processing.
        List<WorkInstruction> wiList = getWorkInstructionsViaPushRate(inPowPrimaryKeys, inProblemSnapshot);
        if (wiList.isEmpty()) {
            return result;
        }
        // The snapshot's configuration provider must not be null here; getPowToWIMap checks this
        // before it calls this overload.
        return postProcessWisFromQuery(inPowPrimaryKeys, wiList,
                inProblemSnapshot.getConfigProvider().getUsePushrateOffset());
    }

    /**
     * Produces a list of work instructions to consider for optimization given the scheduler handles an array of POWs.
     */
    @Override
    public List<WorkInstruction> listWorkInstructions(Serializable[] inPowPrimaryKeys,
                                                      IAhtSchedulerConfigurationProvider inConfigurationProvider) {
        List<WorkInstruction> result = new ArrayList<WorkInstruction>();
        // Single-query path; the same post-processing follows, so both overloads drop the same
        // kinds of WIs.
        List<WorkInstruction> wiList = getWorkInstructions(inPowPrimaryKeys, inConfigurationProvider);
        if (wiList.isEmpty()) {
            return result;
        }
        return postProcessWisFromQuery(inPowPrimaryKeys, wiList,
                inConfigurationProvider.getUsePushrateOffset());
    }

    /**
     * Post process the list of work instructions to remove prohibited moves, moves of departed units,
     * intrablock moves and moves of units carried by another AHT.
     */
    @Override
    public List<WorkInstruction> postProcessWisFromQuery(Serializable[] inPowPrimaryKeys, List<WorkInstruction> inWiList,
                                                         boolean inUsingGlobalPushRate) {
        List<WorkInstruction> result = new ArrayList<WorkInstruction>();
        List<WorkInstruction> nullEmtWiList = new ArrayList<WorkInstruction>();
        // Threshold example: 3 POWs times 50 allows 150 WIs.
        int wiThreshold = inPowPrimaryKeys.length * MAX_WI_LIST_SIZE_PER_POW;
        boolean areLoadsInvolved = false;
        // Rows may be WorkInstruction entities or Object[] rows holding them, so both shapes are
        // handled; any other row type is skipped.
        for (Object obj : inWiList) {
            if (obj instanceof WorkInstruction) {
                processWi(nullEmtWiList, result, (WorkInstruction) obj, inUsingGlobalPushRate);
                // Set as soon as any WI from a LOAD queue is seen, including WIs that processWi
                // has just dropped.
                areLoadsInvolved = areLoadsInvolved ||
                        WqTypeEnum.LOAD.equals(((WorkInstruction) obj).getWiWorkQueue().getWqType());
            }
            else if (obj instanceof Object[]) {
                Object[] array = (Object[]) obj;
                for (int i = 0; i < array.length; i++) {
                    if (array[i] instanceof WorkInstruction) {
                        processWi(nullEmtWiList, result, (WorkInstruction) array[i], inUsingGlobalPushRate);
                        areLoadsInvolved = areLoadsInvolved ||
                                WqTypeEnum.LOAD.equals(((WorkInstruction) array[i]).getWiWorkQueue().getWqType());
                    }
                }
            }
            // Checked after each row, so the result can end one over the threshold (151 with a
            // threshold of 150), or more when one Object[] row holds several WIs; the break also
            // stops null-EMT WIs from being collected.
            if (result.size() > wiThreshold) {
                LOGGER.warn("AGV Scheduler found too many moves to schedule: only top " +
                        result.size() + " will be scheduled this time");
                break;
            }
        }

        // Add the WIs with null EMTs only if there are no load moves or no WIs with EMTs;
        // WIs with EMTs come first and null EMT WIs only fill up to the threshold.
        if (!areLoadsInvolved || (result.isEmpty())) {
            // Example: threshold 150, 140 timed WIs and 30 null-EMT WIs; 170 exceeds 150, so only
            // 10 null-EMT WIs are appended.
            if (result.size() + nullEmtWiList.size() > wiThreshold) {
                // The returned count is the number of null-EMT WIs appended, which is what the
                // warning reports.
                int nullWisAdded = addWisWithNullEmt(result, nullEmtWiList, wiThreshold);
                LOGGER.warn("AGV Scheduler found too many moves with null EMTs to schedule: only top " + nullWisAdded +
                        " will be scheduled this time to avoid priority conflicts");
            }
            else {
                result.addAll(nullEmtWiList);
            }
        }

        return result;
    }

    /**
     * Applies filters in a fixed order and drops the WI at the first one that matches: prohibited
     * move kind, departed unit, intrablock plan, unit carried by another AHT. Because the departed
     * check records an event, a prohibited move never gets that event. A surviving WI goes to the
     * null list or to the timed list.
     */
    private static void processWi(List<WorkInstruction> inOutNulls, List<WorkInstruction> inOutTotal, WorkInstruction inWi, boolean inUsingGlobalPushRate) {
        // The check uses the WI's move kind, its unit and its destination position.
        boolean isMoveAllowed = InventoryUtil.isMoveKindAllowed(inWi.getWiMoveKind(), inWi.getWiUfv().getUfvUnit(), inWi.getWiToPosition());
        if (!isMoveAllowed) {
            LOGGER.warn(String.format("%s is prohibited due to service business rules; will NOT be considered for scheduling now.", ControlUtils.describeWi(inWi)));
            return;
        }
        // Side effect: for a departed unit a CHE_SCHEDULE_ERROR service event is recorded before
        // the WI is dropped.
        if (checkAndRecordServiceEventIfUnitDeparted(inWi)) {
            LOGGER.warn(String.format("%s WI found for departed unit and not considering for scheduling.", ControlUtils.describeWi(inWi)));
            return;
        }
        if (ControlUtils.isIntraStackPlan(inWi)) {
            LOGGER.warn(String.format("%s is not considered for AGV because it is an intrablock move." , ControlUtils.describeWi(inWi)));
            return;
        }
        if (isUnitBeingCarriedByAht(inWi)) {
            LOGGER.warn(String.format("%s is not considered for AHT because it is being carried by another AHT" , ControlUtils.describeWi(inWi)));
            return;
        }
        // What counts as a null time depends on whether global push rate offsets are in use.
        if (isMoveTimeEffectivelyNull(inWi, inUsingGlobalPushRate)) {
            inOutNulls.add(inWi);
        }
        else {
            inOutTotal.add(inWi);
        }
    }

    private static boolean isMoveTimeEffectivelyNull(WorkInstruction inWi, boolean inUsingGlobalPushRate) {
        WiMoveKindEnum moveKindEnum = inWi.getWiMoveKind();
        // With push rate offsets in use, an offset of -1 marks the move time as unset
        if (inUsingGlobalPushRate) {
            // Vessel moves use the offset whenever the global push rate is on. For example, an
            // offset of -1 counts as null, while 0 or 300 counts as timed, whatever the EMT.
            if (WiMoveKindEnum.VeslDisch.equals(moveKindEnum) || WiMoveKindEnum.VeslLoad.equals(moveKindEnum)) {
                return (inWi.getWiPushrateTimeOffsetNotNull() == -1);
            }
            else if (WiMoveKindEnum.YardMove.equals(moveKindEnum)) {
                // Yard moves use the offset only when their POW has an inter or intra push rate
                // strategy; otherwise they fall through to the EMT check.
                PointOfWork pow = inWi.getWiWqShiftPow();
                if (pow != null && pow.isPushRateStrategyTypeSetToInterOrIntra()) {
                    return (inWi.getWiPushrateTimeOffsetNotNull() == -1);
                }
            }
        }
        // Fallback for other move kinds, for the push rate off, and for yard moves without such a
        // POW.
        return (inWi.getWiEstimatedMoveTime() == null);
    }

    private static boolean isUnitBeingCarriedByAht(WorkInstruction inWorkInstruction) {
        // Only the immediately previous WI is checked for an automated ITV carrying the unit.
        WorkInstruction priorWi = inWorkInstruction.getPreviousWorkInstruction();
        if (priorWi != null && priorWi.isBeingCarriedByAutomatedItv()) {
            LOGGER.warn(String.format("Skipping the move of " + inWorkInstruction.describeWi()
                    + " because it is being carried by another AHT " + priorWi.getMvhsCarryCheId()));
            return true;
        }
        return false;
    }


    /**
     * Checks if the reefer unit of the work instruction is plugged in; false if there is no unit.
     *
     * @return Boolean
     */
    public static boolean isReeferPlugged(WorkInstruction inWorkInstruction) {
        // A WI with no unit facility visit, or with a visit that has no unit, counts as not
        // plugged.
        if (inWorkInstruction.getWiUfv() == null || inWorkInstruction.getWiUfv().getUfvUnit() == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Skipping reefer plugged in check for WI " + inWorkInstruction.describeWi() +
                        " no unit associated with it");
            }
            return false;
        }
        return inWorkInstruction.getWiUfv().getUfvUnit().isReeferPlugged();
    }

    /**
     * Appends null-EMT WIs in collected order until the combined list reaches the threshold or the
     * source runs out, and leaves the source list unchanged. Example: size 140, threshold 150, 30
     * candidates gives 10 appended and a return of 10; at or above the threshold it returns 0.
     */
    private static int addWisWithNullEmt(List<WorkInstruction> inOutAllWiList, List<WorkInstruction> inOutWiWithNullEmtList, int inThreshold) {
        int index = 0;
        while (inOutAllWiList.size() < inThreshold && index < inOutWiWithNullEmtList.size()) {
            inOutAllWiList.add(inOutWiWithNullEmtList.get(index++));
        }
        return index;
    }

    @Override
    public Serializable[] listPointOfWorkKeys(Serializable inChePoolGKey) {
        // Keys only, from the same query as listPointOfWorks.
        return _hibernateApi.findPrimaryKeysByDomainQuery(getPOWquery(inChePoolGKey));
    }

    @Override
    public Serializable[] listWorkInstructionKeys(Serializable[] inPowPrimaryKeys,
                                                  IAhtSchedulerConfigurationProvider inConfigurationProvider) {
        // Always returns an array, empty when there are no keys or when getWiQuery finds no usable
        // work queue.
        if (inPowPrimaryKeys == null || inPowPrimaryKeys.length == 0) {
            return new Serializable[0];
        }

        DomainQuery dq = getWiQuery(inPowPrimaryKeys, inConfigurationProvider);
        if (dq != null) {
            // Keys come straight from the query, without the filtering and threshold of
            // postProcessWisFromQuery.
            return _hibernateApi.findPrimaryKeysByDomainQuery(dq);
        }
        return new Serializable[0];
    }

    /**
     * Get the list of active reposition drive instructions which belong to the input Che, excluding quarantined ones
     */
    @Override
    public List<DriveInstruction> listDriveInstructions(Serializable[] inChePrimaryKeys) {
        // Active REPOSITION drive instructions of the given CHEs, keyed by primary key, so
        // duplicates collapse to one entry.
        List<DriveInstruction> result = getControlFinder().findActiveDriveInstructions(inChePrimaryKeys,
                Arrays.asList(DriveInstructionTypeEnum.REPOSITION));
        Map<Serializable, DriveInstruction> map = new HashMap<Serializable, DriveInstruction>();
        for (DriveInstruction di : result) {
            map.put(di.getPrimaryKey(), di);
        }

        // Quarantine events are fetched only when there is something to filter, so the IN list
        // below is never empty.
        if (!map.isEmpty()) {
            DomainQuery quarantineDq = getQuarantineEventsQuery();
            // Unlike the other callers, this one runs the quarantine query separately with an IN
            // over known keys and removes matches in memory.
            quarantineDq.addDqPredicate(PredicateFactory.conjunction()
                    .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, DriveInstruction.class.getSimpleName()))
                    .add(PredicateFactory.in(ServicesField.EVNT_RELATED_ENTITY_GKEY, map.keySet())));

            List<Event> relevantEvents = HibernateApi.getInstance().findEntitiesByDomainQuery(quarantineDq);
            for (Event ev : relevantEvents) {
                Serializable key = ev.getEvntRelatedEntityGkey();
                if (map.containsKey(key)) {
                    map.remove(key);
                }
            }
        }

        // The result follows HashMap iteration order, not the finder's order.
        return new ArrayList<DriveInstruction>(map.values());
    }

    @Override
    public List<Che> listChes(Serializable inChePoolGKey, List<CheKindEnum> inCheKinds) {
        // Entities from getCheQuery; listCheKeys returns keys from the same query.
        DomainQuery dq = getCheQuery(inChePoolGKey, inCheKinds);
        return _hibernateApi.findEntitiesByDomainQuery(dq);
    }

    @Override
    public Serializable[] listCheKeys(Serializable inChePoolGKey, List<CheKindEnum> inCheKinds) {
        return _hibernateApi.findPrimaryKeysByDomainQuery(getCheQuery(inChePoolGKey, inCheKinds));
    }

    /**
     * Gets a list of carry underway loads with a completed ITV work assignment, carried by schedulable AGVs/ASHs.
     *
     * @param inChePoolGkey
     * @return WorkInstruction
     */
    @Override
    public List<WorkInstruction> listWisCarriedByIdleAhts(Serializable inChePoolGkey) {
        // Finds carry-underway LOAD WIs with a completed ITV work assignment whose carrying CHE id
        // matches a schedulable AGV or ASH in the pool.
        DomainQuery widq = QueryUtils.createDomainQuery("WorkInstruction");
        widq.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, "LOAD"))
                .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS,
                        Lists.newArrayList(WaStatusEnum.COMPLETED)));

        // getSchedulableCheDomainQuery is used rather than getCheQuery, since getCheQuery leaves
        // out CHEs carrying a WI with a completed assignment, which are exactly the CHEs sought
        // here.
        DomainQuery cheSubQuery = getSchedulableCheDomainQuery(inChePoolGkey, Lists.newArrayList(CheKindEnum.AGV, CheKindEnum.ASH));
        cheSubQuery.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID,
                OuterQueryMetafieldId.valueOf(MovesField.MVHS_CARRY_CHE_INDEX)));

        widq.addDqPredicate(PredicateFactory.subQueryExists(cheSubQuery));

        return _hibernateApi.findEntitiesByDomainQuery(widq);
    }


    /**
     * Returns work assignments of the thread yard for the given CHE keys and statuses that have no
     * open quarantine event. inChePoolGkeys is matched against the work assignment CHE field, and
     * findIncompleteWorkAssignments passes CHE gkeys.
     */
    private DomainQuery getWaQuery(Serializable[] inChePoolGkeys, WaStatusEnum[] inWaStatusValues) {
        DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
                .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_CHE, inChePoolGkeys))
                .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inWaStatusValues));

        DomainQuery innerDq = getQuarantineEventsQuery();
        innerDq.addDqPredicate(PredicateFactory.conjunction()
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, WorkAssignment.class.getSimpleName()))
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY,
                        OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY))));

        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));

        return dq;
    }

    private DomainQuery getSchedulableCheDomainQuery(Serializable inChePoolGKey, List<CheKindEnum> inCheKinds) {
        DomainQuery dq = QueryUtils.createDomainQuery("Che");
        // A null pool key leaves the query open to CHEs of every pool.
        if (inChePoolGKey != null) {
            dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_POOL, inChePoolGKey));
        }
        // IN for several kinds, eq for one; an empty kind list adds no kind filter, so every kind
        // passes.
        if (inCheKinds.size() > 1) {
            dq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, inCheKinds));
        }
        else if (inCheKinds.size() == 1) {
            dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, inCheKinds.get(0)));
        }
        // CHEs in a bad job step or logged out are left out.
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ArgoField.CHE_JOB_STEP_STATE_ENUM,
                Arrays.asList(CheJobStepStateEnum.BADJOBSTEP, CheJobStepStateEnum.LOGGEDOUT))));
        dq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.ONLINE_CHE_STATUSES));
        // A null suspend flag counts as not suspended.
        dq.addDqPredicate(PredicateFactory.disjunction()
                .add(PredicateFactory.eq(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE))
                .add(PredicateFactory.isNull(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)));
        // CHEs with a red battery state are left out.
        dq.addDqPredicate(PredicateFactory.ne(ArgoField.CHE_ENERGY_STATE_ENUM, BatteryStateEnum.RED));

        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

        return dq;
    }

    /**
     * Adds three exclusions to the schedulable filter: CHEs carrying a WI whose ITV assignment is
     * aborted, rejected or completed; CHEs with an incomplete ITV_RECEIVE drive instruction on
     * their work assignment; and quarantined CHEs.
     */
    private DomainQuery getCheQuery(Serializable inChePoolGKey, List<CheKindEnum> inCheKinds) {
        DomainQuery dq = getSchedulableCheDomainQuery(inChePoolGKey, inCheKinds);

        // Correlated on the outer CHE id against the WI's carry CHE index.
        DomainQuery filterCheWithWiCarryUnderway = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
                .addDqPredicate(PredicateFactory.eq(MovesField.MVHS_CARRY_CHE_INDEX,
                        OuterQueryMetafieldId.valueOf(ArgoField.CHE_ID)))
                .addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS,
                        Lists.newArrayList(WaStatusEnum.ABORTED, WaStatusEnum.REJECTED, WaStatusEnum.COMPLETED)));
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(filterCheWithWiCarryUnderway)));

        // Correlated on the outer CHE gkey through the drive instruction's work assignment.
        DomainQuery filterCheWithWaWithDiItvReceive = QueryUtils.createDomainQuery("DriveInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE,
                        DriveInstructionTypeEnum.ITV_RECEIVE))
                .addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_WORK_ASSIGNMENT_CHE_GKEY,
                        OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY)))
                .addDqPredicate(PredicateFactory.in(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, INCOMPLETE_WA_STATUS_SET));
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(filterCheWithWaWithDiItvReceive)));

        DomainQuery innerDq = getQuarantineEventsQuery();
        innerDq.addDqPredicate(PredicateFactory.conjunction()
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, Che.class.getSimpleName()))
                .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY,
                        OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY))));
        dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));
        String queryString = dq.toString();
        String tmp = queryString;

        return dq;
    }

    @Override
    public List<WorkAssignment> findIncompleteWorkAssignments(Serializable[] inCheGkeys) {
        List<WorkAssignment> result = new ArrayList<WorkAssignment>();
        // The incomplete status set is turned into an array for getWaQuery.
        DomainQuery dq = getWaQuery(inCheGkeys, INCOMPLETE_WA_STATUS_SET.toArray(new WaStatusEnum[INCOMPLETE_WA_STATUS_SET.size()]));

        // Null or empty keys return an empty list without running the query.
        if (inCheGkeys == null || (inCheGkeys.length == 0)) {
            return result;
        }
        else {
            List waList = _hibernateApi.findEntitiesByDomainQuery(dq);
            List<WorkAssignment> nullJobTypeList = new ArrayList<WorkAssignment>();
            for (Object obj : waList) {
                if (obj instanceof WorkAssignment) {
                    WorkAssignment wa = (WorkAssignment) obj;
                    // Assignments with no job type are moved after those with one, and each group
                    // keeps query order. Example: A (null), B (typed), C (typed) gives B, C, A.
                    if (wa.getWorkassignmentJobType() == null) {
                        nullJobTypeList.add(wa);
                    }
                    else {
                        result.add(wa);
                    }
                }
            }
            result.addAll(nullJobTypeList);
        }
        return result;
    }


    @Override
    @NotNull
    public List<TransferZoneAssociation> listAscWaterSideTransferZones() {
        // Waterside ASC transfer zones of the current yard model; empty when the yard has no bin
        // model.
        return listAscTransferZones(ZoneLocationGroupType.WATERSIDE);
    }


    @Override
    @NotNull
    public List<TransferZoneAssociation> listAscLandSideTransferZones() {
        // Landside ASC transfer zones of the current yard model; empty when the yard has no bin
        // model.
        return listAscTransferZones(ZoneLocationGroupType.LANDSIDE);
    }


    @Override
    public List<TransferZoneAssociation> listRailTransferZones() {
        // Rail transfer zones at the ROWLOW location.
        return listRailTransferZones(TransferLocationEnum.ROWLOW);
    }

    /**
     * Checks whether both moves have destination bins that do not require a horizontal transfer between them.
     *
     * @param inWi1
     * @param inWi2
     * @return true if both destinations are known and no horizontal transfer may be required between them
     */
    @Override
    public boolean movesDestinedToSameBlock(WorkInstruction inWi1, WorkInstruction inWi2) {
        // True only when both WIs have a destination bin and mayPositionsRequireHorizontalTransfer
        // says no transfer is needed; an unknown destination gives false.
        AbstractBin wi1Destination = null;
        AbstractBin wi2Destination = null;

        if ((inWi1.getWiToPosition() != null) && (inWi1.getWiToPosition().getPosBin() != null)) {
            wi1Destination = inWi1.getWiToPosition().getPosBin();
        }

        if ((inWi2.getWiToPosition() != null) && (inWi2.getWiToPosition().getPosBin() != null)) {
            wi2Destination = inWi2.getWiToPosition().getPosBin();
        }

        if ((wi1Destination != null) && (wi2Destination != null)) {
            // First check if the destination block is the same
            // AND/OR If they're not the same block, check if they belong to the same transfer zone group
            return !mayPositionsRequireHorizontalTransfer(wi1Destination, wi2Destination);
        }

        return false;
    }

    /**
     * Leans toward true: any missing data gives true. False comes only from equal bins, or when no
     * shared transfer zone association has both bins on the transfer point side in different
     * sections, or with different rack types within the same section.
     */
    @Override
    public boolean mayPositionsRequireHorizontalTransfer(AbstractBin inBin1, AbstractBin inBin2) {

        if (inBin1 == null || inBin2 == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("mayPositionsRequireHorizontalTransfer : at least one bin is null " + inBin1 + " " + inBin2);
            }
            return true;
        }

        if (inBin1.equals(inBin2)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("mayPositionsRequireHorizontalTransfer both bins are equal" + inBin1 + " " + inBin2);
            }
            return false;
        }

        // Ancestors at level 2 serve as blocks; level 3 ancestors are compared as sections further
        // down.
        AbstractBin block1 = inBin1.findAncestorBinAtLevel(2);
        AbstractBin block2 = inBin2.findAncestorBinAtLevel(2);

        if (block1 == null || block2 == null) {
            // return true if we could not find the block ancestor of inBin1 or inBin2.

            return true;
        }

        // Associations that reference both blocks; none at all means a transfer is needed.
        List<TransferZoneAssociation> tzas =
                TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBins(block1, block2);

        //if there are no common tzas between the two blocks then they will need to transfer the unit
        //using the tp
        if (tzas.isEmpty()) {
            return true;
        }

        //go through each tzas to see if one of them are for this block.
        // if so, then use that tza to get the tp and make sure the tp is at
        // the level with the block
        for (TransferZoneAssociation tza : tzas) {
            AbstractBin tz = tza.getTzaTransferZoneBin();
            AbstractBin stowage = tza.getTzaStowageBin();
            // A side counts as a transfer point side when the association's stowage bin is not
            // that side's block and its transfer zone bin is not the bin itself.
            boolean isOrigTP = !(stowage.equals(block1)) && !(tz.equals(inBin1));
            boolean isDestTP = !(stowage.equals(block2)) && !(tz.equals(inBin2));

            // Only associations with both sides on the transfer point side can force true; all
            // others are skipped.
            if (isOrigTP && isDestTP) {
                AbstractBin sectionOrig = inBin1.findAncestorBinAtLevel(3);
                AbstractBin sectionDest = inBin2.findAncestorBinAtLevel(3);
                // Same section: true only if one bin is a rack stack and the other is not;
                // otherwise the loop moves on to the next association.
                if (sectionOrig != null && sectionOrig.equals(sectionDest)) {//need to match the tp
                    if(checkIfTransferTypeDiffers(inBin1, inBin2)){
                        if(LOGGER.isInfoEnabled()){
                            LOGGER.info("mayPositionsRequireHorizontalTransfer : Bin1 and Bin2 have different transfer types, possibly combination of DI and Rack "
                            + inBin1 + " " +inBin2);
                        }
                        return true;
                    }
                }
                else {//different origin and destination TP
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("mayPositionsRequireHorizontalTransfer : Origin and destination Bin is different");
                    }
                    return true;
                }
            }
        }
        // if we get here then we found a tza for this block
        // and both origin and destination match.
        return false;
    }

    /**
     * False when either bin does not downcast to a YardStack, so a non-stack bin never counts as a
     * different transfer type.
     */
    private static boolean checkIfTransferTypeDiffers(AbstractBin inTpBin1, AbstractBin inTpBin2){

        YardStack stack1 = YardStack.downcast(inTpBin1);
        YardStack stack2 = YardStack.downcast(inTpBin2);

        return stack1 != null && stack2 != null && stack1.isRack() != stack2.isRack();
    }


    @Override
    public void recordServiceEventForMoveCreationFailure(@NotNull WorkInstruction inWorkInstruction,
                                                         @NotNull String inMsg) {
        // Records AGV_SCHEDULER_MOVE_CREATION_FAILURE on the WI's unit at its last known position,
        // skipping duplicates; a BizViolation is logged as a warning and not rethrown.
        try {
            LOGGER.debug("EC alarm for move creation failure for " + inWorkInstruction.describeWi() + " ON");
            EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
            InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inWorkInstruction.getWiUfv().getUfvUnit(),
                    inWorkInstruction, eventType, inWorkInstruction.getWiUfv().getUfvLastKnownPosition(), inMsg);
        }
        catch (BizViolation inBizViolation) {
            LOGGER.warn("Error creating Service Event : " + inBizViolation.getLocalizedMessage());
        }
    }

    @Override
    public void acknowledgeServiceEventForMoveCreation(@NotNull WorkInstruction inWorkInstruction) {
        // Acknowledges every unacknowledged move creation failure event of this WI, which clears
        // alarms raised by the method above.
        EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
        IServicesFinder serviceFinder = (IServicesFinder) Roastery.getBean("servicesFinder");
        List<Event> events = serviceFinder.findUnacknowledgedEventByRelatedEntity(inWorkInstruction.getEntityName(),
                inWorkInstruction.getWiGkey(), eventType);
        if (!events.isEmpty()) {
            for (Event event : events) {
                event.updateEventAcknowledged("by AHT scheduler");
                LOGGER.info("Service event for " + eventType.getDescription() + " acknowledged for " + inWorkInstruction.describeWi());
            }
        }
    }

    /*
     * returns Null if no CHE of type inCheKindEnum for inChePoolGkey has TwinDiffWgtAllowanceInKg set
     * If pool GKey is null, then query is not limited to a pool
     */
    @Override
    @Nullable
    public Double resolveMinAllowedTwinWeightDiff(Serializable inChePoolGkey, @NotNull CheKindEnum inCheKindEnum) {
        // Uses the full getCheQuery filter, so only schedulable, non-quarantined CHEs of the kind
        // count. Example: allowances of 500, null and 800 kilograms give 500.
        DomainQuery dq = getCheQuery(inChePoolGkey, Collections.singletonList(inCheKindEnum));
        dq.addDqPredicate(PredicateFactory.isNotNull(ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG));
        dq.addDqAggregateField(AggregateFunctionType.MIN, ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG);

        QueryResult qr = _hibernateApi.findValuesByDomainQuery(dq);

        return (qr.getTotalResultCount() > 0) ?
                (Double) qr.getValue(0, ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG) : null;
    }

    @Override
    public Set<WorkQueue> listWorkQueuesServedByExtraAht(Serializable inChePoolGkey) {
        // Selects the work queue gkeys of incomplete ITV_RECEIVE drive instructions, then loads
        // each one as a WorkQueue.
        DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction")
                .addDqField(ControlField.DI_WORK_QUEUE_GKEY)
                .addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE, DriveInstructionTypeEnum.ITV_RECEIVE))
                .addDqPredicate(PredicateFactory.isNotNull(ControlField.DI_WORK_QUEUE_GKEY))
                .addDqPredicate(PredicateFactory.in(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, INCOMPLETE_WA_STATUS_SET));

        if (inChePoolGkey != null) {
            // The pool is reached through the work assignment's CHE; a null pool key means every
            // pool.
            MetafieldId diChePoolField = MetafieldIdFactory.getCompoundMetafieldId(
                    ControlCompoundField.DI_WORK_ASSIGNMENT_CHE, ArgoField.CHE_POOL);
            dq.addDqPredicate(PredicateFactory.eq(diChePoolField, inChePoolGkey));
        }

        // Distinct values, so each work queue is loaded only once.
        dq.setDqFieldsDistinct(true);

        QueryResult qr = _hibernateApi.findValuesByDomainQuery(dq);
        Set<WorkQueue> workQueues = new HashSet<WorkQueue>(qr.getCurrentResultCount());
        for (int i = 0; i < qr.getCurrentResultCount(); i++) {
            Long wqGkey = (Long) qr.getValue(i, ControlField.DI_WORK_QUEUE_GKEY);
            WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            // A gkey whose queue no longer loads is skipped.
            if (wq != null) {
                workQueues.add(wq);
            }
        }

        return workQueues;
    }

    /**
     * Finds the transfer zone associations of the track plans in the current yard whose location matches
     * the given transfer location type.
     *
     * @return List of TransferZoneAssociation
     */
    @NotNull
    private static List<TransferZoneAssociation> listRailTransferZones(TransferLocationEnum inTransferZoneLocationType) {
        List<TransferZoneAssociation> potentialTZs = new ArrayList<TransferZoneAssociation>();

        Yard yard = ContextHelper.getThreadYard();
        YardBinModel owningModel = YardBinModel.downcast(yard.getYrdBinModel());

        try {
            BinType trackPlanType = BinType.findBinType("TRACK_PLAN");
            // Searches every TRACK_PLAN descendant of the yard bin model for its associations.
            List<AbstractBin> trackPlans = (List<AbstractBin>) owningModel.findDescendantsOfBinType(trackPlanType);

            for (AbstractBin bin : trackPlans) {
                List<TransferZoneAssociation> associations = TransferZoneAssociation
                        .findAllTZAssociationsForStowageBin(bin.getAbnGkey());

                for (TransferZoneAssociation tza : associations) {
                    if (inTransferZoneLocationType.equals(ArgoYardUtils.convertToTransferLocationEnum(tza.getTzaLocation()))) {
                        // The contains check keeps each association once, even when several track
                        // plans lead to it.
                        if (!potentialTZs.contains(tza)) {
                            potentialTZs.add(tza);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception is logged and the zones found so far are returned, so the list can be
            // partial.
            LOGGER.error("Fail to identify rail transfer zones for AGV parking: " + e);
        }

        return potentialTZs;
    }


    /**
     * Returns the transfer zone associations of the current yard model whose waypoints are ASC transfer zones
     * with the position type specified in param.
     *
     * @param inZoneLocationGroupType the location type
     * @return a list of TransferZoneAssociation
     */
    @NotNull
    private List<TransferZoneAssociation> listAscTransferZones(ZoneLocationGroupType inZoneLocationGroupType) {
        List<TransferZoneAssociation> tzList = new ArrayList<TransferZoneAssociation>();

        YardBinModel yardBinModel = getCurrentYardBinModel();
        if (yardBinModel != null) {
            List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(yardBinModel);
            if (tzaList != null) {
                for (TransferZoneAssociation tza : tzaList) {
                    // The waypoint is built only to classify the association and is not kept
                    // afterwards.
                    IAhtWaypoint waypoint = AgvModelHelper
                            .createAgvWaypoint(tza.getTzaTransferZoneBin(),
                                    AhtWaypointTypeEnum.YARD_TZ, // we dont care what type
                                    tza, null, null);
                    // Kept when the waypoint type matches the ASC zone type and its transfer
                    // position type equals the requested group.
                    if (waypoint.getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("ASC")) &&
                            inZoneLocationGroupType.equals(waypoint.getTransferPositionType())) {
                        tzList.add(tza);
                    }
                }
            }
        }

        return tzList;
    }


    private static boolean tzPositionMatches(AbstractBin inTzBin, ZoneLocationGroupType inZoneLocationGroupType) {
        // Maps each of the two group types to its yard utils check; any other group type gives
        // false.
        if (ZoneLocationGroupType.WATERSIDE == inZoneLocationGroupType) {
            return getYardUtils().isBlockWatersideTransferZone(inTzBin);
        }
        if (ZoneLocationGroupType.LANDSIDE == inZoneLocationGroupType) {
            return getYardUtils().isBlockLandsideTransferZone(inTzBin);
        }
        return false;
    }

    /**
     * Null when there is no thread yard or no bin model; callers check for null.
     */
    private static YardBinModel getCurrentYardBinModel() {
        Yard yard = ContextHelper.getThreadYard();
        YardBinModel yardBinModel = null;
        if (yard != null) {
            yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
        }
        return yardBinModel;
    }

    private static boolean checkAndRecordServiceEventIfUnitDeparted(WorkInstruction inWi) {
        UnitFacilityVisit ufv = inWi.getWiUfv();
        // A null visit counts as not departed. For a departed unit the result is true even if
        // recording fails, so the WI is dropped either way.
        if (ufv != null && UfvTransitStateEnum.S70_DEPARTED.equals(ufv.getUfvTransitState())) {
            String reason =
                    "WI found for departed unit and not considering for scheduling " + ControlUtils.describeWi(inWi);
            try {
                InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(ufv.getUfvUnit(), inWi,
                        EventType.resolveIEventType(EventEnum.CHE_SCHEDULE_ERROR), inWi.getWiToPosition(), reason);
                return true;
            }
            catch (Exception ex) {
                LOGGER.error(CarinaUtils.getStackTrace(ex));
                return true;
            }
        }
        return false;
    }

    private static IArgoYardUtils getYardUtils() {
        // Bean looked up from the Roastery registry on each call.
        return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    }

    private static IControlFinder getControlFinder() {
        // Bean looked up from the Roastery registry on each call.
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    private static final Logger LOGGER = Logger.getLogger(AgvSchedulerDbHelper.class);

    /**
     * Public set filled in the static initializer below and used by the common WI query.
     */
    public static final Set<WiMoveStageEnum> ITV_ACTIVE_MOVE_STAGES;
    /**
     * Reuses the WorkAssignment set, so this class and WorkAssignment agree on which statuses are
     * incomplete.
     */
    private static final Set<WaStatusEnum> INCOMPLETE_WA_STATUS_SET = WorkAssignment.INCOMPLETE_WA_STATUS_SET;

    /**
     * A per-POW cap; postProcessWisFromQuery multiplies it by the number of POW keys.
     */
    private static final int MAX_WI_LIST_SIZE_PER_POW = 50; // This is just a safe-guard maximum

    /**
     * A CHE id value that getPOWquery treats like a missing CHE.
     */
    private static final int XPS_SPECIAL_NULL_CHE_ID_VALUE = 0;

    static {
        // Five stages from NONE to CARRY_UNDERWAY; a WI in any other stage matches the common
        // query only through an incomplete ITV work assignment.
        ITV_ACTIVE_MOVE_STAGES = new HashSet<WiMoveStageEnum>(
                Arrays.asList(WiMoveStageEnum.NONE,
                        WiMoveStageEnum.PLANNED,
                        WiMoveStageEnum.FETCH_UNDERWAY,
                        WiMoveStageEnum.CARRY_READY,
                        WiMoveStageEnum.CARRY_UNDERWAY));
    }
}
