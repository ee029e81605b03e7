package com.talbero.optimization.rise.nbhd;

/** Stand-in for the optimisation library's neighbourhood whose moves change a single decision variable. */
public interface SingleDvNbhd extends Nbhd, HasDvIndex {
}
