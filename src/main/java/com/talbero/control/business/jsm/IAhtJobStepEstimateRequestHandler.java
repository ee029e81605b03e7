package com.talbero.control.business.jsm;

/**
 * TODO
 */
public interface IAhtJobStepEstimateRequestHandler
{
}
