package com.talbero.optimization.business.model;

/** Stand-in for the optimisation library's ProblemSolution: only what this module calls. */
public class ProblemSolution
{
}
