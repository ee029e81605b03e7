/*
 * Fills a status message map that describes one quay-crane work queue, working or empty, for the
 * "autodb"/"teams" adapter. loadQcWqSmsg hands off to innerLoadQcWqSmsg, which resolves the queue
 * name, the point-of-work name and the carrier visit. It then asks isQueueWorking for a verdict,
 * which checks open work instructions in a time horizon (via constrainToWisNotOnQc) and open
 * ITV_RECEIVE drive instructions. An idle queue gets a short EMPTY message; a working one gets
 * berth, move kind, deck, sequence and time fields. The map itself carries state between calls: a
 * STARTTIME or ENDTIME already present is reused rather than queried again.
 */
package com.talbero.control.eci.autodb;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IWqBerthDetails;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.AggregateFunctionType;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers and has a private constructor, so it is never instantiated and keeps
 * no state of its own besides the logger and constants.
 */
public final class AutoDbQcWorkQueueStatusUtil {
    private static final Logger LOGGER = Logger.getLogger(AutoDbQcWorkQueueStatusUtil.class);

    /**
     * The TOS value for this constant is associated with barge jobs; teams needs "A" for barge jobs.
     */
    private static final String XPS_WQ_DECKTYPE_BARGE = "G";
    /**
     * Used only by getAutoDbPowNameFromN4PowName to cut the suffix off a point-of-work name.
     */
    private static final String VIRTUAL_POW_NAME_DELIMITER = "~";
    private static final String WQ_GKEY_DELIMITER = "~";

