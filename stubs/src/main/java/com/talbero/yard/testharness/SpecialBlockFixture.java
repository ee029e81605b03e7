package com.talbero.yard.testharness;

/** Stand-in for the host platform's SpecialBlockFixture: only what this module calls. */
public class SpecialBlockFixture {
}
