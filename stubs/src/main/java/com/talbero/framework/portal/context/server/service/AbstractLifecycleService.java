package com.talbero.framework.portal.context.server.service;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.context.server.IServerConfig;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's lifecycle-service base class: only what this module calls. */
public abstract class AbstractLifecycleService implements ILifecycleService {

    private static final Logger LOGGER = Logger.getLogger(AbstractLifecycleService.class);

    private volatile boolean _initialized;

    /** Starts the service; the base records that it has started. */
    @Override
    public void initialize(final IServerConfig inConfig) {
        setInitialized(true);
    }

    /** Stops the service; the base has nothing to stop. */
    @Override
    public void dispose(final IServerConfig inConfig) {
    }

    @Override
    public boolean hasInitialized() {
        return _initialized;
    }

    @Override
    public void setInitialized(final boolean inInitialized) {
        _initialized = inInitialized;
    }

    /** @return true: an error while starting stops the server's start unless a service says otherwise */
    @Override
    public boolean abortOnInitError() {
        return true;
    }

    /** Logs the messages collected while starting, between the given header and footer. */
    protected void logStartupMessages(@Nullable final IServerConfig inConfig, @Nullable final UserContext inUserContext,
                                      @NotNull final String inHeader, @NotNull final String inFooter,
                                      @NotNull final MessageCollector inMessageCollector) {
        StringBuilder text = new StringBuilder(inHeader);
        for (UserMessage message : inMessageCollector.getMessages()) {
            text.append('\n').append(message);
        }
        LOGGER.error(text.append('\n').append(inFooter).toString());
    }
}
