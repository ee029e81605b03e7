package com.talbero.control.integration.tls;

/**
 * Names of the XML elements of TLS messages that the integration tests assert.
 */
public interface TlsXmlNames {

	/**
	 * The job steps of an update job order request.
	 */
	String ELM_UPDATE_JOBSTEPS = "UpdateJobSteps";

	/**
	 * One job step.
	 */
	String ELM_JOBSTEP = "JobStep";
}
