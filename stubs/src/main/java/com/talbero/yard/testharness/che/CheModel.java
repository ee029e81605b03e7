package com.talbero.yard.testharness.che;

/** Stand-in for the host platform's CheModel: only what this module calls. */
public class CheModel {
}
