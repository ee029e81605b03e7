package com.talbero.control.portal.jsm;

/**
 * Provides the durations of job steps for the estimators of a job step context. Each kind of
 * equipment has its own provider.
 */
public interface IJobStepProjectionsProvider {
}
