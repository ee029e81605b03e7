package com.talbero.external.jsm;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This is the base class for all JobStepProvider callbacks.
 */
public abstract class AbstractJobStepProvider extends AbstractJobStepExtensionCallback implements EJobStepProvider {

  public final static boolean VOTE_YES = true;
  public final static boolean VOTE_NO = false;

  /**
   * This method returns the id of this JobStepProvider for which these votes
   * are being collected (or null if not known).
   *
   * @return the name of this Provider.
   */
  @Override
  public String getProviderName() {
    // Both the context and its provider must be present, yet the returned id is read separately
    // through getJobStepProviderId.
    if (getJobStepContext() != null && getJobStepContext().getJobStepProvider() != null) {
      return getJobStepContext().getJobStepProviderId();
    } else {
      return null;
    }
  }

  /**
   * This method is where the implementation of the JobStepProvider should put its
   * vote to allow or disallow this JSM instance.  Its return value should be only
   * VOTE_YES or VOTE_NO.
   *
   * @return Either 'true' or 'false'.
   */
  @Override
  public boolean vote() {
    // By default a provider rejects the model; subclasses override this to allow it.
    return VOTE_NO;
  }

  /**
   * This and the isCurrent and isPrimary checks below dereference the context without a null
   * check, so they need a context already set.
   */
  public boolean isPrimaryTwinFirstJob() {
    return JobExecutionOrderEnum.TWIN_FIRST.equals(getJobStepContext().getPrimaryJobStepExecutionOrder());
  }

  public boolean isPreDispatched(final WorkAssignment inWa) {
    return inWa != null && WaStatusEnum.PENDING_DISPATCH.equals(inWa.getWorkassignmentStatusEnum());
  }

  public boolean isDispatched(final WorkAssignment inWa) {
    // This is not the negation of isPreDispatched: a null assignment is neither pre-dispatched nor
    // dispatched.
    return inWa != null && !WaStatusEnum.PENDING_DISPATCH.equals(inWa.getWorkassignmentStatusEnum());
  }

  /**
   * @return true if we are in the passed job step model.
   */
  public boolean isCurrentModel(@NotNull final CheInstructionTypeEnum inJobStepModel) {
    return inJobStepModel.equals(getJobStepContext().getCurrentJobStepModel());
  }

  /**
   * @return true if we are in the passed job step execution order.
   */
  public boolean isCurrentOrder(@NotNull final JobExecutionOrderEnum inExecutionOrderEnum) {
    return inExecutionOrderEnum.equals(getJobStepContext().getCurrentJobStepExecutionOrder());
  }

  /**
   * @return true if the passed job step model is the primary model.
   */
  public boolean isPrimaryModel(@NotNull final CheInstructionTypeEnum inJobStepModel) {
    return inJobStepModel.equals(getJobStepContext().getPrimaryJobStepModel());
  }

  /**
   * @return true if the passed job step execution order is the primary order.
   */
  public boolean isPrimaryOrder(@NotNull final JobExecutionOrderEnum inExecutionOrderEnum) {
    return inExecutionOrderEnum.equals(getJobStepContext().getPrimaryJobStepExecutionOrder());
  }

   public static IControlFinder getControlFinder() {
      return (IControlFinder) Roastery.getBean("controlFinder");
   }

   public static IAscMoveManager getAscMoveManager() {
      return (IAscMoveManager) Roastery.getBean("ascMoveManager");
   }

