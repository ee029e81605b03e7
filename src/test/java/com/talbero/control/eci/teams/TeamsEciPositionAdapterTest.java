/*
 * Checks how TeamsEciPositionAdapter reads a dotted TEAMS position. A vessel position yields the
 * visit as the location id and bay, row and tier as the slot. Any component longer than its limit
 * makes the whole position unknown, with every location part null.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.portal.UserContext;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Positions as TEAMS sends them (TYPE.component...), read as the TEAMS field transformers read them: length
 * violations found inside the parse's transaction make the position unknown.
 */
public class TeamsEciPositionAdapterTest {

    /**
     * Every adapter built here shares this context; its first argument is null.
     */
    private static final UserContext USER_CONTEXT = new UserContext(null, "teams1");

    @Test
    public void vesselPositionGivesTheVisitAndItsBayRowTierSlot() {
        final TeamsEciPositionAdapter adapter = new TeamsEciPositionAdapter(USER_CONTEXT, "VESSEL.9850905.15.01.82");
        assertFalse(adapter.isUnknownPosition());
        assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
        assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
        assertEquals("9850905", adapter.getLocId());
        // 15, 01 and 82 are joined without the dots into 150182.
        assertEquals("150182", adapter.getLocSlot());
    }

    @Test
    public void overLongComponentsMakeThePositionUnknown() {
        // a bay longer than 3 characters, a visit longer than 20, a yard block name longer than 6
        for (String raw : new String[]{"VESSEL.9850905.1234.01.82", "VESSEL.ABCDEFGHIJKLMNOPQRSTU.15.01.82",
                "YARD.ABCDEFG.3.002.1"}) {
            final TeamsEciPositionAdapter adapter = new TeamsEciPositionAdapter(USER_CONTEXT, raw);
            // raw doubles as the assertion message, so a failure names the input that was wrongly
            // accepted.
            assertTrue(raw, adapter.isUnknownPosition());
            assertNull(raw, adapter.getLocType());
            assertNull(raw, adapter.getLocId());
            assertNull(raw, adapter.getLocSlot());
        }
    }
}
