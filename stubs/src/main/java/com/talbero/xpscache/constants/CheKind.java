package com.talbero.xpscache.constants;

/** Stand-in for the host platform's CHE kinds of the equipment cache: the constants this module uses. */
public enum CheKind {
    /** A CHE of unknown kind. */
    UNKNOWN
}
