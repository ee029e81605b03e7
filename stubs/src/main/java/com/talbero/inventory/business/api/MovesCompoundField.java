package com.talbero.inventory.business.api;

/** Stand-in for the host platform's moves compound field: only what this module calls. */
public class MovesCompoundField {
}