  /**
   * Convenience method for finding the ASC work instruction related to the
   * TWIN_FIRST AGV_ROW_RECEIVE work instruction.
   *
   * @return The first ASC work instruction
   */
  public WorkInstruction findFirstAscWiOfTwinMove() {
      // If no TWIN_FIRST AGV_ROW_RECEIVE instruction is held, null is passed on to
      // findRelatedAscWi.
      WorkInstruction firstAgvWi = (WorkInstruction)getJobStepContext().getJsmInstruction(CheInstructionTypeEnum.AGV_ROW_RECEIVE, JobExecutionOrderEnum.TWIN_FIRST);

      return getControlFinder().findRelatedAscWi(firstAgvWi);
  }
    /**
     * Convenience method for finding the ASC work instruction related to the
     * TWIN_SECOND AGV_ROW_RECEIVE work instruction.
     *
     * @return Second Asc Work instruction in the twin pair.
     */
    public WorkInstruction findSecondAscWiOfTwinMove() {
        WorkInstruction secondAgvWi = (WorkInstruction)getJobStepContext().getJsmInstruction(CheInstructionTypeEnum.AGV_ROW_RECEIVE, JobExecutionOrderEnum.TWIN_SECOND);

        return getControlFinder().findRelatedAscWi(secondAgvWi);
    }
    /**
     * Get the UFV of the TWIN_FIRST AGV_ROW_RECEIVE work instruction.  Not validated.
     *
     * @return the UFV of the first work instruction of the twin move, or null.
     */
    public UnitFacilityVisit getFirstUfv() {
        WorkInstruction firstAgvWi = (WorkInstruction)getJobStepContext().getJsmInstruction(CheInstructionTypeEnum.AGV_ROW_RECEIVE, JobExecutionOrderEnum.TWIN_FIRST);

        return firstAgvWi != null ? firstAgvWi.getWiUfv() : null;
    }
    /**
     * Get the UFV of the TWIN_SECOND AGV_ROW_RECEIVE work instruction.  Not validated.
     *
     * @return the UFV of the second work instruction of the twin move, or null.
     */
    public UnitFacilityVisit getSecondUfv() {
        WorkInstruction secondAgvWi = (WorkInstruction)getJobStepContext().getJsmInstruction(CheInstructionTypeEnum.AGV_ROW_RECEIVE, JobExecutionOrderEnum.TWIN_SECOND);

        return secondAgvWi != null ? secondAgvWi.getWiUfv() : null;
    }
    /**
     * Returns whether the two units live in the same block (ancestor bin at level 2).
     *
     * @param inUfv1 the first UFV
     * @param inUfv2 the second UFV
     * @return true if they live in the same block
     */
    public boolean livesInSameBlock(UnitFacilityVisit inUfv1, UnitFacilityVisit inUfv2) {
        // The level-2 ancestor bin counts as the block. A unit with no known position or bin never
        // matches, so two unplaced units give false.
        AbstractBin ufv1LivingBlock = null;
        AbstractBin ufv2LivingBlock = null;
        if(inUfv1.getUfvLastKnownPosition() != null && inUfv1.getUfvLastKnownPosition().getPosBin() != null )  {
            ufv1LivingBlock = inUfv1.getUfvLastKnownPosition().getPosBin().findAncestorBinAtLevel(2L);
        }
        if(inUfv2.getUfvLastKnownPosition() != null && inUfv2.getUfvLastKnownPosition().getPosBin() != null)  {
            ufv2LivingBlock = inUfv2.getUfvLastKnownPosition().getPosBin().findAncestorBinAtLevel(2L);
        }
        return ufv1LivingBlock != null && ufv2LivingBlock != null && ufv1LivingBlock.equals(ufv2LivingBlock);
    }
    /**
     * Returns whether the two workinstructions move to the same position bin.
     *
     * @param inWi1 the first work instruction
     * @param inWi2 the second work instruction
     * @return true if moving to the same position bin
     */
    public boolean movesToSamePosition(WorkInstruction inWi1, WorkInstruction inWi2) {
        // Only the position bins are compared; if either side has no position or bin, the result
        // is false.
        return inWi1.getWiPosition() != null && inWi2.getWiPosition() != null &&
                inWi1.getWiPosition().getPosBin() != null && inWi2.getWiPosition().getPosBin() != null &&
                inWi1.getWiPosition().getPosBin().equals(inWi2.getWiPosition().getPosBin());
    }
    /**
     * Change job step model context.
     * @param inInstructionType : new instruction type
     * @param inOrderType : order type of instruction type
     */

  protected void mutateContext(CheInstructionTypeEnum inInstructionType, JobExecutionOrderEnum inOrderType) {
    // The chain records the new model and order before they become current, and both current
    // fields are set together so they stay paired.
    JobStepContext jobStepContext = getJobStepContext();
    jobStepContext.appendModelAndOrderToChain(inInstructionType, inOrderType);
    jobStepContext.setCurrentJobStepModel(inInstructionType);
    jobStepContext.setCurrentJobStepExecutionOrder(inOrderType);

  }

  /**
   * Add the ASC instruction and work assignment to the context
   */
  protected void addAscWiToContext() {
    IJobStepModelInstruction ascIns = null;
    CheInstructionTypeEnum currentModel = getJobStepContext().getCurrentJobStepModel();
    JobExecutionOrderEnum currentOrder = getJobStepContext().getCurrentJobStepExecutionOrder();
    CheInstructionTypeEnum primaryModel = getJobStepContext().getPrimaryJobStepModel();
    // The first occurrence of this model maps to the primary instruction; any later occurrence
    // maps to the primary model's TWIN_SECOND instruction.
    int occurenceCount = getJobStepContext().occurrenceOfModel(currentModel);

    // Add AscWi to the context
    if (currentModel.isAscInstructionType() && primaryModel.isAgvInstructionType()) {
      // Get the parent agv instruction based on the occurrence count..
      WorkInstruction agvWi = null;
      if (1 == (occurenceCount))
        agvWi = getJobStepContext().getPrimaryWorkInstruction();
      else {

        agvWi = (WorkInstruction) getJobStepContext().getJsmInstruction(getJobStepContext().getPrimaryJobStepModel(), JobExecutionOrderEnum.TWIN_SECOND);
      }
      if(agvWi != null) {
        ascIns = JsmUtils.getAssociatedAscInsturction(agvWi);
        if (ascIns != null) {
          WorkAssignment ascWa = JsmUtils.resolveAscWaFromAscInstruction(ascIns);
            // The instruction and its assignment are stored only together, so if either cannot be
            // resolved nothing is added.
            if(ascWa != null) {
              getJobStepContext().putJsmInstruction(currentModel, currentOrder, ascIns);
              getJobStepContext().putWorkAssignment(currentModel, currentOrder, ascWa);
            }
        }
      }
    }

   }

