package com.talbero.framework.portal.context.server;

/** Stand-in for the host platform's lifecycle service (started and stopped with the server): only what this module calls. */
public interface ILifecycleService {

    /** Starts the service. */
    void initialize(IServerConfig inConfig);

    /** Stops the service. */
    void dispose(IServerConfig inConfig);

    /** @return whether the service has been started */
    boolean hasInitialized();

    /** Records whether the service has been started. */
    void setInitialized(boolean inInitialized);

    /** @return whether an error while starting this service stops the server's start */
    boolean abortOnInitError();
}
