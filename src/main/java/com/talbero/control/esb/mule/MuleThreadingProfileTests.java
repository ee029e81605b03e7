package com.talbero.control.esb.mule;

import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.esb.ControlEsbConfigContext;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.business.Log4JEventListenerAndRecorder;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.AppenderAttachable;
import org.jetbrains.annotations.NotNull;

/**
 * Test cases that indicate whether threading configurations are performing as expected.
 * <p/>
 *
 */
public class MuleThreadingProfileTests extends AutoDbTestCase {

    public MuleThreadingProfileTests(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Uses synchronous calls to the processMuleSyncTestFlow Mule flow and checks how many of the sent requests
     * complete for different intervals between messages.
     */
    public void testMuleFlowConfiguration() throws Exception {
        LogUtils.forceLogAtDebug(LOGGER, "Starting mule test");

        // To see the flow logs, use the following line
        LogUtils.setLogLevel(MuleTestFlowComponent.class, Level.DEBUG);
        // Arguments are messages, ms between messages, ms to wait afterwards and expected
        // completions. Only 10 s spacing completes every message; at 6, 5 and 2 s only 2 complete.
        // The four batches sleep about 115 s in total (50 + 22 + 25 + 18 s).
        sendSyncMessagesAndAssertMuleFlowTasksComplete(SYNC_TO_ASYNC_MULE_FLOW_ENDPOINT, 4, 10000, 10000, 4);
        sendSyncMessagesAndAssertMuleFlowTasksComplete(SYNC_TO_ASYNC_MULE_FLOW_ENDPOINT, 2, 6000, 10000, 2);
        sendSyncMessagesAndAssertMuleFlowTasksComplete(SYNC_TO_ASYNC_MULE_FLOW_ENDPOINT, 3, 5000, 10000, 2);
        sendSyncMessagesAndAssertMuleFlowTasksComplete(SYNC_TO_ASYNC_MULE_FLOW_ENDPOINT, 4, 2000, 10000, 2);
    }

    /**
     * Send a batch of messages of the designated size and an interval of inTimeBetweenMessagesInMs between each
     * message; then wait and count the completed tasks.
     * <p/>
     *
     *
     * @param inEndpoint                           vm endpoint (wihout message info)
     * @param inNumMessages                        number of messages to send
     * @param inTimeBetweenMessagesInMs            time to wait before sending the next message
     * @param inTimeToWaitForCompletionInMs        after all the messages are sent, the time to wait for completion
     * @param inNumExpectedCompletedTasks          the number of tasks expected to complete i.e., Process completed log message
     * @throws Exception if anything does not go as expected.
     */
    public void sendSyncMessagesAndAssertMuleFlowTasksComplete(final String inEndpoint,
                                                               final int inNumMessages,
                                                               final long inTimeBetweenMessagesInMs,
                                                               final long inTimeToWaitForCompletionInMs,
                                                               final int inNumExpectedCompletedTasks) throws Exception {
        // The recorder sits on the root logger so it sees "Process completed" messages from
        // whatever logger the flow component uses.
        AppenderAttachable root = Logger.getRootLogger();
        Log4JEventListenerAndRecorder logRecorder = new Log4JEventListenerAndRecorder();
        AssertionCollector assertionCollector = new AssertionCollector();
        try {
            root.addAppender(logRecorder);
            // Start the count at zero for this batch.
            logRecorder.clearMessages();

            final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
            for (int i = 0; i < inNumMessages; i++) {
                LOGGER.debug("Sending synchronous notification to " + inEndpoint);
                esbClient.sendSynchronousNotification(
                        EsbConfigurationTypeEnum.CONTROL,
                        inEndpoint,
                        null,
                        null,
                        -1
                );
                // The sleep also follows the last message, so the time after the last send is the
                // interval plus the completion wait.
                Thread.sleep(inTimeBetweenMessagesInMs);
            }

            // After all the messages are sent, wait for the completion time.
            Thread.sleep(inTimeToWaitForCompletionInMs);
            // Only DEBUG messages are counted; they appear because the test raises
            // MuleTestFlowComponent to DEBUG first.
            int actualCompletedTasks = logRecorder.getMessageCount(Level.DEBUG, "Process completed");
            if (actualCompletedTasks != inNumExpectedCompletedTasks) {
                // Recorded rather than thrown so the appender is still removed; the failure is
                // raised by doAssert after the finally block.
                assertionCollector.fail(String.format(INCORRECT_COUNT_TO_S, inNumExpectedCompletedTasks, actualCompletedTasks));
            }
        } finally {
            // Detach so later batches and tests are not recorded by this recorder.
            root.removeAppender(logRecorder);
        }
        // Runs outside the try, after the appender is removed.
        assertionCollector.doAssert(LOGGER);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        try {
            // Stop any CONTROL context left running so the test context loads from a clean state.
            getEsbMuleServerManager().stopMuleContext(EsbConfigurationTypeEnum.CONTROL, true);
            // Node types start in this order; the boolean result is not checked here, and a failed
            // node shows only in the error log.
            loadControlContext(IEciConfiguration.EciNodeType.DEV, IEciConfiguration.EciNodeType.MASTER,
                    IEciConfiguration.EciNodeType.WORKER);
            ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
        } catch (Exception e) {
            // Startup exceptions are not rethrown; the context is stopped and setUp returns
            // normally.
            LogUtils.forceLogAtDebug(LOGGER, "shutting down test CONTROL context");
            getEsbMuleServerManager().stopMuleContext(EsbConfigurationTypeEnum.CONTROL, true);
        }
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        // Stops the CONTROL context after every test, whether or not setUp managed to start it.
        getEsbMuleServerManager().stopMuleContext(EsbConfigurationTypeEnum.CONTROL, true);
    }

    @NotNull
    private static ESBMuleServerManager getEsbMuleServerManager() {
        return (ESBMuleServerManager) Roastery.getBean("esbManager");
    }

    /**
     * Starts one context per node type in order and returns false at the first failure; contexts
     * already started stay running.
     */
    private static boolean loadControlContext(@NotNull IEciConfiguration.EciNodeType... inNodeTypes) {
        ESBMuleServerManager esbMuleServerManager = getEsbMuleServerManager();
        for (IEciConfiguration.EciNodeType nodeType : inNodeTypes) {
            ControlEsbConfigContext newControlEsbConfigContext = createTestControlEsbConfigContext(nodeType, ESBCONFIGFILES_AUTODB_BASE);
            LogUtils.forceLogAtDebug(LOGGER, String.format("testing(nodeType(%s), files(%s))", nodeType, newControlEsbConfigContext.getFilesInClassPath()));
            try {
                esbMuleServerManager.startMuleContextForTesting(newControlEsbConfigContext);
            } catch (Exception e) {
                String throwable = ExceptionUtils.getCaughtThrowableMessage(e, "caught");
                LOGGER.error(String.format(throwable, e));
                return false;
            }
        }

        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(MuleThreadingProfileTests.class);

    private static final String SYNC_TO_ASYNC_MULE_FLOW_ENDPOINT = "vm://processMuleSyncTestFlow";
    private static final String INCORRECT_COUNT_TO_S = "Expected %s tasks to complete, actual count: %s";

    /**
     * Every node type is started from this same file list.
     */
    private static final String[] ESBCONFIGFILES_AUTODB_BASE = {
            "/esb/base/eci-base-common.xml",
            "/esb/base/eci-base-worker.xml",
            "/esb/base/eci-base-master.xml",
            "testdata/esb/autodb/mule-threading-profile-tests.xml"
    };
}
