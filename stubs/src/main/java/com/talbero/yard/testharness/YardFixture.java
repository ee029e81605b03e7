package com.talbero.yard.testharness;

/** Stand-in for the host platform's YardFixture: only what this module calls. */
public class YardFixture {
}
