/*
 * Runs the unit power request job on the scheduler of a module started once for the whole class.
 * The first test triggers the job through the ASC plugged reefer component and catches the run
 * with JobFiring.awaitRun, then checks the job data and the unit's want-powered flag. The second
 * stores the job with hand-built parameters through JobFiring.fire and checks the cases that leave
 * the unit alone. Units are saved first, because the job receives only their gkey.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.JobFiring;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.host.ModuleStart;
import com.talbero.inventory.business.units.Unit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDataMap;
import org.quartz.JobKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The unit power request job on the Quartz scheduler of the module's start, with its job parameters. */
public class RequestUnitPowerStatusJobTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        // Port 0 asks for any free port, so the start does not depend on a fixed one being open.
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /**
     * The ASC reader's disconnect of a plugged reefer fires the job on the start's scheduler, with the unit, the wish
     * to switch its power off and the thread's user context as its job data.
     */
    @Test
    public void reeferDisconnectRunsTheJobWhichRecordsTheRequestOnTheUnit() throws Exception {
        final Unit unit = poweredUnit(Boolean.TRUE);
        final UserContext user = new UserContext(1L, "admin");
        // The thread's user context is set before the firing so that it reaches the job data, and
        // it is cleared in finally so later tests on this thread do not inherit it.
        UserContext.setThreadUserContext(user);
        try {
            // The key is the job name followed by the current thread's name and the block, Blk1.
            // The listener must match exactly the key under which the component schedules the job.
            final JobDataMap ran = JobFiring.awaitRun(_start.getScheduler(),
                    new JobKey(RequestUnitPowerStatusJob.JOB_NAME + Thread.currentThread().getName() + "Blk1"),
                    () -> new AscPluggedReeferComponent().issueReeferDisconnectIfNotIssuedAlready(unit, "Blk1"))
                    .getJobDetail().getJobDataMap();
            assertEquals(unit.getUnitGkey(), ran.get(RequestUnitPowerStatusJob.UNIT_GKEY));
            // assertSame requires the very context object set on the thread to arrive in the job
            // data.
            assertSame(user, ran.get(RequestUnitPowerStatusJob.USER_CONTEXT));
        } finally {
            UserContext.setThreadUserContext(null);
        }
        // Checked after the run has finished: the disconnect leaves the unit wanting its power
        // off.
        assertEquals(Boolean.FALSE, unit.getUnitWantPowered());
    }

    /** A request matching the unit's power state, or one without a user context, leaves the unit alone. */
    @Test
    public void matchingStateOrMissingUserContextLeavesTheUnitUnchanged() throws Exception {
        final Unit matching = poweredUnit(null);
        // The unit is powered and the request asks for power on, which matches its state, so the
        // want-powered flag must stay null.
        fire(matching, true, new UserContext(1L, "admin"));
        assertNull(matching.getUnitWantPowered());

        final Unit noContext = poweredUnit(Boolean.TRUE);
        // A switch-off request without a user context must leave the flag at TRUE.
        fire(noContext, false, null);
        assertEquals(Boolean.TRUE, noContext.getUnitWantPowered());
    }

    private static Unit poweredUnit(final Boolean inWantPowered) throws Exception {
        final Unit unit = new Unit();
        // The first argument marks the unit powered; the second is the want-powered value each
        // case starts from.
        unit.updateOnPowerStatus(Boolean.TRUE, inWantPowered, true);
        HibernateApi.getInstance().save(unit);
        return unit;
    }

    private static void fire(final Unit inUnit, final boolean inWantOnPower, final UserContext inUserContext) throws Exception {
        final JobDataMap parms = new JobDataMap();
        parms.put(RequestUnitPowerStatusJob.UNIT_GKEY, inUnit.getUnitGkey());
        parms.put(RequestUnitPowerStatusJob.UNIT_IN_WANT_ON_POWER, Boolean.valueOf(inWantOnPower));
        // A null context is stored in the map as given, which is how the no-context case reaches
        // the job.
        parms.put(RequestUnitPowerStatusJob.USER_CONTEXT, inUserContext);
        // fire returns only after the run and its trigger are finished, so the asserts that follow
        // see the job's effect.
        JobFiring.fire(_start.getScheduler(), RequestUnitPowerStatusJob.class, parms);
    }
}
