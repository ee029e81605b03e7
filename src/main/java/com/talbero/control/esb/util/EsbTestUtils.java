package com.talbero.control.esb.util;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.EciEsbConfigContext;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.IMatcher;
import com.talbero.control.util.Invokable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.esb.server.configuration.DefaultESBConfigContext;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Utility class for testing
 */
public final class EsbTestUtils {

    /**
     * Gets a blocking queue of messages that fulfill a criteria which are not already send.
     *  NOTE: messages that were sent in the past will not be included.
     *
     * @param inOutTestComponent component configured in mule context
     * @param inEventMatcher matcher that tests criteria for events
     * @return queue of messages will be filled as events are received
     */
    public static BlockingQueue<IBusEvent> getFutureEventBlockingQueue(@NotNull final MuleTestComponent inOutTestComponent, @NotNull final IMatcher inEventMatcher) {
        // The queue is unbounded and is filled by the callback registered next. Only events
        // received after registration are collected.
        BlockingQueue<IBusEvent> blockingQueue = new LinkedBlockingQueue<>();
        inOutTestComponent.addEventCallback(newFutureEventCallback(blockingQueue, inEventMatcher));

        return blockingQueue;
    }


    /**
     * @param inEsbConfigurationTypeEnum specifies cache or event bus context.
     * @return true if muleContext is started.
     */
    public static boolean isEsbContextActive(@NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {

        IESBManager esbMuleServerManager = (IESBManager) Roastery.getBean("esbManager");
        // Any state other than FALSE counts as active, so an undetermined state is reported as
        // active.
        boolean esbContextActiveFlag = !BooleanTriStateEnum.FALSE.equals(esbMuleServerManager.isContextStarted(inEsbConfigurationTypeEnum));

        LogUtils.forceLogAtInfo(LOGGER, String.format("ESB context(%s) is currently(%s)", inEsbConfigurationTypeEnum, esbContextActiveFlag ? "active" : "inactive"));
        return esbContextActiveFlag;
    }

    /**
     * Starts an ECI ESB context for testing with the given files loaded from the class path.
     *
     * @param inEsbConfigurationTypeEnum specifies cache or event bus context.
     * @param inClassPathFilesToLoad files specifying modifications to default context
     * @throws BizViolation
     */
    public static void startTestEsbContextWithFiles(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum, @NotNull String... inClassPathFilesToLoad) throws BizViolation {

        // The context is built from the current ECI configuration. The class-path files are
        // applied as modifications on top of it.
        final DefaultESBConfigContext esbConfigContext = new EciEsbConfigContext(EciConfigurationHelper.getEciConfiguration());
        esbConfigContext.setFilesInClassPath(Arrays.asList(inClassPathFilesToLoad));
        esbConfigContext.setConfigurationTypeEnum(inEsbConfigurationTypeEnum);
        // The cast requires the "esbManager" bean to be an ESBMuleServerManager; any other type
        // throws ClassCastException.
        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager) Roastery.getBean("esbManager");
        esbMuleServerManager.startMuleContextForTesting(esbConfigContext);

    }

    /**
     * @param inEsbConfigurationTypeEnum stop event bus for cache or event bus context.
     */
    public static void stopEsbContext(@NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {

        IESBManager esbMuleServerManager = (IESBManager) Roastery.getBean("esbManager");

        LogUtils.forceLogAtInfo(LOGGER, String.format("stopping ESB context(%s)", inEsbConfigurationTypeEnum));
        esbMuleServerManager.stopMuleContext(inEsbConfigurationTypeEnum, true);
    }


    /**
     * gets the test component used for testing
     *
     * @param inEsbConfigurationTypeEnum specifies cache or event bus context.
     * @param inTestComponentBeanId name of test component configured in mule context.
     * @return mule test component
     */
    @NotNull
    public static MuleTestComponent getTestComponent(@NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum, @NotNull final String inTestComponentBeanId) {
        return ControlEsbUtil.getEsbBean(MuleTestComponent.class, inEsbConfigurationTypeEnum, inTestComponentBeanId);
    }

    /**
     * For test case reconfigures the ESB context and waits for it to restart.
     *
     * @param inEsbConfigurationTypeEnum  The EventBus or Cache method being started
     * @param inEsbContextConfigurator    optional configurator invoked while the context is stopped
     * @throws com.talbero.framework.util.BizViolation
     *          if error occurs.
     */
    public static void reconfigureAndWaitForEsbContext(@NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
                                                       @Nullable final Invokable<Void> inEsbContextConfigurator) throws BizViolation {

        // The order matters: stop, run the configurator while stopped, start, then wait. This way
        // the configurator's changes are in place when the context starts.
        stopEsbContext(inEsbConfigurationTypeEnum);

        if (inEsbContextConfigurator != null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("invoking esbContextConfigurator(%s)", inEsbContextConfigurator));
            inEsbContextConfigurator.invoke();
        }

        IESBManager esbMuleServerManager = (IESBManager) Roastery.getBean("esbManager");

        LogUtils.forceLogAtInfo(LOGGER, String.format("starting muleContext(%s)", inEsbConfigurationTypeEnum));
        // Starting is not awaited here. The wait below blocks until the context runs or times out.
        esbMuleServerManager.startMuleContext(inEsbConfigurationTypeEnum, false);

        try {
            ControlEsbUtil.waitForEsbContextToStart(inEsbConfigurationTypeEnum);
        } catch (InterruptedException|TimeoutException exception) {
            String complaint = ExceptionUtils.getCaughtThrowableMessage(
                exception, "exception encountered while waiting for the Event Bus to start");
            LOGGER.error(complaint, exception);

            throw BizViolation.create(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, null, complaint);
        }
        LogUtils.forceLogAtInfo(LOGGER, String.format("started muleContext(%s)", inEsbConfigurationTypeEnum));

    }

