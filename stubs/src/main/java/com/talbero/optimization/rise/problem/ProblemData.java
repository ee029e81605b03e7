package com.talbero.optimization.rise.problem;

import java.util.function.Consumer;

/**
 * Stand-in for the optimisation library's problem data (the input a search works on): only what this module calls or
 * overrides. The job and crane queries and the penalty lookup are defined by the problems that have them; for any
 * other problem they throw UnsupportedOperationException.
 */
public interface ProblemData {

    /** @return the number of jobs */
    default int getJobCount() {
        throw new UnsupportedOperationException("no jobs in " + getClass().getName());
    }

    /** @return the number of cranes */
    default int getCraneCount() {
        throw new UnsupportedOperationException("no cranes in " + getClass().getName());
    }

    /** @return the indexes of all jobs that must come before the job */
    default int[] getAllPrecedingJobs(final int inJobIndex) {
        throw new UnsupportedOperationException("no job precedence in " + getClass().getName());
    }

    /** @return the indexes of the jobs that must come directly before the job */
    default int[] getDirectlyPrecedingJobs(final int inJobIndex) {
        throw new UnsupportedOperationException("no job precedence in " + getClass().getName());
    }

    /** @return the indexes of the jobs that must come directly after the job */
    default int[] getDirectlyFollowingJobs(final int inJobIndex) {
        throw new UnsupportedOperationException("no job precedence in " + getClass().getName());
    }

    /** @return whether the job may be assigned to the crane */
    default boolean isAssignable(final int inJobIndex, final int inCraneIndex) {
        throw new UnsupportedOperationException("no job assignment in " + getClass().getName());
    }

    /** @return the penalty of the id; problems found are told to the consumer */
    default double getPenalty(final Consumer<String> inOutError, final String inPenaltyId) {
        throw new UnsupportedOperationException("no penalties in " + getClass().getName());
    }
}
