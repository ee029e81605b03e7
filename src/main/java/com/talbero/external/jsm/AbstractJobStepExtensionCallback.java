/*
 * Stores the job step context passed in through the setter so that subclasses can read it back.
 * The getter returns null until the setter has run.
 */
package com.talbero.external.jsm;

import com.talbero.control.portal.jsm.IJobStepModelComponent;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.external.framework.AbstractExtensionCallback;

public abstract class AbstractJobStepExtensionCallback extends AbstractExtensionCallback implements IJobStepModelComponent {
  /**
   * Starts as null, and each set call replaces the stored reference.
   */
  private JobStepContext _jobStepContext;

  @Override
  public void setJobStepContext(JobStepContext inJobStepContext) {
    _jobStepContext = inJobStepContext;
  }

  @Override
  public JobStepContext getJobStepContext() {
    return _jobStepContext;
  }

}
