package com.talbero.optimization.portal;

/** Stand-in for the optimisation library's SystemProvidedJobConfiguration: only what this module calls. */
public class SystemProvidedJobConfiguration extends com.talbero.optimization.business.model.JobConfiguration
{
}
