package com.talbero.yard.business.layout;

/** Stand-in for the host platform's BasicBlockRange: only what this module calls. */
public class BasicBlockRange {
}
