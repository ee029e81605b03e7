package com.talbero.optimization.util;

/** Stand-in for the optimisation library's OptimizationTestUtils: only what this module calls. */
public class OptimizationTestUtils
{
}
