package com.talbero.yard.testharness.che;

/** Stand-in for the host platform's ChePoolBuilder: only what this module calls. */
public class ChePoolBuilder {
}
