/*
 * Finds every bean whose type is SystemProvidedJobStepConfiguration in the portal bean factory and
 * its ancestors, then passes each one, in the order the names come back, to the inherited
 * createOrUpdateJobStepConfiguration along with the caller's user context and message collector.
 */
package com.talbero.control.business.jsm;

import com.talbero.control.portal.jsm.SystemProvidedJobStepConfiguration;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.log4j.Logger;

/**
 * Loads job step configuration provided as beans in the system.
 */
public class DefaultJobStepConfigurationSystemLoader extends AbstractJobStepConfigurationSystemLoader {

    @Override
    public void loadAllSystemProvidedJobStepConfigurations(UserContext inUserContext, MessageCollector inMessageCollector) {
        // Because the lookup includes ancestor factories, configurations declared in a parent
        // context are loaded too. An empty array means nothing is loaded and nothing is logged.
        final String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors(PortalApplicationContext.getBeanFactory(), SystemProvidedJobStepConfiguration.class);
        for (final String bean : beanNames) {
            final SystemProvidedJobStepConfiguration jobStepConfiguration = (SystemProvidedJobStepConfiguration) PortalApplicationContext.getBean(bean);
            LOGGER.info("Loading system provided job step configuration bean " + bean + "...");
            createOrUpdateJobStepConfiguration(inUserContext, inMessageCollector, jobStepConfiguration);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(DefaultJobStepConfigurationSystemLoader.class);
}
