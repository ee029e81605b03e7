package com.talbero.control.portal.service;

import com.talbero.control.portal.IJobStepConfigurationSystemLoader;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.context.server.IServerConfig;
import com.talbero.framework.portal.context.server.service.AbstractLifecycleService;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

/**
 * Loads the system provided job step configurations on portal startup.
 */
public class JobStepConfigurationLifecycleService extends AbstractLifecycleService {

    /**
     * Returns false so that startup continues even if loading of the system provided configurations fails.
     *
     * @return false
     */
    public boolean abortOnInitError() {
        return false;
    }

    /**
     * Creates system provided job step configurations.
     *
     * @param inConfig server configuration
     */
    @Override
    public void initialize(IServerConfig inConfig) {
        loadSystemProvidedJobStepConfigurations(inConfig);
    }

    /**
     * Loads the system provided job step configurations and logs any errors.
     *
     * @param inConfig server configuration
     */
    private void loadSystemProvidedJobStepConfigurations(IServerConfig inConfig) {
        // Runs as the plain system user, not under a scoped context as the crane slot loader does.
        UserContext uc = UserContextUtils.getSystemUserContext();
        MessageCollector mcoll = MessageCollectorFactory.createMessageCollector();

        IJobStepConfigurationSystemLoader systemConfigurationsLoader = (IJobStepConfigurationSystemLoader) PortalApplicationContext.getBean("jobStepConfigurationSystemLoader");

        systemConfigurationsLoader.loadAllSystemProvidedJobStepConfigurations(uc, mcoll);

        // An empty collector means the load succeeded, so nothing is logged.
        if (!mcoll.containsMessage()) {
            return;
        }

        // Errors go to the startup log with an administrator notice. Because abortOnInitError is
        // false, they do not stop startup.
        logStartupMessages(inConfig, uc, "Loading of system provided Job step configurations has some errors: ", "Please notify your System administrator.", mcoll);
    }

}
