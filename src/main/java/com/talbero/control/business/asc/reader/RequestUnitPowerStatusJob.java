/*
 * Runs as a Quartz job that records a requested power state for one unit. executeInternal takes
 * the unit gkey, the wanted power flag and a UserContext from the job's JobDataMap, and returns
 * early with a warning when the context is missing. Otherwise it passes the values to
 * persistUpdateToUnit, which opens a PersistenceTemplate transaction under that context and calls
 * updateUnitPowerStatus inside it. Each run works only from its own JobDataMap and keeps no state
 * between runs.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.quartz.InterruptableQuartzJobBean;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.units.Unit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RequestUnitPowerStatusJob extends InterruptableQuartzJobBean {

    public static final String JOB_NAME = "ASC_REQUEST_UNIT_POWER_STATUS";

    /**
     * Keys read from the JobDataMap in executeInternal: the gkey is read as a long, the flag as a
     * boolean and the context as a plain object.
     */
    public static final String UNIT_GKEY = "UNIT_GKEY";
    public static final String UNIT_IN_WANT_ON_POWER = "UNIT_IN_WANT_ON_POWER";
    public static final String USER_CONTEXT = "USER_CONTEXT";

    @Override
    protected void executeInternal(JobExecutionContext inContext) throws JobExecutionException {
        JobDetail jobDetail = inContext.getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();

        Long unitGkey = jobDataMap.getLongValue(UNIT_GKEY);

        if (unitGkey == null) {
            LOGGER.warn("The ASC Unit Modifier job was invoked for NULL unit");
            return;
        }

        Boolean unitWantOnPower = jobDataMap.getBooleanValue(UNIT_IN_WANT_ON_POWER);

        // The context is cast back from the map because the PersistenceTemplate below opens its
        // transaction for this user.
        UserContext userContext = (UserContext) jobDataMap.get(USER_CONTEXT);
        if (userContext == null) {
            LOGGER.warn("The ASC Work Instruction Modifier job was invoked with a null user context");
            return;
        }

        persistUpdateToUnit(userContext, unitGkey, unitWantOnPower);
    }

    protected void persistUpdateToUnit(@NotNull final UserContext inUserContext,
                                       @NotNull final Long inUnitGkey,
                                       final Boolean inWantOnPower) {
        // The unit update runs in doInTransaction. Errors end up in the returned MessageCollector,
        // and this method only logs them.
        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                updateUnitPowerStatus(inUnitGkey, inWantOnPower);
            }
        });

        if (messageCollector.hasError()) {
            LOGGER.error("An error occurred while updating the WI [gkey=" + inUnitGkey + ", " +
                messageCollector.toString() + "]");
        }
    }

    protected void updateUnitPowerStatus(@NotNull Long inUnitGkey, Boolean inWantOnPower) {
        // Loads the unit by primary key. A missing row logs a warning and changes nothing.
        Unit unit = (Unit) HibernateApi.getInstance().get(Unit.class, inUnitGkey);

        if (unit == null) {
            LOGGER.warn("The work instruction queried cannot be found in the database [wi gkey=" + inUnitGkey + "]");
            return;
        }

        try
        {
            LOGGER.debug("Issuing disconnect order for " + unit.getUnitId() + ", power status = " + unit.getUnitIsPowered());

            // Only a change is recorded. A powered unit (true) asked for false gets its
            // wanted-power flag set to false and a new request time, while a request for true
            // leaves it untouched. A null flag throws at this equals call and lands in the catch
            // below.
            if (!inWantOnPower.equals(unit.getUnitIsPowered())) {
                unit.updateWantPowered(inWantOnPower);
                unit.updateUnitPowerRqstTime(ArgoUtils.timeNow());
            }

            LOGGER.debug("Disconnect order issued for " + unit.getUnitId() + ", power status = " + unit.getUnitIsPowered());
        }
        catch(Exception e)
        {
            // Any exception from the update is logged at debug level and swallowed, so the
            // transaction callback returns normally.
            LOGGER.debug("Error issuing reefer disconnect for " + unit.getUnitId() + ": " + e.getMessage());
        }
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(RequestUnitPowerStatusJob.class);
}
