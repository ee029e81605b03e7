package com.talbero.control.eci.client.api;

/**
 * Starts and stops the ECI client.
 */
public interface IEciClientInitService {

    /**
     * Starts the ECI client; a failed start leaves it uninitialized.
     */
    void initEciClient();

    /**
     * Stops the ECI client.
     */
    void destroy();

    /**
     * @return whether the ECI client was started
     */
    boolean isInitialized();
}
