/*
 * Quartz job that records a TZ decker fail-to-deck service event for a work instruction.
 * executeInternal reads the WI gkey, a reason and a user context from the job data map. It stops
 * on a missing gkey or context and uses a default reason when none is given. recordServiceEvent,
 * inside a transaction, loads the WI and its unit facility visit. It records the event against the
 * unit, related to the WI, at the visit's last known position. Any failure is only logged.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.quartz.InterruptableQuartzJobBean;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.rules.EventType;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * When a "failed to deck" occurs, generate an event for the user.
 */
@SuppressWarnings("unused")
public class RecordServiceEventOnTzDeckerFTDJob extends InterruptableQuartzJobBean {
    /**
     * Job data map keys the scheduler must use when it stores the WI gkey, reason and UserContext.
     */
    public static final String USER_CONTEXT = "USER_CONTEXT";
    public static final String WI = "WI";
    public static final String REASON = "REASON";
    public static final String JOB_NAME = "RECORD_SRV_EVNT_TZ_DECKER_FAIL_TO_DECK";

    @Override
    protected void executeInternal(JobExecutionContext inContext) throws JobExecutionException {
        JobDetail jobDetail = inContext.getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();

        final Long wiGkey = jobDataMap.getLong(WI);
        if (wiGkey == null) {
            LOGGER.warn("RecordServiceEventOnTzDeckerFTDJob invoked with a null WI Gkey");
            return;
        }

        String reason = jobDataMap.getString(REASON);
        if (reason == null) {
            LOGGER.warn("RecordServiceEventOnTzDeckerFTDJob invoked with a null reason");
            // The fallback text is the same one the dispatch-error job uses.
            reason = "Dispatch Validation error";
        }

        UserContext userContext = (UserContext) jobDataMap.get(USER_CONTEXT);
        if (userContext == null) {
            LOGGER.warn("The Record service event for TZ decker FTD job was invoked with a null user context");
            return;
        }
        recordServiceEvent(wiGkey, reason, userContext);

    }

    protected void recordServiceEvent(@NotNull final Long inWiGkey, final String inReason, @NotNull final UserContext inUserContext) {
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
                    // A missing WI leaves ufv null, which skips the recording below.
                    final UnitFacilityVisit ufv = wi == null ? null : wi.getWiUfv();
                    // An event is recorded only when the visit has a last known position, because
                    // that position is passed as the event's position; otherwise the method
                    // returns without logging.
                    if (ufv != null && ufv.getUfvLastKnownPosition() != null) {
                        InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(ufv.getUfvUnit(),
                                                                                            wi,
                                                                                            EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK),
                                                                                            ufv.getUfvLastKnownPosition(),
                                                                                            inReason
                        );
                    }
                } catch (BizViolation bv) {
                    // Only logged; the violation does not leave the callback, and the job ends
                    // normally.
                    LOGGER.error(bv);
                }
            }
        });
        // Errors gathered by the persistence template are logged with the WI gkey, not thrown.
        if (messageCollector.hasError()) {
            LOGGER.error("An error occurred while recording service event for WI [gkey=" + inWiGkey + ", " + messageCollector.toString() + "]");
        }
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(RecordServiceEventOnTzDeckerFTDJob.class);
}
