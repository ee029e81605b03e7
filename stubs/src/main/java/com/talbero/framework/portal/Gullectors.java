package com.talbero.framework.portal;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;

/** Stand-in for the host platform's stream collectors: only what this module calls. */
public class Gullectors {

    private Gullectors() {
    }

    /** @return a collector into an immutable list */
    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return ImmutableList.toImmutableList();
    }
}
