package com.talbero.yard.testharness.che;

/** Stand-in for the host platform's CheFixture: only what this module calls. */
public class CheFixture {
}
