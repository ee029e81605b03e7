package com.talbero.optimization.business;

/** Stand-in for the optimisation library's ProblemSolutionUtils: only what this module calls. */
public class ProblemSolutionUtils
{
}
