/*
 * Starts the module on the example terminal data plus one line that suspends auto-dispatch on CHE
 * 40038. It then posts two reset requests, the first naming a CHE by gkey and the second by pkey.
 * After each it reads the CHE back from the store and checks its job-step state and its
 * auto-dispatch flag.
 */
package com.talbero.control.rest.resources;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The reset of a stored CHE through the running start: the CHE ends idle, its auto-dispatch flag as it was before. */
public class CheResetOnTerminalDataTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        // The added Groovy line runs after the whole example data, so CHE 40038 begins with
        // auto-dispatch suspended while CHE 40037 keeps the flag the example data gives it.
        _start = TerminalDataStart.start("hibernateApi.get(Che, 40038L).cheSuspendAutoDispatch = true");
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void resetMakesTheCheIdleAndRestoresItsAutoDispatchFlag() throws Exception {
        // The pkey field is sent empty, so this CHE is named only by gkey 40037; the check passes
        // only when the answer text ends with value="NONE"/>.
        assertTrue(TerminalDataStart.post("che/resetRequest", "cheGKey=40037&chePKey=&resetStyle=1").endsWith("value=\"NONE\"/>"));
        final Che itv1 = HibernateApi.getInstance().get(Che.class, 40037L);
        assertEquals(CheJobStepStateEnum.IDLE, itv1.getCheJobStepStateEnum());
        assertEquals(Boolean.FALSE, itv1.getCheSuspendAutoDispatch());

        // by pkey, hard: a CHE whose auto-dispatch was suspended keeps it suspended
        assertTrue(TerminalDataStart.post("che/resetRequest", "cheGKey=&chePKey=102&resetStyle=8").endsWith("value=\"NONE\"/>"));
        // The post named the CHE only by pkey 102, so reading gkey 40038 back relies on the
        // example data giving that CHE this pkey.
        final Che itv2 = HibernateApi.getInstance().get(Che.class, 40038L);
        assertEquals(CheJobStepStateEnum.IDLE, itv2.getCheJobStepStateEnum());
        assertEquals(Boolean.TRUE, itv2.getCheSuspendAutoDispatch());
    }
}
