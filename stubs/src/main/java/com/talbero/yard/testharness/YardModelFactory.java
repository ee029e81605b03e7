package com.talbero.yard.testharness;

/** Stand-in for the host platform's YardModelFactory: only what this module calls. */
public class YardModelFactory {
}
