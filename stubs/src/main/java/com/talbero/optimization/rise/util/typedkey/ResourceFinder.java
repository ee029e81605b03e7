package com.talbero.optimization.rise.util.typedkey;

/** Stand-in for the optimisation library's lookup of values by typed key: only what this module calls. */
public interface ResourceFinder {

    /** @return the value of the key; fails when there is none */
    <T> T findResource(TypedKey<T> inKey);
}
