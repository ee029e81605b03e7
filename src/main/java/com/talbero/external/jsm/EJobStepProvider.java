package com.talbero.external.jsm;

import com.talbero.control.portal.jsm.IJobStepProvider;

/**
 * A job step provider written as an extension: it votes whether it applies to the job of its job step context and
 * names itself.
 */
public interface EJobStepProvider extends IJobStepProvider {

  /**
   * @return the id of this job step provider, or null if not known
   */
  String getProviderName();

}
