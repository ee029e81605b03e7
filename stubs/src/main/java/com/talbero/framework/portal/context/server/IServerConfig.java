package com.talbero.framework.portal.context.server;

import com.talbero.framework.business.atoms.ServerModeEnum;

/** Stand-in for the host platform's server configuration: only what this module calls. */
public interface IServerConfig {

    /** @return the mode the server runs in */
    ServerModeEnum getServerMode();
}
