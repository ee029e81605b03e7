package com.talbero.control.portal.ec;

/**
 * A rehandle job: a job that moves equipment out of the way of a target job.
 */
public interface IEcRehandleJob extends IEcJob {
}
