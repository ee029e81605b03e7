package com.talbero.optimization.rise.nbhd;

/** Stand-in for the optimisation library's contract of things that name one decision variable by its index. */
public interface HasDvIndex {

    /** @return the index of the decision variable */
    int getDvIndex();
}
