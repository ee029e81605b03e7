package com.talbero.yard.testharness;

/** Stand-in for the host platform's LogicalBlockFixture: only what this module calls. */
public class LogicalBlockFixture {
}
