package com.talbero.yard.testharness;

/** Stand-in for the host platform's LiveDataCacheMixin: only what this module calls. */
public interface LiveDataCacheMixin {
}
