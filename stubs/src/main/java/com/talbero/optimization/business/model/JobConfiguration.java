package com.talbero.optimization.business.model;

/** Stand-in for the optimisation library's JobConfiguration: only what this module calls. */
public class JobConfiguration
{
}
