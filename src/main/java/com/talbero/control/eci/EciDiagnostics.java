/*
 * Exposes ECI diagnostics as an MBean. It offers read-only views of the node's configuration
 * obtained from EciConfigurationHelper, and live status taken from beans looked up by name in
 * PortalApplicationContext. Nothing is cached: each getter fetches its sources anew on every call,
 * so results reflect the state at that moment. init and destroy only log at debug level.
 */
package com.talbero.control.eci;

import com.talbero.carina.diagnostic.management.AbstractCarinaMbean;
import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciAdapterTypes;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.esb.JmsPollingTask;
import com.talbero.control.esb.api.IJmsPollingThreadInitializer;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * ECI Diagnostic Services
 */

public class EciDiagnostics extends AbstractCarinaMbean implements EciDiagnosticsMBean {
    private static final Logger LOGGER = Logger.getLogger(EciDiagnostics.class);

    private static final String MONITOR_DESCRIPTION = "ECI Diagnostic Services";

    /**
     * Accessible constructor for dynamic instantiation
     */
    public EciDiagnostics() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("created");
        }
    }

    public void init() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("init");
        }
    }

    public void destroy() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("destroy");
        }
    }

    @Override
    @NotNull
    public List<String> getEnabledAdapterIds() {
        // This passes through the configuration's enabled filter, so IDs come back in configured
        // order.
        return getEciConfiguration().getEnabledEciAdapterIds();
    }

    @Override
    @NotNull
    public Map<String, Object> getRawEciProperties() {
        // A TreeMap sorts the entries by property name, which keeps the view stable for display.
        final PropertiesAccessor propertiesAccessor = getEciConfiguration().getPropertiesAccessor();
        final Map<String, Object> adapterProperties = new TreeMap<>();
        for (String propertyName : propertiesAccessor.getSubpropertyNames()) {
            adapterProperties.put(propertyName, propertiesAccessor.getRawPropertyValue(propertyName));
        }

        return adapterProperties;
    }

    @Override
    @NotNull
    public Collection<String> getJmsPollingTaskStatus() {
        // The bean is looked up by name on each call; a bean of another type would fail the cast
        // with ClassCastException.
        final IJmsPollingThreadInitializer jmsPollingThreadInitializer = ((IJmsPollingThreadInitializer) PortalApplicationContext.getBean("jmsPollingThreadInitializer"));

        final Collection<String> jmsPollingTaskStatus = new ArrayList<>();
        for (JmsPollingTask jmsPollingTask : jmsPollingThreadInitializer.getRunningTasks()) {
            // Each running task is reported by its toString().
            jmsPollingTaskStatus.add(jmsPollingTask.toString());
        }

        return jmsPollingTaskStatus;
    }

    public String getDescription() {
        return MONITOR_DESCRIPTION;
    }

    /**
     * Utility method to check the status of an adapter
     *
     * @return status of the adapter
     */
    @Override
    public String getEciConnectionStatus(@NotNull final String inEciAdapterId) {
        final IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");
        // The status comes from the eciFacade bean, and its key is what callers see.
        final EciAdapterStatusEnum status = eciFacade.getStatus(inEciAdapterId);
        return status.getKey();
    }

    /**
     * @return {@code false} as soon as any adapter reports one of the listed statuses; {@code true} otherwise
     */
    @Override
    public boolean getEciAdapterConnectionStatus() {
        // The adapter IDs are fetched on every call, for all adapter types.
        final String[] adapterIds = EciConfigurationHelper.getAdapterIds(null, EciAdapterTypes.ALL_ADAPTER_TYPES);
        final IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");

        for (String adapterId : adapterIds) {
            final EciAdapterStatusEnum status = eciFacade.getStatus(adapterId);

            // Only DISCONNECTED and ERROR fail the check; every other status, null included,
            // counts as acceptable. With no adapter IDs the loop does not run and the method
            // returns true.
            if (EciAdapterStatusEnum.DISCONNECTED == status ||
                    EciAdapterStatusEnum.ERROR == status) {
                return false;
            }
        }

        return true;
    }

    @NotNull
    private static IEciConfiguration getEciConfiguration() {
        // The configuration is fetched anew on every call rather than held in a field.
        return EciConfigurationHelper.getEciConfiguration();
    }
}
