package com.talbero.framework.portal.context.server;

/** Stand-in for the host platform's server context: only what this module calls. */
public interface IServerContext {

    /** @return whether the server has finished starting */
    boolean isServerActive();
}
