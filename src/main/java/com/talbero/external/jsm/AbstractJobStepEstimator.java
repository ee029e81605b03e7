package com.talbero.external.jsm;

import com.talbero.control.portal.jsm.IJobStepEstimator;

/**
 * This is the base class for all JobStepEstimator callbacks.
 */
public abstract class AbstractJobStepEstimator extends AbstractJobStepExtensionCallback implements IJobStepEstimator {

}
