package com.talbero.yard.testharness.paths;

/** Stand-in for the host platform's PathFixture: only what this module calls. */
public class PathFixture {
}
