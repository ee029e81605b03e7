/*
 * Blocks dispatch of an AGV or auto truck to a vessel move until the parallel buffer range for its
 * quay crane and work queue counts as allocated. validateDispatch passes (returns null) unless the
 * setting and automation licensing are both on and the move is a vessel-load delivery or a
 * vessel-discharge receive leg; only then does it check the CHE type and the drive-time cache.
 * Missing data, such as no unit visit, a cache that is not ready, or no POW or WQ name, counts as
 * allocated, so incomplete data never blocks dispatch.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.util.InventoryUtil;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Validates that the parallel buffer ranges of a vessel move have been allocated before an AGV or auto truck
 * is dispatched to it.
 */
public class PbRangeAllocationStatusValidator implements IDispatchValidator {

  /**
   * Returns null to allow dispatch, or a violation naming the WI and the CHE's short name.
   */
  @Override
  @Nullable
  public BizViolation validateDispatch(CompositeValidatorContext inValidatorContext, Che inChe, WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) {
    if (!dispatchValidationEnabledBySettings()) {
      LOGGER.debug("validateDispatch: bypassed because PB_RANGE_ALLOCATION_STATUS_VALIDATE_DISPATCH is OFF");
      return null;
    }

    if (!doesMoveRequireValidation(inWorkInstruction, inWorkAssignment)) {
      LOGGER.debug("validateDispatch: bypassed because not a vessel move, or irrelevant leg of the move");
      return null;
    }
    return checkIfPbRangeAllocated(inChe, inWorkInstruction);
  }

  protected boolean dispatchValidationEnabledBySettings() {
    boolean pbRangeAllocationStatusValidationEnabled = ControlConfig.PB_RANGE_ALLOCATION_STATUS_VALIDATE_DISPATCH.isOn(ContextHelper.getThreadUserContext());
    // Both checks are needed: without automation licensing the validation stays off even when the
    // setting is on.
    return ControlUtils.isAutomationLicensed(ContextHelper.getThreadUserContext()) && pbRangeAllocationStatusValidationEnabled;
  }

  @Nullable
  private static BizViolation checkIfPbRangeAllocated(Che inChe, WorkInstruction inWorkInstruction) {
    BizViolation violation = null;
    // Manned CHEs never get a violation; the allocation check runs only for an AGV or auto truck.
    if (inChe.isAgvOrAutoTruck() && !isParallelBufferRangeAllocated(inWorkInstruction)) {
      violation = BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED, null, inWorkInstruction.describeWi(), inChe.getCheShortName());
    }
    return violation;
  }

  /**
   * Public and static, so other callers can reuse the allocation test without creating a
   * validator.
   */
  public static boolean isParallelBufferRangeAllocated(WorkInstruction inWorkInstruction) {
    if (inWorkInstruction.getWiUyv() == null) {
      return true;
    }

    Serializable yardKey = inWorkInstruction.getWiUyv().getUyvYard().getPrimaryKey();
    // Until the drive-time cache for the yard is ready, nothing can be looked up, so the range is
    // treated as allocated.
    if (yardKey == null || !DriveTimeCacheAccessor.isCacheReady(yardKey)) {
      return true;
    }
    String qcName = (String) inWorkInstruction.getFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME);
    WorkQueue wq = inWorkInstruction.getWiWorkQueue();
    String wqName = wq != null ? wq.getWqName() : null;
    if (qcName == null || wqName == null) {
      // Validation bypassed because qcName(POW name) or wqName(WQ name) have not been populated for this WI
      return true;
    }
    // The cache lookup is keyed by yard, POW name and work queue name.
    Object result = DriveTimeCacheAccessor.getQuaysideDriveDataFromCache(yardKey, qcName, wqName);

    // Allocated if the quayside drive data is cached, or otherwise if the work queue has an estimated restart time.
    return result != null || wq.getEstimatedRestartTimeAfterLastStatusChange(0L);
  }

  protected boolean doesMoveRequireValidation(WorkInstruction inWi, WorkAssignment inWa) {
    if (inWi == null || inWa == null) {
      return false;
    }

    WiMoveKindEnum wiMoveKindEnum = getEffectiveMoveKind(inWi);
    // Only two pairs need validation: VeslLoad with ITV_DELIVER, and VeslDisch with ITV_RECEIVE;
    // VeslLoad with ITV_RECEIVE, for example, returns false.
    return (WiMoveKindEnum.VeslLoad == wiMoveKindEnum && WaMovePurposeEnum.ITV_DELIVER == inWa.getWorkassignmentMovePurposeEnum()) ||
            (WiMoveKindEnum.VeslDisch == wiMoveKindEnum && WaMovePurposeEnum.ITV_RECEIVE == inWa.getWorkassignmentMovePurposeEnum());
  }

  protected WiMoveKindEnum getEffectiveMoveKind(WorkInstruction inWi) {
    // Protected so tests can stub the effective kind, which InventoryUtil derives from both the
    // WI's move kind and its to-position.
    return InventoryUtil.getEffectiveMoveKind(inWi.getWiMoveKind(), inWi.getWiToPosition());
  }

  private static final Logger LOGGER = Logger.getLogger(PbRangeAllocationStatusValidator.class);
}
