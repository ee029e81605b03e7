package com.talbero.yard.business.layout;

/** Stand-in for the host platform's BasicBlockGroup: only what this module calls. */
public class BasicBlockGroup {
}
