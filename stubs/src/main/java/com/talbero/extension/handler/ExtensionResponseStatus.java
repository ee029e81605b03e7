package com.talbero.extension.handler;

/** Stand-in for the host platform's extension response status: the values this module uses. */
public enum ExtensionResponseStatus {
    /** The extension ran. */
    OK,
    /** No extension was found. */
    NO_EXTENSION,
    /** The extension is disabled. */
    EXTENSION_DISABLED
}
