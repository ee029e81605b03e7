package com.talbero.yard.testharness.paths;

/** Stand-in for the host platform's PathModel: only what this module calls. */
public class PathModel {
}
