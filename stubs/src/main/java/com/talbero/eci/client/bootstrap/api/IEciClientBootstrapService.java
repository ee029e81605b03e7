package com.talbero.eci.client.bootstrap.api;

import org.springframework.context.ApplicationContext;

/** Stand-in for the ECI client's bootstrap service: only what this module calls. */
public interface IEciClientBootstrapService {

    /**
     * @return the ECI client's bean context, or null while the client is not started
     */
    ApplicationContext getEciClientContext();

    /**
     * @return true once the ECI client is started
     */
    boolean isInitialized();

    /**
     * Stops the ECI client and releases its context.
     */
    void destroy();
}
