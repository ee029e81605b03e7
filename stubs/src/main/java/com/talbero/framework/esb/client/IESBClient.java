package com.talbero.framework.esb.client;

import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/** Stand-in for the host platform's ESB client: only what this module calls and implements. */
public interface IESBClient {

    /** Sends a payload and waits for the reply. */
    @Nullable
    @Deprecated
    Object sendSynchronousNotification(@NotNull EsbConfigurationTypeEnum inEsbContext, @NotNull String inDestination, @Nullable Object inPayload);

    /** Sends a payload with message properties and waits for the reply. */
    Object sendSynchronousNotification(@NotNull EsbConfigurationTypeEnum inEsbContext, @NotNull String inDestination, @Nullable Object inPayload,
                                       @Nullable Map inMsgProperties);

    /** Sends a payload with message properties and waits at most the given time for the reply. */
    @Nullable
    Object sendSynchronousNotification(@NotNull EsbConfigurationTypeEnum inEsbContext, @NotNull String inDestination, @Nullable Object inPayload,
                                       @Nullable Map inMsgProperties, int inEventTimeout);

    /** Sends a payload without waiting. */
    void dispatchNotification(EsbConfigurationTypeEnum inEsbContext, String inDestination, Object inPayload);

    /** Sends a payload with message properties without waiting. */
    void dispatchNotification(EsbConfigurationTypeEnum inEsbContext, String inDestination, Object inPayload, Map inMsgProperties);
}
