package com.talbero.optimization.extension;

/** Stand-in for the optimisation library's OptimizationExtensionTypes: only what this module calls. */
public class OptimizationExtensionTypes
{
}
