/*
 * Checks how AutoDbEciPositionAdapter splits a dotted automation-database position into position
 * type, location type, location id and slot. It also checks that any malformed input leaves the
 * position unknown, with every location part null. Before each test a fresh
 * AutoDbPositionValidator is registered as a singleton in the portal bean factory under its
 * BEAN_ID, and tearDown destroys it again, so the validator does not outlive the test class.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Positions as the automation database writes them (TYPE.component...), read with the module's length validator
 * in place, as the module's bean definitions put it.
 */
public class AutoDbEciPositionAdapterTest {

    /**
     * Every adapter built here shares this context; its first argument is null.
     */
    private static final UserContext USER_CONTEXT = new UserContext(null, "eci");

    @Before
    public void setUp() {
        // The cast assumes the portal context's factory is a DefaultListableBeanFactory. The
        // destroy before the register is needed because Spring refuses to register a singleton
        // name that is already bound, for example when an earlier teardown did not run.
        final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory();
        factory.destroySingleton(AutoDbPositionValidator.BEAN_ID);
        factory.registerSingleton(AutoDbPositionValidator.BEAN_ID, new AutoDbPositionValidator());
    }

    @After
    public void tearDown() {
        ((DefaultListableBeanFactory) PortalApplicationContext.getBeanFactory()).destroySingleton(AutoDbPositionValidator.BEAN_ID);
    }

    @Test
    public void vesselPositionGivesTheVisitAndItsBayRowTierSlot() {
        final AutoDbEciPositionAdapter adapter = new AutoDbEciPositionAdapter(USER_CONTEXT, "VESSEL.MSCA001.12.03.82");
        assertFalse(adapter.isUnknownPosition());
        assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
        assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
        assertEquals("MSCA001", adapter.getLocId());
        // The slot joins bay, row and tier without the dots: 12, 03 and 82 give 120382.
        assertEquals("120382", adapter.getLocSlot());

        final AutoDbEciPositionAdapter offTerminal = new AutoDbEciPositionAdapter(USER_CONTEXT, "OUT.NOT_ON_TERMINAL");
        assertFalse(offTerminal.isUnknownPosition());
        assertEquals(EciPosType.NOT_ON_TERMINAL, offTerminal.getEciPosType());
        // OUT.NOT_ON_TERMINAL has no visit or slot, yet it is a known position of location type
        // COMMUNITY.
        assertEquals(LocTypeEnum.COMMUNITY, offTerminal.getLocType());
    }

    @Test
    public void malformedPositionsAreUnknown() {
        // undefined, empty, an unknown type, too many elements, a bay longer than 3 characters, a visit longer than 20
        for (String raw : new String[]{"UNDEFINED", "", null, "...", "HOLD.A1", "VESSEL.MSCA001.12.03.82.1",
                "VESSEL.MSCA001.1234.03.82", "VESSEL.ABCDEFGHIJKLMNOPQRSTU.12.03.82"}) {
            final AutoDbEciPositionAdapter adapter = new AutoDbEciPositionAdapter(USER_CONTEXT, raw);
            // raw doubles as the assertion message, so a failure names the input that was wrongly
            // accepted; for the null case the message reads null.
            assertTrue(raw, adapter.isUnknownPosition());
            assertNull(raw, adapter.getLocType());
            assertNull(raw, adapter.getLocId());
            assertNull(raw, adapter.getLocSlot());
        }
    }
}
