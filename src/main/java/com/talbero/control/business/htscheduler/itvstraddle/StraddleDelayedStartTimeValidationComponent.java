/*
 * Revokes straddle job assignments that should not be scheduled yet. Unassigned jobs are skipped.
 * A job on a skipped PoW, a job with a null start time, or a job that is not yet imminent is
 * revoked. Only the not-imminent case also calls trackSkippedPow.
 */
package com.talbero.control.business.htscheduler.itvstraddle;

import com.talbero.control.business.htscheduler.DelayedStartTimeValidationComponent;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;

import org.apache.log4j.Logger;

public class StraddleDelayedStartTimeValidationComponent extends DelayedStartTimeValidationComponent{

  @Override
  public void revokeNonImminentAssignments() {
    for (IWorkerJobAssignment assignment : getAssignments()) {
      if (!assignment.isJobAssigned()) {
        continue;
      }

      // The skipped-PoW check runs before the start-time checks, so it applies even to jobs that
      // are imminent.
      if (assignmentBelongsToSkippedPow(assignment)) {
        assignment.revokeAssignment("Job belongs to a skipped PoW");
      } else {
        if (assignment.getStartTime() == null) {
          assignment.revokeAssignment("Start time is Null");
        } else if (!isAssignmentImminent(assignment)) {
          assignment.revokeAssignment("its too early to schedule the job now, start time: " + assignment.getStartTime());
          // trackSkippedPow runs after revoking and only in this branch, so a revocation for a
          // null start time does not record the PoW as skipped.
          trackSkippedPow(assignment);
        }
      }
    }
  }

  protected static final Logger LOGGER = Logger.getLogger(StraddleDelayedStartTimeValidationComponent.class);
}
