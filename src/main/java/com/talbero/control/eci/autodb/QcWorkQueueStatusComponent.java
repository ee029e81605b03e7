package com.talbero.control.eci.autodb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.mule.WorkInstructionStatusComponent;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BatchKeys;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ECI-AUTO-DB QC_WORK_QUEUE_STATUS utilities.
 */
public class QcWorkQueueStatusComponent {
    private static final Logger LOGGER = Logger.getLogger(QcWorkQueueStatusComponent.class);

    /**
     * Produces a collection of maps describing QC_WORK_QUEUE_STATUS records that need to be sent to AutoDB for N4 QC
     * work queue/work instruction state synchronization.
     *
     * @return a collection of maps describing QC_WORK_QUEUE_STATUS records that need to be sent to AutoDB adapter
     *         for N4 QC work queue/work instruction state synchronization
     *
     * @throws BizViolation when a persistence error occurs
     *
     * @deprecated use {@link #processQcWqStatusRefreshFor(Map)} with an explicit adapter id.
     */
    @Deprecated
    @NotNull
    public Collection<Map<String, Object>> processQcWqStatusRefresh() throws BizViolation {
        return processQcWqStatusRefreshFor(ImmutableMap.of("eciAdapterId",
                                                           EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
                                                                   "autodb",
                                                                   "teams")));
    }

    /**
     * Produces a collection of maps describing QC_WORK_QUEUE_STATUS records that need to be sent to AutoDB for N4 QC
     * work queue/work instruction state synchronization.
     *
     * @param inEciAdapterMap a non-null map containing at least one field named 'eciAdapterId'.
     * @return a collection of maps describing QC_WORK_QUEUE_STATUS records that need to be sent to AutoDB adapter
     *         for N4 QC work queue/work instruction state synchronization
     *
     * @throws BizViolation when a persistence error occurs
     */
    @NotNull
    public Collection<Map<String, Object>> processQcWqStatusRefreshFor(@NotNull Map<String, Object> inEciAdapterMap)
            throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("begin processQcWqStatusRefreshFor(%s)", inEciAdapterMap));
        }

        String eciAdapterId = getEciAdapterIdFromEciMessageMap(inEciAdapterMap); // never null.
        UserContext userContext = EciAdapterHelper.getUserContext(eciAdapterId);

        // The offset uses the same minute unit as the end offset: -1380 minutes places the start
        // 23 hours before the horizon base.
        Date startTime =
                AutoDbQcWorkQueueStatusUtil.calculateHorizonTime(-1380);
        Date endTime = AutoDbQcWorkQueueStatusUtil.calculateHorizonTime(AutoDbQcWorkQueueStatusUtil.getQcWiSyncHorizonEndOffsetMinutes(eciAdapterId));

        Map<Map<String, Object>, Collection<Object>> qcWqSthToWiGkeysMap = getQcWqSthToWiGkeysFromN4(userContext, startTime,
                                                                                                     endTime);
        // Nothing from N4 means nothing to send, so AutoDb is not queried at all.
        if (qcWqSthToWiGkeysMap.isEmpty()) {
            LOGGER.debug("found no N4 WQ requiring processing");
            return Collections.emptyList();
        }

        Map<Map<String, Object>, Collection<Object>> qcWqSmsgToWiGkeysMapFromN4 =
                getQcWqSmsgToWiGkeysMapFromN4(userContext,
                                              qcWqSthToWiGkeysMap); // get N4 data about the WQ messages to be compared in AutoDb.
        Map<Map<String, Object>, Collection<Object>> qcWqSmsgToWiGkeysMapFromAutoDb =
                getQcWqSmsgToWiGkeysMapFromAutoDb(startTime, endTime);

        Collection<Map<String, Object>> needingSyncWqList = new ArrayList<Map<String, Object>>(16);
        loadQcWqSmsgsForWqs(needingSyncWqList, qcWqSmsgToWiGkeysMapFromAutoDb.keySet(), qcWqSmsgToWiGkeysMapFromN4.keySet());
        loadQcWqSmsgsForWis(needingSyncWqList, qcWqSmsgToWiGkeysMapFromAutoDb, qcWqSmsgToWiGkeysMapFromN4);

        if (LOGGER.isDebugEnabled()) {
            if (needingSyncWqList.isEmpty()) {
                LOGGER.debug("synchronization not needed");
            } else {
                LOGGER.debug(String.format("synchronization needed for(%s)", needingSyncWqList));
            }
        }

        // Each message map needs the eciAdapterId added.
        for (Map<String, Object> needingProcessingWq : needingSyncWqList) {
            // This must stay after both comparisons. During comparison these maps are hash-set
            // members and hash-map keys, and adding an entry changes their hashCode and equals.
            // Maps added by loadQcWqSmsg are the N4 instances themselves, not copies.
            needingProcessingWq.put("eciAdapterId", eciAdapterId);
        }
        return needingSyncWqList;
    }

    /**
     * Queries the N4 business object graph for data about a QC work queue status given the map representation of a
     * QC_WORK_QUEUE_STATUS record produced by N4.
     *
     * @param inQcWorkQueueMap map containing data for a QC_WORK_QUEUE_STATUS record
     * @return map containing data for {@code inQcWorkQueueMap} plus QC-related data from the N4 business object graph
     */
    @NotNull
    public Map<String, Object> loadEciQcWqStatusData(@NotNull final Map<String, Object> inQcWorkQueueMap) {
        // A map without WORKQUEUE is returned as the same instance, without a lookup.
        final String autodbWqName = (String) inQcWorkQueueMap.get("WORKQUEUE");
        if (null == autodbWqName) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("autodbWqName is null");
            }
            return inQcWorkQueueMap;
        }
        // Work happens on a copy, so a failed load leaves the caller's map untouched and the
        // original can be returned.
        final Map<String, Object> wqMap = new LinkedHashMap<String, Object>(inQcWorkQueueMap);

        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Long gkey = AutoDbWqId.fromAutoDbName(autodbWqName).getGkey();
                WorkQueue workQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, gkey);
                if (null == workQueue) {
                    throw new IllegalArgumentException(String.format("cannot find WorkQueue(%s)", autodbWqName));
                }
                try {
                    AutoDbQcWorkQueueStatusUtil.loadQcWqSmsg(workQueue, wqMap);
                } catch (BizViolation bizViolation) {
                    // doInTransaction declares no checked exception, so BizViolation is wrapped in
                    // the unchecked BizFailure.
                    throw BizFailure.wrap(bizViolation);
                }
            }
        };

        // The adapter id is required here too; without it the call fails before any transaction
        // starts.
        PersistenceTemplate pt = new PersistenceTemplate(EciAdapterHelper.getUserContext(
                getEciAdapterIdFromEciMessageMap(inQcWorkQueueMap)));
        MessageCollector mc = pt.invoke(persistenceCallback);
        // On error the partially filled copy is discarded and the input map comes back without QC
        // data.
        if (mc.hasError()) {
            LOGGER.error(String.format("Could not load data for (%s): %s", autodbWqName, mc));
            return inQcWorkQueueMap;
        }
        return wqMap;
    }

    @NotNull
    private static String getEciAdapterIdFromEciMessageMap(@NotNull Map<String, Object> inEciMessageMap) {
        // A missing eciAdapterId throws NullPointerException carrying the whole map in its
        // message, and a non-String value fails the cast.
        return (String) Preconditions.checkNotNull(inEciMessageMap.get("eciAdapterId"), "can't get(%s) from(%s)",
                                                   "eciAdapterId", inEciMessageMap);
    }

    @NotNull
    private static Collection<Map<String, Object>> getQcWqWiEmtsForN4WqWiEmts(@NotNull QueryResult inN4WqWiEmts,
                                                                               @NotNull Collection<Serializable> inWqGkeys) {
        int wiCount = inN4WqWiEmts.getCurrentResultCount();
        Collection<Serializable> workingWqGkeys = new HashSet<Serializable>(wiCount);
        // One entry per WI plus at most one per WQ bounds the size.
        Collection<Map<String, Object>> qcWqWis = new ArrayList<Map<String, Object>>(wiCount + inWqGkeys.size());
        HibernateApi hibernateApi = HibernateApi.getInstance();
        for (int i = 0; i < wiCount; i++) {
            ValueSource valueHolder = inN4WqWiEmts.getValueHolder(i);
            Serializable wqGkey = (Serializable) valueHolder.getFieldValue(MovesField.WI_WORK_QUEUE);
            WorkQueue workQueue = (WorkQueue) hibernateApi.get(WorkQueue.class, wqGkey);
            // WIs whose WQ is gone or unnamed are dropped. Their WQ is not marked as working, so
            // the second loop checks it again and skips it for the same reason.
            if (workQueue != null && workQueue.getWqName() != null) {
                qcWqWis.add(MapBuilder.of("WORKQUEUE",
                                          AutoDbWqId.of(workQueue).toString(),
                                          ESTIMATED_MOVE_TIME,
                                          valueHolder.getFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME),
                                          WI_GKEY,
                                          valueHolder.getFieldValue(MovesField.WI_GKEY)
                ));

                // Recording the gkey keeps the second loop from also emitting an empty-WQ entry
                // for this WQ.
                workingWqGkeys.add((Serializable) valueHolder.getFieldValue(MovesField.WI_WORK_QUEUE));
            }
        }
        // WQs without any WI in the horizon get an entry with only the WQ name.
        for (Serializable wqGkey : inWqGkeys) {
            if (workingWqGkeys.contains(wqGkey)) {
                continue;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("N4 WQ(%s) needs to be set EMPTY in AUTODB", wqGkey));
            }

            WorkQueue workQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
            if (workQueue != null && workQueue.getWqName() != null) {
                qcWqWis.add(MapBuilder.of("WORKQUEUE",
                                          AutoDbWqId.of(workQueue).toString()));
            }
        }
        return qcWqWis;
    }

    /**
     * Produces map that relates QC work queue status messages with their associated work instruction GKeys.
     *
     * @param inQcWqWiEmts collection of maps describing QC work instruction elements; may be null or empty.
     * @return a map containing QC work queue status messages with corresponding work instruction GKeys
     */
    @NotNull
    private static Map<Map<String, Object>, Collection<Object>> getQcWqSthToWiGkeysMap(@Nullable Collection<Map<String,
            Object>> inQcWqWiEmts) {
        if (inQcWqWiEmts == null || inQcWqWiEmts.isEmpty()) {
            return Collections.emptyMap();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getQcWqSthToWiGkeysMap: received(%s)", inQcWqWiEmts));
        }

        Map<String, Map<String, Object>> qcWqWiAccumMap =
                new LinkedHashMap<String, Map<String, Object>>(16);
        for (Map<String, Object> qcWqEmt : inQcWqWiEmts) {
            String qcWqName = (String) qcWqEmt.get("WORKQUEUE");
            Map<String, Object> qcWqWiAccumExisting = qcWqWiAccumMap.get(qcWqName);
            Map<String, Object> qcWqWiAccum;
            if (qcWqWiAccumExisting == null) {
                qcWqWiAccum = new LinkedHashMap<String, Object>(16);
                // The list is created up front, so a WQ seen only through a name-only entry still
                // maps to an empty, non-null collection.
                qcWqWiAccum.put(WI_GKEYS, new LinkedList<Object>());
                qcWqWiAccumMap.put(qcWqName, qcWqWiAccum);
            } else {
                qcWqWiAccum = qcWqWiAccumExisting;
            }

            // track the earliest and latest estimated move time per WQ
            Date wiEmt = (Date) qcWqEmt.get(ESTIMATED_MOVE_TIME);
            if (wiEmt != null) {
                Date startTimeSoFar = (Date) qcWqWiAccum.get("STARTTIME");
                // STARTTIME keeps the earliest and ENDTIME the latest move time. Times 10:05,
                // 09:40 and 10:30 give 09:40 to 10:30. A WQ with no dated WI keeps both null.
                if (startTimeSoFar == null || wiEmt.compareTo(startTimeSoFar) < 0) {
                    qcWqWiAccum.put("STARTTIME", wiEmt);
                }
                Date endTimeSoFar = (Date) qcWqWiAccum.get("ENDTIME");
                if (endTimeSoFar == null || wiEmt.compareTo(endTimeSoFar) > 0) {
                    qcWqWiAccum.put("ENDTIME", wiEmt);
                }
            }

            Object wiGkey = qcWqEmt.get(WI_GKEY);
            if (wiGkey != null) {
                @SuppressWarnings({"unchecked"})
                Collection<Object> wiGkeys = (Collection<Object>) qcWqWiAccum.get(WI_GKEYS);
                wiGkeys.add(wiGkey);
            }
        }

        // Keys are whole maps, so the time range becomes part of the identity compared against
        // AutoDb.
        Map<Map<String, Object>, Collection<Object>> qcWqSthToWiGkeysMap =
                new LinkedHashMap<Map<String, Object>, Collection<Object>>(inQcWqWiEmts.size());
        for (Map.Entry<String, Map<String, Object>> qcWqWiAccumMapEntry : qcWqWiAccumMap.entrySet()) {
            Map<String, Object> qcWqWoAccumMapEntryValue = qcWqWiAccumMapEntry.getValue();
            qcWqSthToWiGkeysMap.put(
                    MapBuilder.of("WORKQUEUE", qcWqWiAccumMapEntry.getKey(),
                                  "STARTTIME",
                                  qcWqWoAccumMapEntryValue.get("STARTTIME"),
                                  "ENDTIME",
                                  qcWqWoAccumMapEntryValue.get("ENDTIME")),
                    (Collection<Object>) qcWqWoAccumMapEntryValue.get(WI_GKEYS)
            );
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getQcWqSthToWiGkeysMap: returning(%s)", qcWqSthToWiGkeysMap));
        }
        return qcWqSthToWiGkeysMap;
    }

    /**
     * Produces map that relates AutoDb QC work queue status message with its associated work instruction GKeys.
     *
     * @param inStartTime start time of time horizon
     * @param inEndTime end time of time horizon
     * @return a map containing QC work queue status messages with corresponding work instruction GKeys
     */
    @NotNull
    Map<Map<String, Object>, Collection<Object>> getQcWqSmsgToWiGkeysMapFromAutoDb(@NotNull Date inStartTime,
                                                                                    @NotNull Date inEndTime) {
        Collection<Map<String, Object>> candidateQcWqWis =
                WorkInstructionStatusComponent.findCandidateWisForWqsInTimeHorizon(inStartTime, inEndTime);
        if (candidateQcWqWis.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("no candidate WIs found in WQ for time horizon(%s - %s)", inStartTime,
                                           inEndTime));
            }
            return Collections.emptyMap();
        }
        // Each candidate is copied so the normalization below does not alter the maps returned by
        // findCandidateWisForWqsInTimeHorizon.
        Collection<Map<String, Object>> qcWqWisCopy = new ArrayList<Map<String, Object>>(candidateQcWqWis.size());
        for (Map<String, Object> candidateQcWqWi : candidateQcWqWis) {
            Map<String, Object> qcWqWi = new LinkedHashMap<String, Object>(candidateQcWqWi);
            // Map equality compares values with equals, and Integer 5 does not equal Long 5. These
            // fields are coerced to fixed types so that otherwise identical AutoDb and N4 maps
            // compare equal.
            EciMessageMutator.normalizeFieldType(Integer.class, qcWqWi, "QCBOLLARDOFFSETCM");
            EciMessageMutator.normalizeFieldType(Long.class, qcWqWi, "CONTAINERWIREF");
            qcWqWisCopy.add(qcWqWi);
        }

        // eciAdapterId is stripped because N4 messages get it only at the end of
        // processQcWqStatusRefreshFor. With the extra entry, no AutoDb map could equal its N4
        // counterpart, and every WQ would look out of sync.
        EciMessageMutator.stripMapEntries(qcWqWisCopy, new String[]{"eciAdapterId"});

        // The key maps of this result are matched with N4 keys by equals. Their value collections
        // are checked against N4 WI gkeys with containsAll.
        return EciMessageAccessor.peelMapEntry(
                "CONTAINERWIREF",
                qcWqWisCopy);
    }

    /**
     * Figures out which WQ status messages are relevant when compared with WQ status messages from AutoDb.
     *
     * @param inOutQcWqSmsgsNeedingSync QC SMSG collection to which non-matching entries are added; never null.
     * @param inQcWqSmsgsFromAutoDb QC WQ status messages from AutoDb; never null.
     * @param inQcWqSmsgsFromN4 QC WQ status messages from N4; never null.
     */
    private static void loadQcWqSmsgsForWqs(@NotNull Collection<Map<String, Object>> inOutQcWqSmsgsNeedingSync,
                                           @NotNull Collection<Map<String, Object>> inQcWqSmsgsFromAutoDb,
                                           @NotNull Collection<Map<String, Object>> inQcWqSmsgsFromN4) {
        /*
        * N4 messages with no exact match in AutoDb are marked for synchronization when they have a STARTTIME;
        * the others are marked only if their WQ status differs from AutoDb's.
        */
        if (inQcWqSmsgsFromAutoDb.isEmpty()) {
            // With nothing in AutoDb there is nothing to compare, so every N4 message is sent.
            LOGGER.debug("empty AutoDb QC_WORK_QUEUE_STATUS; marking all N4 messages for synchronization");
            inOutQcWqSmsgsNeedingSync.addAll(inQcWqSmsgsFromN4);
            return;
        }

        // HashSet membership uses Map.equals/hashCode over all entries. A difference in any field,
        // including STARTTIME or ENDTIME, therefore leaves the N4 message as a candidate, and
        // equal duplicates collapse to one.
        Collection<Map<String, Object>> qcWqSmsgCandidatesFromN4 = new HashSet<Map<String, Object>>(inQcWqSmsgsFromN4);
        qcWqSmsgCandidatesFromN4.removeAll(inQcWqSmsgsFromAutoDb);

        for (Map<String, Object> qcWqSmsgCandidateFromN4 : qcWqSmsgCandidatesFromN4) {
            // A WQ with a time range has WIs in the horizon and is sent whenever anything differs.
            // Without one, only a status change or its absence from AutoDb counts.
            if (qcWqSmsgCandidateFromN4.get("STARTTIME") != null) {
                loadQcWqSmsg("working", inOutQcWqSmsgsNeedingSync, qcWqSmsgCandidateFromN4);
                continue;
            }
            considerWqStatusDifference(inOutQcWqSmsgsNeedingSync, inQcWqSmsgsFromAutoDb, qcWqSmsgCandidateFromN4);
        }
    }

    /**
     * Compares the WQ status of a QC WQ candidate from N4 against the WQ status from AutoDb for that WQ.
     *
     * @param inOutQcWqSmsgsNeedingSync QC SMSG collection to which non-matching entries are added; never null.
     * @param inQcWqSmsgsFromAutoDb QC WQ status messages from AutoDb; never null.
     * @param inQcWqSmsgCandidateFromN4 QC WQ status candidate from N4; never null.
     */
    private static void considerWqStatusDifference(@NotNull Collection<Map<String, Object>> inOutQcWqSmsgsNeedingSync,
                                                  @NotNull Collection<Map<String, Object>> inQcWqSmsgsFromAutoDb,
                                                  @NotNull Map<String, Object> inQcWqSmsgCandidateFromN4) {
        String qcWqSwqCandidateNameFromN4 = (String) inQcWqSmsgCandidateFromN4.get("WORKQUEUE");
        String qcWqSwqCandidateStatusFromN4 = (String) inQcWqSmsgCandidateFromN4.get("WQSTATUS");
        for (Map<String, Object> qcWqSmsgFromAutoDb : inQcWqSmsgsFromAutoDb) {
            Object qcWqSwqNameFromAutoDb = qcWqSmsgFromAutoDb.get("WORKQUEUE");
            Object qcWqSwqStatusFromAutoDb = qcWqSmsgFromAutoDb.get("WQSTATUS");
            // The first AutoDb message with the same WQ name decides; later ones for that name are
            // ignored. AutoDb messages must carry WORKQUEUE and WQSTATUS, since a null in either
            // throws NullPointerException here.
            if (qcWqSwqNameFromAutoDb.equals(qcWqSwqCandidateNameFromN4)) {
                if (!qcWqSwqStatusFromAutoDb.equals(qcWqSwqCandidateStatusFromN4)) {
                    loadQcWqSmsg(qcWqSwqCandidateStatusFromN4, inOutQcWqSmsgsNeedingSync, inQcWqSmsgCandidateFromN4);
                }
                return;
            }
        }
        // The WQ is not known to AutoDb at all, so it is sent with its N4 status.
        loadQcWqSmsg(qcWqSwqCandidateStatusFromN4, inOutQcWqSmsgsNeedingSync, inQcWqSmsgCandidateFromN4);
    }

    /**
     * inWorking only labels the log line; every caller adds the same N4 map.
     */
    private static void loadQcWqSmsg(@NotNull String inWorking,
                                    @NotNull Collection<Map<String, Object>> inOutQcWqSmsgsNeedingSync,
                                    @NotNull Map<String, Object> inQcWqSmsgCandidateFromN4) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("marking(%s) as(%s) for synchronization", inQcWqSmsgCandidateFromN4, inWorking));
        }
        inOutQcWqSmsgsNeedingSync.add(inQcWqSmsgCandidateFromN4); // msg is from N4
    }

    /**
     * Figures out which WI status messages are relevant when compared WI status messages from AutoDb.
     *
     * @param inOutQcWqSmsgsNeedingSync QC SMSG collection to which non-matching entries are added; never null.
     * @param inQcWqSmsgToWiGkeysMapFromAutoDb map from QC WQ status messages from AutoDb with their corresponding WI GKeys;
     *                                         never null.
     * @param inQcWqSmsgToWiGkeysMapFromN4 map from QC WQ status messages from N4 with their corresponding WI GKeys; never null.
     */
    private static void loadQcWqSmsgsForWis(@NotNull Collection<Map<String, Object>> inOutQcWqSmsgsNeedingSync,
                                           @NotNull Map<Map<String, Object>, Collection<Object>>
                                                   inQcWqSmsgToWiGkeysMapFromAutoDb,
                                           @NotNull Map<Map<String, Object>, Collection<Object>>
                                                   inQcWqSmsgToWiGkeysMapFromN4) {
        /*
        * Compares the WIs of the QC WQ status data from AutoDb with WIs of WQ status data from N4 that have STARTTIME values.
        */
        Collection<Map<String, Object>> qcWqSmsgsInCommon = new HashSet<Map<String, Object>>(inQcWqSmsgToWiGkeysMapFromN4.keySet());
        // Only messages equal in every field on both sides are checked here. All others were
        // candidates in loadQcWqSmsgsForWqs, so a WQ is added by at most one of the two steps.
        qcWqSmsgsInCommon.retainAll(inQcWqSmsgToWiGkeysMapFromAutoDb.keySet());
        for (Map<String, Object> qcWqSmsgInCommon : qcWqSmsgsInCommon) {
            Date qcWqSstartTimeCommon = (Date) qcWqSmsgInCommon.get("STARTTIME");
            // A WQ without any estimated move time has no WIs to compare.
            if (qcWqSstartTimeCommon == null) {
                continue;
            }

            Collection<Object> wisFromN4 = inQcWqSmsgToWiGkeysMapFromN4.get(qcWqSmsgInCommon);
            Collection<Object> wisFromAutoDb = inQcWqSmsgToWiGkeysMapFromAutoDb.get(qcWqSmsgInCommon);
            // Only WIs missing from AutoDb trigger a resend; extra AutoDb WIs do not. N4 {1,2,3}
            // against AutoDb {1,2} marks the WQ, while N4 {1,2} against AutoDb {1,2,3} does not.
            // wisFromN4 is never null, because every N4 entry gets a list when it is grouped.
            if (!wisFromN4.isEmpty() && (null == wisFromAutoDb || !wisFromAutoDb.containsAll(wisFromN4))) {
                String qcWqSwqName = (String) qcWqSmsgInCommon.get("WORKQUEUE");
                Date qcWqSendTimeCommon = (Date) qcWqSmsgInCommon.get("ENDTIME");
                // The resent message holds only the name and time range, not the status fields of
                // the N4 message.
                inOutQcWqSmsgsNeedingSync.add(getQcWqSth(qcWqSwqName, qcWqSstartTimeCommon, qcWqSendTimeCommon));
                if (LOGGER.isDebugEnabled()) {
                    Collection<Object> wisNeedingSync = new HashSet<Object>(wisFromN4);
                    if (wisFromAutoDb != null) {
                        wisNeedingSync.removeAll(wisFromAutoDb);
                    }
                    LOGGER.debug(String.format("marking WQ(%s) WIs(%s) for synchronization", qcWqSwqName,
                                               wisNeedingSync));
                }
            }
        }
    }

    /**
     * Loads the N4 WQ status data for each QC WQ and relates it to the WQ's work instruction GKeys.
     */
    @NotNull
    Map<Map<String, Object>, Collection<Object>> getQcWqSmsgToWiGkeysMapFromN4(
            @NotNull UserContext inUserContext, @NotNull final Map<Map<String, Object>, Collection<Object>> inQcWqSthToWiGkeys) {
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Map<Map<String, Object>, Collection<Object>> qcWqSmsgToWiGkeysMap =
                        new LinkedHashMap<Map<String, Object>, Collection<Object>>(inQcWqSthToWiGkeys.size());
                // The result is registered before the loop, so the template holds the same map
                // instance that the loop fills.
                setResult(qcWqSmsgToWiGkeysMap);

                for (Map.Entry<Map<String, Object>, Collection<Object>> qcWqSthToWiGkeysMapEntry :
                        inQcWqSthToWiGkeys.entrySet()) {
                    Map<String, Object> qcWqSth = qcWqSthToWiGkeysMapEntry.getKey();
                    String autodbWqName = (String) qcWqSth.get("WORKQUEUE");
                    WorkQueue workQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class,
                                                                                     AutoDbWqId.fromAutoDbName(
                                                                                             autodbWqName).getGkey());
                    // A WQ deleted since the grouping query is skipped, not reported.
                    if (null == workQueue) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("null WQ for %s", autodbWqName));
                        }
                        continue;
                    }

                    // The copy is filled instead of the map from inQcWqSthToWiGkeys. That map is a
                    // hash-map key and must not change while it is one.
                    Map<String, Object> qcWqSmsg = new LinkedHashMap<String, Object>(qcWqSth);
                    try {
                        AutoDbQcWorkQueueStatusUtil.loadQcWqSmsg(workQueue, qcWqSmsg);
                    } catch (BizViolation bizViolation) {
                        LOGGER.error(String.format("exception(%s) caught while loading data for %s",
                                                   bizViolation.getMessage(), workQueue), bizViolation);
                        // One failing WQ is logged and left out while the others are still
                        // processed.
                        continue;
                    }
                    // The WI gkey collection is shared with the input map, not copied.
                    qcWqSmsgToWiGkeysMap.put(qcWqSmsg, qcWqSthToWiGkeysMapEntry.getValue());
                }
            }
        };

        PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(persistenceCallback);
        // Errors are only logged here, and the caller gets whatever result the template holds.
        if (mc.hasError()) {
            LOGGER.error(String.format("Error(%s) processing  N4 WQ map(%s) to get AutoDb WQ data:", mc,
                                       inQcWqSthToWiGkeys));
        }
        //noinspection unchecked
        return (Map<Map<String, Object>, Collection<Object>>)pt.getResult();
    }

    @NotNull
    private static Map<String, Object> getQcWqSth(@Nullable String inAutoDbWqName, @Nullable Date inStartTime,
                                                  @Nullable Date inEndTime) {
        return MapBuilder.of("WORKQUEUE", inAutoDbWqName,
                             "STARTTIME", inStartTime,
                             "ENDTIME", inEndTime);
    }

    /**
     * Reads the QC (vessel discharge/load) WQs and their WIs from N4 and groups them per WQ.
     *
     * @throws BizViolation if a persistence error occurs.
     */
    @NotNull
    private static Map<Map<String, Object>, Collection<Object>> getQcWqSthToWiGkeysFromN4(@NotNull
                                                                                          UserContext inUserContext,
                                                                                          @NotNull final Date inStartTime,
                                                                                          @NotNull final Date inEndTime)
            throws BizViolation {
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Only vessel WQs of type DISCH or LOAD count as QC WQs. The time horizon is
                // applied in the WI query, not here.
                WqTypeEnum[] qcEnum = {WqTypeEnum.DISCH, WqTypeEnum.LOAD};

                HibernateApi hibernateApi = HibernateApi.getInstance();
                Collection<Serializable> wqGkeys = Arrays.asList(hibernateApi.findPrimaryKeysByDomainQuery(
                        QueryUtils.createDomainQuery("WorkQueue")
                                .addDqPredicate(PredicateFactory.eq(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL))
                                .addDqPredicate(PredicateFactory.in(MovesField.WQ_TYPE, qcEnum))));
                // No result is set here; getQcWqSthToWiGkeysMap accepts null and empty input
                // alike.
                if (wqGkeys.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no N4 WQ found for time horizon (%s - %s)", inStartTime.toString(), inEndTime.toString()));
                    }
                    return;
                }
                // The WI query gets at most 900 WQ gkeys at a time. Exactly 900 already goes
                // through batching as a single batch, and 1,950 gkeys go out in batches of at most
                // 900.
                if (wqGkeys.size() < WQ_BATCH_SIZE) {
                    setResult(getQcWqWiEmtsForN4WqWiEmts(wqGkeys, inStartTime, inEndTime));
                } else { // query the WIs in batches of WQ gkeys
                    BatchKeys<Serializable> batchWqKeys =
                            new BatchKeys<Serializable>(wqGkeys.toArray(new Serializable[wqGkeys.size()]),
                                                        WQ_BATCH_SIZE);
                    Collection<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
                    for (Serializable[] wqGkeysBatch : batchWqKeys) {
                        // Batches split by WQ gkey, so a WQ and all its WIs land in the same
                        // query. This matters because the empty-WQ check looks only at WIs
                        // returned by the same call.
                        result.addAll(getQcWqWiEmtsForN4WqWiEmts(Arrays.asList(wqGkeysBatch), inStartTime, inEndTime));
                    }
                    setResult(result);
                }
            }
        };

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        MessageCollector mc = persistenceTemplate.invoke(persistenceCallback);
        if (mc.hasError()) {
            // A persistence error aborts the whole refresh instead of sending partial data.
            throw CarinaUtils.convertToBizViolation(mc);
        }
        //noinspection unchecked
        Collection<Map<String, Object>> qcWqWiEmts = (Collection<Map<String, Object>>) persistenceTemplate.getResult();
        return getQcWqSthToWiGkeysMap(qcWqWiEmts);
    }

    /**
     * Get QC WQs/WIs from N4 DB for a given list of WQ Gkeys.
     *
     * @param inWqGkeys List of WQ GKEYS to be qualified
     * @param inStartTime start time of time horizon
     * @param inEndTime end time of time horizon
     * @return a collection of WQs/WIs from N4 DB.
     */
    @SuppressWarnings({"unchecked"})
    private static Collection<Map<String, Object>> getQcWqWiEmtsForN4WqWiEmts(Collection<Serializable> inWqGkeys,
                                                                              @NotNull Date inStartTime,
                                                                              final @NotNull Date inEndTime) {
        DomainQuery n4WqWiEmtsDq =
                WorkInstructionStatusComponent.getN4WqWiEmtsDq(inWqGkeys, inStartTime, inEndTime);
        QueryResult n4WqWiEmts = HibernateApi.getInstance().findValuesByDomainQuery(n4WqWiEmtsDq);
        // The explicit QueryResult argument picks the overload that builds the per-WI maps. A null
        // query result fails here instead of inside the loop.
        return QcWorkQueueStatusComponent.getQcWqWiEmtsForN4WqWiEmts((QueryResult) Preconditions.checkNotNull(n4WqWiEmts), inWqGkeys);
    }

    private static final String ESTIMATED_MOVE_TIME = "WI_ESTIMATED_MOVE_TIME";
    private static final String WI_GKEY = "WI_GKEY";
    /**
     * Key used only inside the grouping accumulator; it never appears in an outgoing message.
     */
    private static final String WI_GKEYS = "WI_GKEYS";
    /**
     * Upper bound on WQ gkeys per WI query; 900 itself already takes the batched path.
     */
    private static final int WQ_BATCH_SIZE = 900;
}
