package com.talbero.yard.business.model;

/** Stand-in for the host platform's PrestageLocation: only what this module calls. */
public class PrestageLocation {
}
