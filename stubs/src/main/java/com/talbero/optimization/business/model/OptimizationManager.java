package com.talbero.optimization.business.model;

/** Stand-in for the optimisation library's OptimizationManager: only what this module calls. */
public class OptimizationManager
{
}
