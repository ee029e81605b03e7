package com.talbero.control.integration.autodb.eci;

import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.esb.ControlEsbConfigContext;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suite tests how well the ESB configuration context can be
 * run with various node type configurations.
 * As such, it tests both the proper functionality of the ECI configuration
 * as well as the way it modifies the ESB configuration context for each
 * node type.
 *
 * Test Suite: AutoDbEciEsbConfigContextManualTestSuite
 */
public class AutoDbEciEsbConfigContextManualTestSuite extends AutoDbTestCase {

    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(AutoDbEciEsbConfigContextManualTestSuite.class);

    // ----------------------------------------------------------------------
    // CTOR
    // ----------------------------------------------------------------------
    public AutoDbEciEsbConfigContextManualTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Tests that the ESB context can be restarted for each of the three node types.
     * The test restarts the ESB context from a configuration specified for AutoDB,
     * then restarts the regular CONTROL context.
     *
     * @throws BizViolation
     */
    public void testAutoDbEsbContextForAllNodeTypes()
        throws BizViolation, TimeoutException, InterruptedException {

        // Fails before touching the ESB when the required adapter type is not enabled.
        failIfNoAutoDbOrTeamsEci();

        final IESBManager esbMuleServerManager = getEsbMuleServerManager();

        // already started
        final BooleanTriStateEnum contextStarted  = esbMuleServerManager.isContextStarted(EsbConfigurationTypeEnum.CONTROL);
        // The test stops CONTROL and restarts it at the end, so it must start from a running
        // context.
        assertEquals(
            "CONTROL context is in an unsupported state",
            BooleanTriStateEnum.TRUE,
            contextStarted);

        // shut it down
        LogUtils.forceLogAtDebug(LOGGER, "shutting down prior CONTROL context");
        // Each node-type pass asserts that the context is stopped before it starts one, so this
        // stop is a precondition.
        esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.CONTROL, true);

        // make sure the CONTROL context is restarted afterwards
        try {
            // The finally block tries to bring CONTROL back even when a node-type assertion fails.
            assertCanLoadControlContextForNodeTypes(
                IEciConfiguration.EciNodeType.DEV,
                IEciConfiguration.EciNodeType.MASTER,
                IEciConfiguration.EciNodeType.WORKER);
        } finally {
            assertCanRestartControlContext();
        }
    }

    // ----------------------------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------------------------
    @NotNull
    private static ESBMuleServerManager getEsbMuleServerManager() {
        // Cast to the concrete manager because startMuleContextForTesting is needed.
        return (ESBMuleServerManager) Roastery.getBean("esbManager");
    }

    private static void assertCanRestartControlContext()
        throws InterruptedException, TimeoutException, BizViolation {

        final IESBManager esbMuleServerManager = getEsbMuleServerManager();

        // test is over - check control context one more time, and fix if necessary
        final BooleanTriStateEnum postTestControlContextState =
            esbMuleServerManager.isContextStarted(EsbConfigurationTypeEnum.CONTROL);

        // The node-type loop always ends with the context stopped, so FALSE is the expected state
        // here.
        if (BooleanTriStateEnum.FALSE.equals(postTestControlContextState)) {

            LogUtils.forceLogAtInfo(LOGGER, "restarting CONTROL context");
            esbMuleServerManager.startMuleContext(EsbConfigurationTypeEnum.CONTROL, true);

            return;
        }

        LOGGER.error(String.format(
                "CONTROL context is in an unexpected state: isStarted(%s)",
                postTestControlContextState));

        // TRUE means something else already restarted the context; it is logged as an error but
        // left running.
        if (BooleanTriStateEnum.TRUE.equals(postTestControlContextState)) {
            return;
        }

        // Neither TRUE nor FALSE: the third state of BooleanTriStateEnum.
        LogUtils.forceLogAtInfo(LOGGER, "CONTROL context not reported as started; waiting for it to report so");
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
    }


    /**
     * Assert that we can reconfigure the running ESB context for a variety of node types,
     * and then shut it down.
     *
     * NOTE: This method can be used to verify that the ESB context configuration files for
     * a given node type can be loaded without (unexpected) exceptions.
     *
     * @param inEciNodeTypes - one or more EciNodeTypes
     */
    private static void assertCanLoadControlContextForNodeTypes(
        @NotNull final IEciConfiguration.EciNodeType... inEciNodeTypes) {

        final ESBMuleServerManager esbMuleServerManager = getEsbMuleServerManager();

        for (final IEciConfiguration.EciNodeType eciNodeType : inEciNodeTypes) {

            // Every node type is tried against the same base file list.
            final ControlEsbConfigContext newControlEsbConfigContext =
                createTestControlEsbConfigContext(eciNodeType, ESBCONFIGFILES_AUTODB_BASE);

            assertEquals(
                "CONTROL mule context was not reported as stopped when it was supposed to be",
                BooleanTriStateEnum.FALSE,
                esbMuleServerManager.isContextStarted(EsbConfigurationTypeEnum.CONTROL));

            LogUtils.forceLogAtDebug(LOGGER, String.format(
                "testing(nodeType(%s), files(%s))",
                eciNodeType,
                newControlEsbConfigContext.getFilesInClassPath()));

            // A start failure is only logged; the following assertion turns it into a test
            // failure.
            try {
                esbMuleServerManager.startMuleContextForTesting(newControlEsbConfigContext);
            } catch (BizViolation caughtBizViolation) {
                final String complaint =
                    ExceptionUtils.getCaughtThrowableMessage(caughtBizViolation, "caught");
                LOGGER.error(String.format(complaint, caughtBizViolation));
            }

            assertEquals(
                "could not start mule context",
                BooleanTriStateEnum.TRUE,
                esbMuleServerManager.isContextStarted(EsbConfigurationTypeEnum.CONTROL));

            LogUtils.forceLogAtDebug(LOGGER, "shutting down test CONTROL context");
            // Stopping after each pass meets the next pass's stopped-context assertion and the
            // FALSE case in assertCanRestartControlContext.
            esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.CONTROL, true);
        }
    }

    /**
     * Passed unchanged to createTestControlEsbConfigContext for each node type.
     */
    private static final String[] ESBCONFIGFILES_AUTODB_BASE = {
        "/esb/base/eci-base-common.xml",
        "/esb/base/eci-base-worker.xml",
        "/esb/base/eci-base-master.xml",

        "/esb/autodb/eci-autodb-jdbc.xml",

        "/esb/autodb/eci-autodb-common.xml",
        "/esb/autodb/eci-autodb-common-sqlserver.xml",
        "/esb/autodb/eci-autodb-worker.xml",
        "/esb/autodb/eci-autodb-master.xml"
    };
}
