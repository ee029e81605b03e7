package com.talbero.optimization.rise.objective;

/** Stand-in for the optimisation library's objective builder: only what this module calls. */
public interface ObjectiveBuilder {

    /** @return the name of the objective built */
    String getObjectiveName();

    /** @return a new objective */
    Objective build();
}
