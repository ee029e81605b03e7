/*
 * Adapts a ForwardingJmsPollingTask into a Runnable that hands each polled JMS message to a
 * Boolean processor function. The constructor wraps the processor in a delegate that the
 * forwarding task calls once per message. run and stop simply forward to that task, so its
 * lifecycle governs this one. Each message flows from the delegate to innerApply and then to the
 * processor. Any Exception raised along that path is logged rather than propagated out of the
 * delegate.
 */
package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsBrokerAdapter;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

import javax.jms.JMSException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of Runnable{@link #run()} that polls a JMS queue through a {@link ForwardingJmsPollingTask} and
 * passes each received JMS message to a processor function.
 */
public class JmsPollingTask implements Runnable {

    /**
     * The message property name that specifies which ESB service the message is destined for.
     */
    public static final String PARAM_DESTINATION_ESB_SERVICE = "paramDestinationService";

    /**
     * Constructor with configuration from bean configuration
     */
    public JmsPollingTask(@NotNull final IJmsBrokerAdapter inJmsBrokerAdapter,
                          @NotNull final String inQueueName,
                          @NotNull final String inConnectionId,
                          @Nullable final String inInDefaultEsbEndpoint,
                          final boolean inTransacted,
                          @NotNull final EsbConfigurationTypeEnum inEsbContext,
                          @NotNull final IESBClient inEsbClient,
                          final boolean inEsbWaitForSystemReady) {
        // Chains to the full constructor with an EciJmsMuleProcessor built from the same default
        // endpoint, so both constructors wire the task identically apart from the processor.
        this(inJmsBrokerAdapter, inQueueName, inConnectionId, inInDefaultEsbEndpoint, inTransacted, inEsbContext,
                inEsbClient, inEsbWaitForSystemReady, new EciJmsMuleProcessor(inInDefaultEsbEndpoint));
    }

    /**
     * Constructor with configuration from bean configuration. Allows additional processor function.
     */
    @SuppressWarnings("WeakerAccess")
    public JmsPollingTask(@NotNull final IJmsBrokerAdapter inJmsBrokerAdapter,
                          @NotNull final String inQueueName,
                          @NotNull final String inConnectionId,
                          @Nullable final String inInDefaultEsbEndpoint,
                          final boolean inTransacted,
                          @NotNull final EsbConfigurationTypeEnum inEsbContext,
                          @NotNull final IESBClient inEsbClient,
                          final boolean inEsbWaitForSystemReady,
                          @NotNull final Function<IJmsMessageData, Boolean> inProcessor) {

        _esbClient = inEsbClient;
        _esbContext = inEsbContext;
        _defaultEsbEndpoint = inInDefaultEsbEndpoint;
        _processor = inProcessor;

        // The delegate's type returns Void, so the forwarding task receives null for every message
        // whatever the processor answers.
        final Function<IJmsMessageData, Void> jmsMessageForwardingDelegate = new Function<IJmsMessageData, Void>() {
            @Override
            public Void apply(@Nullable final IJmsMessageData inJmsMessageData) {
                try {
                    innerApply(inJmsMessageData);
                } catch (Exception e) {
                    // Catching Exception keeps a failing message from escaping the delegate;
                    // Errors are not caught here and still propagate.
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, String.format("detected while sending JMS message(%s)", inJmsMessageData)), e);
                }
                return null;
            }
        };

        // The forwarding task owns the connection and queue polling; this object keeps only the
        // reference so run, stop and toString can delegate to it.
        _forwardingJmsPollingTask = new ForwardingJmsPollingTask(
                jmsMessageForwardingDelegate,
                inConnectionId,
                inQueueName,
                inJmsBrokerAdapter,
                inTransacted,
                1,
                inEsbWaitForSystemReady);
    }

    @NotNull
    @Override
    public String toString() {
        // The identity shown comes entirely from the forwarding task's description, prefixed with
        // the runtime class name, so subclasses report their own name.
        return String.format("%s(%s)", this.getClass().getSimpleName(), _forwardingJmsPollingTask.getDescription());
    }

    @Override
    public void run() {
        _forwardingJmsPollingTask.run();
    }

    /**
     * Worker method to stop this task.
     *
     * @see ForwardingJmsPollingTask#stop()
     */
    public void stop() {
        _forwardingJmsPollingTask.stop();
    }

    /**
     * Passes a received JMS message to the processor function.
     *
     * @throws JMSException if detected processing JMS message data
     * @throws IOException  if detected in ESB subsystem
     */
    private boolean innerApply(@Nullable final IJmsMessageData inJmsMessageData) throws JMSException, IOException {

        // Messages are assumed non-null; with assertions disabled a null fails on the next line
        // with a NullPointerException, which the delegate's catch then logs.
        assert(inJmsMessageData != null);
        final Map<String, Object> esbMessageProperties = inJmsMessageData.getProperties();
        final Object esbPayload = inJmsMessageData.getPayload();
        // A null property map is tolerated and yields a null destination; the destination is read
        // only for the debug log below and is not passed on separately.
        final Object messageDestinationEsbService = (esbMessageProperties == null) ? null : esbMessageProperties.get(PARAM_DESTINATION_ESB_SERVICE);

        if (LOGGER.isDebugEnabled()) {
            final String groupId = inJmsMessageData.getGroupId();
            LOGGER.debug(String.format("received(groupId(%s),payload(%s),esbServiceToUse(%s))", groupId, esbPayload, messageDestinationEsbService));
        }

        // The processor receives the whole message data rather than the extracted properties or
        // payload, so any use of the destination service property is up to it.
        return _processor.apply(inJmsMessageData);
    }

    /**
     * Constant
     */
    private static final Logger LOGGER = Logger.getLogger(JmsPollingTask.class);

    /**
     * Data members
     */
    @Nullable
    private final String _defaultEsbEndpoint;    // default ESB endpoint
    @NotNull
    private final EsbConfigurationTypeEnum _esbContext;     // ESB configuration context
    @NotNull
    private final IESBClient _esbClient;         // client to access the ESB
    @NotNull
    private final ForwardingJmsPollingTask _forwardingJmsPollingTask;
    /**
     * Called once per received message; its Boolean result is returned by innerApply.
     */
    @NotNull
    private final Function<IJmsMessageData, Boolean> _processor;
}
