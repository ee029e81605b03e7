package com.talbero.security.authentication.context;

/** Stand-in for the host platform's security context manager: only what this module calls. */
public interface ISecurityContextManager {

    /** Installs a secure context. */
    void setSecureContext(DefaultSecureContext inSecureContext);
}
