package com.talbero.control.steadystate;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the marathon move test.
 */
public class MarathonMoveRunnerTest extends BaseArgoTestCase {

    /**
     * Constructor.
     *
     * @param inTestName the method name (e.g. "testOne").
     */
    public MarathonMoveRunnerTest(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Call the resource test harness and run with it.
     *
     * @throws BizViolation         if setting test data causes business failure.
     * @throws InterruptedException if test aspect is interrupted while waiting for a move completion event.
     */
    public void testOne() throws BizViolation, InterruptedException {
        // The context from the base test case is handed unchanged to the harness.
        UserContext testUserContext = getTestUserContextAtCpx11();
        // Any BizViolation or InterruptedException from the harness propagates and fails testOne.
        new MarathonMoveRunnerTestHarness().run(testUserContext, 600000L, true);
    }

}
