/*
 * Builds the field map of a QC work-queue status ECI message from one work queue, its owning
 * carrier visit and that queue's unfinished work instructions. populateWqData is the sole entry
 * point: it writes the queue name, then stops with WQSTATUS EMPTY when the queue is inactive, has
 * no open work instruction in the recent time window, or has no visit id. Otherwise it works out
 * the berth configuration, bay, bollard, crane name, sequence, move kind, deck and first/last
 * estimated move times, and writes them with WQSTATUS WORKING. The private helpers each query or
 * inspect one input, and none of them keeps state between calls.
 */
package com.talbero.control.esb.teams.util;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IWqBerthDetails;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.AggregateFunctionType;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains util methods used to calculate and populate values of a QC work queue status
 * ECI message.
 *
 */
public final class TeamsQcWorkQueueStatusUtil {
    /**
     * Populates the QC work queue status message with values
     * from the specified inWorkQueue.
     *
     * NOTE: if the WQ is not active, has no work instructions in the time frame or has no vessel visit
     * then the WQSTATUS(&quot;EMPTY&quot;) message field is set.
     *
     * @param inWorkQueue             a WQ obj (never {@code null})
     * @param inOutEciQcWqStatusMessageMap to populate with values based on the other inputs (never {@code null})
     * @throws BizViolation in case there was an encountered problem.
     */
    public static void populateWqData(@NotNull final WorkQueue inWorkQueue,
                                      @NotNull Map<String, Object> inOutEciQcWqStatusMessageMap)
            throws BizViolation {
        // The gkey is read before the name check so it can identify the queue in the error log
        // when the name is missing.
        final String wqName = inWorkQueue.getWqName();
        final Serializable wqGkey = inWorkQueue.getWqGkey();

        // A null name returns before any mutator is created, so the caller's map is left exactly
        // as it was passed in.
        if (wqName == null) {
            LOGGER.error(String.format("Work queue name is null for wqGkey(%s):", wqGkey));
            return;
        }

        // The mutator writes straight into the caller's map, so WORKQUEUE stays in the map on
        // every later early return and also when the exception further down is thrown.
        final EciMessageMutator eciQcWqStatusMessageMutator = new EciMessageMutator(inOutEciQcWqStatusMessageMap);
        eciQcWqStatusMessageMutator.setEciMessageField("WORKQUEUE", wqName);

        if (!inWorkQueue.getActive()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format("WQ(%s) set to not working since not active", wqName)
                );
            }
            eciQcWqStatusMessageMutator.setEciMessageField("WQSTATUS", "EMPTY");