    /**
     * Re-instantiates a clean MuleContext but with Automation features enabled.
     *
     * @throws BizViolation if any errors occur.
     */
    public static void startEventBusContextForAutomationFeatures() throws BizViolation {

        // Runs with the event bus stopped; returns null because the result type is Void.
        reconfigureAndWaitForEsbContext(EsbConfigurationTypeEnum.EVENT_BUS, new Invokable<Void>() {
            @Override
            @Nullable
            public Void invoke() throws BizFailure {
                AutomationTestUtils.enableAutomationFeatures();

                return null;
            }
        });
    }

    /**
     * Re-instantiates a clean MuleContext with Automation features disabled and only the ECI flows enabled.
     *
     * @throws BizViolation if any errors occur.
     */
    public static void startEventBusContextForEciOnly() throws BizViolation {


        // Automation features are disabled before the ECI flows are enabled, and both happen while
        // the context is stopped.
        reconfigureAndWaitForEsbContext(EsbConfigurationTypeEnum.EVENT_BUS, new Invokable<Void>() {
            @Override
            @Nullable
            public Void invoke() throws BizFailure {
                AutomationTestUtils.disableAutomationFeatures();

                AutomationTestUtils.enableEciFlows();

                return null;
            }
        });
    }

    /**
     * Re-instantiates the EVENT_BUS context with Automation features disabled and only the work flows enabled.
     *
     * @throws BizViolation if any error occurs.
     */
    public static void startEventBusContextForWorkflowsOnly() throws BizViolation {

        // Automation features are disabled before the work flows are enabled, and both happen
        // while the context is stopped.
        reconfigureAndWaitForEsbContext(EsbConfigurationTypeEnum.EVENT_BUS, new Invokable<Void>() {
            @Override
            @Nullable
            public Void invoke() throws BizFailure {
                AutomationTestUtils.disableAutomationFeatures();

                AutomationTestUtils.enableWorkFlows();

                return null;
            }
        });
    }


    /**
     * Gets a callback that adds to a collection of messages received to evaluate
     * only messages received after callback is created
     *
     * @param inOutMatchingEvents collection the matching events are added to
     * @param inBusEventMatcher tests for a match
     * @return callback collecting the matching events
     */
    @NotNull
    private static EventCallback newFutureEventCallback(@NotNull final Collection<IBusEvent> inOutMatchingEvents, @NotNull final IMatcher inBusEventMatcher) {

        // The callback runs for every message the test component receives; events the matcher
        // rejects are dropped.
        return new EventCallback() {

            @SuppressWarnings("RedundantCast")
            public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {

                MuleMessage message = inContext.getMessage();

                LogUtils.forceLogAtInfo(LOGGER, String.format("received(%s)", message.getPayloadForLogging()));
                Object payload = message.getPayload();
                // The assert is checked only when assertions are enabled. Otherwise a payload that
                // is not an IBusEvent fails at the cast with ClassCastException.
                assert payload instanceof IBusEvent;
                IBusEvent busEvent = (IBusEvent) payload;

                if (inBusEventMatcher.isMatch(busEvent)) {
                    LogUtils.forceLogAtInfo(LOGGER, String.format("collected(%s)", busEvent));
                    inOutMatchingEvents.add(busEvent);
                }
            }
        };
    }

    /**
     * Static utility class; it is never instantiated.
     */
    private EsbTestUtils() {
    }

    private static final Logger LOGGER = Logger.getLogger(EsbTestUtils.class);

}
