/*
 * Simulates ESB calls without a bus by logging each call at forced info level. Overloads with
 * fewer arguments pass null message properties and, for the synchronous path, a -1 timeout down to
 * the fullest overload, which logs and hands the payload straight back. Dispatch calls only log.
 * No state is kept besides the static logger, so calls can come in any order.
 */
package com.talbero.control.esb;

import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.util.LogUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ultra-simple implementation of the IESBClient in order to
 * simulate ESB calls without any actual ESB infrastructure
 * present.
 */
public class MockEsbClient implements IESBClient {

    //
    // This class only logs the calls it receives.
    //

    @Override
    @Nullable
    @Deprecated
    public Object sendSynchronousNotification(@NotNull EsbConfigurationTypeEnum inEsbContext, @NotNull String inDestination, @Nullable Object inPayload) {
        return sendSynchronousNotification(inEsbContext, inDestination, inPayload, null);
    }

    @Override
    public Object sendSynchronousNotification(@NotNull EsbConfigurationTypeEnum inEsbContext, @NotNull String inDestination, @Nullable Object inPayload, @Nullable Map inMsgProperties) {
        // The -1 timeout is only written to the log here; nothing waits on it.
        return sendSynchronousNotification(inEsbContext, inDestination, inPayload, inMsgProperties, -1);
    }

    @Override
    @Nullable
    public Object sendSynchronousNotification(@NotNull EsbConfigurationTypeEnum inEsbContext, @NotNull String inDestination, @Nullable Object inPayload, @Nullable Map inMsgProperties, int inEventTimeout) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("sendSynchronousNotification(%s,%s,%s,%s,%s)", inEsbContext, inDestination, inPayload, inMsgProperties, inEventTimeout));
        // Returning the payload unchanged gives callers that read a reply a result, as if the ESB
        // had answered with the same object.
        return inPayload;
    }

    public void dispatchNotification(EsbConfigurationTypeEnum inEsbContext, String inDestination, Object inPayload) {
        dispatchNotification(inEsbContext, inDestination, inPayload, null);
    }

    public void dispatchNotification(EsbConfigurationTypeEnum inEsbContext, String inDestination, Object inPayload, Map inMsgProperties) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("dispatchNotification(%s,%s,%s,%s)", inEsbContext, inDestination, inPayload, inMsgProperties));
    }

    private static final Logger LOGGER = Logger.getLogger(MockEsbClient.class);
}
