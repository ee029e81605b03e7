package com.talbero.control.esb;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.LogUtils;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code ControlEsbUtil} is a utility class intended only for CONTROL ESB purposes; only CONTROL ESB-focused code
 * would be expected to call its methods.
 */
public final class ControlEsbUtil {

    /**
     * Specifies the maximum number of milliseconds to wait for a particular ESB to initialize its Spring context.
     */
    public static final long MAX_CONTEXTSTARTWAIT_MILLIS = 1 * 60 * 1000;

    /**
     * Specifies the number of milliseconds to wait between polls when waiting for an ESB Spring context to initialize.
     */
    public static final long POLL_CONTEXTSTARTWAIT_MILLIS = 1000;

    /**
     * Logger shared by the static helpers of this class.
     */
    private static final Logger LOGGER = Logger.getLogger(ControlEsbUtil.class);

    /**
     * Payload strings of this length or longer are cut in printableJmsMessagePayload.
     */
    private static final int MAXLEN_PRINTABLE_JMS_PAYLOAD = 256;

    /**
     * Returns the ESB Bean in the specified context with the specified ID. This is simply a cast-safe mechanism of
     * retrieving an ESB bean by id, which are those found in Spring configuration files. The behavior is identical to
     * {@link ESBServerHelper#getBean(EsbConfigurationTypeEnum, String)}.
     *
     * @param <C>                      the desired type of the ESB bean
     * @param inEsbBeanClass           (must be non-{@code null})
     * @return the ESB bean
     * @throws IllegalStateException if the retrieved bean is not of type {@code inEsbBeanClass}
     */
    @NotNull
    public static <C> C getEsbBean(@NotNull Class<C> inEsbBeanClass, @NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
                                   @NotNull String inEsbBeanId) throws IllegalStateException {
        Object esbBeanObject = ESBServerHelper.getBean(inEsbConfigurationTypeEnum, inEsbBeanId);
        // isInstance is false for null, so a missing bean throws IllegalStateException and null is
        // never returned.
        if (inEsbBeanClass.isInstance(esbBeanObject) == false) {
            String complaint = String.format("unable to retrieve ESB bean(%s) from context(%s); expected(%s), found(%s)",
                                             inEsbBeanId, inEsbConfigurationTypeEnum, inEsbBeanClass, (esbBeanObject == null ? null : esbBeanObject.getClass()));
            throw new IllegalStateException(complaint);
        }
        return (C) esbBeanObject; // shouldn't get ClassCastException because we just checked the class property
    }

    /**
     * Waits until the specified ESB spring context has initialized fully. or until {@link ControlEsbUtil#MAX_CONTEXTSTARTWAIT_MILLIS}
     * elapses (whichever occurs first).
     *
     * @param inEsbConfigurationTypeEnum (must be non-{@code null})
     * @throws TimeoutException if the context has not started in time
     * @see #waitForEsbContextToStart(EsbConfigurationTypeEnum, long)
     */
    public static void waitForEsbContextToStart(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum)
        throws InterruptedException, TimeoutException {
        // Uses the default limit of 60,000 ms.
        waitForEsbContextToStart(inEsbConfigurationTypeEnum, MAX_CONTEXTSTARTWAIT_MILLIS);
    }

    /**
     * Waits until the specified ESB spring context has initialized fully. or until {@code inMaxWaitMillis}
     * elapses (whichever occurs first).
     *
     * @param inEsbConfigurationTypeEnum (must be non-{@code null})
     * @throws TimeoutException if the context has not started in time
     */
    public static void waitForEsbContextToStart(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
                                                long inMaxWaitMillis) throws InterruptedException, TimeoutException {

        IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");

        // The deadline is fixed once, from the wall clock.
        long timeoutTime = System.currentTimeMillis() + inMaxWaitMillis;

        for (;;) {
            // Only TRUE ends the wait; any other state keeps polling. The state is checked before
            // the deadline, so a zero or negative limit still returns if the context has already
            // started.
            if (BooleanTriStateEnum.TRUE.equals(esbManager.isContextStarted(inEsbConfigurationTypeEnum))) {
                return;
            }
            long waitTimeToGo = timeoutTime - System.currentTimeMillis();
            if (waitTimeToGo <= 0) {
                throw new TimeoutException(String.format("context(%s) not initialized", inEsbConfigurationTypeEnum.getName()));
            }
            LogUtils.forceLogAtInfo(LOGGER,
                                    String.format("waiting for ESB context(%s) to initialize...", inEsbConfigurationTypeEnum.getName()));
            // Sleep is capped by the time left. With 300 ms remaining it sleeps 300 ms rather than
            // 1000, so the last check lands at the deadline. An interrupt ends the wait with
            // InterruptedException.
            Thread.sleep(Math.min(POLL_CONTEXTSTARTWAIT_MILLIS, waitTimeToGo));
        }
    }

    /**
     * Logs the given Bus Event, prefixed by the given reason, if the priority is enabled.
     *
     * @param inLogger - The logger to write to
     * @param inPrio - The priority to log at
     * @param inEvent - Instance of a BusEvent; nothing is logged if {@code null}
     * @param inReason - Text written before the event
     */
    public static void logBusEvent(@NotNull Logger inLogger, @NotNull Priority inPrio, @Nullable IBusEvent inEvent, @Nullable String inReason) {
        // A null event logs nothing, even when the priority is enabled.
        if (inEvent == null) {
            return;
        }
        if (inLogger.isEnabledFor(inPrio)) {
            // A null reason leaves the text starting with " [".
            StringBuilder sb = new StringBuilder(inReason == null ? "" : inReason);
            sb.append(" [").append(inEvent).append("]");
            inLogger.log(inPrio, sb.toString());
        }
    }

    /**
     * Given a message payload (of any type), returns either its {@link Object#toString()} method or an abbreviated variant thereof
     * (if the actual payload exceeds {@link #MAXLEN_PRINTABLE_JMS_PAYLOAD}).
     */
    @Nullable
    public static String printableJmsMessagePayload(@Nullable Object inJmsMessagePayload) {
        if (inJmsMessagePayload == null) {
            return null;
        }
        String simpleStringToReturn = inJmsMessagePayload.toString();
        int length = simpleStringToReturn.length();

        // Length is in UTF-16 chars. A 300-char payload returns the first 256 plus "
        // [...truncated; actual length=300]". Exactly 256 chars takes the else branch: all of it
        // is kept and the suffix is still appended.
        if(length < MAXLEN_PRINTABLE_JMS_PAYLOAD) {
            return simpleStringToReturn;
        } else {
            return simpleStringToReturn.substring(0, MAXLEN_PRINTABLE_JMS_PAYLOAD) + String.format(" [...truncated; actual length=%s]", length);
        }
    }

    // cannot instantiate
    private ControlEsbUtil() {
    }

}
