/*
 * Revises job step projections when a drive time event reports a new predicted arrival time for a
 * che. process checks that the event carries a che gkey, then runs a
 * ReviseJobStepProjectionComponent through a PersistenceTemplate built from the event's user
 * context, and copies the messages it collects into the caller's collector. Inside the
 * transaction, the component loads the che, which must be of ASH kind, and finds its first pending
 * ITV_RECEIVE work assignment. It then moves the unladen drive projection's end time to the new
 * arrival and shifts the TZ wait projection to start there, keeping its length. When the unladen
 * drive projection was revised, it hands both projections and a resolved job start time to the
 * injected job step manager, which must be set through setJobStepManager before any event is
 * processed.
 */
package com.talbero.control.eventbus.processors;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * When a dynamic drive time update is received, unladen drive and TZ wait step projections
 * are revised. Unladen drive step is updated based on the revised transport arrival time and the TZ wait step
 * is shifted accordingly.
 *
 */
public class DynamicDriveTimeEventBusProcessor extends BaseEciEventBusProcessor {

    /**
     * Injected through the setter; used both to look up the projected start time and to save the
     * revised projections, so a null value fails only once a pending assignment has been found.
     */
    protected IJobStepManager _jobStepManager;

    @Override
    public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
        LOGGER.debug("Received dynamic drive time update event from ECS:" + inEvent);
        Serializable cheGkey = (Serializable) inEvent.getFieldValue(ArgoField.CHE_GKEY);
        // An event without a che gkey is logged and dropped before any persistence work starts.
        if (cheGkey == null) {
            LOGGER.error("No Che gkey, ignoring dynamic drive time update event: ");
            return;
        }
        // The status time becomes the new end of the unladen drive step and the new start of the
        // TZ wait step.
        Date arrivalTime = (Date) inEvent.getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME);
        CarinaPersistenceCallback callback = new ReviseJobStepProjectionComponent(cheGkey, arrivalTime);
        // The template runs the callback's doInTransaction and returns the messages gathered
        // there, which are appended so they reach the caller's collector.
        MessageCollector mc = new PersistenceTemplate(inEvent.getUserContext()).invoke(callback);
        ArgoUtils.appendMessagesToCollector(inOutMessageCollector, mc.getMessages());
    }

    /**
     * A non-static inner class, so doInTransaction can reach the outer instance's _jobStepManager
     * and the private revise helpers.
     */
    protected class ReviseJobStepProjectionComponent extends CarinaPersistenceCallback {
        private Serializable _cheGkey;
        private Date _arriveAtOriginTime;

        public ReviseJobStepProjectionComponent(Serializable inCheGkey, Date inArriveAtOriginTime) {
            _cheGkey = inCheGkey;
            _arriveAtOriginTime = inArriveAtOriginTime;

        }

        @Override
        protected void doInTransaction() {
            logDebug(String.format("Processing dynamic drive time update event, predicted arrival time of transport with gkey %s is %s.", _cheGkey, _arriveAtOriginTime));
            // The timer is reported in the finally block, so its interval is logged after an early
            // return or a caught violation as well.
            CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
            Che aht = Che.hydrate(_cheGkey);
            //Only ASH kind che is supported.
            assert aht != null;
            // This check runs before the try block, so a non-ASH che raises
            // IllegalArgumentException out of doInTransaction instead of being logged by the
            // BizViolation handler.
            Preconditions.checkArgument(aht.isCheOfKind(CheKindEnum.ASH), "Unsupported che kind " + aht.getCheKindEnum());
            try {
                IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
                // Only the first pending assignment with ITV_RECEIVE purpose is revised; when
                // there is none, nothing changes and no projections are saved.
                WorkAssignment pendingWa = controlFinder.findFirstPendingWorkAssignmentForChe(aht, WaMovePurposeEnum.ITV_RECEIVE);
                if(pendingWa == null) {
                   LOGGER.debug("No pending Work assignment found for Che=" +aht.getCheShortName() + ", skipping dynamic drive time update!");
                   return;
                }

                // Filled in order: the unladen drive projection first, then the TZ wait projection
                // when it exists.
                List<IJobStepProjection> revisedProjections = new ArrayList<IJobStepProjection>();

                // The TZ wait shift and the manager call depend on this result, so a missing
                // unladen drive projection leaves every projection unchanged.
                if(reviseUnladenDriveStep(pendingWa, _arriveAtOriginTime, revisedProjections)) {
                    //If we revised unladen drive step, also revise tz wait step.
                    reviseTzWaitStep(pendingWa, _arriveAtOriginTime, revisedProjections);
                    // Resolved after both projections are updated in memory, then passed along
                    // with them to the manager under the WA_PREDISPATCH revision reason.
                    Date jobStartTime = resolveJobStartTime(pendingWa);
                    _jobStepManager.createOrUpdateJobStepProjections(pendingWa, jobStartTime, JobStepRevisionReasonEnum.WA_PREDISPATCH, revisedProjections);
                }
            } catch (BizViolation inViolation) {
                LOGGER.error("Error while processing dynamic drive time for Che: " + aht.getCheShortName(), inViolation);
            } finally {
                ct.reportInterval("Update job step estimates using dynamic drive time for Che:" + aht.getCheShortName() + ": ");
            }
        }
    }

    /**
     * If an idle job step projection exists, the start time of the first one is the job start time;
     * otherwise the projected start time is used.
     */
    private Date resolveJobStartTime(WorkAssignment inWa) {
        // The first element of the returned list is used as the job start, so the finder's
        // ordering decides which IDLE projection wins.
        List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWa.getWorkassignmentGkey(), CheJobStepStateEnum.IDLE);
        return !jsps.isEmpty() ? jsps.get(0).getStartTime() : _jobStepManager.findProjectedStartTime(inWa);
    }

    /**
     * Revise end time of unladen drive projection to transport's new arrival time.
     * @return true if unladen drive step projection is found and modified, false if not.
     */
    private boolean reviseUnladenDriveStep(WorkAssignment inWa, Date inArriveAtOriginTime, List<IJobStepProjection> inOutRevisedJsps) {

        // A null result leaves the list untouched and makes the method return false.
        JobStepProjection unladenDriveJsp = JsmUtils.resolveUnladenDrivingStepProjection(inWa);
        if(unladenDriveJsp == null) {
            LOGGER.error("No unladen driving step projection found for Wa, ignoring drive time update event." +inWa.describeWa());
            return false;
        } else {
            logTransportNewArrivalStatus(inWa, unladenDriveJsp.getEndTime(), inArriveAtOriginTime);
        }
        logDebug(String.format("End time of Job step projection %s will be revised to %s", unladenDriveJsp, inArriveAtOriginTime));
        // Only the end moves; for example, a step from 10:00 to 10:05 with a new arrival of 10:07
        // becomes 10:00 to 10:07.
        unladenDriveJsp.updateTimeStamps(unladenDriveJsp.getStartTime(), inArriveAtOriginTime);
        // ArrayList.add returns true, so reaching this line means the step was found and revised.
        return inOutRevisedJsps.add(unladenDriveJsp);
    }

    /**
     * Revise start and end time of tz wait step to reflect transport's new arrival time.
     * Tz wait time should still be exactly same as originally estimated.
     */
    private void reviseTzWaitStep(WorkAssignment inWa, Date inArriveAtOriginTime, List<IJobStepProjection> inOutRevisedJsps) {

        JobStepProjection tzWaitJsp = JsmUtils.resolveTzWaitProjection(inWa);
        if(tzWaitJsp == null) {
            LOGGER.error("No Tz wait step projection found for Wa"+inWa.describeWa());
            return;
        }
        // The duration is taken from the current times before they are overwritten; for example, a
        // wait from 10:05 to 10:08 gives 180000 ms.
        Long duration = tzWaitJsp.getEndTime().getTime() - tzWaitJsp.getStartTime().getTime();
        ZonedDateTime endTime = ZonedDateTime.ofInstant(inArriveAtOriginTime.toInstant(), ZoneId.systemDefault());
        // Adding milliseconds to a ZonedDateTime moves the instant by that exact amount, so with
        // an arrival of 10:07 the wait from the example becomes 10:07 to 10:10.
        ZonedDateTime revisedEndTime = endTime.plus(duration, ChronoUnit.MILLIS);
        Date jspEndTime = Date.from(revisedEndTime.toInstant());

        logDebug(String.format("Start and end times of Job step projection %s will be revised to %s, %s", tzWaitJsp, inArriveAtOriginTime, jspEndTime));
        // The wait now starts exactly at the arrival, which matches the new end of the unladen
        // drive step.
        tzWaitJsp.updateTimeStamps(inArriveAtOriginTime, Date.from(revisedEndTime.toInstant()));
        inOutRevisedJsps.add(tzWaitJsp);

    }

    private void logTransportNewArrivalStatus(WorkAssignment inWa, Date inOldArrivalTime, Date inNewArrivalTime) {
        // Equal times are reported as early, because after returns false for them.
        String lateOrEarly = (inNewArrivalTime.after(inOldArrivalTime)) ? "late" : "early";
        // Example: an old end of 10:05 and a new arrival of 10:07 log "late by 120000
        // milliseconds".
        long diff =  Math.abs(inNewArrivalTime.getTime() - inOldArrivalTime.getTime());
        logDebug(String.format("Transport arrives %s by %s milliseconds for %s", lateOrEarly, diff, inWa.describeWa()));
    }

    private void logDebug(String inMessage) {
        // The message string is built by the caller before this check; only the write depends on
        // the debug level.
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(inMessage);
        }
    }

    public IJobStepManager getJobStepManager() {
        return _jobStepManager;
    }

    public void setJobStepManager(IJobStepManager inJobStepManager) {
        _jobStepManager = inJobStepManager;
    }

    private static final Logger LOGGER = Logger.getLogger(DynamicDriveTimeEventBusProcessor.class);
}
