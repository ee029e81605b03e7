package com.talbero.framework.presentation.lovs;

/** Stand-in for the host's list of values: only what this module uses. */
public interface Lov {
}
