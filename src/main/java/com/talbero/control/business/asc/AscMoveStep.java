/*
 * Persisted step of an AscMove that exposes its state and its start and end times through
 * IJobStepProjection. AscMoveManagerPea reads a move's steps this way when the move's work
 * assignment has no projections. A step links to no related projection and reports no execution
 * order.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Projection class for the {@link AscMove}.
 */

public class AscMoveStep extends AscMoveStepHbr implements IJobStepProjection, Auditable {

  public AscMoveStep() {
  }


  /**
   * Sets the owning move and the step state. The start and end times may each be null.
   */
  public AscMoveStep(@NotNull AscMove inAscMove, @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inStartTime, @Nullable Date inEndTime) {
    setAscstepMove(inAscMove);
    setAscstepState(inJobStepState);
    setAscstepStartTime(inStartTime);
    setAscstepEndTime(inEndTime);
  }


  /**
   * Each audit event is returned as given, without any change.
   */
  public AuditEvent vetAuditEvent(AuditEvent inAuditEvent) {
    return inAuditEvent;
  }


  public CheJobStepStateEnum getJobStep() {
    return getAscstepState();
  }


  public Date getStartTime() {
    return getAscstepStartTime();
  }


  public Date getEndTime() {
    return getAscstepEndTime();
  }

  @Nullable
  public IJobStepProjection getJspRelatedProjection() {
    return null;
  }

  @Nullable
  public JobStepProjectionRelationTypeEnum getJspRelationType() {
    return null;
  }

  /**
   * Returns null, so a step reports no execution order.
   */
  public JobExecutionOrderEnum getJobExecutionOrder() {
    return null;
  }
}
