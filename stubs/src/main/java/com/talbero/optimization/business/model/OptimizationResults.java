package com.talbero.optimization.business.model;

/** Stand-in for the optimisation library's OptimizationResults: only what this module calls. */
public class OptimizationResults
{
}
