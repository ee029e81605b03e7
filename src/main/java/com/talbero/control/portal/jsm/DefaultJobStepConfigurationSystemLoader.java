/*
 * Loads every system-provided job step configuration bean visible from the portal bean factory,
 * ancestors included, and passes each in turn to the inherited create-or-update step.
 */
package com.talbero.control.portal.jsm;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.log4j.Logger;

public class DefaultJobStepConfigurationSystemLoader extends AbstractJobStepConfigurationSystemLoader {
    
    @Override
    public void loadAllSystemProvidedJobStepConfigurations(UserContext inUserContext, MessageCollector inMessageCollector) {
        String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors(PortalApplicationContext.getBeanFactory(), SystemProvidedJobStepConfiguration.class);
        for (String bean : beanNames) {
            SystemProvidedJobStepConfiguration jobStepConfiguration = (SystemProvidedJobStepConfiguration) PortalApplicationContext.getBean(bean);
            LOGGER.info("Loading system provided job step configuration bean " + bean + "...");
            // Violations are collected per bean, so one bad definition does not stop the loop;
            // other exceptions end it.
            createOrUpdateJobStepConfiguration(inUserContext, inMessageCollector, jobStepConfiguration);

        }
    }

    private static final Logger LOGGER = Logger.getLogger(DefaultJobStepConfigurationSystemLoader.class);
}
