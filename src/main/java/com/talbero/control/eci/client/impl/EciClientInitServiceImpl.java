/*
 * Starts and stops the ECI client through the supplied bootstrap service and keeps a flag of
 * whether the client is running. Starting gets the service from the supplier and reads its own
 * initialized state. Stopping destroys the service and reads that state again.
 */
package com.talbero.control.eci.client.impl;

import com.talbero.control.eci.client.api.IEciClientBootstrapServiceSupplier;
import com.talbero.control.eci.client.api.IEciClientInitService;
import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Starts and stops the ECI client through its bootstrap service, and remembers whether the client is started.
 */
public class EciClientInitServiceImpl implements IEciClientInitService {

    /**
     * @param inEciClientBootstrapServiceSupplier the supplier of the ECI client's bootstrap service
     */
    public EciClientInitServiceImpl(@NotNull final IEciClientBootstrapServiceSupplier inEciClientBootstrapServiceSupplier) {
        _eciClientBootstrapServiceSupplier = inEciClientBootstrapServiceSupplier;
    }

    @Override
    public void initEciClient() {
        try {
            final IEciClientBootstrapService eciClientBootstrapService = _eciClientBootstrapServiceSupplier.get();
            _initialized = eciClientBootstrapService.isInitialized();
        } catch (RuntimeException e) {
            LOGGER.error("Error initializing eci-client: " + e.getMessage(), e);
            _initialized = false;
        }
        LogUtils.forceLogAtInfo(LOGGER, String.format("initEciClient: initialized(%s)", _initialized));
    }

    @Override
    public void destroy() {
        // Unlike initEciClient, failures here are not caught. The flag follows the service's own
        // state after destroy rather than being set to false.
        final IEciClientBootstrapService eciClientBootstrapService = _eciClientBootstrapServiceSupplier.get();
        eciClientBootstrapService.destroy();
        _initialized = eciClientBootstrapService.isInitialized();
        LogUtils.forceLogAtInfo(LOGGER, String.format("destroy: initialized(%s)", _initialized));
    }

    @Override
    public boolean isInitialized() {
        return _initialized;
    }

    private static final Logger LOGGER = Logger.getLogger(EciClientInitServiceImpl.class);

    private final IEciClientBootstrapServiceSupplier _eciClientBootstrapServiceSupplier;
    /**
     * Volatile so that a thread calling isInitialized sees the value written by the thread that
     * started or stopped the client.
     */
    private volatile boolean _initialized;
}
