package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's IResourceDefinition: only what this module calls. */
public interface IResourceDefinition
{
}
