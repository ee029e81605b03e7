package com.talbero.framework.esb.server.configuration;

/** Stand-in for the host platform's kinds of ESB node: the constants this module uses. */
public enum ESBNodeTypeEnum {
    /** The centre node. */
    CENTER,
    /** An application node. */
    N4
}
