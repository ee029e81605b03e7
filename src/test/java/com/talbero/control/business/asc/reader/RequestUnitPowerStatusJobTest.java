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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The unit power request job, fired on the Quartz scheduler of the module's start with its job parameters. */
public class RequestUnitPowerStatusJobTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void requestToSwitchOffPowerIsRecordedOnTheUnit() throws Exception {
        final Unit unit = poweredUnit(Boolean.TRUE);
        fire(unit, false, new UserContext(1L, "admin"));
        assertEquals(Boolean.FALSE, unit.getUnitWantPowered());
    }

    /** A request matching the unit's power state, or one without a user context, leaves the unit alone. */
    @Test
    public void matchingStateOrMissingUserContextLeavesTheUnitUnchanged() throws Exception {
        final Unit matching = poweredUnit(null);
        fire(matching, true, new UserContext(1L, "admin"));
        assertNull(matching.getUnitWantPowered());

        final Unit noContext = poweredUnit(Boolean.TRUE);
        fire(noContext, false, null);
        assertEquals(Boolean.TRUE, noContext.getUnitWantPowered());
    }

    private static Unit poweredUnit(final Boolean inWantPowered) throws Exception {
        final Unit unit = new Unit();
        unit.updateOnPowerStatus(Boolean.TRUE, inWantPowered, true);
        HibernateApi.getInstance().save(unit);
        return unit;
    }

    private static void fire(final Unit inUnit, final boolean inWantOnPower, final UserContext inUserContext) throws Exception {
        final JobDataMap parms = new JobDataMap();
        parms.put(RequestUnitPowerStatusJob.UNIT_GKEY, inUnit.getUnitGkey());
        parms.put(RequestUnitPowerStatusJob.UNIT_IN_WANT_ON_POWER, Boolean.valueOf(inWantOnPower));
        parms.put(RequestUnitPowerStatusJob.USER_CONTEXT, inUserContext);
        JobFiring.fire(_start.getScheduler(), RequestUnitPowerStatusJob.class, parms);
    }
}
