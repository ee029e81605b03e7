package com.talbero.yard.testharness.inventory;

/** Stand-in for the host platform's UfvBuilder: only what this module calls. */
public class UfvBuilder {
}
