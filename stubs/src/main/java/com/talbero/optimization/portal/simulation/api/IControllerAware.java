package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's IControllerAware: only what this module calls. */
public interface IControllerAware
{
}
