package com.talbero.framework.portal.context.server;

import com.talbero.framework.business.atoms.ServerModeEnum;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's default server configuration (a plain holder): only what this module calls. */
public class DefaultServerConfig implements IServerConfig {

    private final ServerModeEnum _serverMode;

    /** Creates the configuration of a server running in the given mode. */
    public DefaultServerConfig(@NotNull final ServerModeEnum inServerMode) {
        _serverMode = inServerMode;
    }

    @NotNull
    @Override
    public ServerModeEnum getServerMode() {
        return _serverMode;
    }
}
