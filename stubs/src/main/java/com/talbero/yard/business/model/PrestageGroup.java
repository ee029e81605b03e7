package com.talbero.yard.business.model;

/** Stand-in for the host platform's PrestageGroup: only what this module calls. */
public class PrestageGroup {
}
