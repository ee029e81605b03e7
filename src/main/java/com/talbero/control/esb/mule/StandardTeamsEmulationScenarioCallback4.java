/*
 * Mule test callback that passes each received map payload to a TEAMS emulation order processor.
 * Any other payload, including null, is logged as a warning and dropped without an exception. The
 * processor is created on first use and stored in the shared EciEmulationContext, and later events
 * reuse it. Its response factory routes replies according to the ESB configuration type that is
 * active when the processor is created.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.eci.teams.TeamsEciEmulationOrderProcessor;
import com.talbero.control.eci.teams.TeamsEmulationEciMessageRouter;
import com.talbero.control.eci.teams.emulation.TeamsEmulationOrderResponseFactory;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.LogUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 * Mule event callback that hands map payloads to the TEAMS emulation order processor.
 */
public class StandardTeamsEmulationScenarioCallback4 implements EventCallback {
    public StandardTeamsEmulationScenarioCallback4(@NotNull EciEmulationContext inEciEmulationContext) {
        _eciEmulationContext = inEciEmulationContext;
    }

    /**
     * @see org.mule.tck.functional.EventCallback#eventReceived(MuleEventContext, Object)
     */
    @Override
    public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
        final Object messagePayload = inContext.getMessage().getPayload();
        LOGGER.debug("getStandardScenarioHandler received: " + messagePayload);
        // A payload that is not a map is not treated as an error here. It only produces a warning,
        // so the Mule event completes normally.
        if (messagePayload instanceof Map) {
            getEciEmulationOrderProcessor().processMap((Map<String,Object>) messagePayload);
        } else {
            // For a null payload the description stays null, so the warning reads "ignored: null"
            // instead of naming a class.
            final String payloadDescription = (messagePayload == null)? null: String.format("class=%s", messagePayload.getClass().getName());
            LOGGER.warn(String.format("unexpected ECI message payload ignored: %s", payloadDescription));
        }
    }

    @NotNull
    private IEciMapProcessor<Object> getEciEmulationOrderProcessor() {
        // The check and the install both happen under the context's lock, so two concurrent events
        // cannot each build and store a separate processor.
        synchronized (_eciEmulationContext) {
            IEciMapProcessor<Object> currentEmulationOrderProcessor = _eciEmulationContext.getEciEmulationOrderProcessor();
            if (currentEmulationOrderProcessor != null) {
                return currentEmulationOrderProcessor;
            }
            // The configuration type is read only when a processor is first built. Once a
            // processor is cached, a later change to the active type does not affect this method's
            // result.
            final EsbConfigurationTypeEnum esbConfigurationTypeEnum = _eciEmulationContext.getActiveEsbConfigurationTypeEnum();
            final IEciEmulationResponseFactory eciEmulationOrderResponseFactory = new TeamsEmulationOrderResponseFactory(
                    _eciEmulationContext, new TeamsEmulationEciMessageRouter(esbConfigurationTypeEnum));
            final EciEmulationOrderProcessor newEciEmulationOrderProcessor =
                    new TeamsEciEmulationOrderProcessor(eciEmulationOrderResponseFactory);
            // Storing the processor in the context makes every later call take the early-return
            // path above.
            _eciEmulationContext.setEciEmulationOrderProcessor(newEciEmulationOrderProcessor);
            LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s)", newEciEmulationOrderProcessor));
            return newEciEmulationOrderProcessor;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(StandardTeamsEmulationScenarioCallback4.class);

    private final EciEmulationContext _eciEmulationContext;
}
