package com.talbero.optimization.business.model;

/** Stand-in for the optimisation library's ProblemType: only what this module calls. */
public class ProblemType
{
}
