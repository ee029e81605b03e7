package com.talbero.control.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

/**
 * Loads the job step configurations that the system provides, creating or updating each one.
 */
public interface IJobStepConfigurationSystemLoader {

    /**
     * Loads all system provided job step configurations. Failures go into the message collector.
     */
    void loadAllSystemProvidedJobStepConfigurations(UserContext inUserContext, MessageCollector inMessageCollector);
}
