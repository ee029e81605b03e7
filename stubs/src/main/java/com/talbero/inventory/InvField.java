package com.talbero.inventory;

/** Stand-in for the host platform's inv field: only what this module calls. */
public class InvField {
}