  protected void addAscProjectionsToContext() {
    CheInstructionTypeEnum currentModel = getJobStepContext().getCurrentJobStepModel();
    JobExecutionOrderEnum currentOrder = getJobStepContext().getCurrentJobStepExecutionOrder();

    if (currentModel.isAscInstructionType()) {
      WorkAssignment ascWa = getJobStepContext().getWorkAssignment(currentModel, currentOrder);
      if (ascWa != null) {
        getJobStepContext().putWorkAssignment(currentModel, currentOrder, ascWa);
        // Projections are keyed by the assignment's primary key and replace any already held for
        // it under this model and order.
        List<JobStepProjection> ascProjections = JobStepProjection.findAllProjections(ascWa.getPrimaryKey());
        getJobStepContext().addOrReplaceProjectionInMap(ascWa.getPrimaryKey(), currentModel, currentOrder, new ArrayList<>(ascProjections));
      }
    }
  }

   /**
   * a crude method where certain vote criteria should be true in order to be true.  The call only needs to be made after
   * a default has been established that should be overridden.
   *
   * @param inExecutionOrderEnum the current execution order
   * @param inCount the number of times this model has been run so far
   * @return 'true' if no alternatives are presented.
   */
  protected boolean isCountFinal(final JobExecutionOrderEnum inExecutionOrderEnum, final int inCount) {
    // Count 1 is final for SINGLE or TWIN_SECOND; count 2 is final for any order except SINGLE; a
    // count of 0 or 3 and more is never final.
    switch (inCount) {
      // model appears once
      case 1:
        return inExecutionOrderEnum.equals(JobExecutionOrderEnum.SINGLE) ||
            inExecutionOrderEnum.equals(JobExecutionOrderEnum.TWIN_SECOND);
      // model appears twice
      case 2:
        return !inExecutionOrderEnum.equals(JobExecutionOrderEnum.SINGLE);
      default:
        return false;
    }
  }

  /**
   * Determine whether crane should wait at parallel buffer for the primary instruction.
   *  return true for :
   *  -- a parallel buffer entry or exit revision reason
   *  -- when the dispatched crane is at the parallel buffer
   * @return Does crane have to wait at parallel buffer or not?
   */
 protected boolean waitAtParallelBuffer() {
    boolean shouldWaitAtPb = false;
    // Without a context this returns false, even though isPrimaryInstruction would treat the
    // instruction as primary.
    if (getJobStepContext() != null && isPrimaryInstruction()) {
      // A PB entry or exit revision forces the wait whatever the assignment status.
      if (JobStepRevisionReasonEnum.PB_ENTRY.equals(getJobStepContext().getJobStepRevisionReason()) ||
              JobStepRevisionReasonEnum.PB_EXIT.equals(getJobStepContext().getJobStepRevisionReason())) {
        shouldWaitAtPb = true;
      }
      else {
        WorkAssignment primaryWa = getJobStepContext().getPrimaryWorkAssignment();

        // when crane reach at parallel buffer
        if (primaryWa != null && !WaStatusEnum.PENDING_DISPATCH.equals(primaryWa.getWorkassignmentStatusEnum())
        && CheJobStepStateEnum.ATPARALLELBUFFER.equals(primaryWa.getWorkassignmentChe().getCheJobStepStateEnum())) {
          shouldWaitAtPb = true;
        }
      }
    } else {
      shouldWaitAtPb = false;
    }

    return shouldWaitAtPb;
  }

  protected boolean isPrimaryInstruction() {
      // With no context, every instruction counts as primary.
      if (getJobStepContext() == null) {
          return true;
      } else if (isPrimaryModel(getJobStepContext().getCurrentJobStepModel()) && isPrimaryOrder(getJobStepContext().getCurrentJobStepExecutionOrder())){
          return true;
      }
      return false;
  }

    protected boolean includeIdleStep() {
        if(getJobStepContext() == null) {
            return true;
        } else {
            // The idle step is included only for the primary instruction, and never for the second
            // job of a twin.
            return isPrimaryInstruction() && !isCurrentOrder(JobExecutionOrderEnum.TWIN_SECOND);
        }
	}
}
