package com.talbero.framework.presentation.context;

/** Stand-in for the host's request context manager: only what this module calls. */
public interface IRequestContextManager {

    /** Makes the given context the current one. */
    void setContext(RequestContext inContext);

    /** @return the current context, or null */
    RequestContext getContext();
}
