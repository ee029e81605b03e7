package com.talbero.yard.testharness.che;

/** Stand-in for the host platform's CheBuilder: only what this module calls. */
public class CheBuilder {
}
