/*
 * Binds the generic ECI router to delivery through the platform ESB client. Each routed map is
 * sent as a synchronous notification in the ESB configuration context given at construction, and
 * the client's reply becomes processMap's return value.
 */
package com.talbero.control.esb;

import com.talbero.control.eci.api.IMapRouter;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciN4EsbMessageRouter extends EciEsbMessageRouter {

    public EciN4EsbMessageRouter(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum, @NotNull Map<String, IEciEsbMessageDeliveryStrategy> inEciMessageDeliveryStrategyMap) {
        // The delivery router is built in a static helper because it is a constructor argument to
        // super and so cannot use instance state.
        super(getN4EsbMessageRouter(inEsbConfigurationTypeEnum), inEciMessageDeliveryStrategyMap);
    }

    @NotNull
    private static IMapRouter<String> getN4EsbMessageRouter(@NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {
        return new IMapRouter<String>() {
            @Override
            @Nullable
            public Object routeMap(@NotNull String inEsbEndpointAddress, @NotNull Map<String, Object> inEciMessageMap) {
                // The client bean is fetched on every routing call rather than once at
                // construction.
                IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
                LOGGER.debug(String.format("delivering ECI message to context(%s), endpoint(%s): %s", inEsbConfigurationTypeEnum, inEsbEndpointAddress, inEciMessageMap));
                return esbClient.sendSynchronousNotification(inEsbConfigurationTypeEnum, inEsbEndpointAddress, inEciMessageMap);
            }
        };
    }

    private static final Logger LOGGER = Logger.getLogger(EciN4EsbMessageRouter.class);

}
