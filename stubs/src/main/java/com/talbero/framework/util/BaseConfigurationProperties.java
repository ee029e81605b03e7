package com.talbero.framework.util;

/** Stand-in for the host platform's base settings bean: only what this module calls. */
public class BaseConfigurationProperties {
    private String _port;

    /** @return the port the host serves on */
    public String getPort() {
        return _port;
    }

    /** Sets the port the host serves on. */
    public void setPort(final String inPort) {
        _port = inPort;
    }
}
