package com.talbero.control.portal.service;

import com.talbero.control.eci.client.api.IEciClientInitService;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.esb.api.IJmsPollingThreadInitializer;
import com.talbero.framework.portal.context.server.IServerConfig;
import com.talbero.framework.portal.context.server.service.AbstractLifecycleService;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The lifecycle service to create eci client for ESB message handling
 */
public class EciClientLifecycleService extends AbstractLifecycleService {
    /**
     * Constant for the Spring bean id of this class.
     */
    public static final String BEAN_ID = "eciClientLifecycleService";

    private static final Logger LOGGER = Logger.getLogger(EciClientLifecycleService.class);
    private final IEciClientInitService _eciInitService;
    private final IJmsPollingThreadInitializer _jmsPollingThreadInitializer;
    private IEciClientPropertyReader _eciClientPropertyReader;

    /**
     * @param inEciClientInitService initializes and destroys the eci client
     * @param inJmsPollingThreadInitializer restarts the jms polling threads before initialization
     * @param inEciClientPropertyReader decides if this service will start or not
     */
    public EciClientLifecycleService(@NotNull IEciClientInitService inEciClientInitService, @NotNull IJmsPollingThreadInitializer inJmsPollingThreadInitializer
            , @NotNull IEciClientPropertyReader inEciClientPropertyReader) {
        _eciInitService = inEciClientInitService;
        _jmsPollingThreadInitializer = inJmsPollingThreadInitializer;
        _eciClientPropertyReader = inEciClientPropertyReader;
    }

    @Override
    public void initialize(IServerConfig inConfig) {
        // When the feature is off, nothing is started. dispose then skips destroy because
        // hasInitialized reports false.
        if (_eciClientPropertyReader.isEciServiceEnabled()) {
            LOGGER.info("Starting eci client lifecycle service");
            // Order: polling threads are restarted first, then the framework initialize runs, and
            // only then is the eci client set up.
            preInitialize(); //restart the jms polling threads if needed
            super.initialize(inConfig);
            _eciInitService.initEciClient(); //finish remaining eci client related work
            LOGGER.info("Finished starting eci client lifecycle service");
        } else {
            LOGGER.warn("This application does not use the new Eci Adapter Feature.");
        }

    }

    /**
     * Perform any pre-initialization tasks that need to be performed before the eci client is initialized
     */
    protected void preInitialize() {
        if (_jmsPollingThreadInitializer.isStartPollingThreads()) {
            _jmsPollingThreadInitializer.restartJmsPollingThreads();
        }
    }

    @Override
    public void dispose(IServerConfig inConfig) {
        // The framework dispose always runs. The client is destroyed only if it reports being
        // initialized, so disposing after a disabled start does no extra work.
        super.dispose(inConfig);
        if (hasInitialized()) {
            LOGGER.info("Starting eci client lifecycle service destruction");
            _eciInitService.destroy();
            LOGGER.info("Finished  eci client lifecycle service destruction");
        }
    }

    /**
     * The state comes from the init service itself rather than from a flag kept in this class.
     */
    public boolean hasInitialized() {
        return _eciInitService.isInitialized();
    }

    /**
     * True makes a failure while initializing this service stop startup. The job step service
     * returns false and lets startup continue.
     */
    public boolean abortOnInitError() {
        return true;
    }
}
