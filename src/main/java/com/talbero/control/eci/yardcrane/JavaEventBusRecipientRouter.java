/*
 * Forwards each bus event to every yard crane message processor bean, but only when the yardcrane
 * adapter type is enabled. The enabled adapter types and the bean factory are fixed at
 * construction, either read from ECI configuration and the portal application context or passed in
 * directly.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.yardcrane.api.IYardCraneMessageProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Router to partition event bus traffic by appropriate recipient
 */
public class JavaEventBusRecipientRouter {

    private static final Logger LOGGER = Logger.getLogger(JavaEventBusRecipientRouter.class);

    public static final String BEAN_ID = "javaEventBusRecipientRouter";


    private final List<String> _enabledEciAdapterTypes;
    private final ListableBeanFactory _listableBeanFactory;

    public JavaEventBusRecipientRouter() {
        // The adapter list is read once here, so a later configuration change does not reach an
        // existing router.
        _enabledEciAdapterTypes = EciConfigurationHelper.getEnabledEciAdapterTypes();
        _listableBeanFactory = PortalApplicationContext.getBeanFactory();
    }

    /**
     * Takes both dependencies from the caller instead of from global configuration and the portal
     * context.
     */
    public JavaEventBusRecipientRouter(final List<String> inEnabledEciAdapterTypes,
                                       final ListableBeanFactory inListableBeanFactory) {
        _enabledEciAdapterTypes = inEnabledEciAdapterTypes;
        _listableBeanFactory = inListableBeanFactory;
    }

    /**
     * Hands the event to every yard crane message processor bean when the yardcrane adapter is enabled
     * @param inBusEvent : Input event
     */
    public void processEvent(final IBusEvent inBusEvent) {

        if (_enabledEciAdapterTypes.contains("yardcrane")) {
            // Bean names are looked up on every event, and each matching bean receives the same
            // event in the order the factory returns the names; an exception from one processor
            // ends the loop before later ones run.
            final String[] yardCraneCollectionBeans = _listableBeanFactory.getBeanNamesForType(IYardCraneMessageProcessor.class);
            for (String beanEntry : yardCraneCollectionBeans) {
                Object ycBean = _listableBeanFactory.getBean(beanEntry);
                if (ycBean instanceof IYardCraneMessageProcessor) {
                    final IYardCraneMessageProcessor yardCraneMessageProcessor = (IYardCraneMessageProcessor) ycBean;
                    LOGGER.info("The event will be processed by :" + ycBean);
                    yardCraneMessageProcessor.processMessage(inBusEvent);
                }
            }
        }
    }
}