    /**
     * Sets into the input smsg map the fields which teams needs in order to understand what QC work queues we
     * are reporting on.
     */
    public static void loadQcWqSmsg(@NotNull WorkQueue inWorkQueue,
                                    @NotNull Map<String, Object> inOutEciQcWqStatusMessageMap) throws BizViolation {
        // The debug guard skips the String.format cost when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("entered loadQcWqSmsg(%s) with(%s)", inWorkQueue, inOutEciQcWqStatusMessageMap));
        }
        // The caller's map is changed in place; if the queue has no name the inner method returns
        // early and the map is left exactly as passed in.
        innerLoadQcWqSmsg(inWorkQueue, inOutEciQcWqStatusMessageMap);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("leaving loadQcWqSmsg(%s) with(%s)", inWorkQueue, inOutEciQcWqStatusMessageMap));
        }
    }

    /**
     * @return the current date/time plus the specified number of minutes
     */
    @NotNull
    public static Date calculateHorizonTime(int inHorizonOffset) {
        // Uses the default time zone's calendar at the moment of the call, so each call gives a
        // slightly different instant.
        Calendar horizonStartCalendar = Calendar.getInstance();
        // A negative offset moves back in time, e.g. -1380 (that is -23 * 60) gives 23 hours
        // before now; Calendar rolls over hours and days as needed.
        horizonStartCalendar.add(Calendar.MINUTE, inHorizonOffset);
        return horizonStartCalendar.getTime();
    }

    /**
     * Constrains the passed in WI-REFERENCED domain query to WIs that are not yet done at the QC: discharges and yard
     * moves that are planned, fetch underway or carry ready, and loads that are not complete.
     *
     * Sample usage:
     * <pre>
     *      DomainQuery workInstructionDomainQuery = QueryUtils.createDomainQuery("WorkInstruction")
     *              .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, theGkeyOfSomeQc));
     *      workInstructionDomainQuery = constrainToWisNotOnQc(workInstructionDomainQuery);
     * </pre>
     */
    @NotNull
    public static DomainQuery constrainToWisNotOnQc(@NotNull DomainQuery inOutDomainQuery) {
        // Adds one OR of two ANDs: (kind is VeslDisch or YardMove, and stage is PLANNED,
        // FETCH_UNDERWAY or CARRY_READY) or (kind is VeslLoad and stage is not COMPLETE). Any
        // other move kind never matches, and a discharge at COMPLETE is excluded.
        inOutDomainQuery.addDqPredicate(PredicateFactory.disjunction()
                // either discharges or yard moves that aren't already done
                .add(PredicateFactory.conjunction()
                        .add(PredicateFactory.in(MovesField.WI_MOVE_KIND,
                                Arrays.asList(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove)))
                    .add(PredicateFactory.in(MovesField.WI_MOVE_STAGE,
                            Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY))))
                 // or any loads that aren't done
                .add(PredicateFactory.conjunction()
                    .add(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad))
                    .add(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE)))
                );
        // The same query object is returned after mutation, so callers may reassign it or ignore
        // the return value.
        return inOutDomainQuery;
    }

    /**
     * The N4 POW name may carry a '~' suffix; this method returns the first non-empty trimmed part before any '~',
     * which is the ecs.power.name.
     *
     * @return the ecs.power.name
     */
    @NotNull
    public static String getAutoDbPowNameFromN4PowName(@NotNull String inN4PowName) {
        // Example: "QC01~V" splits to ["QC01", "V"] and yields "QC01"; " QC01 " yields "QC01"
        // because parts are trimmed; "~QC02" yields "QC02" because empty parts are dropped.
        List<String> powNameParts = Splitter
                .on(VIRTUAL_POW_NAME_DELIMITER)
                .trimResults()
                .omitEmptyStrings()
                .splitToList(inN4PowName);
        // The list is empty only for an empty, blank or delimiter-only input such as "~", which is
        // then returned as given, untrimmed.
        if (powNameParts.size() >= 1) {
            return powNameParts.get(0);
        } else {
            //otherwise just return the whole thing.
            return inN4PowName;
        }
    }

    /**
     * Get the "qcWiSyncHorizonEndOffsetMinutes" adapter property.
     *
     * @return the "qcWiSyncHorizonEndOffsetMinutes" adapter property, or 60 if it is {@code null}.
     */
    public static int getQcWiSyncHorizonEndOffsetMinutes(@NotNull String inEciAdapterId) {
        // The adapter properties are looked up again on every call, so a change to the
        // configuration is seen on the next evaluation.
        PropertyGettable<String> eciTeamsProperties = EciConfigurationHelper.getEciConfiguration()
                .adapterProperties(inEciAdapterId);
        String propertyValue = eciTeamsProperties.getProperty("qcWiSyncHorizonEndOffsetMinutes");
        // Integer.parseInt throws NumberFormatException for a non-numeric or empty value, and it
        // propagates to the caller; only a missing property falls back to 60 minutes.
        return propertyValue == null ? 60 : Integer.parseInt(propertyValue);
    }

    /**
     * The checks run in a fixed order: a null POW name, an inactive queue or a null visit each
     * give false at once. A start time from the map gives true before any database query; only
     * then do the two existence queries run.
     */
    public static boolean isQueueWorking(@NotNull final WorkQueue inWorkQueue,
                                         @Nullable final String inEcsPowName,
                                         @Nullable final String inVesselVisitReference,
                                         @Nullable final Date inStartTimeFromMap) {
        if (inEcsPowName == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("isQueueWorking(): return false since input inEcsPowName is null");
            }
            return false;
        }

        if (!inWorkQueue.getActive()) {
            if ((LOGGER.isDebugEnabled())) {
                LOGGER.debug(String.format("inactive WQ(%s)", inWorkQueue.getWqName()));
            }
            return false;
        }

        if (inVesselVisitReference == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("can't get carrier visit id for WQ(%s)", inWorkQueue.getWqName()));
            }
            return false;
        }

        // Because this comes before the planned-work checks, a queue that already has a start time
        // stays WORKING while its POW, active flag and visit hold, even with no planned work left.
        if (inStartTimeFromMap != null) {
            // a start time already in the map means the QC was working at the last evaluation
            return true;
        }

        // Both queries always run, without short-circuit, so the debug log can report which of the
        // two kinds of planned work made the queue count as working.
        boolean isAnyWiPlannedForWq = isWiInTimeHorizon(inWorkQueue.getWqGkey());
        boolean isAnyDiPlannedForWq = isAnyDiPlannedForWorkQueue(inWorkQueue.getWqGkey());

        if (!isAnyWiPlannedForWq && !isAnyDiPlannedForWq) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("WQ(%s) is not working because no work instructions or drive instructions" +
                        " are planned for it", inWorkQueue.getWqName()));
            }
            return false;
        } else {
            logReasonForWorkingWQ(isAnyWiPlannedForWq, isAnyDiPlannedForWq, inWorkQueue.getWqName());
            return true;
        }
    }

    /**
     * Find whether any DI planned for a work queue. We are only checking for DIs of ITV_RECEIVE type. Non-completed or
     * non-cancelled DIs are 'planned' DIs.
     */
    public static boolean isAnyDiPlannedForWorkQueue(@NotNull Serializable inWqGkey) {
        // These two statuses are the terminal ones; a drive instruction in any other status counts
        // as planned.
        List<DriveInstructionStatusEnum> invalidDISEnumList = Lists.newArrayList(
                DriveInstructionStatusEnum.COMPLETE, DriveInstructionStatusEnum.CANCELED);
        // Matches drive instructions on this queue whose type is ITV_RECEIVE and whose status is
        // neither COMPLETE nor CANCELED; other drive instruction types are ignored whatever their
        // status.
        DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_QUEUE_GKEY, inWqGkey))
                .addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE, DriveInstructionTypeEnum.ITV_RECEIVE))
                .addDqPredicate(PredicateFactoryBase.not(PredicateFactory
                        .in(ControlField.DI_STATUS, invalidDISEnumList)));

        // Only existence is asked, so the database need not count or load the matching rows.
        return HibernateApi.getInstance().existsByDomainQuery(dq);
    }

    /**
     * This method sets into the input smsg map the fields which teams needs in order to understand what QC work queues
     * we are reporting on.
     */
    private static void innerLoadQcWqSmsg(@NotNull WorkQueue inWorkQueue,
                                          @NotNull Map<String, Object> inOutEciQcWqStatusMessageMap) throws BizViolation {
        String wqName = inWorkQueue.getWqName();
        final Serializable wqGkey = inWorkQueue.getWqGkey();

        // Without a name the queue cannot be reported, so the map is left untouched rather than
        // filled with an EMPTY message.
        if (wqName == null) {
            LOGGER.warn(String.format("null for wqName for wqGkey(%s); cannot be sent to AUTODB", wqGkey));
            return;
        }

        // Computed before the working check because both the EMPTY and the WORKING message carry
        // this WORKQUEUE value.
        String autodbWqName = AutoDbWqId.of(inWorkQueue).toString();

        String ecsPowName;
        // The POW is reached through the queue's work shift; with no POW the name stays null, and
        // isQueueWorking then returns false, so an EMPTY message with a null QCID is sent.
        PointOfWork pow = inWorkQueue.getWqPowViaWorkShift();
        if (pow == null) {
            ecsPowName = null;
            LOGGER.warn(String.format("can't find POW for WQ(%s) via first related shift(%s)", wqName, inWorkQueue
                    .getWqFirstRelatedShift()));
        } else {
            String powName = pow.getPointofworkName();
            ecsPowName = getAutoDbPowNameFromN4PowName(powName);
            if (ecsPowName == null) {
                LOGGER.warn(String.format("WQ(%s) has POW(%s) with null name", wqName, pow));
            } else if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("WQ(%s) has POW(%s) with name(%s)", wqName, pow, ecsPowName));
            }
        }

        // A queue whose location owner is not a carrier visit gets a null visit id, which also
        // makes isQueueWorking return false.
        CarrierVisit carrierVisit = inWorkQueue.getOwnerFromLocation();
        String vesselVisitReference = (carrierVisit != null) ? carrierVisit.getCvId() : null;
        // STARTTIME here is whatever an earlier call left in the map: the WORKING path stores a
        // date and the EMPTY path sets null. A non-Date value would fail this cast with
        // ClassCastException.
        Date startTimeFromMap = (Date) inOutEciQcWqStatusMessageMap.get("STARTTIME");
        boolean queueIsWorking = isQueueWorking(inWorkQueue, ecsPowName, vesselVisitReference, startTimeFromMap);
        if (!queueIsWorking) {
            // Only these five fields are written for an idle queue; clearing STARTTIME lets a
            // later evaluation that finds planned work query a fresh start time.
            new EciMessageMutator(inOutEciQcWqStatusMessageMap)
                    .setEciMessageField("WORKQUEUE", autodbWqName)
                    .setEciMessageField("WQSTATUS", "EMPTY")
                    .setEciMessageField("STARTTIME", null)
                    .setEciMessageField("ENDTIME", null)
                    .setEciMessageField("QCID", ecsPowName);
            return;
        }

        // Decided once and reused below, both to fetch berth details and to choose whether
        // QCBOLLARDOFFSETCM is sent.
        String configuration = findConfiguration(inWorkQueue, carrierVisit);
        // Defaults for an unconfigured queue: bay "0", no bollard and no offset. A configured
        // queue with no bay gets "" instead, so the two cases can be told apart.
        String vesselBay = "0";
        String bollardName = null;
        Long bollardToWqOffsetInBollard1dCm = null;
        if ("CONFIGURED".equals(configuration)) {
            // The control manager is fetched from the bean registry on each call instead of being
            // held in a field.
            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            IWqBerthDetails wqBerthDetails = controlManager.getWqBerthDetails(inWorkQueue);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("for WQ(%s) retrieved(%s)", inWorkQueue, wqBerthDetails));
            }

            String wqBdBayIdentifier = wqBerthDetails.getBayIdentifier();
            // never send a null vessel bay
            vesselBay = wqBdBayIdentifier != null ? wqBdBayIdentifier : "";

            String wqBdBollardName = wqBerthDetails.getBollardName();
            // A null bollard name becomes "", so a configured queue always sends a non-null
            // QCBOLLARD.
            bollardName = wqBdBollardName != null ? wqBdBollardName : "";

            Long wqBdBollard1dOffsetCm = wqBerthDetails.getBollard1dOffsetCm();
            // A missing offset becomes 0 cm for a configured queue, while an unconfigured queue
            // keeps null.
            bollardToWqOffsetInBollard1dCm = wqBdBollard1dOffsetCm != null ? wqBdBollard1dOffsetCm : 0L;
        }

        // This throws BizViolation when the queue has no order; the WORKING fields are all written
        // in one chain at the end, so a throw here leaves the map unchanged.
        Double wqSeq = getWqSeqFromPow(inWorkQueue);

        String moveKind;
        // A queue paired with a cycle companion is always DUAL_CYCLE; otherwise the N4 work queue
        // type is translated through the adapter's field mapping.
        if (inWorkQueue.getWqCycleCompanion() == null) {
            String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
            moveKind = (String) EciExtensionUtils.transformN4ToEci(eciAdapterId,
                    MovesField.WQ_TYPE, inWorkQueue.getWqType());
        } else {
            moveKind = "DUAL_CYCLE";
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("WQ(%s) has move kind(%s)", wqName, moveKind));
        }

        final String wqDeckTypeN4 = inWorkQueue.getWqDeck();
        final String autodbDeckType;
        // The match ignores case, so "g" also becomes "A"; any other deck value, null included, is
        // passed on unchanged.
        if (XPS_WQ_DECKTYPE_BARGE.equalsIgnoreCase(wqDeckTypeN4)) {
            autodbDeckType = "A";
        } else {
            autodbDeckType = wqDeckTypeN4;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("for WQ(%s), N4 deckType(%s) -> AutoDb deckType(%s)", wqName,
                    wqDeckTypeN4, autodbDeckType));
        }

        // a system property can force the bollard offsets sent to zero
        final String zeroBollardOffsetPropertyName = "com.talbero.control.todo.qcwqstatus.zerobollardoffsets";
        // Read from the JVM system properties on every call, so it can be switched without a
        // restart.
        final String zeroBollardOffsetPropertyValue = System.getProperty(zeroBollardOffsetPropertyName);
        final Long bollardOffsetZeroCmForNow;
        // Boolean.parseBoolean is true only for "true" in any case; "1" or "yes" count as false.
        if (Boolean.parseBoolean(zeroBollardOffsetPropertyValue)) {
            bollardOffsetZeroCmForNow = 0L;
            LogUtils.forceLogAtInfo(LOGGER, String.format("using zero bollard 1d offset for WQ(%s) bollard(%s)" +
                    " due to system property(%s) value(%s)", wqName, bollardName, zeroBollardOffsetPropertyName,
                    zeroBollardOffsetPropertyValue));
        } else {
            // Example: a value of "1" is not "false", so it logs this warning and the calculated
            // offset is still used; an unset property or "false" logs nothing here.
            if (zeroBollardOffsetPropertyValue != null && !"false".equalsIgnoreCase(zeroBollardOffsetPropertyValue)) {
                // somebody might think they're doing something by setting it to 1 or something like that
                LOGGER.warn(String.format("unrecognized value(%s) for system property(%s)",
                        zeroBollardOffsetPropertyValue, zeroBollardOffsetPropertyName));
            }
            LogUtils.forceLogAtInfo(LOGGER, String.format("using calculated bollard 1d offset(%s) for WQ(%s)" +
                    " bollard(%s); NOTE: can force to zero with system property(%s=true)",
                    bollardToWqOffsetInBollard1dCm, wqName, bollardName, zeroBollardOffsetPropertyName));
            // For an unconfigured queue this is still null, and in any case the offset is sent
            // only when the configuration is CONFIGURED.
            bollardOffsetZeroCmForNow = bollardToWqOffsetInBollard1dCm;
        }

        final Date wqStartTime;
        // Reusing the stored start time keeps STARTTIME stable across evaluations while the queue
        // stays working; otherwise the earliest open work instruction time is queried, which may
        // be null.
        if (startTimeFromMap != null) {
            wqStartTime = startTimeFromMap;
        } else {
            wqStartTime = getEarliestProductivePlannedWorkForWq(wqGkey);
        }

        final Date wqEndTime;
        // containsKey, not a null check, is used here: a key present with a null value yields a
        // null end time and no query is run.
        if (inOutEciQcWqStatusMessageMap.containsKey("ENDTIME")) {
            wqEndTime = (Date) inOutEciQcWqStatusMessageMap.get("ENDTIME");
        } else {
            wqEndTime = getLatestProductivePlannedWorkForWq(wqGkey);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("WQ(%s) has planned work from(%s) to(%s)", wqName, wqStartTime, wqEndTime));
        }

        // All WORKING fields are set in one chain, with WQSTATUS last, after every lookup that can
        // throw has already succeeded.
        new EciMessageMutator(inOutEciQcWqStatusMessageMap)
                .setEciMessageField("QCID", ecsPowName)
                .setEciMessageField("WORKQUEUE", autodbWqName)
                .setEciMessageField("STARTTIME", wqStartTime)
                .setEciMessageField("MOVEKIND", moveKind)
                .setEciMessageField("ABOVEBELOW", autodbDeckType)
                .setEciMessageField("VESSELVISIT", vesselVisitReference)
                .setEciMessageField("VESSELBAY", vesselBay)
                .setEciMessageField("WQSEQ", wqSeq)
                .setEciMessageField("CONFIGURATION", configuration)
                .setEciMessageField("ENDTIME", wqEndTime)
                .setEciMessageField("QCBOLLARD", bollardName)
                .setEciMessageField("QCBOLLARDOFFSETCM", configuration.equals("CONFIGURED") ?
                        convertBollardOffsetToInteger(bollardOffsetZeroCmForNow) : null)
                .setEciMessageField("WQSTATUS", "WORKING");
    }

    @NotNull
    private static String findConfiguration(@NotNull WorkQueue inWq, @Nullable CarrierVisit inCarrierVisit) {
        String configuration;
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
        if (controlManager.isWorkQueueConfigured(inWq, inCarrierVisit)) {
            configuration = "CONFIGURED";
        } else {
            configuration = "UNCONFIGURED";
        }
        return configuration;
    }

    /**
     * Checks for WIs from 23 hours ago up to the configured horizon end offset.
     */
    private static boolean isWiInTimeHorizon(@NotNull Serializable inWorkQueueGkey) {
        // Example with the default 60-minute offset: at 10:00 the window runs from 11:00 the
        // previous day to 11:00 today.
        String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        return isWiInTimeHorizon(inWorkQueueGkey, calculateHorizonTime(-23 * 60),
                calculateHorizonTime(getQcWiSyncHorizonEndOffsetMinutes(eciAdapterId)));
    }

    /**
     *  Check if any work instructions are planned for a work queue in the given time horizon.
     */
    private static boolean isWiInTimeHorizon(final @NotNull Serializable inWqGkey,
                                             final @NotNull Comparable<Date> inStartTimeHorizon,
                                             final @NotNull Comparable<Date> inEndTimeHorizon) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("checking WQ(%s) for WIs in time horizon(%s - %s)", inWqGkey, inStartTimeHorizon, inEndTimeHorizon));
        }

        // Filters by queue and estimated move time between the two bounds, then narrows to
        // instructions not yet done at the crane.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
                .addDqPredicate(PredicateFactory.between(MovesField.WI_ESTIMATED_MOVE_TIME, inStartTimeHorizon, inEndTimeHorizon));
        dq = AutoDbQcWorkQueueStatusUtil.constrainToWisNotOnQc(dq);

        return HibernateApi.getInstance().existsByDomainQuery(dq);
    }

    /**
     * get the earliest estimated move time of the productive planned work instructions for a work queue
     */
    @Nullable
    private static Date getEarliestProductivePlannedWorkForWq(@NotNull Serializable inWqGkey) {
        // Asks for one aggregate row holding the minimum estimated move time of the open
        // instructions on the queue.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
                .addDqAggregateField(AggregateFunctionType.MIN, MovesField.WI_ESTIMATED_MOVE_TIME);
        dq = AutoDbQcWorkQueueStatusUtil.constrainToWisNotOnQc(dq);
        QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
        // With no result rows there is no start time, and null is stored as STARTTIME.
        if (qr.getTotalResultCount() == 0) {
            return null;
        }
        return (Date) qr.getValue(0, MovesField.WI_ESTIMATED_MOVE_TIME);
    }

    /**
     *  Get the latest estimated move time of the productive planned work instructions for a work queue.
     */
    @Nullable
    private static Date getLatestProductivePlannedWorkForWq(@NotNull final Serializable inWqGkey) {
        // Mirrors the earliest-time query with MAX, using the same open-instruction filter, so
        // both bounds come from the same set of instructions.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
                .addDqAggregateField(AggregateFunctionType.MAX, MovesField.WI_ESTIMATED_MOVE_TIME);
        dq = AutoDbQcWorkQueueStatusUtil.constrainToWisNotOnQc(dq);
        QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
        if (qr.getTotalResultCount() == 0) {
            return null;
        }
        return (Date) qr.getValue(0, MovesField.WI_ESTIMATED_MOVE_TIME);
    }

    /**
     * Uses the work queue order as the WQ sequence.
     */
    @NotNull
    private static Double getWqSeqFromPow(@NotNull WorkQueue inWorkQueue) throws BizViolation {
        // Despite the method name, the value comes only from the work queue's own order, not from
        // its point of work.
        Double wqOrder = inWorkQueue.getWqOrder();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("WQ(%s) has work queue order(%s)", inWorkQueue, wqOrder));
        }
        // A missing order is a hard error rather than a default, so no message is sent without a
        // WQSEQ.
        if (wqOrder == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                    String.format("unable to retrieve WQ_SEQ from WQ(%s); check previous log entry for details",
                            inWorkQueue.getWqName()));
        }
        return wqOrder;
    }

    @Nullable
    private static Integer convertBollardOffsetToInteger(@Nullable Number inBollardOffsetZeroCmForNow) {
        // A null offset, as for an unconfigured queue, passes through as null so that
        // QCBOLLARDOFFSETCM is left empty.
        if (inBollardOffsetZeroCmForNow == null) {
            return null;
        }
        return AutoDbWorkInstructionUtil.convertToInt(inBollardOffsetZeroCmForNow);
    }

    private static void logReasonForWorkingWQ(boolean inIsAnyWiPlannedForWq, boolean inIsAnyDiPlannedForWq,
                                              @NotNull String inWorkQueueName) {
        // Nothing is built when debug logging is off, so callers may call this on every evaluation
        // without cost.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        // When both flags are false nothing is logged; isQueueWorking calls this only when at
        // least one is true.
        if (inIsAnyWiPlannedForWq && inIsAnyDiPlannedForWq) {
            LOGGER.debug(String.format("WQ(%s) is in working status because both work instructions and drive" +
                    " instructions are planned for it.", inWorkQueueName));
        } else if (inIsAnyWiPlannedForWq) {
            LOGGER.debug(String.format("WQ(%s) is in working status because there are work instructions planned for it." +
                    " No drive instructions are currently planned for this work queue.", inWorkQueueName));
        } else if (inIsAnyDiPlannedForWq) {
            LOGGER.debug(String.format("WQ(%s) is in working status because there are drive instructions planned for it." +
                    " No work instructions are currently planned for this work queue.", inWorkQueueName));
        }
    }

    /**
     * Private so that the class is used only through its static methods.
     */
    private AutoDbQcWorkQueueStatusUtil() {
    }
}
