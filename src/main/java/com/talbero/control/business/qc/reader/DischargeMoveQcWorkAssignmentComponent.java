/*
 * Matches each discharge candidate move of the context's QC that lacks one to one of that QC's
 * incomplete work assignments. doRun first loads the active assignments, their DSPT dispatch
 * events, their projected start times and the work-instruction pairings already known into the
 * shared maps. It then sorts the assignments into ordered lists by how they were dispatched or
 * scheduled, keeping one representative per lift group. The assignment pass walks the sorted
 * discharges and tries, in order, a known pairing, a lift companion of an earlier move with the
 * same reference, and then the type lists. _waDataMapCopy is the pool of unclaimed assignments,
 * and claiming one removes it, so an assignment leaves the pool at most once.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DischargeMoveQcWorkAssignmentComponent extends AbstractQcModelReaderComponent {

    @Override
    protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
        Map<QcMoveType, List<QcWaData>> qcWaDataList = collectSortedQcWaData(inContext);
        assignQcWorkAssignment(inContext, qcWaDataList);
    }

    /**
     * The four iterators are created once and shared by all discharges, so an entry passed over
     * for one move is never offered to a later one. Entries are only passed over when already
     * claimed, and because the discharges are sorted first, earlier moves take earlier-sorted
     * assignments. A type with no list gets a null iterator, and its step is skipped.
     */
    protected void assignQcWorkAssignment(@NotNull IQcModelReaderContext inContext, Map<QcMoveType, List<QcWaData>> inQcWaDataList) {
        Iterator<QcWaData> multiliftQcWaItr = inQcWaDataList.get(QcMoveType.DISPATCHED_MULTILIFT) != null ? inQcWaDataList.get(QcMoveType.DISPATCHED_MULTILIFT).iterator() : null;
        Iterator<QcWaData> singleQcWaItr = inQcWaDataList.get(QcMoveType.DISPATCHED_SINGLE) != null ? inQcWaDataList.get(QcMoveType.DISPATCHED_SINGLE).iterator() : null;
        Iterator<QcWaData> tandemQcWaItr = inQcWaDataList.get(QcMoveType.SCHEDULED_TANDEM) != null ? inQcWaDataList.get(QcMoveType.SCHEDULED_TANDEM).iterator() : null;
        Iterator<QcWaData> undefinedQcWaItr = inQcWaDataList.get(QcMoveType.UNDEFINED) != null ? inQcWaDataList.get(QcMoveType.UNDEFINED).iterator() : null;
        // Moves processed so far, keyed by refId, including those left without an assignment;
        // assignByAssociation reads the moves stored under the current refId.
        Multimap<Serializable, IQcCandidateMove> unidentifiedAssignmentMap = ArrayListMultimap.create();
        List<IQcCandidateMove> discharges = Lists.newArrayList(inContext.filterMoves(IQcCandidateMove.DISCHARGE));
        Collections.sort(discharges, getCandidateMoveComparator());

        for (IQcCandidateMove candidateMove : discharges) {
            // A move that already holds an assignment keeps it and is not recorded under its
            // refId.
            if (candidateMove.getQcWorkAssignment() != null) {
                continue;
            }

            // A known pairing is used only while its assignment is still incomplete; otherwise the
            // move falls through to the later steps. This path leaves _waDataMapCopy alone, and
            // identified assignments never reach the type lists because
            // filterMultiliftsAndIdentifiedMoves drops them.
            if (_identifiedWiWaMap.containsKey(candidateMove.getWorkInstruction().getWiGkey())) {
                WorkAssignment qcWa = _identifiedWiWaMap.get(candidateMove.getWorkInstruction().getWiGkey());
                if (qcWa.isWorkAssignmentIncomplete()) {
                    candidateMove.setQcWorkAssignment(qcWa);
                    continue;
                }
            }

            // Tandem moves group by their tandem reference, other moves by their own WI gkey.
            Serializable refId = candidateMove.getQcMove().getTandemRefId() != null ? candidateMove.getQcMove().getTandemRefId() : candidateMove.getQcMove().getWiGkey();
            // A true result skips the list search even when the move was left without an
            // assignment, which happens when earlier moves share the refId but none of their lift
            // companions can be claimed.
            if (refId != null && assignByAssociation(candidateMove, unidentifiedAssignmentMap.get(refId))) {
                unidentifiedAssignmentMap.put(refId, candidateMove);
                continue;
            }

            // Twins and tandems search the multilift list, which also holds copies of recently
            // dispatched singles; all other moves search the single list.
            boolean isMultilift = candidateMove.getQcMove().isTwin() || candidateMove.getQcMove().isTandem();
            if (isMultilift) {
                if (multiliftQcWaItr != null) {
                    while (multiliftQcWaItr.hasNext()) {
                        WorkAssignment wa = multiliftQcWaItr.next().getWorkAssignment();
                        if (assignQcWa(candidateMove, wa)) {
                            break;
                        }
                    }
                }
            } else {
                if (singleQcWaItr != null) {
                    while(singleQcWaItr.hasNext()) {
                        WorkAssignment wa = singleQcWaItr.next().getWorkAssignment();
                        if (assignQcWa(candidateMove, wa)) {
                            break;
                        }
                    }
                }
            }

            // A tandem still without an assignment then tries the assignments scheduled as tandems
            // but not yet dispatched.
            if (candidateMove.getQcWorkAssignment() == null && candidateMove.getQcMove().isTandem()) {
                if (tandemQcWaItr != null) {
                    while (tandemQcWaItr.hasNext()) {
                        WorkAssignment wa = tandemQcWaItr.next().getWorkAssignment();
                        if (assignQcWa(candidateMove, wa)) {
                            break;
                        }
                    }
                }
            }

            // fall back to the undefined work assignments
            if (candidateMove.getQcWorkAssignment() == null) {
                if (undefinedQcWaItr != null) {
                    while(undefinedQcWaItr.hasNext()) {
                        WorkAssignment wa = undefinedQcWaItr.next().getWorkAssignment();
                        if (assignQcWa(candidateMove, wa)) {
                            break;
                        }
                    }
                }
            }

            // Recorded even when every list was exhausted, so later moves with the same refId go
            // through association instead.
            if (refId != null) {
                unidentifiedAssignmentMap.put(refId, candidateMove);
            }
        }
    }

    /**
     * Example: move A with refId R already holds WA 100, whose QcWaData lists companions [101,
     * 102]. For move B with refId R, qcWa becomes 100. If 101 is unidentified and loaded, B gets
     * 101 when it is still in the pool; otherwise false is returned. Returns false when no earlier
     * move shares the refId.
     */
    private boolean assignByAssociation(IQcCandidateMove inCandidateMove, Collection<IQcCandidateMove> inCompanionMoves) {
        WorkAssignment qcWa = null;

        // Companions without an assignment are passed over until one supplies qcWa. Only
        // companions after that one are checked for the same work instruction.
        for (IQcCandidateMove companionMove : inCompanionMoves) {
            if (qcWa == null) {
                qcWa = companionMove.getQcWorkAssignment();
            } else {
                if (companionMove.getWorkInstruction().equals(inCandidateMove.getWorkInstruction())) {
                    inCandidateMove.setQcWorkAssignment(companionMove.getQcWorkAssignment());
                    return true;
                }
            }
        }

        // Companions exist but yield nothing claimable, either because none held an assignment or
        // because no lift companion qualifies. The move is then treated as handled without an
        // assignment.
        if (!inCompanionMoves.isEmpty()) {
            if (qcWa != null) {
                QcWaData waData = _waDataMap.get(qcWa.getPrimaryKey());
                if (waData != null) {
                    // The first companion gkey that is unidentified, loaded and hydrates decides
                    // the result. If it is already claimed, false sends the caller on to the list
                    // search.
                    for (Long companionWaGkey : waData.getLiftCompanionWaGkeys()) {
                        if (!_identifiedWaWiMap.containsKey(companionWaGkey) && _waDataMap.containsKey(companionWaGkey)) {
                            WorkAssignment companionWa = WorkAssignment.hydrate(companionWaGkey);
                            if (companionWa != null) {
                                return assignQcWa(inCandidateMove, companionWa);
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Succeeds only while the assignment is still in the unclaimed pool. Removing it there stops
     * any other move, or a duplicate list entry for the same gkey, from taking it again.
     */
    protected boolean assignQcWa(IQcCandidateMove inCandidateMove, WorkAssignment inQcWa) {
        if (_waDataMapCopy.containsKey(inQcWa.getPrimaryKey())) {
            inCandidateMove.setQcWorkAssignment(inQcWa);
            _waDataMapCopy.remove(inQcWa.getPrimaryKey());
            return true;
        }
        return false;
    }

    /**
     * Example: at 12:00:00 the cut-off is 11:59:50, so a single dispatched at 11:59:55 sits in
     * both the single and the multilift lists under the same gkey. Whichever move claims it first
     * empties it from the pool, and the other entry is then passed over.
     */
    protected Map<QcMoveType, List<QcWaData>> collectSortedQcWaData(@NotNull IQcModelReaderContext inContext) {
        Map<QcMoveType, List<QcWaData>> waDataList = new HashMap<>();
        List<Serializable> filteredWaList = collectValidatedQcWorkAssignments(inContext);
        // Cut-off for treating a dispatched single as a possible twin whose companion's dispatch
        // event has not arrived yet.
        Date tolerance = DateUtils.addSeconds(ArgoUtils.timeNow(), -1 * MAX_TOLERANCE_FOR_TWIN_DISPATCH_EVENT_DELAY_SEC);
        for (Serializable waGkey : filteredWaList) {
            QcWaData waData = _waDataMap.get(waGkey);
            QcMoveType type = waData.getMoveType();
            addWaDataToSublist(waDataList, waData);
            // recently dispatched singles are also offered as multilift candidates
            if (QcMoveType.DISPATCHED_SINGLE.equals(type) && waData.isDispatched() && waData.getStartTime() != null && waData.getStartTime().after(tolerance)) {
                QcWaData twinCopy = new QcWaData(waData.getWaGkey(), QcMoveType.DISPATCHED_MULTILIFT, waData.getStartTime(), Collections.emptyList(), true);
                addWaDataToSublist(waDataList, twinCopy);
            }
        }
        // Each list is ordered by QC_WA_DATA_COMPARATOR: dispatched entries first, then earlier
        // start times, then smaller gkeys.
        for (List<QcWaData> subList : waDataList.values()) {
            Collections.sort(subList, QC_WA_DATA_COMPARATOR);
        }
        return waDataList;
    }

    /**
     * Lists are created on first use, so a type with no entries has no key in the map.
     */
    protected void addWaDataToSublist(Map<QcMoveType, List<QcWaData>> inWaDataList, QcWaData inWaData) {
        QcMoveType type = inWaData.getMoveType();
        List<QcWaData> subList = inWaDataList.get(type);
        if (subList == null) {
            subList = new ArrayList<>();
            inWaDataList.put(type, subList);
        }
        subList.add(inWaData);
    }

    /**
     * The maps must be filled before filtering, because filtering reads _waDataMap and
     * _identifiedWaWiMap.
     */
    protected List<Serializable> collectValidatedQcWorkAssignments(@NotNull IQcModelReaderContext inContext) {
        initQcWorkAssignmentData(inContext);
        return filterMultiliftsAndIdentifiedMoves();
    }

    /**
     * Dispatch events and projected times are loaded before resolveQcData reads them. Identified
     * pairs come last because they need the companion gkeys stored in _waDataMap. Both data maps
     * receive the same QcWaData instance.
     */
    protected void initQcWorkAssignmentData(@NotNull IQcModelReaderContext inContext) {
        List<WorkAssignment> activeWaList = findAllActiveWorkAssignments(inContext);
        List<Serializable> activeWaGkeys = new ArrayList<>();
        for (WorkAssignment wa : activeWaList) {
            activeWaGkeys.add(wa.getPrimaryKey());
        }
        initializeDispatchEvents(activeWaGkeys);
        initializeProjectedStartTimes(activeWaGkeys);
        for (WorkAssignment wa : activeWaList) {
            QcWaData qcWaData = resolveQcData(wa);
            _waDataMap.put(wa.getPrimaryKey(), qcWaData);
            _waDataMapCopy.put(wa.getPrimaryKey(), qcWaData);
        }
        initializeIdentifiedWaWiMap();
    }

    /**
     * QC_INBOUND work assignments are excluded.
     */
    protected List<WorkAssignment> findAllActiveWorkAssignments(@NotNull IQcModelReaderContext inContext) {
        List<WorkAssignment> result = new ArrayList<>();
        List<WorkAssignment> activeWaList = getControlFinder().findWorkAssignmentForChe(inContext.getQc(),
                (WaStatusEnum[]) WorkAssignment.INCOMPLETE_WA_STATUS_SET.toArray(new WaStatusEnum[1]), null);
        for (WorkAssignment wa : activeWaList) {
            if (!CheInstructionTypeEnum.QC_INBOUND.equals(wa.getWorkassignmentJobType())) {
                result.add(wa);
            }
        }
        return result;
    }

    @Nullable
    protected Date findProjectedStartTime(WorkAssignment inWorkAssignment) {
        Set<JobStepProjection> jsps = inWorkAssignment.getWorkassignmentJobStepProjections();
        return !jsps.isEmpty() ? jsps.iterator().next().getStartTime() : null;
    }

    /**
     * Keeps one unidentified representative per lift group. Example: WA 5 was dispatched at
     * 10:00:02 with companion 6 dispatched at 10:00:01. compare(5, 6) > 0, so 5 is dropped and 6
     * is kept. When the comparator returns 0, the member iterated second finds the first already
     * in the result and is dropped.
     */
    protected List<Serializable> filterMultiliftsAndIdentifiedMoves() {
        List<Serializable> result = new ArrayList<>();
        for (Map.Entry<Serializable, QcWaData> qcWaDataEntry : _waDataMap.entrySet()) {
            if (_identifiedWaWiMap.containsKey(qcWaDataEntry.getValue().getWaGkey())) {
                continue;
            }
            QcWaData qcWaData = qcWaDataEntry.getValue();
            boolean includeThisWa = true;
            for (Long companionWaGkey : qcWaData.getLiftCompanionWaGkeys()) {
                if (result.contains(companionWaGkey)) {
                    includeThisWa = false;
                    break;
                }
                // Companions that were not loaded for this QC, or are already identified, do not
                // compete.
                if (!_waDataMap.containsKey(companionWaGkey) || _identifiedWaWiMap.containsKey(companionWaGkey)) {
                    continue;
                }
                QcWaData companionWaData = _waDataMap.get(companionWaGkey);
                if (companionWaData != null && QC_WA_DATA_COMPARATOR.compare(qcWaData, companionWaData) > 0) {
                    includeThisWa = false;
                    break;
                }
            }
            if (includeThisWa) {
                result.add(qcWaData.getWaGkey());
            }
        }
        return result;
    }

    /**
     * The start time comes from the projection and the companions from the QC move plan, giving
     * SCHEDULED_TANDEM if any companions are found. A dispatch event overrides both and sets
     * DISPATCHED_SINGLE. If the event has a transaction id, DISPATCHED_MULTILIFT is set when other
     * assignments share that id.
     */
    protected QcWaData resolveQcData(WorkAssignment inWorkAssignment) {
        Long waGkey = inWorkAssignment.getWorkassignmentGkey();
        EcEvent ecEvent = _waDispatchEvents.get(waGkey);
        Date startTime = _waProjectedStartTimes.get(waGkey);
        Collection<Long> companionWaGkeys = findScheduledQcCompanionWaGkeys(waGkey);
        QcMoveType moveType = !companionWaGkeys.isEmpty() ? QcMoveType.SCHEDULED_TANDEM : QcMoveType.UNDEFINED;
        if (ecEvent != null) {
            moveType = QcMoveType.DISPATCHED_SINGLE;
            String transactionId = ecEvent.getEceventTransactionId();
            if (transactionId != null) {
                // Replaces the scheduled companions, leaving an empty list when no other loaded
                // event shares the transaction. Without a transaction id the scheduled companions
                // stay, even though the type is DISPATCHED_SINGLE.
                companionWaGkeys = findCompanionWaGkeys(waGkey, transactionId);
                if (!companionWaGkeys.isEmpty()) {
                    moveType = QcMoveType.DISPATCHED_MULTILIFT;
                }
            }
            // The event timestamp replaces the projected time even when it is null.
            startTime = ecEvent.getEceventTimestamp();
        }
        return new QcWaData(waGkey, moveType, startTime, companionWaGkeys, hasBeenDispatched(inWorkAssignment.getWorkassignmentStatusEnum()));
    }

    /**
     * Any status other than PENDING_DISPATCH, null included, counts as dispatched.
     */
    protected boolean hasBeenDispatched(WaStatusEnum inWaStatusEnum) {
        return !WaStatusEnum.PENDING_DISPATCH.equals(inWaStatusEnum);
    }

    /**
     * Rows are grouped by assignment with the latest start time first;
     * initializeProjectedStartTimes relies on this order. Returns null on empty input.
     */
    protected QueryResult findProjectedStartTimes(@NotNull Collection<Serializable> inQcWaGkeys) {
        if (inQcWaGkeys.isEmpty()) {
            return null;
        }
        DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.in(ArgoField.JSP_WORK_ASSIGNMENT, inQcWaGkeys))
                .addDqField(ArgoField.JSP_WORK_ASSIGNMENT).addDqField(ArgoField.JSP_START_TIME)
                .addDqOrdering(Ordering.asc(ArgoField.JSP_WORK_ASSIGNMENT))
                .addDqOrdering(Ordering.desc(ArgoField.JSP_START_TIME));
        return Roastery.getHibernateApi().findValuesByDomainQuery(dq);
    }

    /**
     * Matches on transaction id alone, so the events may belong to assignments of other equipment.
     */
    protected List<EcEvent> findCompanionDispatchEvents(@NotNull Collection<String> inWaTranIdMap) {
        if (inWaTranIdMap.isEmpty()) {
            return Collections.emptyList();
        }
        DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "DSPT"))
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TRANSACTION_ID, inWaTranIdMap));
        return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    }

    /**
     * Returns every DSPT event of the given assignments; putLatestDispatchEvent picks one per
     * assignment.
     */
    protected List<EcEvent> findLatestDispatchEvents(@NotNull Collection<Serializable> inQcWaGkeys) {
        if (inQcWaGkeys.isEmpty()) {
            return Collections.emptyList();
        }
        DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
                .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inQcWaGkeys))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "DSPT"));
        return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    }

    /**
     * Example: with events WA 10/T, WA 12/T and WA 11/U loaded, the call for 10 and T returns
     * [12]. The set removes duplicates and the result is sorted in ascending order.
     */
    protected Collection<Long> findCompanionWaGkeys(@NotNull Serializable inQcWaGkey, @NotNull String inTranId) {
        Collection<Long> set = new HashSet<>();
        for (EcEvent event : _waDispatchEvents.values()) {
            if (!inQcWaGkey.equals(event.getEceventWorkAssignmentGkey()) && inTranId.equals(event.getEceventTransactionId())) {
                set.add(event.getEceventWorkAssignmentGkey());
            }
        }
        List<Long> result = new ArrayList<>(set);
        Collections.sort(result);
        return result;
    }

    protected enum QcMoveType {
        UNDEFINED,
        SCHEDULED_TANDEM,
        DISPATCHED_SINGLE,
        DISPATCHED_MULTILIFT,
    }

    /**
     * Per-assignment data built by resolveQcData. The twin copies made in collectSortedQcWaData
     * are separate instances that share the gkey.
     */
    protected static class QcWaData {
        private Long _waGkey;
        private Date _startTime;
        private QcMoveType _moveType;
        private Collection<Long> _liftCompanionWaGkeys;
        private boolean _isDispatched;

        public QcWaData(Long inWaGkey, QcMoveType inMoveType, @Nullable Date inStartTime, @NotNull Collection<Long> inInLiftCompanionWaGkeys, boolean inIsDispatched) {
            _waGkey = inWaGkey;
            _moveType = inMoveType;
            _startTime = inStartTime;
            _liftCompanionWaGkeys = inInLiftCompanionWaGkeys;
            _isDispatched = inIsDispatched;
        }

        public boolean isDispatched() {
            return _isDispatched;
        }

        public void setStartTime(Date inStartTime) {
            _startTime = inStartTime;
        }

        public Date getStartTime() {
            return _startTime;
        }

        /**
         * Hydrates from the gkey on every call rather than holding the entity.
         */
        public WorkAssignment getWorkAssignment() {
            return WorkAssignment.hydrate(_waGkey);
        }

        public Long getWaGkey() {
            return _waGkey;
        }

        @NotNull
        public Collection<Long> getLiftCompanionWaGkeys() {
            return _liftCompanionWaGkeys;
        }

        public QcMoveType getMoveType() {
            return _moveType;
        }
    }

    /**
     * Example: dispatched A at 10:05 sorts before undispatched B at 10:00. Two dispatched entries
     * at 10:05 order by gkey. An entry with no start time sorts after one that has a start time.
     * Two entries with no start time compare equal.
     */
    protected static class QcWaDataComparator implements Comparator<QcWaData> {
        @Override
        public int compare(QcWaData inObj1, QcWaData inObj2) {
            boolean hasBeenDispatched1 = inObj1.isDispatched();
            boolean hasBeenDispatched2 = inObj2.isDispatched();
            if (hasBeenDispatched1 == hasBeenDispatched2) {
                Date start1 = inObj1.getStartTime();
                Date start2 = inObj2.getStartTime();
                if (start1 != null && start2 != null) {
                    int result = start1.compareTo(start2);
                    if (result == 0) {
                        return inObj1.getWaGkey().compareTo(inObj2.getWaGkey());
                    }
                    return result;
                } else if (start1 != null) {
                    return -1;
                } else if (start2 != null) {
                    return 1;
                }
                return 0;
            }
            return hasBeenDispatched1 ? -1 : 1;
        }
    }

    /**
     * Loads every DSPT event of the active work assignments, then every DSPT event sharing their
     * transaction ids. The second set may belong to work assignments outside this QC's list. One
     * event is kept per work assignment: with several, the one with the latest timestamp is kept.
     */
    protected void initializeDispatchEvents(Collection<Serializable> inQcWaGkeys) {
        // Duplicate gkeys collapse here, and empty input returns before any query is run.
        Set<Serializable> qcWaGkeys = new HashSet<>(inQcWaGkeys);
        if (qcWaGkeys.isEmpty()) {
            return;
        }
        List<EcEvent> events = findLatestDispatchEvents(qcWaGkeys);
        Set<String> transactionIds = new HashSet<>();
        for(EcEvent event : events) {
            String tranId = event.getEceventTransactionId();
            if (tranId != null) {
                transactionIds.add(tranId);
            }
            putLatestDispatchEvent(event);
        }
        if (transactionIds.isEmpty()) {
            return;
        }
        events = findCompanionDispatchEvents(transactionIds);
        for (EcEvent event : events) {
            putLatestDispatchEvent(event);
        }
    }

    /**
     * The new event replaces the stored one when none is stored, when the stored timestamp is
     * null, or when the new timestamp is strictly later. Example: stored 10:00 and new 10:01 means
     * a replace; stored 10:01 and new 10:01 means keep.
     */
    private void putLatestDispatchEvent(EcEvent inEvent) {
        EcEvent existing = _waDispatchEvents.get(inEvent.getEceventWorkAssignmentGkey());
        if (existing == null || existing.getEceventTimestamp() == null
                || inEvent.getEceventTimestamp() != null && inEvent.getEceventTimestamp().after(existing.getEceventTimestamp())) {
            _waDispatchEvents.put(inEvent.getEceventWorkAssignmentGkey(), inEvent);
        }
    }

    /**
     * Rows arrive latest first within each assignment, and each put overwrites the last. Example:
     * WA 7 rows 10:05 then 10:00 leave 10:00, the earliest time.
     */
    protected void initializeProjectedStartTimes(Collection<Serializable> inQcWaGkeys) {
        Set<Serializable> qcWaGkeys = new HashSet<>(inQcWaGkeys);
        if (qcWaGkeys.isEmpty()) {
            return;
        }
        QueryResult qr = findProjectedStartTimes(qcWaGkeys);
        for (int index = 0; index < qr.getTotalResultCount(); index++) {
            Serializable waGkey = (Serializable) qr.getValue(index, ArgoField.JSP_WORK_ASSIGNMENT);
            Date startTime = (Date) qr.getValue(index, ArgoField.JSP_START_TIME);
            _waProjectedStartTimes.put(waGkey, startTime);
        }
    }

    /**
     * The query also covers companion gkeys, so pairs for assignments outside this QC's list can
     * be recorded. The resolve pass then pairs an unidentified assignment with the free
     * counterpart of an identified companion's instruction.
     */
    protected void initializeIdentifiedWaWiMap() {
        Set<Serializable> qcWaGkeys = new HashSet<>();
        for (QcWaData qcWaData : _waDataMap.values()) {
            qcWaGkeys.add(qcWaData.getWaGkey());
            qcWaGkeys.addAll(qcWaData.getLiftCompanionWaGkeys());
        }

        if (qcWaGkeys.isEmpty()) {
            return;
        }
        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkInstruction");
        domainQuery.addDqPredicate(PredicateFactory.in(MovesField.WI_CHE_WORK_ASSIGNMENT, qcWaGkeys));
        List<WorkInstruction> wis = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
        for (WorkInstruction wi : wis) {
            WorkAssignment wa = wi.getWiCheWorkAssignment();
            if (wa != null) {
                storeIdentifiedPair(wi, wa);
            }
        }

        //Resolve associations
        for (QcWaData qcWaData : _waDataMap.values()) {
            for (Long companionWaGkey : qcWaData.getLiftCompanionWaGkeys()) {
                // Once a pair is stored for this assignment, the first check fails, so each
                // assignment gets at most one inferred pair.
                if (!_identifiedWaWiMap.containsKey(qcWaData.getWaGkey()) && _identifiedWaWiMap.containsKey(companionWaGkey)) {
                    WorkInstruction companionWi = _identifiedWaWiMap.get(companionWaGkey);
                    WorkInstruction wi = resolveUnidentfiedWiForMultiLifts(companionWi);
                    WorkAssignment wa = qcWaData.getWorkAssignment();
                    if (wi != null && wa != null) {
                        storeIdentifiedPair(wi, wa);
                    }
                }
            }
        }
    }

    /**
     * Looks among the identified instruction's tandem set or twin for an instruction not yet
     * paired. Returns null when none qualifies.
     */
    @Nullable
    private WorkInstruction resolveUnidentfiedWiForMultiLifts(@NotNull WorkInstruction inIdentifiedCompanionWi) {
        if (inIdentifiedCompanionWi.isPartOfTandemSet()) {
            WorkInstruction result = null;
            for (WorkInstruction wi : inIdentifiedCompanionWi.getOtherWorkInstructionsInTandemSet()) {
                if (!_identifiedWiWaMap.containsKey(wi.getWiGkey()) && ACTIVE_DISCH_STAGES.contains(wi.getWiMoveStage())) {
                    // Example: with qualifying others X (twin-with NEXT) then Y, X is replaced by
                    // Y. A result whose twin-with is not NEXT stays, so the first such instruction
                    // wins; otherwise the last qualifying one does.
                    if (result == null || TwinWithEnum.NEXT.equals(result.getWiTwinWith())) {
                        result = wi;
                    }
                }
            }
            return result;
        } else {
            WorkInstruction twin = inIdentifiedCompanionWi.getTwinCompanion();
            // The twin branch needs the twin to be unpaired but applies no move-stage check.
            return twin != null && !_identifiedWiWaMap.containsKey(twin.getWiGkey()) ? twin : null;
        }
    }

    /**
     * Writes both directions, replacing any earlier pair for either key.
     */
    protected void storeIdentifiedPair(WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) {
        _identifiedWaWiMap.put(inWorkAssignment.getWorkassignmentGkey(), inWorkInstruction);
        _identifiedWiWaMap.put(inWorkInstruction.getWiGkey(), inWorkAssignment);
    }

    /**
     * Follows this assignment's planned QC move to its instruction, then to the tandem set or
     * twin. It collects the QC work assignments planned for those instructions other than this
     * one, sorted in ascending order.
     */
    private Collection<Long> findScheduledQcCompanionWaGkeys(@NotNull Long inQcWaGkey) {
        Set<Long> set = new LinkedHashSet<>();
        IQcMoveEntityProvider provider = _context.getQcMoveEntityProvider();
        QcMove move = provider.findMatchingMoveByWaGkey(inQcWaGkey, null);
        if (move != null && move.getQcmoveWorkInstructionGkey() != null) {
            WorkInstruction wi = move.getQcMoveWorkInstruction();
            if (wi != null) {
                List<Long> relatedWiGkeys = new ArrayList<>();
                if (wi.isPartOfTandemSet()) {
                    Set<WorkInstruction> others = wi.getOtherWorkInstructionsInTandemSet();
                    for (WorkInstruction item : others) {
                        relatedWiGkeys.add(item.getWiGkey());
                    }
                } else {
                    WorkInstruction twin = wi.getTwinCompanion();
                    if (twin != null) {
                        relatedWiGkeys.add(twin.getWiGkey());
                    }
                }
                for (Long wiGkey : relatedWiGkeys) {
                    QcMove qcMove = provider.findMatchingMoveByWiGkey(wiGkey, null);
                    if (qcMove != null && !inQcWaGkey.equals(qcMove.getQcmoveQcWorkAssignmentGkey())) {
                        set.add(qcMove.getQcmoveQcWorkAssignmentGkey());
                    }
                }
            }
        }
        List<Long> result = new ArrayList<>(set);
        Collections.sort(result);
        return result;
    }

    /**
     * QcWaData for every active assignment of the QC, keyed by primary key; this map is read-only
     * once filled.
     */
    protected final Map<Serializable, QcWaData> _waDataMap = new HashMap<>();
    /**
     * Unclaimed pool: assignQcWa removes an entry when it hands the assignment to a move.
     */
    protected final Map<Serializable, QcWaData> _waDataMapCopy = new HashMap<>();
    /**
     * Assignment gkey to the instruction paired with it, from the database or inferred for lift
     * companions.
     */
    protected final Map<Long, WorkInstruction> _identifiedWaWiMap = new HashMap<>();
    /**
     * Reverse of _identifiedWaWiMap, keyed by instruction gkey; both are always written together.
     */
    protected final Map<Long, WorkAssignment> _identifiedWiWaMap = new HashMap<>();
    /**
     * Latest DSPT event per assignment gkey, including companions on other equipment that share a
     * transaction id.
     */
    protected final Map<Serializable, EcEvent> _waDispatchEvents = new HashMap<>();
    /**
     * Earliest projected start per assignment, used when no dispatch event exists.
     */
    protected final Map<Serializable, Date> _waProjectedStartTimes = new HashMap<>();
    protected static final String WA_KEY_PREFIX = "WA.";
    protected static final String WI_KEY_PREFIX = "WI.";
    /**
     * Seconds a dispatched single stays eligible for the multilift list; the field is not final.
     */
    protected static int MAX_TOLERANCE_FOR_TWIN_DISPATCH_EVENT_DELAY_SEC = 10;
    private static final QcWaDataComparator QC_WA_DATA_COMPARATOR = new QcWaDataComparator();
    /**
     * Move stages an instruction in a tandem set must be in to be inferred as a companion's pair.
     */
    private static final List<WiMoveStageEnum> ACTIVE_DISCH_STAGES = Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY);
    private static final Logger LOGGER = Logger.getLogger(DischargeMoveQcWorkAssignmentComponent.class);
}
