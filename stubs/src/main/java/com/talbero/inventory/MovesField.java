package com.talbero.inventory;

/** Stand-in for the host platform's moves field: only what this module calls. */
public class MovesField {
}
