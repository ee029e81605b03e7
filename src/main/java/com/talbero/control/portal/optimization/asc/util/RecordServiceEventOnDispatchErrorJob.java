/*
 * Quartz job that records a CHE dispatch error service event. executeInternal reads the CHE, UFV
 * and WI gkeys, a reason and a user context from the job data map. It logs and stops if the CHE
 * gkey, both related gkeys or the user context is missing, and it falls back to a default reason
 * when none is given. recordServiceEvent then, inside a transaction, loads the CHE and prefers the
 * work instruction as the related entity, using the UFV only when no WI is found. It records the
 * event against the CHE with that entity. Failures are logged, never rethrown to the scheduler.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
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
import org.jetbrains.annotations.Nullable;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * When a WI dispatched to a CHE fails to dispatch, records a CHE dispatch error service event
 * against the CHE, related to the WI or, if no WI is found, to the UFV.
 */
@SuppressWarnings("unused")
public class RecordServiceEventOnDispatchErrorJob extends InterruptableQuartzJobBean {
    /**
     * Job data map keys; whoever schedules the job must store the gkeys, reason and UserContext
     * under these names.
     */
    public static final String USER_CONTEXT = "USER_CONTEXT";
    public static final String CHE = "CHE";
    public static final String UFV = "UFV";
    public static final String WI = "WI";
    public static final String REASON = "REASON";
    public static final String JOB_NAME = "RECORD_SRV_EVNT_DISPATCH_ERROR_JOB";

    @Override
    protected void executeInternal(JobExecutionContext inContext) throws JobExecutionException {
        JobDetail jobDetail = inContext.getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();

        Long cheGkey = jobDataMap.getLong(CHE);
        if (cheGkey == null) {
            LOGGER.warn("RecordServiceEventOnDispatchErrorJob invoked with a null CHE Gkey");
            return;
        }

        // getLong is called only when a value is present, so a missing UFV or WI entry becomes
        // null rather than a lookup on an absent key.
        final Long ufvGkey = jobDataMap.get(UFV) != null ? jobDataMap.getLong(UFV) : null;
        final Long wiGkey = jobDataMap.get(WI) != null ? jobDataMap.getLong(WI) : null;

        // At least one of UFV or WI is needed, since the event must have a related entity.
        if (ufvGkey == null && wiGkey == null) {
            LOGGER.warn("RecordServiceEventOnDispatchErrorJob invoked with both null UFV Gkey and WI Gkey");
            return;
        }

        String reason = jobDataMap.getString(REASON);
        if (reason == null) {
            LOGGER.warn("RecordServiceEventOnDispatchErrorJob invoked with a null reason");
            // A missing reason is logged but does not stop the event; this default text is
            // recorded in its place.
            reason = "Dispatch Validation error";
        }

        // The user context is needed to build the PersistenceTemplate, so without it nothing is
        // recorded.
        UserContext userContext = (UserContext) jobDataMap.get(USER_CONTEXT);
        if (userContext == null) {
            LOGGER.warn("The Record service event for dispatch error job was invoked with a null user context");
            return;
        }
        recordServiceEvent(cheGkey, ufvGkey, wiGkey, reason, userContext);

    }

    /**
     * Protected so that callers such as the test suite can run the recording without a Quartz
     * context.
     */
    protected void recordServiceEvent(@NotNull final Long inCheGkey, @Nullable final Long inUfvGkey, @Nullable final Long inWiGkey, final String inReason, @NotNull final UserContext inUserContext) {
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    final Che che = Che.hydrate(inCheGkey);
                    WorkInstruction workInstruction = null;
                    // A WI gkey of 0 is treated the same as null, so no lookup is made.
                    if (inWiGkey != null && !inWiGkey.equals(0L)) {
                        workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
                    }
                    // Falls back to the UFV both when no WI gkey was given and when the given WI
                    // gkey matches no row.
                    final Entity relatedEntity = workInstruction != null ? workInstruction : ((UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class,
                            inUfvGkey));

                    // Reached when neither the WI nor the UFV exists; nothing is recorded.
                    if (relatedEntity == null) {
                        LOGGER.error("Unable to record service event. Related entity not found for WI gkey = " + inWiGkey + " UFV gkey = " + inUfvGkey);
                        return;
                    }

                    // The event type is CHE_DISPATCH_ERROR, with the CHE as the subject and the WI
                    // or UFV as the related entity.
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che,
                            relatedEntity,
                            EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR),
                            inReason
                    );
                } catch (BizViolation bv) {
                    // Only the message is logged; the violation does not leave the callback.
                    LOGGER.error(bv.getMessage());
                }
            }
        });
        // Errors gathered by the persistence template are only logged, so the job still ends
        // normally.
        if (messageCollector.hasError()) {
            LOGGER.error("An error occurred while recording service event for UFV [gkey=" + inUfvGkey + "], WI [gkey=" + inWiGkey + messageCollector.toString() + "]");
        }
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(RecordServiceEventOnDispatchErrorJob.class);
}