            return;
        }

        // This check runs before the carrier visit is looked at, so a queue with no work in the
        // window reports EMPTY even when its visit is also missing.
        final boolean isThereAnyWiInTimeFrame = isThereAnyWiInTimeFrame(wqGkey, wqName);

        if (!isThereAnyWiInTimeFrame) {
            eciQcWqStatusMessageMutator.setEciMessageField("WQSTATUS", "EMPTY");

            return;
        }

        final CarrierVisit carrierVisit = inWorkQueue.getOwnerFromLocation();

        // A missing visit and a visit without an id both end in the same EMPTY result.
        final String vesselVisitReference = carrierVisit != null ? carrierVisit.getCvId() : null;
        if (vesselVisitReference == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format("Vessel visit reference is null for WQ(%s)", wqName)
                );
            }
            eciQcWqStatusMessageMutator.setEciMessageField("WQSTATUS", "EMPTY");

            return;
        }

        // The defaults below are kept for an UNCONFIGURED queue: bay "0", with the bollard name
        // and offset left null.
        final String configuration = findConfiguration(inWorkQueue, carrierVisit);
        String vesselBay = "0";
        String bollardName = null;
        Long bollardToWqOffsetInBollard1dCm = null;

        // For a CONFIGURED queue, missing berth details become "" for the bay and bollard and 0
        // for the offset, so the bay is never "0" on this path unless the bean returns that value.
        if ("CONFIGURED".equals(configuration)) {
            // The control manager is fetched from the bean registry by name on each call and is
            // not cached.
            final IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            final IWqBerthDetails wqBerthDetails = controlManager.getWqBerthDetails(inWorkQueue);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("for WQ(%s) retrieved(%s)", inWorkQueue, wqBerthDetails));
            }

            final String wqBdBayIdentifier = wqBerthDetails.getBayIdentifier();
            vesselBay = wqBdBayIdentifier != null ? wqBdBayIdentifier : "";

            final String wqBdBollardName = wqBerthDetails.getBollardName();
            bollardName = wqBdBollardName != null ? wqBdBollardName : "";

            final Long wqBdBollard1dOffsetCm = wqBerthDetails.getBollard1dOffsetCm();
            bollardToWqOffsetInBollard1dCm = wqBdBollard1dOffsetCm != null ? wqBdBollard1dOffsetCm : 0L;
        }

        // A missing POW or POW name is only logged here; the exception for it is raised later,
        // after both time queries have run.
        final PointOfWork pow = inWorkQueue.getWqPowViaWorkShift();

        final String powName;

        if (pow == null) {
            powName = null;

            LOGGER.error(String.format(
                    "WQ(%s) has wqFirstRelatedShift(%s) and null pow",
                    wqName,
                    inWorkQueue.getWqFirstRelatedShift()
                    )
            );
        } else {
            powName = pow.getPointofworkName();

            if (powName == null) {
                LOGGER.error(String.format("WQ(%s) has pow(%s) with null name", wqName, pow));
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            String.format("WQ(%s) has pow(%s) with name(%s)", wqName, pow, powName)
                    );
                }
            }
        }

        final Double seq = inWorkQueue.getWqOrder();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format("WQ(%s) has seq number(%s)", wqName, seq)
            );
        }
        // intValue truncates toward zero, so a sequence of 3.7 is sent as 3 and -2.5 as -2; a null
        // sequence stays null.
        final Integer wqOrder = (seq == null) ? null : seq.intValue();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format("WQ(%s) has work queue order(%s)", wqName, wqOrder)
            );
        }

        final String moveKind;

        // A queue with a cycle companion is always sent as DUAL_CYCLE, whatever its own type is;
        // only queues without one have their type mapped.
        if (inWorkQueue.getWqCycleCompanion() == null) {
            moveKind = (String) EciExtensionUtils.transformN4ToEci("teams1", MovesField.WQ_TYPE, inWorkQueue.getWqType());
        } else {
            moveKind = "DUAL_CYCLE";
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format("WQ(%s) has move kind(%s)", wqName, moveKind)
            );
        }

        String deckType = inWorkQueue.getWqDeck();
        // The comparison ignores case, so both "G" and "g" are sent as "A"; every other value,
        // null included, is passed through unchanged.
        if ("G".equalsIgnoreCase(deckType)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format("WQ(%s) has deckType(%s), recording(%s)", wqName, deckType, "A")
                );
            }

            deckType = "A";
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format("WQ(%s) has deckType(%s)", wqName, deckType)
                );
            }
        }

        final String zeroBollardOffsetPropertyName = "com.talbero.control.todo.qcwqstatus.zerobollardoffsets";
        final String zeroBollardOffsetPropertyValue = System.getProperty(zeroBollardOffsetPropertyName);
        final Long bollardOffsetZeroCmForNow;

        // Boolean.parseBoolean accepts only "true" in any case, so "TRUE" zeroes the offset, while
        // a value such as "yes" falls to the else branch, logs a warning and keeps the calculated
        // offset.
        if (Boolean.parseBoolean(zeroBollardOffsetPropertyValue)) {
            bollardOffsetZeroCmForNow = 0L;

            LogUtils.forceLogAtInfo(
                    LOGGER,
                    String.format(
                            "using zero bollard 1d offset for WQ(%s) bollard(%s) due to system property(%s) value(%s)",
                            wqName,
                            bollardName,
                            zeroBollardOffsetPropertyName,
                            zeroBollardOffsetPropertyValue
                    )
            );
        } else {
            // A missing property or the literal "false" in any case is treated as the normal
            // setting and logs no warning.
            if (
                    zeroBollardOffsetPropertyValue != null &&
                            !"false".equalsIgnoreCase(zeroBollardOffsetPropertyValue)
            ) {
                LOGGER.warn(String.format(
                                "unrecognized value(%s) for system property(%s)",
                                zeroBollardOffsetPropertyValue,
                                zeroBollardOffsetPropertyName
                        )
                );
            }

            LogUtils.forceLogAtInfo(
                    LOGGER,
                    String.format(
                            "using calculated bollard 1d offset(%s) for WQ(%s) bollard(%s); NOTE: can force to zero with system property(%s=true)",
                            bollardToWqOffsetInBollard1dCm,
                            wqName,
                            bollardName,
                            zeroBollardOffsetPropertyName
                    )
            );
            // On an UNCONFIGURED queue this is still null, and that does not matter because
            // QCBOLLARDOFFSETCM is written only for CONFIGURED queues.
            bollardOffsetZeroCmForNow = bollardToWqOffsetInBollard1dCm;
        }

        // The start and end times cover every unfinished work instruction of the queue, not only
        // those inside the window used by the emptiness check.
        final Date startTime = startTime(wqGkey);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format("WQ(%s) start time(%s)", wqName, startTime)
            );
        }

        final Date endTime = endTime(wqGkey);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format("WQ(%s) end time(%s)", wqName, endTime)
            );
        }

        // Throwing here means the WORKING fields below are never written when the crane id cannot
        // be found.
        if (powName == null) {
            throw BizViolation.create(
                    ControlPropertyKeys.ECI_PROCESSING_ERROR,
                    null,
                    String.format("unable to retrieve QC_ID from WQ(%s) POW(%s); check previous log entry for details", wqName, pow)
            );
        }

        // A second mutator over the same map adds the remaining fields next to the WORKQUEUE value
        // that was already set.
        new EciMessageMutator(inOutEciQcWqStatusMessageMap)
                .setEciMessageField("STARTTIME", startTime)
                .setEciMessageField("MOVEKIND", moveKind)
                .setEciMessageField("ABOVEBELOW", deckType)
                .setEciMessageField("VESSELVISIT", vesselVisitReference)
                .setEciMessageField("VESSELBAY", vesselBay)
                .setEciMessageField("WQSEQ", wqOrder)
                .setEciMessageField("CONFIGURATION", configuration)
                .setEciMessageField("ENDTIME", endTime)
                .setEciMessageField("QCID", powName)
                .setEciMessageField("QCBOLLARD", bollardName)
                .setEciMessageField("QCBOLLARDOFFSETCM", configuration.equals("CONFIGURED") ? bollardOffsetZeroCmForNow : null)
                .setEciMessageField("WQSTATUS", "WORKING")
        ;
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private TeamsQcWorkQueueStatusUtil() {}

    @NotNull
    private static String findConfiguration(@NotNull final WorkQueue inWq, @Nullable final CarrierVisit inCarrierVisit) {
        if (inCarrierVisit == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(CONFIGERROR_MSG_TEMPLATE, inWq.getWqName(), "no carrier visit was found")
                );
            }

            return "UNCONFIGURED";
        }

        // The cast assumes the visit's bin model is a ShipBinModel; any other type would throw
        // ClassCastException.
        final ShipBinModel shipBinModel = (ShipBinModel) inCarrierVisit.getCarrierBinModel();
        if (shipBinModel == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(CONFIGERROR_MSG_TEMPLATE, inWq.getWqName(), "no ship bin model was found")
                );
            }

            return "UNCONFIGURED";
        }
        final ShipLcgsModeEnum lcgModeEnum = shipBinModel.getLcgModeEnum();
        // Estimated LCGs are treated the same as having no LCG mode.
        if (lcgModeEnum == null || lcgModeEnum == ShipLcgsModeEnum.ESTIMATED) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(CONFIGERROR_MSG_TEMPLATE, inWq.getWqName(), "no ShipLcgsModeEnum was found")
                );
            }

            return "UNCONFIGURED";
        }

        // The queue's vessel LCG is compared with the control manager's invalid-offset token;
        // equals on the constant side is safe when the queue's value is null.
        if (IControlManager.XPS_INVALIDQUAY1DOFFSET_TOKEN.equals(inWq.getWqVesselLcg())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(
                                CONFIGERROR_MSG_TEMPLATE,
                                inWq.getWqName(),
                                "vessel LCG == XPS_INVALIDQUAY1DOFFSET_TOKEN"
                        )
                );
            }

            return "UNCONFIGURED";
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    String.format("WQ(%s) is configured", inWq.getWqName())
            );
        }

        return "CONFIGURED";
    }

    /**
     * Builds a time window relative to the current clock and asks whether the queue has any
     * unfinished work instruction whose estimated move time lies inside it.
     */
    private static boolean isThereAnyWiInTimeFrame(@NotNull final Serializable inWorkQueueGkey, final String inWqName) {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, HORIZON_HOUR);
        // With HORIZON_HOUR 1 this is one hour from now; the following step adds -24 - 1 = -25
        // hours, giving a window from 24 hours ago to one hour ahead.
        final Date dateHorizonLong = calendar.getTime();
        // step back from the horizon so that the window starts WINDOW_HOUR hours from now
        calendar.add(Calendar.HOUR, WINDOW_HOUR - HORIZON_HOUR);
        final Date dateWindowLong = calendar.getTime();

        final boolean isThereAnyWiInTimeFrame = isThereAnyWiInTimeFrame(inWorkQueueGkey, dateWindowLong, dateHorizonLong);

        if (!isThereAnyWiInTimeFrame && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                            "WQ(%s) set to not working since there is not any work instruction(s) between time frame(%s - %s)",
                            inWqName,
                            dateWindowLong,
                            dateHorizonLong
                    )
            );
        }

        return isThereAnyWiInTimeFrame;
    }

    private static boolean isThereAnyWiInTimeFrame(
            @NotNull final Serializable inWqGkey,
            @NotNull final Date inDateWindow,
            @NotNull final Date inDateHorizonLong
    ) {
        // A work instruction counts only if it belongs to this queue, is not COMPLETE and has an
        // estimated move time within the given bounds.
        final DomainQuery dq = QueryUtils
                .createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
                .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
                .addDqPredicate(
                        PredicateFactory.between(MovesField.WI_ESTIMATED_MOVE_TIME, inDateWindow, inDateHorizonLong)
                )
        ;

        // An existence query is enough here because only whether a match exists is needed, not how
        // many there are.
        return HibernateApi.getInstance().existsByDomainQuery(dq);
    }

    @Nullable
    private static Date startTime(@NotNull final Serializable inWqGkey) {
        // The two MIN aggregates are computed separately, so the returned time is the earliest
        // estimated move time, not necessarily that of the lowest-sequence instruction.
        final DomainQuery dq = QueryUtils
                .createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
                .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
                .addDqAggregateField(AggregateFunctionType.MIN, MovesField.WI_ESTIMATED_MOVE_TIME)
                .addDqAggregateField(AggregateFunctionType.MIN, MovesField.WI_SEQUENCE)
        ;

        final QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);

        // A result reporting zero rows gives null, which is then written to STARTTIME as it is.
        if (qr.getTotalResultCount() == 0) {
            return null;
        }

        return (Date) qr.getValue(0, MovesField.WI_ESTIMATED_MOVE_TIME);
    }

    @Nullable
    private static Date endTime(@NotNull final Serializable inWqGkey) {
        // Mirrors startTime with MAX aggregates, returning the latest estimated move time among
        // the queue's unfinished instructions.
        final DomainQuery dq = QueryUtils
                .createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWqGkey))
                .addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
                .addDqAggregateField(AggregateFunctionType.MAX, MovesField.WI_ESTIMATED_MOVE_TIME)
                .addDqAggregateField(AggregateFunctionType.MAX, MovesField.WI_SEQUENCE)
        ;

        final QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);

        if (qr.getTotalResultCount() == 0) {
            return null;
        }

        return (Date) qr.getValue(0, MovesField.WI_ESTIMATED_MOVE_TIME);
    }

    private static final Logger LOGGER = Logger.getLogger(TeamsQcWorkQueueStatusUtil.class);

    /**
     * Hours added to the current time to get the upper bound of the work-instruction window.
     */
    private static final int HORIZON_HOUR = 1;

    /**
     * Negative, so the window's lower bound lies 24 hours before the current time.
     */
    private static final int WINDOW_HOUR = -24;

    /**
     * The first placeholder takes the work queue name and the second takes the reason the queue is
     * reported as unconfigured.
     */
    private static final String CONFIGERROR_MSG_TEMPLATE = "returning unconfigured WQ(%s) because %s";
}
