/*
 * Starts on the example data and bypasses WI 40070 with doResetChe=Y. It checks the stored suspend
 * state and that CHE 40041 is idle, then resumes the same WI by pkey. A second test posts a bypass
 * for gkey 40099 and expects a not-found code. Both tests share one started module, so what one
 * stores stays in place for the other.
 */
package com.talbero.control.rest.resources;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.host.ModuleStart;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bypass and resume of a stored WI through the running start: the suspend state the module reads, and the reset of the WI's ITV. */
public class WiBypassOnTerminalDataTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        _start = TerminalDataStart.start("");
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void bypassResetsTheItvAndResumeEndsTheBypass() throws Exception {
        assertTrue(TerminalDataStart.post("wi/bypassWi", "wiGKey=40070&wiPKey=1020&doResetChe=Y").endsWith("value=\"NONE\"/>"));
        final WorkInstruction wi = HibernateApi.getInstance().get(WorkInstruction.class, 40070L);
        assertEquals(WiSuspendStateEnum.BYPASS, wi.getWiSuspendState());
        // Reading CHE 40041 relies on it being the ITV of WI 40070 in the example data.
        assertEquals(CheJobStepStateEnum.IDLE, HibernateApi.getInstance().get(Che.class, 40041L).getCheJobStepStateEnum());

        // The resume names the WI only by pkey 1020, which is the same WI the first post named by
        // gkey 40070.
        assertTrue(TerminalDataStart.post("wi/resumeWi", "wiGKey=&wiPKey=1020").endsWith("value=\"NONE\"/>"));
        // This reads the wi instance loaded before the resume again, not a fresh copy from the
        // store.
        assertEquals(WiSuspendStateEnum.NONE, wi.getWiSuspendState());
    }

    @Test
    public void bypassOfAWiNotStoredIsRefused() throws Exception {
        // Gkey 40099 matches no stored WI, so the answer must end with the
        // REFERENCED_ENTITY_NOT_FOUND code rather than NONE.
        assertTrue(TerminalDataStart.post("wi/bypassWi", "wiGKey=40099&wiPKey=&doResetChe=Y").endsWith("REFERENCED_ENTITY_NOT_FOUND\"/>"));
    }
}
