package com.talbero.optimization.portal.api.ilog;

/** Stand-in for the optimisation library's parser of solver model elements; the module only passes it on. */
public interface IIlogElementParser {
}
