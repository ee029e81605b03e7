/*
 * Works out which N4 work instructions of one AutoDb work queue, within a time window, need a
 * status update message sent to AutoDb. getWisEntriesToUpdateForAutoDbWqName checks a
 * Mule-supplied map and hands off to getWisUpdateEciMessageMapsForWq. That method loads the N4 WIs
 * in a persistence transaction and the AutoDb rows through the ECI router. It then normalizes
 * AutoDb field types and keeps each N4 map that is missing from AutoDb or differs in a compared
 * field. Each kept map is a copy carrying AutoDb's UPDATED value, or null when AutoDb has no row.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.AutoDbEciAdapter;
import com.talbero.control.eci.autodb.AutoDbQcWorkQueueStatusUtil;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.NullPayload;

@SuppressWarnings("UnusedDeclaration")
public class WorkInstructionStatusComponent {

    /**
     * Suffix added to error logs when a null or unusable input map stops the update messages from
     * being built.
     */
    private static final String CANT_GET_WIS_UPDATE_MESSAGES = "can't get WIS update message(s)";

    /**
     * @return DQ for N4 WIs of the given work queues whose estimated move time lies in the given window, not on a QC
     */
    @NotNull
    public static DomainQuery getN4WqWiEmtsDq(@NotNull Collection<Serializable> inN4WqGkey, @NotNull Date inWqStartTime, @NotNull Date inWqEndTime) {
        // Selects each WI's work queue, queue name and estimated move time, limited to the given
        // queue gkeys and to move times between the two dates.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqField(MovesField.WI_WORK_QUEUE)
                .addDqField(MovesCompoundField.WI_WQ_NAME)
                .addDqField(MovesField.WI_ESTIMATED_MOVE_TIME)
                .addDqPredicate(PredicateFactory.in(MovesField.WI_WORK_QUEUE, inN4WqGkey))
                .addDqPredicate(PredicateFactory.between(MovesField.WI_ESTIMATED_MOVE_TIME, inWqStartTime, inWqEndTime));

        // Further limits the query to WIs not on a QC.
        AutoDbQcWorkQueueStatusUtil.constrainToWisNotOnQc(dq);
        // Sorting by work queue keeps the WIs of one queue next to each other in the result.
        dq.addDqOrdering(Ordering.asc(MovesField.WI_WORK_QUEUE));
        return dq;
    }

    @NotNull
    public static Collection<Map<String, Object>> findCandidateWisForWqsInTimeHorizon(@NotNull Date inWqStartTime, @NotNull Date inWqEndTime) {
        // The window is sent as java.sql.Timestamp values under STARTTIME and ENDTIME, and the
        // call waits for the endpoint's reply.
        Object objResultOfWorkInstructions = AutoDbWorkInstructionUtil.sendSynchronousNotificationToAutoDb("vm://selectWiRefAndWorkQueueNameRecordsFromWqTimeRangeFromN4Endpoint",
                "work_instruction_status",
                ImmutableMap.of("STARTTIME", new Timestamp(inWqStartTime.getTime()), "ENDTIME", new Timestamp(inWqEndTime.getTime())));
        // A null reply or Mule's NullPayload both become an empty list, so callers can iterate
        // without a null check.
        if (null == objResultOfWorkInstructions || objResultOfWorkInstructions instanceof NullPayload) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("no WQ found for time horizon(%s - %s)", inWqStartTime, inWqEndTime));
            }
            return Collections.emptyList();
        }
        // A non-null reply that is not a Collection fails here with ClassCastException; the
        // element types are not checked.
        return (Collection<Map<String, Object>>) objResultOfWorkInstructions;
    }

    /**
     * @param inWqNameMap map from MuleMessage: implicit transform derived from AutoDB select
     * @return WI update ECI messages for given work queue
     */
    @NotNull
    public Collection<Map<String, Object>> getWisEntriesToUpdateForAutoDbWqName(@Nullable final Map<String, Object> inWqNameMap) throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("entered getWisEntriesToUpdateForAutoDbWqName(%s)", inWqNameMap));
        }
        // A null map is logged and yields an empty result instead of an exception.
        if (inWqNameMap == null) {
            LOGGER.error("null argument; " + CANT_GET_WIS_UPDATE_MESSAGES);
            return Collections.emptyList();
        }
        // WORKQUEUE must hold a String, or the cast throws ClassCastException; fromAutoDbName may
        // return null, which is handled below.
        AutoDbWqId eciWqName = AutoDbWqId.fromAutoDbName((String) inWqNameMap.get("WORKQUEUE"));
        if (eciWqName == null) {
            LOGGER.error(String.format("null AutoDb work queue name in(%s); " + CANT_GET_WIS_UPDATE_MESSAGES, inWqNameMap));
            return Collections.emptyList();
        }
        // A missing STARTTIME returns an empty result without logging, unlike the work queue check
        // above.
        Date wqStartTime = (Date) inWqNameMap.get("STARTTIME");
        if (null == wqStartTime) {
            return Collections.emptyList();
        }
        Date wqEndTime = (Date) inWqNameMap.get("ENDTIME");
        // A missing eciAdapterId throws NullPointerException with the map in its message, so it
        // reaches the caller instead of giving an empty result.
        final String eciAdapterId = (String) Preconditions.checkNotNull(inWqNameMap.get("eciAdapterId"), "ECI adapter ID not found in(%s)", inWqNameMap);

        Collection<Map<String, Object>> wisEciUpdateMessages = getWisUpdateEciMessageMapsForWq(eciAdapterId, eciWqName, wqStartTime, wqEndTime);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getWisEntriesToUpdateForAutoDbWqName(%s) countOfWis(%s) returns(%s)", eciWqName, wisEciUpdateMessages.size(), wisEciUpdateMessages));
        }

        return wisEciUpdateMessages;
    }

    /**
     * @param inEciAdapterId identifies Adapter by ID
     * @param inAutoDbWqId   identifies WQ by name
     * @return WIs as ECI Messages (Maps)
     */
    @NotNull
    private static Collection<Map<String, Object>> getWisUpdateEciMessageMapsForWq(@NotNull String inEciAdapterId, @NotNull AutoDbWqId inAutoDbWqId,
                                                                                   @NotNull Date inWqStartTime, @NotNull Date inWqEndTime) {
        // Both sources use the same adapter id; AutoDb may return null, while N4 returns an empty
        // list on error.
        Collection<Map<String, Object>> autoDbWiEciMessageMaps = getWisFromAutoDb(inEciAdapterId, inAutoDbWqId);
        Collection<Map<String, Object>> n4WiEciMessageMaps = getWisFromN4(inEciAdapterId, inAutoDbWqId, inWqStartTime, inWqEndTime);

        // nothing known in AutoDb: every N4 WI needs an update
        if (autoDbWiEciMessageMaps == null || autoDbWiEciMessageMaps.isEmpty()) {
            return Collections.unmodifiableCollection(n4WiEciMessageMaps);
        }

        // normalize field types so AutoDb and N4 values can be compared
        normalizeEciMessagePerAutoDbSpec(autoDbWiEciMessageMaps);
        // create collection of all N4 WIs missing from or differing in AutoDb
        Collection<Map<String, Object>> nonMatchedWiList = new ArrayList<Map<String, Object>>(n4WiEciMessageMaps.size());

        // Nested scan over N4 and AutoDb maps. Example: N4 refs 1, 2, 3 and AutoDb rows 1 (equal)
        // and 2 (ORDERSEQ differs) give 2 with AutoDb's UPDATED plus 3 with UPDATED null.
        for (Map<String, Object> n4WiEciMessageMap : n4WiEciMessageMaps) {
            // Each N4 map must hold CONTAINERWIREF as a Long; otherwise NullPointerException or
            // ClassCastException aborts the whole queue.
            Long n4WiRef = (Long) Preconditions.checkNotNull(n4WiEciMessageMap.get("CONTAINERWIREF"));
            boolean isN4WiFoundInAutoDb = false;
            for (Map<String, Object> autoDbWiEciMessageMap : autoDbWiEciMessageMaps) {
                Object autoDbWiRef = autoDbWiEciMessageMap.get("CONTAINERWIREF");
                // Long.equals is false for any non-Long, so an AutoDb reference left in another
                // type never matches and the WI counts as missing.
                if (!n4WiRef.equals(autoDbWiRef)) {
                    continue;
                }
                isN4WiFoundInAutoDb = true;
                // Only a found but differing WI is added; a logically equal one is skipped as
                // already up to date.
                if (!isLogicalMatch(n4WiEciMessageMap, autoDbWiEciMessageMap))
                    nonMatchedWiList.add(getN4MapWithAutoDbUpdateTimestamp(n4WiEciMessageMap, autoDbWiEciMessageMap));
                // N.B. relies on the work instruction reference being unique as WI key
                break;
            }

            // WIs absent from AutoDb are added with UPDATED set to null.
            if (!isN4WiFoundInAutoDb) {
                nonMatchedWiList.add(getN4MapWithAutoDbUpdateTimestamp(n4WiEciMessageMap, null));
            }
        }
        return Collections.unmodifiableCollection(nonMatchedWiList);
    }

    /**
     * @param inN4WiEciMessageMap     N4-extracted WI ECI Message Map
     * @param inAutoDbWiEciMessageMap AutoDB WI ECI Message Map
     * @return N4 ECI Message WI Map with updated (from AutoDB) date/time stamp
     */
    @SuppressWarnings("SameParameterValue")
    @Deprecated
    @NotNull
    private static Map<String, Object> getN4MapWithAutoDbUpdateTimestamp(@NotNull final Map<String, Object> inN4WiEciMessageMap, @Nullable final Map<String, Object> inAutoDbWiEciMessageMap) {
        // Copying leaves the caller's N4 map unchanged, and LinkedHashMap keeps the source's key
        // iteration order.
        final Map<String, Object> n4WiMapCopy = new LinkedHashMap<String, Object>(inN4WiEciMessageMap);
        // Any UPDATED value already in the N4 map is replaced.
        n4WiMapCopy.put("UPDATED", (inAutoDbWiEciMessageMap == null) ? null : inAutoDbWiEciMessageMap.get("UPDATED"));
        return n4WiMapCopy;
    }

    /**
     * @param inEciAdapterId identifies wi source
     * @param inAutoDbWqId   identifies the work queue
     * @param inWqStartTime  for WIs with estimated move time on or after given date/time
     * @param inWqEndTime    for WIs with estimated move time on or before given date/time
     */
    @NotNull
    private static Collection<Map<String, Object>> getWisFromN4(@NotNull String inEciAdapterId, @NotNull final AutoDbWqId inAutoDbWqId,
                                                                @NotNull final Date inWqStartTime, @NotNull final Date inWqEndTime) {
        // Runs inside PersistenceTemplate.invoke; the collected maps are passed out through
        // setResult and read back with getResult after invoke returns.
        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // The WorkQueue is loaded by the gkey carried in AutoDbWqId; if none exists, an
                // IllegalArgumentException is thrown inside the callback.
                final WorkQueue workQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, inAutoDbWqId.getGkey());
                if (workQueue == null) {
                    throw new IllegalArgumentException(String.format("can't get N4 WorkQueue for(%s)", inAutoDbWqId));
                }

                final Collection<Map<String, Object>> n4WiEciMessageMaps = new ArrayList<Map<String, Object>>(32);
                // Reuses the public query, restricted to this single queue's gkey.
                DomainQuery wiFromWqGkeysAndEstMoveTimeDq = getN4WqWiEmtsDq(ImmutableList.of(workQueue.getWqGkey()), inWqStartTime, inWqEndTime);
                Iterable<WorkInstruction> n4WiList = HibernateApi.getInstance().findEntitiesByDomainQuery(wiFromWqGkeysAndEstMoveTimeDq);
                for (final WorkInstruction workInstruction : n4WiList) {
                    final Map<String, Object> wiMap = new HashMap<String, Object>(16);
                    try {
                        // Fills wiMap from the WI and its queue; a BizViolation drops only that
                        // WI, and the loop continues with the rest.
                        AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(wiMap, workInstruction, workQueue, false);
                    } catch (BizViolation bizViolation) {
                        // ignore entries that can't be processed
                        LOGGER.error(String.format("exception(%s) collected while loading data for WI(%s), WQ(%s)",
                                bizViolation.getMessage(), workInstruction, workQueue), bizViolation);
                        continue;
                    }
                    // WIs for which nothing was loaded are not reported.
                    if (wiMap.isEmpty()) {
                        continue;
                    }
                    n4WiEciMessageMaps.add(wiMap);
                }
                setResult(n4WiEciMessageMaps);
            }
        };
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(EciAdapterHelper.getUserContext(inEciAdapterId));
        final MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        // On a collected error the result is empty, so the caller finds no N4 WIs and no update
        // messages for this queue.
        if (messageCollector.hasError()) {
            LOGGER.error(String.format("error(%s) processing AutoDb WQ(%s) data from N4", messageCollector, inAutoDbWqId));
            return Collections.emptyList();
        }
        Collection<Map<String, Object>> n4WiEciMessageMaps = (Collection<Map<String, Object>>) persistenceCallback.getResult();
        // Guards against a callback that ended without calling setResult.
        return Preconditions.checkNotNull(n4WiEciMessageMaps);
    }

    /**
     * N.B. does not consider CARRY and LIFT content or message type
     *
     * @param inN4Map     ECI Message derived from N4
     * @param inAutoDbMap ECI Message derived from AutoDB
     * @return true if all fields in N4 map exist in AutoDb map and each have same value in both maps
     */
    private static boolean isLogicalMatch(@NotNull final Map<String, Object> inN4Map, @NotNull final Map<String, Object> inAutoDbMap) {
        // Only N4 keys are checked, so extra AutoDb fields never cause a mismatch, and
        // Objects.equal lets an N4 null match an absent AutoDb key.
        for (final Map.Entry<String, Object> n4MapEntry : inN4Map.entrySet()) {
            final String n4MapKey = n4MapEntry.getKey();
            if ("WIS_GKEYS_CARRY".equals(n4MapKey) || "WIS_GKEYS_LIFT".equals(n4MapKey) || "ECIMESSAGETYPE".equals(n4MapKey)) {
                continue;
            }

            if (!Objects.equal(n4MapEntry.getValue(), inAutoDbMap.get(n4MapKey))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param inAutoDbWqId identifies the work queue
     */
    @Nullable
    private static Collection<Map<String, Object>> getWisFromAutoDb(@NotNull String inEciAdapterId, @NotNull AutoDbWqId inAutoDbWqId) {
        String wiStatusQueryByWq = "wi_status_query_by_wq";
        // Builds the query message with the adapter id and the queue's string form as WORKQUEUE.
        EciMessageMutator eciMessageMap = new EciMessageMutator(wiStatusQueryByWq).setEciMessageField("eciAdapterId", inEciAdapterId).setEciMessageField("WORKQUEUE", inAutoDbWqId.toString());
        IEciMapProcessor<?> autodbSparcsEciMessageRouter = AutoDbEciAdapter.getAutoDbSparcsEciMessageRouter();

        Object retrievedObject = autodbSparcsEciMessageRouter.processMap(eciMessageMap.getEciMessage());
        Collection<Map<String, Object>> wisAutoDb;
        // Only a List reply is accepted; anything else becomes null, which the caller treats as
        // AutoDb knowing no WIs, so every N4 WI is sent.
        if (retrievedObject instanceof List) {
            wisAutoDb = (Collection<Map<String, Object>>) retrievedObject;
        } else
            wisAutoDb = null;
        return wisAutoDb;
    }

    /**
     * @param inOutWisAutoDb AutoDb schema WIS
     */
    private static void normalizeEciMessagePerAutoDbSpec(@NotNull final Iterable<Map<String, Object>> inOutWisAutoDb) {
        // Each map is changed in place through a mutator wrapped around it, converting reference
        // fields to Long and size, weight, sequence and offset fields to Integer.
        for (Map<String, Object> autodbMap : inOutWisAutoDb) {
            EciMessageMutator eciMessageMutator = new EciMessageMutator(autodbMap);
            eciMessageMutator.normalizeFieldType(Long.class, "CONTAINERWIREF");
            eciMessageMutator.normalizeFieldType(Integer.class, "CONTAINERLENGTHCM");
            eciMessageMutator.normalizeFieldType(Integer.class, "CONTAINERHEIGHTCM");
            eciMessageMutator.normalizeFieldType(Integer.class, "CONTAINERWEIGHTKG");
            eciMessageMutator.normalizeFieldType(Integer.class, "ORDERSEQ");
            eciMessageMutator.normalizeFieldType(Integer.class, "CONTAINERWEIGHTMARGINKG");
            eciMessageMutator.normalizeFieldType(Long.class, "LIFTREFERENCE");
            eciMessageMutator.normalizeFieldType(Long.class, "CARRYREFERENCE");
            eciMessageMutator.normalizeFieldType(Integer.class, "OFFSETTOBAYCENTERCM");
        }
    }

    /**
     * Shared logger; debug output is built only when isDebugEnabled is true, which skips the
     * String.format work otherwise.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkInstructionStatusComponent.class);
}
