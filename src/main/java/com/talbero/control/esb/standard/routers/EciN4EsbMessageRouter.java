/*
 * Supplies the inherited router with a forwarder that sends each routed message map as a
 * synchronous notification through the "esbClient" bean, tagged with the configuration type fixed
 * at construction. Type lookup, strategy choice and failure handling all stay in the parent; only
 * delivery is defined here.
 */
package com.talbero.control.esb.standard.routers;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.control.esb.api.IPayloadForwarder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;

import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specialization of ECI ESB message router utilizing the N4 ESBClient. Receives a configuration type and delivers
 * routed messages as synchronous notifications through the underlying ESB client.
 */
public class EciN4EsbMessageRouter extends EciEsbMessageRouter {
	private static final Category LOGGER = Logger.getLogger(EciN4EsbMessageRouter.class);

	public EciN4EsbMessageRouter(@NotNull EsbConfigurationTypeEnum inEsbConfigurationTypeEnum,
	                             @NotNull Map<String, IEciEsbMessageDeliveryStrategy> inEciMessageDeliveryStrategyMap) {
		// The forwarder is built by a static helper because no instance member can be used before
		// the super constructor call.
		super(getN4EsbMessageRouter(inEsbConfigurationTypeEnum), inEciMessageDeliveryStrategyMap);
	}

	@NotNull
	private static IPayloadForwarder<String, Map<String, Object>> getN4EsbMessageRouter(@NotNull final EsbConfigurationTypeEnum
			                                                                                    inEsbConfigurationTypeEnum) {
		return new IPayloadForwarder<String, Map<String, Object>>() {
			@Nullable
			@Override
			public Object forwardPayload(@NotNull String inEsbEndpointAddress, @Nullable Map<String, Object> inEciMessageMap) {
				// The client is fetched from the Roastery on every delivery and not cached in the
				// forwarder.
				final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");

				// The guard skips formatting the whole message map when debug logging is off.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("delivering ECI message to context(%s), endpoint(%s): %s",
					                           inEsbConfigurationTypeEnum, inEsbEndpointAddress, inEciMessageMap));
				}

				return esbClient.sendSynchronousNotification(inEsbConfigurationTypeEnum,
				                                             inEsbEndpointAddress,
				                                             inEciMessageMap);
			}
		};
	}
}
