package com.talbero.framework.util.message;

/** Stand-in for the host platform's message severity: only the levels this module uses. */
public enum MessageLevel {
    /** Information. */
    INFO,
    /** A warning. */
    WARNING,
    /** An error. */
    SEVERE
}
